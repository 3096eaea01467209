/*
 * Subclass of IMEIReadActivity that stores the IMEI the parent finds and then opens either
 * Imei_splash or ImeipreverifyActivity. Mode flags, phone number and the found IMEI live in the
 * companion object. They are therefore shared by every instance and outlive the activity. Java
 * callers set them through the @JvmStatic setters, and onCreate may overwrite them from intent
 * extras.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag

class IMEIReadChildActivity : IMEIReadActivity() {
    var extras: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extras = this.intent.extras
        // If the intent has any extras, all three values are read from them even when a key is
        // absent. In that case getString gives null and getBoolean gives false, which replaces
        // what the setters stored earlier.
        if (extras != null) {
            _userPhoneNumber = extras!!.getString("PHONE_NUMBER")
            _isAsService = extras!!.getBoolean("IMEI_AS_SERVICE")
            _isAsDiagnosticsTest = extras!!.getBoolean("IS_DIAGNOSTICS_TEST")
            DLog.e(TAG, _userPhoneNumber + "  " + _isAsService + _isAsDiagnosticsTest)
        }
    }

    /**
     * Saves the full input through AppUtilsDiag first, before trimming it.
     */
    override fun startDiagnostics(imei: String) {
        AppUtilsDiag.saveImeiInPrefs(imei)
        DLog.d(TAG, " After result : $imei")
        DLog.d(
            TAG,
            "after result imei in ImeiReadchild activity $imei"
        )
        // Only the first 15 characters form the IMEI
        _foundImei = imei.substring(0, 15)
        // PreferenceUtilDiag keeps only the trimmed 15-character value. An input shorter than 15
        // characters makes the substring above throw before this line runs.
        PreferenceUtilDiag.setImei(_foundImei)
        // In this branch the next screen is started with no extras attached.
        if (!_isAsService) {
            Toast.makeText(this@IMEIReadChildActivity, "isAsService", Toast.LENGTH_SHORT).show()
            startActivity(
                Intent(
                    this@IMEIReadChildActivity,
                    Imei_splash::class.java
                )
            )
            finish()
        } else {
            val intent = Intent(this@IMEIReadChildActivity, ImeipreverifyActivity::class.java)
            intent.putExtra("IMEI_AS_SERVICE", _isAsService)
            intent.putExtra("IS_DIAGNOSTICS_TEST", _isAsDiagnosticsTest)
            intent.putExtra("IMEI", _foundImei)
            // A null phone number is sent as an empty string.
            intent.putExtra(
                "PHONE_NUMBER",
                if (_userPhoneNumber == null) "" else _userPhoneNumber
            )
            // CLEAR_TOP closes any activities above an existing ImeipreverifyActivity in its task
            // instead of adding a second copy.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            startActivity(intent)
            finish()
        }
    }

    override fun onBackPressed() {
        val customDialogTestBack: CustomDialogSDK = CustomDialogSDK(
            this,
            this.getString(R.string.alert),
            this.getString(R.string.test_back),
            false,
            false
        )
        customDialogTestBack.setYesButtonClickListener { view: View? ->
            customDialogTestBack.dismiss()
            // The callback is called only if one is registered, with a fixed value and the status
            // fail. super.onBackPressed then runs.
            val callback = imeiCommunicationDiag._callback
            if(callback != null)
            {
                callback.onImeiMessageReceived("12345678", "fail")
            }
            super.onBackPressed()
        }
        customDialogTestBack.setNoButtonClickListener { view: View? ->
            customDialogTestBack.dismiss()
        }
        customDialogTestBack.show()
    }

    companion object {
        private val TAG: String = IMEIReadChildActivity::class.java.simpleName
        var _isAsService = false
        var _isAsDiagnosticsTest = false
        var _isAsListing = false
        var _userPhoneNumber: String? = null
        var _foundImei = ""


        fun startActivity(activity: Activity, context: Context?) {
            IMEIReadActivity.startActivity(activity, IMEIReadChildActivity::class.java, context)
        }

        /**
         * Call these setters before launching the activity, because onCreate may replace their
         * values from extras.
         */
        @JvmStatic
        fun setAsService(isAsService: Boolean) {
            _isAsService = isAsService
        }

        @JvmStatic
        fun setAsDiagnosticsTest(asDiagnosticsTest: Boolean) {
            IMEIReadChildActivity._isAsDiagnosticsTest = asDiagnosticsTest
        }

        @JvmStatic
        fun setAsListing(IsAsListing: Boolean) {
            _isAsListing = IsAsListing
        }
        @JvmStatic
        fun setUserPhoneNumber(UserPhoneNumber: String?) {
            IMEIReadChildActivity._userPhoneNumber = UserPhoneNumber
        }
        @JvmStatic
        fun setFoundImei(foundImei: String) {
            IMEIReadChildActivity._foundImei = foundImei
        }
    }
}
