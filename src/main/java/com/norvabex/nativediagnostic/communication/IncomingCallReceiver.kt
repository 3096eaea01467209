/*
 * Logs the call state carried by each phone-state broadcast it receives and does nothing more.
 */
package com.norvabex.nativediagnostic.communication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.norvabex.nativediagnostic.logging.DLog

/** Phone call state changes (ringing, off hook, idle). */
class IncomingCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The log shows null when the broadcast has no EXTRA_STATE extra.
        DLog.d("IncomingCallReceiver", "Call state: ${intent.getStringExtra(TelephonyManager.EXTRA_STATE)}")
    }
}
