/*
 * Flow: onCreate announces the start, then posts the IMEI and the optional phone number to the
 * IMEI endpoint. Both a reply and an error end in sendResult(), which reports the status once
 * through imeiCommunicationDiag and the finish broadcast. The resultSent flag makes that report
 * happen at most once, even though onDestroy also calls it. Both broadcasts carry setPackage, so
 * only receivers in this app get them.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog
import org.json.JSONObject

/**
 * Sends the IMEI to the backend's IMEI check and shows its answer. The answer's status goes out in
 * the "com.norvabex.ACTION_IMEI_TEST_FINISH" broadcast ("Imei_status"); leaving before an answer
 * sends "Quit".
 */
class imeiVerificationActivity : AppCompatActivity() {
    private var statusText: TextView? = null
    private var imei: String = ""
    /**
     * Set by the first sendResult() call, so a later answer or onDestroy cannot report a second
     * status.
     */
    private var resultSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imei_verification)
        imei = intent.getStringExtra("IMEI") ?: ""
        findViewById<TextView>(R.id.imeiVerification)?.text = "IMEI: $imei"
        statusText = findViewById(R.id.verifyText)
        findViewById<View>(R.id.finsish_verification)?.setOnClickListener { finish() }
        sendBroadcast(Intent(ACTION_IMEI_TEST_STARTED).setPackage(packageName))

        val payload = JSONObject()
        payload.put("imei", imei)
        payload.put("phoneNumber", intent.getStringExtra("PHONE_NUMBER") ?: "")
        VolleyRequestImei.getIntance(this)!!.POST_REQUEST(
            ApiEndPoints.imeiEndPoint, payload,
            object : VolleyRequestImei.VolleyCallBack {
                override fun onSuccess(response: JSONObject?) {
                    // A missing response or missing "status" gives an empty string, which takes
                    // the else branch and reports an empty status.
                    val status = response?.optString("status") ?: ""
                    // Any status containing "Verified" shows the success text. Otherwise the
                    // server's "message" is shown.
                    statusText?.text = if (status.contains("Verified"))
                        getString(R.string.activity_imei_verification_imei_verified_successfully)
                    else response?.optString("message")
                    sendResult(status)
                }

                override fun onErrorResponse(error: VolleyError?) {
                    DLog.e(TAG, error?.toString())
                    statusText?.text = getString(R.string.imei_captured_failed_msg)
                    // A network or server error is reported as the status "Failed".
                    sendResult("Failed")
                }
            })
    }

    private fun sendResult(status: String) {
        if (resultSent) return
        resultSent = true
        imeiCommunicationDiag().fetchImeiAndMessage(this, imei, status)
        sendBroadcast(
            Intent(ACTION_IMEI_TEST_FINISH).setPackage(packageName).putExtra("Imei_status", status)
        )
    }

    override fun onDestroy() {
        // Also runs after an answer has arrived. resultSent then blocks the call, so "Quit" is
        // sent only when the user leaves before any answer.
        sendResult("Quit")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "imeiVerificationActivity"
        const val ACTION_IMEI_TEST_STARTED = "com.norvabex.ACTION_IMEI_TEST_STARTED"
        const val ACTION_IMEI_TEST_FINISH = "com.norvabex.ACTION_IMEI_TEST_FINISH"
    }
}
