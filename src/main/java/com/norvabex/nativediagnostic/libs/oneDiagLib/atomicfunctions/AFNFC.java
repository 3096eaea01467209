/*
 * Reading the state uses the public NfcAdapter, while writing uses
 * AppUtils.getSystemServiceInterface and reflection on the object it returns. Both paths treat a
 * missing adapter or any exception as false.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.IInterface;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

/**
 * NFC on/off state. Switching it goes through the hidden "nfc" system service (enable/disable),
 * which only a privileged app may call; otherwise setState reports false.
 */
public class AFNFC {
    private static final String TAG = "AFNFC";

    public boolean isFeatureAvailable() {
        try {
            return APPIDiag.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean getState() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(APPIDiag.getAppContext());
        return adapter != null && adapter.isEnabled();
    }

    public boolean setState(boolean state) {
        try {
            // A null result would throw NullPointerException at getClass below, which the catch
            // turns into false.
            IInterface nfcService = AppUtils.getSystemServiceInterface("nfc");
            if (state) {
                Method enable = nfcService.getClass().getDeclaredMethod("enable");
                // enable is looked up with no parameters, and its Boolean answer is returned
                // directly.
                return (Boolean) enable.invoke(nfcService);
            }
            // disable is looked up with one boolean parameter, passed as true; a service class
            // without that exact signature throws NoSuchMethodException, and setState gives false.
            Method disable = nfcService.getClass().getDeclaredMethod("disable", boolean.class);
            return (Boolean) disable.invoke(nfcService, true);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
            return false;
        }
    }
}
