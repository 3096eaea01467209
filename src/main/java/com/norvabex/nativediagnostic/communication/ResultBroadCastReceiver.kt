/*
 * Receives a broadcast with diagnostic result logs in the "diagResultData" extra and passes them
 * to an optional callback. If the extra is missing, it reports the error string "Logs Null"
 * instead.
 */
package com.norvabex.nativediagnostic.communication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ResultBroadCastReceiver() : BroadcastReceiver() {

    private var resultCallBack: DiagnosticsResultInterface? = null

    /**
     * Sets the callback. With the no-argument constructor the field stays null, and onReceive
     * ignores every broadcast.
     */
    public constructor(
        resultCallBack: DiagnosticsResultInterface?
    ) : this() {
        this.resultCallBack = resultCallBack
    }


    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getStringExtra("SESSION")
        val logs = intent.getStringExtra("diagResultData")

        // Exactly one of the two callback methods runs per broadcast, chosen by whether the logs
        // extra is present.
        resultCallBack?.let { callBack ->
            if (logs == null) {
                callBack.onDiagnosticsLogsReceivedError("Logs Null")
            } else
                callBack.onDiagnosticsLogsReceived(logs)
        }

    }


    public interface DiagnosticsResultInterface {
        fun onDiagnosticsLogsReceived(logs: String?)

        fun onDiagnosticsLogsReceivedError(e: String)

    }
}
