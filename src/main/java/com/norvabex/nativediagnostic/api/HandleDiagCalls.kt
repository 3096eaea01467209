/*
 * Reads three verification flags from Intent extras into a diagCallItem. A null Intent or a
 * missing extra yields false for that flag.
 */
package com.norvabex.nativediagnostic.api

import android.content.Context
import android.content.Intent

import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.libcommunication.diagCallItem

class HandleDiagCalls(private val context: Context) {

    private var diagCalls: HandleDiagCalls? = null

    /**
     * Caches a HandleDiagCalls with the same context in this object's own field, creating it on
     * the first call and returning that same one afterwards.
     */
    fun getInstance(): HandleDiagCalls {
        if (diagCalls == null) {
            diagCalls = HandleDiagCalls(context)
        }
        return diagCalls!!
    }

    fun getDiagCalls(intent: Intent?): diagCallItem {
        var _isVerification = false
        var _isFinalVerify = false
        var _isBuyverification = false

        if (intent != null) {
            DLog.d("HandleDiagCalls", "intent is not null")
            _isVerification = intent.getBooleanExtra("isVerification", false)
            _isFinalVerify = intent.getBooleanExtra("isFinalVerify", false)
            // The extra is named "isBuyerVerification", while the local variable that holds it is
            // spelled _isBuyverification.
            _isBuyverification = intent.getBooleanExtra("isBuyerVerification", false)
        }

        return diagCallItem(
            isVerification = _isVerification,
            isBuyerVerification = _isBuyverification,
            isFinalVerify = _isFinalVerify
        )
    }
}
