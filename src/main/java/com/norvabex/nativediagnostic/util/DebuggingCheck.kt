package com.norvabex.nativediagnostic.util

import android.content.Context
import android.provider.Settings

/**
 * Tells whether USB debugging (adb) is switched on in the developer options.
 */
object DebuggingCheck {
    @JvmStatic
    fun isUsbDebuggingEnabled(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }
}
