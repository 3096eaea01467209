/*
 * Passes IMEI data between launching code and the IMEI reading screen. launchService starts the
 * given activity class and hands over the stored IMEI, flags and phone number as intent extras, or
 * through static fields of IMEIReadChildActivity when no IMEI is stored. Results come back through
 * fetchImeiAndMessage, which forwards them to the single listener in _callback, so setCallback
 * must run first or results are dropped.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.content.Context
import android.content.Intent
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag
import kotlin.jvm.JvmStatic

class imeiCommunicationDiag {
    fun fetchImeiAndMessage(context: Context?, imeiNumber: String?, message: String?) {
        if (_callback != null) {
            _callback!!.onImeiMessageReceived(imeiNumber, message)
        }
    }

    interface ImeiMessageCallback {
        fun onImeiMessageReceived(imei: String?, message: String?)
    }

    interface ActivityLauncherCallback {
        fun onPrepareIntent(intent: Intent)
    }

    companion object {
        private const val TAG = "imeiCommunicationDiag"
        /**
         * One listener for the whole process; each setCallback call replaces the previous one.
         */
        var _callback: ImeiMessageCallback? = null

        fun launchService(
            context: Context,
            phoneNumber: String?,
            isAsService: Boolean,
            isStolenPhoneCheck: Boolean,
            isAsDiagnosticsTest: Boolean,
            targetClass: Class<*>?
        ) {
            val intent = Intent(context, targetClass)
            // The phone number always reaches the activity: as this static field when not a
            // stolen-phone check, otherwise as the PHONE_NUMBER extra or the static field below.
            if (isStolenPhoneCheck) {
                intent.putExtra("STOLEN_PHONE_CHECK", isStolenPhoneCheck)
            } else {
                IMEIReadChildActivity._userPhoneNumber = phoneNumber
            }
            if (PreferenceUtilDiag.getImei() != "") {
                DLog.e(TAG, "IMEI NULL")
                intent.putExtra("IMEI", PreferenceUtilDiag.getImei())
                intent.putExtra("IMEI_AS_SERVICE", isAsService)
                intent.putExtra("IS_DIAGNOSTICS_TEST", isAsDiagnosticsTest)
                intent.putExtra("PHONE_NUMBER", phoneNumber)
            } else {
                DLog.e(TAG, "else statement")
                IMEIReadChildActivity._isAsDiagnosticsTest = isAsDiagnosticsTest
                IMEIReadChildActivity._isAsService = isAsService
                IMEIReadChildActivity._userPhoneNumber = phoneNumber
            }
            context.startActivity(intent)
        }

        fun launchActivity(context: Context?) {
        }

        @JvmStatic
        fun setCallback(callback: ImeiMessageCallback) {
            _callback = callback
        }
    }
}
