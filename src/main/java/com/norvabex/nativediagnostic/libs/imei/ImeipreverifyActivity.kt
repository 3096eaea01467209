/*
 * Screen that shows the stored IMEI and, when continue is tapped, starts imeiVerificationActivity
 * and closes itself. Incoming intent extras are copied into static fields of
 * IMEIReadChildActivity, so they outlive this screen. Those fields decide which extras the next
 * activity gets: a diagnostics-test flag, or a service flag plus a phone number. The IMEI passed
 * on is IMEIReadChildActivity._foundImei, not the preference value shown on screen.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag

class ImeipreverifyActivity : AppCompatActivity() {
    val TAG: String = "IMEI_PRE_VERIFY"
    private var imeiNumber: TextView? = null
    private var continueButton: View? = null
    private var backbtn: ImageView? = null
    var extras: Bundle? = null
    var instance: ImeipreverifyActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imei_preverify)
        extras = intent.extras
        instance = this@ImeipreverifyActivity
        // Without extras, the shared fields keep whatever values an earlier run left in them.
        if (extras != null){
            IMEIReadChildActivity._userPhoneNumber = extras!!.getString("PHONE_NUMBER")
            // getBoolean yields false for a missing key, so a caller that sends neither flag lands
            // in the service branch below.
            IMEIReadChildActivity._isAsService = extras!!.getBoolean("IMEI_AS_SERVICE")
            IMEIReadChildActivity._isAsDiagnosticsTest = extras!!.getBoolean("IS_DIAGNOSTICS_TEST")
            DLog.e(TAG, IMEIReadChildActivity._userPhoneNumber.toString() + "  " + IMEIReadChildActivity._isAsService  +IMEIReadChildActivity._isAsDiagnosticsTest)
        }
        continueButton = findViewById(R.id.custom_button)
        imeiNumber = findViewById(R.id.imeiNumberText)
        backbtn = findViewById(R.id.backBtnImeiPre)

        imeiNumber?.text= "IMEI: " +PreferenceUtilDiag.getImei()


        backbtn?.setOnClickListener { onBackPressed() }
        continueButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Diagnostics mode sends only the test flag. Every other case is treated as the
                // service flow and always gets IMEI_AS_SERVICE set to true.
                if (IMEIReadChildActivity._isAsDiagnosticsTest) {
                    val intent = Intent(
                        this@ImeipreverifyActivity,
                        imeiVerificationActivity::class.java
                    )
                    intent.putExtra("IS_DIAGNOSTICS_TEST", true)
                    intent.putExtra("IMEI", IMEIReadChildActivity._foundImei)

                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(
                        this@ImeipreverifyActivity,
                        imeiVerificationActivity::class.java
                    )
                    intent.putExtra("IMEI_AS_SERVICE", true)
                    intent.putExtra("IMEI", IMEIReadChildActivity._foundImei)
                    // A null phone number is sent as an empty string, so the receiver gets a
                    // non-null extra.
                    intent.putExtra(
                        "PHONE_NUMBER",
                        if (IMEIReadChildActivity._userPhoneNumber != null) IMEIReadChildActivity._userPhoneNumber else ""
                    )
                    startActivity(intent)
                    finish()
                }

            }

        })



    }





    override fun onDestroy() {
        super.onDestroy()
        // Clears the self-reference only when it still points at this instance.
        if (instance == this) {
            instance = null
        }
    }

    private fun preVerifyIMEI(): Boolean {
        // fixed sample IMEI
        val imeiNo = "123456789012345"
        return imeiNo.length == 15
    }
}
