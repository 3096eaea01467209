/*
 * Declares the contract of a fingerprint tester and the integer result codes it sends to an
 * ISensorEventListener; extending ITimerListener lets implementations receive timeout calls from a
 * timer.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.fingerprint;

import android.app.Activity;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensorEventListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ITimerListener;

public interface TestFingerPrintSensor extends ITimerListener {
    int AUTH_SUCCESS = 1;
    int AUTH_FAILED = 2;
    int AUTH_ERROR = 3;
    int TIME_OUT = 4;
    int SENSOR_FAILED = 5;
    int ERROR_TOO_MANY_ATTEMPTS = 6;

    boolean isFingerPrintRegistered();

    void registerSensorResultListener(ISensorEventListener listener);

    void unRegisterSensorResultListener();

    void launchFingerprintSettingScreen(Activity activity);
}
