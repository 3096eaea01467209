/*
 * Runs one fingerprint authentication as a manual diagnostic and reports the outcome as
 * TestFingerPrintSensor result codes. registerSensorResultListener starts a DiagTimer and calls
 * FingerprintManager.authenticate with this object as the callback, and the platform's success,
 * failure and error callbacks are then forwarded to the registered listener. If the timer expires
 * first, timeout reports TIME_OUT, clears the listener and cancels the shared CancellationSignal.
 * The listener, timer, signal and manager reference are shared by all these paths, and every
 * callback checks the listener for null, so events after unregistering are dropped.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.DiagTimer;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensorEventListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.logging.DLog;

/**
 * Fingerprint test based on FingerprintManager authentication callbacks.
 */
class TestFingerPrintGeneral extends FingerprintManager.AuthenticationCallback implements TestFingerPrintSensor {
    private static final String TAG = "TestFingerPrintGeneral";
    private ISensorEventListener mISensorListener;
    /**
     * One signal per tester; cancelling it from timeout or disableFingerPrint stops the
     * authenticate call started in startAuth.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private FingerprintManager fingerprintManager;
    /**
     * The timer is given this object as its listener, so its expiry arrives as a call to timeout.
     */
    private DiagTimer diagTimer = new DiagTimer(this);

    /**
     * Instantiating the FingerPrintManager.
     */
    TestFingerPrintGeneral() {

        Context context = APPIDiag.getAppContext();
        fingerprintManager = (FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    public void timeout() {
        // The listener is notified before unRegisterSensorResultListener sets it to null; in the
        // other order the TIME_OUT code would never be delivered.
        if (mISensorListener != null) {
            mISensorListener.onSensorEventListner(TestFingerPrintSensor.TIME_OUT);
        }
        unRegisterSensorResultListener();
        cancellationSignal.cancel();
    }

    public void disableFingerPrint() {
        cancellationSignal.cancel();
    }


    @Override
    public boolean isFingerPrintRegistered() {
        // Up to API 27 the check also requires detected hardware; on later versions only enrolled
        // fingerprints are checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } else {
            return fingerprintManager.hasEnrolledFingerprints();
        }
    }

    @Override
    public void registerSensorResultListener(ISensorEventListener listener) {
        DLog.d(TAG, "registerSensorResultListener");
        // The timer starts before authentication begins, so the MANUALTEST_TIMEOUT window covers
        // the whole wait for a finger.
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
        mISensorListener = listener;
        startAuth(fingerprintManager);
    }

    @Override
    public void unRegisterSensorResultListener() {
        mISensorListener = null;
        if (null != diagTimer) {
            diagTimer.stopTimer();
        }
        fingerprintManager = null;
    }

    @Override
    public void launchFingerprintSettingScreen(Activity activity) {
        // The timer is stopped before leaving for the settings screen, so the test does not time
        // out while the user is there.
        if (null != diagTimer) {
            diagTimer.stopTimer();
        }

        Intent intent = getIntentForBuildModel(activity.getApplicationContext());
        if (intent != null) {
            // Together these flags start the settings screen in a new task and clear any existing
            // task that would hold it before it starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Picks the settings screen by manufacturer, screen size and model. Huawei tablets are matched
     * first by model, then a fixed set of models gets general settings, and every other device
     * gets security settings. For example, a Huawei tablet reporting D-01K goes to security
     * settings when the Oreo check passes, and straight to the fingerprint activity when it does
     * not.
     */
    private Intent getIntentForBuildModel(Context context) {
        Intent mIntent;
        String buildModel = Build.MODEL.toUpperCase();

        if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && isTablet(context)) {

            if ("D-02K".equalsIgnoreCase(buildModel) ||
                    ("D-01K".equalsIgnoreCase(buildModel) && AppUtils.VersionUtils.hasOreo())) {
                //D-02K, and D-01K on Oreo and above, use the security settings screen.
                mIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

            } else if ("D-01J".equalsIgnoreCase(buildModel) ||
                    "D-01K".equalsIgnoreCase(buildModel)) {
                //Launch the fingerprint settings activity directly.
                mIntent = new Intent();
                ComponentName cName = new ComponentName("com.android.settings", "com.android.settings.fingerprint.FingerprintSettingsActivity");
                mIntent.setComponent(cName);

            } else {
                mIntent = new Intent(Settings.ACTION_SETTINGS);
            }

        } else if ("SC-03G".equalsIgnoreCase(buildModel) ||
                "5085N".equalsIgnoreCase(buildModel) ||
                "RMX2151".equalsIgnoreCase(buildModel) ||
                "22111317PI".equalsIgnoreCase(buildModel) ||
                "M1098C3II".equalsIgnoreCase(buildModel)) {
            //These models use the general settings screen.
            mIntent = new Intent(Settings.ACTION_SETTINGS);

        } else {
            mIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        return mIntent;
    }

    /**
     * Utility function to check if device is tablet or phone
     *
     * @return true if device is tablet else false
     */
    private boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; LARGE and any larger size count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (mISensorListener != null) {
            // Only error 7, reported as too many attempts, and error 3, reported as a timeout,
            // reach the listener; any other error code is dropped.
            if (errMsgId == 7) {
                DLog.d(TAG, "ErrorCode:" + errString);
                mISensorListener.onSensorEventListner(TestFingerPrintSensor.ERROR_TOO_MANY_ATTEMPTS);
            } else if (errMsgId == 3) {
                mISensorListener.onSensorEventListner(TIME_OUT);
            }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help code 3 (dirty sensor) is recoverable; authentication continues.
        if (helpMsgId == 3) {
            DLog.d(TAG, "HelpCode:" + helpString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for each unrecognised finger while authentication keeps running, so the listener
        // can receive several AUTH_FAILED codes in one test.
        if (mISensorListener != null) {
            mISensorListener.onSensorEventListner(TestFingerPrintSensor.AUTH_FAILED);
        }

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (mISensorListener != null) {
            mISensorListener.onSensorEventListner(TestFingerPrintSensor.AUTH_SUCCESS);
        }
    }

    private void startAuth(FingerprintManager manager) {

        // No crypto object is used for authentication.
        @SuppressLint("MissingPermission")
        FingerprintManager.CryptoObject cryptoObject = null;
        // This object is passed as the callback so results arrive in the onAuthentication methods
        // above; flags are 0 and no handler is given.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }
}
