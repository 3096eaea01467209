package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFUsbConnection
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag

import java.util.Timer

/**
 * Manual USB test: it passes as soon as USB is connected, either already at the check or through a
 * USB_STATE broadcast. Until then it prompts with a toast on each disconnected broadcast until the
 * timer runs out.
 */
class USBConnectionTestFragment : MiddleFragment() {
    private val testResult = TestResultDiag()
    /**
     * Set in onCreate and cleared on timeout. onResume reads it to decide whether to run the check
     * again.
     */
    private var isTestRunning: Boolean? = null
    private var afUsbConnection: AFUsbConnection? = null
    private var timer: Timer? = null
    private var intentFilter: IntentFilter? = null
    private var usbStateReceiver: UsbStateReceiver? = null

    companion object {
        private val TAG = USBConnectionTestFragment::class.java.simpleName
        const val TEST_NAME = "USBManualConnectionTest"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        afUsbConnection = AFUsbConnection()
        isTestRunning = true
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                // Clearing the flag keeps a later resume from restarting the check after timeout.
                isTestRunning = false
                unregisterUsbReceiver()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Starts the USB Connection Test.
     */
    fun startTest() {
        checkUSBConnection()
    }

    /**
     * Ends the test and logs the result.
     *
     * @param testResult The result of the test.
     */
    private fun endTest(testResult: TestResultDiag) {
        Log.d(TAG, "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult")
        onEndTest(testCallback, testResult.resultDescription, testResult.resultCode, TEST_NAME)
    }

    /**
     * Checks if USB is already connected. If so, end the test with a positive result.
     * Otherwise, show a connect USB popup and listen for USB connection state changes.
     */
    private fun checkUSBConnection() {
        // A new helper replaces the one from onCreate on every check.
        afUsbConnection = AFUsbConnection()
        if (isUSBConnected()) {
            testResult.resultCode = 0
            testResult.resultDescription = "PASS"
            endTest(testResult)
        } else {
            intentFilter = IntentFilter()
            intentFilter!!.addAction("android.hardware.usb.action.USB_STATE")
            usbStateReceiver = UsbStateReceiver()
            // The receiver is registered again on each resume while USB is absent. Pause, detach
            // and timeout unregister it.
            requireActivity().registerReceiver(usbStateReceiver, intentFilter)
            showConnectUSBPopup()
        }
    }

    /**
     * Resumes the test if it is running.
     */
    override fun onResume() {
        super.onResume()
        if (isTestRunning!!) {
            startTest()
        }
    }

    /**
     * Pauses the test and unregisters the USB receiver.
     */
    override fun onPause() {
        super.onPause()
        // The receiver stays registered only while the screen is visible. onResume runs the check
        // again if the test is still running.
        unregisterUsbReceiver()
    }

    /**
     * Unregisters the USB receiver if it is registered.
     */
    private fun unregisterUsbReceiver() {
        if (usbStateReceiver != null) {
            requireActivity().unregisterReceiver(usbStateReceiver)
            // Nulling the field makes a second unregister a no-op, since pause, detach and timeout
            // can all reach here.
            usbStateReceiver = null
        }
    }

    /**
     * Detaches the fragment and unregisters the USB receiver.
     */
    override fun onDetach() {
        super.onDetach()
        unregisterUsbReceiver()
    }

    /**
     * Receiver for USB state changes.
     */
    private inner class UsbStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                if (action == "android.hardware.usb.action.USB_STATE") {
                    // A missing "connected" extra counts as disconnected and only shows the prompt
                    // again.
                    val connected = intent.getBooleanExtra("connected", false)
                    if (connected) {
                        testResult.resultCode = 0
                        testResult.resultDescription = "PASS"
                        endTest(testResult)
                    } else {
                        showConnectUSBPopup()
                    }
                }
            }
        }
    }

    /**
     * Checks if USB is connected using the AFUsbConnection helper.
     *
     * @return True if USB is connected, false otherwise.
     */
    private fun isUSBConnected(): Boolean {
        return afUsbConnection!!.isUSBConnected
    }

    /**
     * Shows a short popup prompting the user to connect the USB cable.
     */
    private fun showConnectUSBPopup() {
        // Posted to the UI thread because a Toast needs a looper thread.
        requireActivity().runOnUiThread {
            Toast.makeText(
                activity,
                requireActivity().resources.getString(R.string.connect_usb),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
