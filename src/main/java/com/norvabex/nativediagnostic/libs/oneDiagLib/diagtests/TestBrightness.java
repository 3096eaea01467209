package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;

import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSettings;

/**
 * The TestBrightness class extends the AFSettings class and provides functionality for testing the screen brightness.
 */
public class TestBrightness extends AFSettings {

    /**
     * Performs the brightness test and returns the test result.
     * Passes when auto brightness is on or the brightness value is at most 40.
     *
     * @return The test result.
     */
    public TestSettingsResult performBrightnessTest() {
        TestSettingsResult testResult = new TestSettingsResult();

        // Auto mode 1 passes whatever the value. Otherwise a value of exactly 40 passes, while
        // 40.5 fails with code 768.
        if (getScreenBrightnessAutoMode() == 1 || getScreenBrightnessValue() <= 40.0F) {
            testResult.setResultCode(0);
        } else {
            testResult.setResultCode(768);
            testResult.setResultDescription("Brightness test needs to improve");
        }
        return testResult;
    }

    /**
     * Returns whether the brightness can be improved; always false.
     *
     * @param context The application context.
     * @return Always false.
     */
    public boolean improveBrightnessTest(Context context) {
        // Nothing is adjusted, so callers always see false whatever the context.
        return false;
    }
}
