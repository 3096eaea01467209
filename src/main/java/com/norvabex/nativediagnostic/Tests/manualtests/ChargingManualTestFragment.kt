/*
 * Runs a manual wall-charging check, starting again each time the fragment resumes. It asks
 * AFUsbConnection whether a charger is attached while no USB connection is reported, and if both
 * hold it ends the test at once with result code 0. Otherwise it registers a power broadcast
 * receiver and shows a toast asking for a charger. The receiver repeats the same check on each
 * power-connected broadcast. The receiver is removed when the test ends, when the fragment pauses
 * or when the inherited timer fires.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFUsbConnection
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class ChargingManualTestFragment : MiddleFragment() {

    /**
     * Created in onCreate, which the later !! dereferences depend on having run first.
     */
    private var afUsbConnection: AFUsbConnection? = null
    private var receivers: Receivers? = null
    /**
     * Non-null only while registered, which lets unregisterBatteryReceiver skip a second
     * unregister call.
     */
    private var batteryReceiver: BroadcastReceiver? = null
    /**
     * Shared by both passing paths, and only resultCode is set before it goes to endTest.
     */
    private val testResult = TestResultDiag()
    private var chargingTestHandler: Handler? = null
    private var chargingTestRunnable: Runnable? = null

    companion object {
        const val TEST_NAME = "WallChargingTest"
        private const val TAG = "ChargingManualTestFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        receivers = Receivers(activity as Context)
        afUsbConnection = AFUsbConnection()
        // On timeout only the receiver is dropped, and this handler reports no result itself.
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                unregisterBatteryReceiver()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, coming back after onPause checks the charger again
        // and registers the receiver again if needed.
        startTest()
    }

    override fun onPause() {
        super.onPause()
        unregisterBatteryReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun startTest() {
        checkChargingState()
    }

    private fun endTest(testResult: TestResultDiag) {
        // Unregistering first stops any later power broadcast from reaching endTest again in the
        // same run.
        unregisterBatteryReceiver()
        Log.d(TAG, "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult")
        onEndTest(
            testCallback,
            testResult.resultDescription,
            testResult.resultCode,
            TEST_NAME
        )
    }

    private fun checkChargingState() {
        // Both parts must hold: a charger with USB false passes, while a charger with USB true
        // falls to the else branch and waits.
        if (isChargerConnected() && !afUsbConnection!!.isUSBConnected) {
            DLog.i(
                TAG, "CHARGINGTEST case "
                        + "isChargerConnected_"
                        + " true"
                        + " afUsbConnection.isUSBConnected() false"
            )
            // Charger connected and USB not connected.
            testResult.resultCode = 0
            endTest(testResult)
        } else {
            DLog.i(
                TAG, "CHARGINGTEST else case "
                        + "isChargerConnected_"
                        + isChargerConnected()
                        + " afUsbConnection.isUSBConnected() "
                        + afUsbConnection!!.isUSBConnected
            )
            registerBatteryReceiver()
            showConnectChargerPopup()
        }
    }

    private fun registerBatteryReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }

        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Disconnect broadcasts match the filter but are ignored here. The charger and USB
                // states are read again rather than taken from the intent.
                if (Intent.ACTION_POWER_CONNECTED == intent.action && isChargerConnected()
                    && !afUsbConnection!!.isUSBConnected
                ) {
                    DLog.i(TAG, "Charger connected")
                    testResult.resultCode = 0
                    endTest(testResult)
                }
            }
        }
        // Registered on the activity, so the matching unregister must also go through
        // requireActivity().
        requireActivity().registerReceiver(batteryReceiver, filter)
    }

    private fun unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            requireActivity().unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }
    }

    private fun isChargerConnected(): Boolean {
        return AFUsbConnection.isChargerConnected(requireActivity())
    }

    private fun showConnectChargerPopup() {
        // Display connect charger popup to user.
        Toast.makeText(
            activity as Context,
            requireActivity().resources.getString(R.string.please_connect_charger),
            Toast.LENGTH_SHORT
        ).show()
    }
}
