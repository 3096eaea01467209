/*
 * Declares the TestAudio class, which has no members.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

public class TestAudio {
}
