package com.norvabex.nativediagnostic.util.monitor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Background monitor of a test run; tests that leave the app stop it first. */
class MonitorServiceDocomo : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        @JvmStatic
        fun stopService(context: Context?) {
            context?.stopService(Intent(context, MonitorServiceDocomo::class.java))
        }
    }
}
