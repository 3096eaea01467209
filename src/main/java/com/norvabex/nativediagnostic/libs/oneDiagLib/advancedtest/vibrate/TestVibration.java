/*
 * The constructor fetches the vibrator service and fires onInitialized at once; each later
 * startVibration call either reports ERROR_NO_VIBRATOR through onError, or runs one timed cycle:
 * vibrate, onVibrationStarted, then stop and completion on the main looper once
 * VIBRATION_DURATION_MS has passed.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.vibrate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibrates the phone once for VIBRATION_DURATION_MS and reports start, stop and completion on the
 * main thread. With haptic feedback enabled the motor runs at full strength, else at the device's
 * default strength.
 */
public class TestVibration {
    /**
     * Code passed to onError when getSystemService gave no vibrator or hasVibrator is false.
     */
    public static final int ERROR_NO_VIBRATOR = 1;
    private static final long VIBRATION_DURATION_MS = 2000;
    private final Vibrator vibrator;
    private final VibratorCallback vibratorCallback;
    private final boolean hapticFeedbackEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TestVibration(Context context, VibratorCallback vibratorCallback, boolean hapticFeedbackEnabled) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.vibratorCallback = vibratorCallback;
        this.hapticFeedbackEnabled = hapticFeedbackEnabled;
        // onInitialized fires inside the constructor, so the callback runs before the caller holds
        // the new instance.
        vibratorCallback.onInitialized();
    }

    public void startVibration() {
        if (vibrator == null || !vibrator.hasVibrator()) {
            vibratorCallback.onError(ERROR_NO_VIBRATOR, "No vibrator on this device");
            return;
        }
        // 255 is the highest amplitude createOneShot accepts; DEFAULT_AMPLITUDE leaves the
        // strength to the device.
        int amplitude = hapticFeedbackEnabled ? 255 : VibrationEffect.DEFAULT_AMPLITUDE;
        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION_MS, amplitude));
        vibratorCallback.onVibrationStarted();
        // The stop uses the same 2000 ms as the effect, so onVibrationStopped and
        // onVibrateCompleted arrive together when the motor should be done. Two startVibration
        // calls post two runnables, so each call gets its own stop and completion pair.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
                vibratorCallback.onVibrationStopped();
                vibratorCallback.onVibrateCompleted();
            }
        }, VIBRATION_DURATION_MS);
    }
}
