/*
 * Result type for zoom tests, adding three fixed result codes for unsupported zoom, no camera and
 * no access.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

public class TestZoomResult extends TestResultDiag {


    public static final int RESULT_NOT_SUPPORTED = 0x101;
    public static final int RESULT_NO_CAMERA = 0x102;
    public static final int RESULT_NO_ACCESS = 0x104;
}
