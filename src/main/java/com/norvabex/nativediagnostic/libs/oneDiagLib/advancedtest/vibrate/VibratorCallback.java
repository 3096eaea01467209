package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.vibrate;

/**
 * Events of one vibration run of TestVibration.
 */
public interface VibratorCallback {
    void onInitialized();

    void onVibrationStarted();

    void onVibrationStopped();

    void onVibrateCompleted();

    void onError(int errorCode, String errorMessage);
}
