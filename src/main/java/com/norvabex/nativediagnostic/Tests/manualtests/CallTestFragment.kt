/*
 * Runs a manual test that places a real phone call and watches the call state. onCreate takes the
 * callback and checks CALL_PHONE, READ_PHONE_STATE and ANSWER_PHONE_CALLS. If all three are
 * granted, it goes straight to startCall; otherwise it requests them, and any denial ends the test
 * with code 1. startCall registers a call-state listener, requires telephony and voice capability,
 * dials the fixed number, and schedules a hang-up after 20 seconds. The listener reports code 8
 * once a call that went off-hook returns to idle, and onDetach stops listening.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.DeviceInfo
import java.util.Locale

class CallTestFragment : BaseFragment() {

    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: MyPhoneStateListener? = null
    private var testCallBack: TestCallBack? = null
    private val testResult = TestResultDiag()

    /**
     * Set on OFFHOOK and cleared after reporting. This stops an IDLE event that arrives before any
     * call was picked up from ending the test.
     */
    private var isCallRunning = false

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allPermissionsGranted = permissions.values.all { it }
        // Every requested permission must be granted. For example, {CALL_PHONE=true,
        // READ_PHONE_STATE=false} gives false, which shows the toast and reports code 1.
        if (allPermissionsGranted) {
            startCall()
        } else {
            Toast.makeText(activity, "Permission denied to make phone call", Toast.LENGTH_SHORT)
                .show()
            testResult.resultCode = 1
            endTest(testResult)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        testCallBack = sessionViewModel!!.testCallBack.value
        startTest()
    }

    /**
     * Passes the test result's description and code to the base endTest. In this file only
     * resultCode is ever set, so the description is whatever TestResultDiag holds.
     */
    private fun endTest(testResult: TestResultDiag) {

        Log.d(TAG, "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult")

        endTest(
            testCallBack!!,
            testResult.resultDescription,
            testResult.resultCode,
            TEST_NAME
        )
    }
    companion object {
        private const val TAG = "CallTestFragment"
        const val TEST_NAME = "CallTest"
    }

    fun startTest() {
        checkPermissions()
    }

    private fun checkPermissions() {
        // ANSWER_PHONE_CALLS is checked here as well because endCall needs it later to hang up.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ANSWER_PHONE_CALLS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCall()
        } else {
            requestPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ANSWER_PHONE_CALLS
                )
            )
        }
    }

    /**
     * Returns true only while the state is OFFHOOK. If the context is null, the cast throws, the
     * exception is logged, and the method returns false.
     */
    fun OnGoingCall(): Boolean {
        var isCallInProgress = false

        try {
            val currentTelephonyManager =
                context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            isCallInProgress = currentTelephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }

        return isCallInProgress
    }

    /**
     * Hangs up only on API 28 and above. If ANSWER_PHONE_CALLS is missing, it requests it with
     * code 1 and returns without ending the call. Any exception from endCall is only logged.
     */
    fun endCall(context: Context) {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Check call permission
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ANSWER_PHONE_CALLS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                        1
                    )
                    return
                }
                telecomManager.endCall()
                DLog.d(TAG, "Call ended successfully")
            } catch (e: Exception) {
                DLog.d(TAG, e.message)
            }
        } else {
            DLog.d(TAG, "Cannot end call on this Android version")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startCall() {
        // Initialize TelephonyManager
        telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The listener is registered before dialing so that the OFFHOOK event of the outgoing call
        // is seen.
        phoneStateListener = MyPhoneStateListener()
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // A device that has the telephony feature but cannot make voice calls fails with code
            // 1.
            if (telephonyManager != null && !telephonyManager!!.isVoiceCapable) {
                testResult.resultCode = 1
                endTest(testResult)
                return
            }

            val deviceInfo = DeviceInfo.getInstance(activity)
            // Get carrier information
            val carrierName = deviceInfo?.get_carrierName()
            val carrierPrefs = carrierName?.lowercase(Locale.getDefault())

            // Check for Jio carrier; the same number is called either way
            carrierPrefs?.contains("jio".lowercase(Locale.getDefault()))
            // Initiate call
            initiateCall(requireActivity(), "198")

            // End the call after 20 seconds
            val handler = Handler()
            // Runs 20,000 ms (1000 * 20) after dialing and hangs up only if a call is still
            // off-hook.
            handler.postDelayed({
                if (OnGoingCall()) {
                    endCall(requireActivity())
                }
            }, 1000 * 20)
        } else {
            testResult.resultCode = 1
            endTest(testResult)
        }
    }

    /**
     * Builds a tel: URI from the given number. If the device has a default outgoing account for
     * that scheme, the call is pinned to it.
     */
    fun initiateCall(activity: Activity, phoneNumber: String?) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phoneNumber")
        val telecomManager = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val phoneAccountHandle =
            telecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
        if (phoneAccountHandle != null) {
            intent.putExtra(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                phoneAccountHandle
            )
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Check if the intent can be resolved before starting the activity
        val packageManager = activity.packageManager
        val resolvedActivity =
            packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

        // If no activity can handle ACTION_CALL, the test ends with code 1 instead of starting an
        // activity.
        if (resolvedActivity != null) {
            activity.startActivity(intent)
        } else {
            testResult.resultCode = 1
            endTest(testResult)
        }
    }



    override fun onDetach() {
        super.onDetach()
        // startCall sets the listener and telephonyManager together, so a non-null listener means
        // the manager is also set.
        if (phoneStateListener != null) {
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    override fun onResume() {
        super.onResume()

    }


    /**
     * This is an inner class so that it can read and reset isCallRunning and write the fragment's
     * testResult.
     */
    inner class MyPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    DLog.d(TAG, "CALL ENDED")

                    // Example: OFFHOOK sets the flag, then IDLE reports code 8 and clears it, so a
                    // later IDLE reports nothing more.
                    if (isCallRunning) {
                        // A call that was in progress has ended; report the test with result code 8
                        testResult.resultCode = 8
                        endTest(testResult)
                        isCallRunning = false
                    }
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    DLog.d(TAG, "CALL IN PROGRESS")
                    isCallRunning = true
                }
                // The ringing state is only logged and does not change the test state.
                TelephonyManager.CALL_STATE_RINGING -> DLog.d(TAG, "CALL RINGING")
            }
        }
    }

}
