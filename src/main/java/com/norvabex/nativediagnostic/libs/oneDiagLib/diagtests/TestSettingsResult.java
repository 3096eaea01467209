package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * Result type for settings tests, adding a settings-specific code to TestResultDiag.
 */
public class TestSettingsResult extends TestResultDiag {

    /**
     * Settings has options which can be improved.
     */
    public static final int RESULT_CAN_BE_IMPROVED = 0x300;

}
