/*
 * A TelephonyManager is fetched on every call. Both methods log exceptions at level 6 and fall
 * back to false.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Mobile data on/off. Switching it needs MODIFY_PHONE_STATE (system apps); otherwise setState
 * reports false.
 */
public class AFMobileData {
    private static final String TAG = "AFMobileData";

    private TelephonyManager telephonyManager() {
        return (TelephonyManager) APPIDiag.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean getState() {
        try {
            // A null manager or any thrown exception reads as off.
            return telephonyManager().isDataEnabled();
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean setState(boolean state) {
        try {
            // setDataEnabled returns nothing, so true here only means no exception was thrown, not
            // that the data state changed.
            telephonyManager().setDataEnabled(state);
            return true;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }
}
