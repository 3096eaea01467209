/*
 * Runs a manual fingerprint sensor check inside a diagnostic fragment and reports one result code
 * through onEndTest. On each resume it looks up the FingerprintManager service and the provider's
 * feature flag. A missing service or feature ends the test at once; otherwise the provider's
 * sensor is fetched. If isFingerPrintRegistered is true the fragment listens for sensor events; if
 * not, a dialog offers to end the test or open the enrolment settings. Both pause and the base
 * timer's timeout detach the listener and disable the sensor.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensorEventListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.fingerprint.FingerPrintProvider
import com.norvabex.nativediagnostic.libs.oneDiagLib.fingerprint.TestFingerPrintSensor
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.monitor.MonitorServiceDocomo

import java.util.Timer

class FingerprintTestFragment : MiddleFragment(), ISensorEventListener {

    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        testResultDiag = TestResultDiag()
        // The timeout handler releases the sensor the same way onPause does, but does not call
        // endTest itself.
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                if (testFingerPrintSensor != null) {
                    testFingerPrintSensor!!.unRegisterSensorResultListener()
                    FingerPrintProvider.getInstance().disableFingerPrintSensor()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from the settings screen starts the check again.
        startTest()
    }

    override fun onPause() {
        super.onPause()
        // The sensor is null until startFingerPrintTest finds the feature, so in that case there
        // is nothing to release.
        if (testFingerPrintSensor != null) {
            testFingerPrintSensor!!.unRegisterSensorResultListener()
            FingerPrintProvider.getInstance().disableFingerPrintSensor()
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    private var testFingerPrintSensor: TestFingerPrintSensor? = null

    fun startTest() {
        startFingerPrintTest()
    }

    private fun startFingerPrintTest() {
        val systemService: Any? = ContextCompat.getSystemService(
            (getActivity() as Context?)!!,
            FingerprintManager::class.java
        )
        // A missing FingerprintManager service ends the test with code 1; a missing provider
        // feature ends it with code 2.
        if (systemService != null) {
            if (FingerPrintProvider.hasFeature()) {
                testFingerPrintSensor = FingerPrintProvider.getInstance().sensor
            } else {
                testResultDiag?.setResultCode(2)
                testResultDiag?.let { endTest(it) }
            }
        } else {
            testResultDiag?.setResultCode(1)
            testResultDiag?.let { endTest(it) }
        }
        // init still runs after endTest above, but it does nothing while the sensor is null. Any
        // exception it throws is only logged.
        try {
            init()
        } catch (e: Exception) {
            DLog.e(e.toString())
        }
    }

    private fun init() {
        if (testFingerPrintSensor != null) {
            // The fragment listens only when isFingerPrintRegistered is true; otherwise the dialog
            // asks the user to skip or enrol.
            if (testFingerPrintSensor!!.isFingerPrintRegistered) {
                testFingerPrintSensor!!.registerSensorResultListener(this)
            } else {
                showPopUp()
            }
        }
    }

    private fun showPopUp() {
        customDialogSDK = CustomDialogSDK(
            (getActivity() as Context?)!!,
            getString(R.string.alert),
            getString(R.string.finger_print_pop_up_description), false, false
        )
        customDialogSDK!!.changeMessageSize(12)
        customDialogSDK!!.setDoubleBtnText(getString(R.string.str_skip), getString(R.string.enrol))
        customDialogSDK!!.setYesButtonClickListener(object : CustomDialogSDK.YesButtonDialogInterface {
            override fun onClick(v: View?) {
                customDialogSDK!!.dismiss()
                // Ends with code 1, the same code that event 5 produces.
                testResultDiag?.setResultCode(1)
                testResultDiag?.let { endTest(it) }
            }
        })
        customDialogSDK!!.setNoButtonClickListener(object : CustomDialogSDK.NoButtonDialogInterface {
            override fun onClick(v: View?) {
                customDialogSDK!!.dismiss()

                // The monitor service is stopped before control passes to the settings screen, and
                // onResume restarts the check afterwards.
                MonitorServiceDocomo.stopService(getActivity())
                testFingerPrintSensor!!.launchFingerprintSettingScreen(
                    getActivity()
                )
            }
        })
        customDialogSDK!!.show()
    }

    /**
     * Forwards the result's description and code, together with TEST_NAME and testCallback, to the
     * base onEndTest.
     */
    private fun endTest(testResult: TestResultDiag) {
        Log.d(
            TAG,
            "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult"
        )
        onEndTest(
            testCallback,
            testResult.getResultDescription(),
            testResult.getResultCode(),
            TEST_NAME
        )
    }

    override fun onSensorEventListner(`object`: Any) {
        val testResult = TestResultDiag()
        // Maps events to codes: 5 gives 1, 4 gives 3, 6 shows a toast and gives 0, and any other
        // value gives 0. The object must be an Int because it is cast before the comparison.
        if ((`object` as Int) == 5) {
            testResult.setResultCode(1)
            endTest(testResult)
        } else if (`object` == 4) {
            testResult.setResultCode(3)
            endTest(testResult)
        } else if (`object` == 6) {
            Toast.makeText(
                (getActivity() as Context?)!!,
                getString(R.string.finger_print_too_many_attempts),
                Toast.LENGTH_SHORT
            ).show()
            testResult.setResultCode(0)
            endTest(testResult)
        } else {
            testResult.setResultCode(0)
            endTest(testResult)
        }
        // The listener is detached after every event, so a later event cannot end the test a
        // second time.
        testFingerPrintSensor?.unRegisterSensorResultListener()
    }

    companion object {
        private const val TAG = "FingerprintTestFragment"
        const val TEST_NAME: String = "FingerPrintSensorTest"
    }
}
