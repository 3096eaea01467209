package com.norvabex.nativediagnostic.libs.imei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestIMEI
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag

/**
 * First screen of the IMEI check: the user reads the IMEI (dial *#06#) and enters it. A number that
 * passes TestIMEI goes on to startDiagnostics; any other is refused with the test's message.
 */
open class IMEIReadActivity : AppCompatActivity() {
    private var imeiField: EditText? = null
    private var messageText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imeiread_activity)
        imeiField = findViewById(R.id.imeiCapturedText)
        messageText = findViewById(R.id.error_message_text)
        // An IMEI saved by an earlier run comes in the "IMEI" extra and is offered again.
        imeiField?.setText(intent.getStringExtra("IMEI") ?: "")
        findViewById<View>(R.id.backBtnImei)?.setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.continueBtn)?.setOnClickListener {
            val imei = imeiField?.text.toString().trim()
            val result = TestIMEI().getIMEIStatus(imei)
            if (result.resultCode == TestResultDiag.RESULT_PASS) {
                messageText?.text = ""
                startDiagnostics(imei)
            } else {
                messageText?.text = result.resultDescription
            }
        }
    }

    open fun startDiagnostics(imei: String) {
    }

    companion object {
        fun startActivity(activity: Activity, cls: Class<*>, context: Context?) {
            activity.startActivity(Intent(context ?: activity, cls))
        }
    }
}
