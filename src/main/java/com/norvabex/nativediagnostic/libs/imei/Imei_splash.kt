/*
 * Activity that shows a layout, then at once sets a static flag in its companion object, logs
 * IMEIReadChildActivity's found IMEI, and calls updateListing only when PreferenceUtilDiag's
 * stored IMEI has exactly 15 characters. It then finishes itself, so the flag stays readable
 * through getIsCodePassed after the screen closes.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag

class Imei_splash : AppCompatActivity() {
    companion object {
        var _isCodePassedImei_splash: Boolean = false

        @JvmStatic
        fun getIsCodePassed(): Boolean = _isCodePassedImei_splash
        private val TAG = "Imei_splash"
        @JvmStatic
        fun setIsCodePassed(value: Boolean) {
            _isCodePassedImei_splash = value
        }
    }
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imei_splash)
        startImeiVerificationActivityThroughMyListing()
    }

    private fun startImeiVerificationActivityThroughMyListing() {
        // Set before the length check, so the flag is true even when reading the stored IMEI
        // throws.
        setIsCodePassed(true)
        DLog.d(TAG, "foundImei: " + IMEIReadChildActivity._foundImei.length + "total: " + IMEIReadChildActivity._foundImei)
        try {

            if (PreferenceUtilDiag.getImei().length == 15) {
             updateListing()
                  }
        } catch (e: java.lang.Exception) {
            DLog.e(TAG, "excep: $e" )
        }
        // Runs whether the check passed, failed or threw, so this screen never stays open.
        finish()
    }

    private fun updateListing() {
        DLog.d(TAG, "updateListing() in imei_splash");
    }

}
