/*
 * NFC manual test built on MiddleFragment. Each resume checks the adapter: with no adapter it
 * fails at once, with NFC off it asks the user to open NFC settings, and otherwise it enables
 * foreground dispatch so tag intents go to the hosting activity. Dispatch is disabled on pause and
 * detach. Tag intents reach the test through handleNfcIntent, which passes it on any of the three
 * discovery actions. Every outcome sets a code on the one shared TestResultDiag and goes through
 * endTest to onEndTest.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.DiagTimer
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.UtilDiag

/**
 * NFC Test Fragment
 * Passes when an NFC tag is detected; asks the user to enable NFC first if it is off.
 */
class NfcTestFragment : MiddleFragment(), TestCallBack {

    companion object {
        private val TAG = NfcTestFragment::class.java.simpleName
        /**
         * Used both as currentTest for the base screen and as the name reported in onEndTest.
         */
        const val TEST_NAME = "NFCTEST"
    }

    private var nfcAdapter: NfcAdapter? = null
    /**
     * A single instance is reused; its code is set just before each endTest call.
     */
    private val testResult = TestResultDiag()

    private fun endTest(testResult: TestResultDiag) {
        DLog.d(TAG, "TEST_RESULT : TEST_NAME" + testResult.resultCode)
        onEndTest(testCallback, testResult.resultDescription, testResult.resultCode, TEST_NAME)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns null on devices without NFC, and startTest treats that as a failure.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        setTestName(TEST_NAME)
    }

    override fun onDetach() {
        super.onDetach()
        unregisterNfcListeners()
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be active while the activity is resumed, so it is disabled
        // here and re-enabled by startTest in onResume.
        unregisterNfcListeners()
    }

    /**
     * Displays a dialog to inform the user about enabling NFC.
     */
    private fun showEnableNfcDialog() {
        customDialogSDK = CustomDialogSDK(requireActivity(), "Warning!!", "Enable NFC to continue", false, false)
        // Opens the system NFC settings. On return, onResume runs startTest again and registers if
        // NFC is now on.
        customDialogSDK.setYesButtonClickListener {
            customDialogSDK.dismiss()
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }
        customDialogSDK.setNoButtonClickListener {
            // Declining fails the test with code 1.
            testResult.setResultCode(1)
            endTest(testResult)
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }

    /**
     * Starts the NFC test by checking if NFC is enabled on the device.
     * Sets the test timeout accordingly.
     */
    private fun startTest() {
        if (UtilDiag.isAdvancedTestFlow()) {
            // Assigns a shared timeout field, so the 10000 ms value applies beyond this fragment.
            DiagTimer.MANUALTEST_TIMEOUT = 10000 // 10 seconds for advanced tests
        }

        // Cases are checked in order: no adapter fails (code 1), NFC disabled prompts, and only an
        // enabled adapter registers.
        if (nfcAdapter == null) {
            testResult.setResultCode(1)
            endTest(testResult)
        } else if (!nfcAdapter!!.isEnabled) {
            showEnableNfcDialog()
        } else {
            registerNfcListeners()
        }
    }

    /**
     * Registers listeners for NFC events.
     */
    private fun registerNfcListeners() {
        activity!!.runOnUiThread {
            try {
                if (nfcAdapter != null) {
                    // Relaunches the same activity class with SINGLE_TOP so a running instance
                    // receives the tag intent instead of a new instance starting. FLAG_MUTABLE
                    // lets the system add the tag extras.
                    val pendingIntent = PendingIntent.getActivity(
                        activity, 0,
                        Intent(activity, activity!!.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE
                    )
                    // Listens for NDEF, tag and tech discovery, with no tech-list filter.
                    nfcAdapter!!.enableForegroundDispatch(activity, pendingIntent, arrayOf(
                        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                        IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                        IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
                    ), null)
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Error registering NFC listeners: ${e.message}")
                // Any failure while enabling dispatch ends the test as failed (code 1).
                testResult.setResultCode(1)
                endTest(testResult)
            }
        }
    }

    /**
     * Unregisters NFC event listeners.
     */
    private fun unregisterNfcListeners() {
        activity!!.runOnUiThread {
            try {
                nfcAdapter?.disableForegroundDispatch(activity)
            } catch (e: Exception) {
                DLog.e(TAG, "Error unregistering NFC listeners: ${e.message}")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        startTest()
    }

    /**
     * Handles an NFC intent.
     */
    fun handleNfcIntent(intent: Intent?) {
        // A null intent is ignored, and other actions are only logged without ending the test.
        intent?.let {
            val action = it.action
            when (action) {
                NfcAdapter.ACTION_NDEF_DISCOVERED,
                NfcAdapter.ACTION_TAG_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED -> {
                    DLog.d(TAG, "NFC action detected: $action")
                    // Any of the three discovery actions counts as a pass (code 0).
                    testResult.setResultCode(0)
                    endTest(testResult)
                }
                else -> DLog.d(TAG, "Unhandled NFC action: $action")
            }
        }
    }
}
