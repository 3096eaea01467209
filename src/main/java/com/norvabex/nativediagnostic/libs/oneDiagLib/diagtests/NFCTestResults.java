package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * Adds NFC on/off status codes to the base diagnostic result.
 */
public class NFCTestResults extends TestResultDiag {
    /**
     * NFC result on status ON.
     */
    public static final int NFC_STATUS_ON = 0;

    /**
     * NFC result on status OFF.
     */
    public static final int NFC_STATUS_OFF = 1;



}
