package com.norvabex.nativediagnostic.util;

import android.content.Context;
import android.provider.Settings;

/** Whether the device is open to a debugger. */
public class DebuggingCheck {
    /** True when USB debugging (adb) is switched on in the developer options. */
    public static boolean isUsbDebuggingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
