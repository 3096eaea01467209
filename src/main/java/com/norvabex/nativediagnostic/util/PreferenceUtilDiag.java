package com.norvabex.nativediagnostic.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/** Values the app keeps between starts. */
public class PreferenceUtilDiag {
    private static final String PREFS = "diag_prefs";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_LOG_DATA = "log_data";

    private static SharedPreferences prefs() {
        return APPIDiag.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved IMEI, "" when none was read yet. */
    public static String getImei() {
        return prefs().getString(KEY_IMEI, "");
    }

    public static void setImei(String imei) {
        prefs().edit().putString(KEY_IMEI, imei).apply();
    }

    /** Log text kept for a later upload by LogDataManager, "" when there is none. */
    public static String getLogData(Context context) {
        return prefs().getString(KEY_LOG_DATA, "");
    }

    public static void setLogData(String logData) {
        prefs().edit().putString(KEY_LOG_DATA, logData).apply();
    }

    public static void clearLogData() {
        prefs().edit().remove(KEY_LOG_DATA).apply();
    }
}
