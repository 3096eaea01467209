package com.norvabex.nativediagnostic.util;

import android.content.Context;
import android.provider.Settings;

import com.norvabex.nativediagnostic.BuildConfig;

/** Build facts of the app and the device's identity. */
public class AppUtilsDiag {

    /** Standalone flavors run as the app itself; the others are the SDK a host app embeds. */
    public static boolean isStandAloneApp() {
        return BuildConfig.FLAVOR.startsWith("standalone");
    }

    public static boolean isReleaseApp() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    /** The device's Android id. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void saveImeiInPrefs(String imei) {
        PreferenceUtilDiag.setImei(imei);
    }
}
