/*
 * Gives the app one shared entry point for the fingerprint test. getInstance lazily creates a
 * single provider, and getSensor hands out a TestFingerPrintGeneral tester.
 * disableFingerPrintSensor cancels authentication on the last tester handed out, and the static
 * hasFeature check can be made before asking for a sensor.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.fingerprint;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class FingerPrintProvider {
    public static String TAG = FingerPrintProvider.class.getSimpleName();
    private static FingerPrintProvider instance;

    /**
     * Holds the most recent tester from getSensor; each call replaces it, so
     * disableFingerPrintSensor only reaches the latest one.
     */
    private TestFingerPrintGeneral testFingerPrintGeneral;

    private FingerPrintProvider() {
    }

    public static FingerPrintProvider getInstance() {
        if (instance == null) {
            instance = new FingerPrintProvider();
        }
        return instance;
    }

    public TestFingerPrintSensor getSensor() {
        PackageManager pm = APPIDiag.getAppContext().getPackageManager();
        // A tester is created when the fingerprint system feature is declared or, failing that,
        // when the Marshmallow check passes; null is returned only when both are false.
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            testFingerPrintGeneral = new TestFingerPrintGeneral();
            return testFingerPrintGeneral;
        } else {
            if (AppUtils.VersionUtils.hasMarshmallow()) {
                testFingerPrintGeneral = new TestFingerPrintGeneral();
                return testFingerPrintGeneral;
            }
        }
        return null;
    }

    public void disableFingerPrintSensor() {
        if (null != testFingerPrintGeneral) {
            testFingerPrintGeneral.disableFingerPrint();
        }
    }

    public static boolean hasFeature() {
        PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return true;
        } else {
            // Without the declared feature, devices passing the Marshmallow check ask the compat
            // manager whether hardware is present; any exception there is logged and the method
            // falls through to false.
            if (AppUtils.VersionUtils.hasMarshmallow()) {
                try {
                    FingerprintManagerCompat mFingerPrintManager = FingerprintManagerCompat.from(APPIDiag.getAppContext());
                    return mFingerPrintManager.isHardwareDetected();
                } catch (Exception e) {
                    AppUtils.printLog(TAG, "Exception Occured", e, Log.ERROR);
                }
            }
        }
        return false;
    }

}
