/*
 * Runs a manual proximity-sensor test. onCreate fetches the shared TestProximitySensor instance.
 * Its event and result listeners are registered on the UI thread on every resume, and removed on
 * pause, on the base-class timeout, or when the test ends. The first event reading NEAR reports a
 * pass with result code 0 through onEndTest.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Bundle
import android.os.Message

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensorEventListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensors
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestProximitySensor
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class ProximityTestFragment : MiddleFragment(), TestCallBack, ISensorEventListener {

    private val TAG = ProximityTestFragment::class.java.simpleName
    private val testResult = TestResultDiag()
    private  var sensorListener: ISensors? = null
    private var isSensorRegistered = false
    /**
     * Set once a NEAR reading arrives and never cleared in this fragment.
     */
    private var isNear = false

    companion object {
        const val TEST_NAME = "ProximityTest"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register and unregister both act on this one instance.
        sensorListener = TestProximitySensor.getInstance()
        setTestName(TEST_NAME)
        // When the base fragment's timer expires, the listeners are dropped and no result is
        // reported from here.
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                unregisterSensorListeners()
            }
        }
    }

    override fun onResume() {
        super.onResume()
         startTest()
    }

    private fun startTest() {
         registerSensorListeners()
    }

    private fun registerSensorListeners() {
        // requireActivity throws IllegalStateException if the fragment is detached. Nothing inside
        // the try block can catch that, because it happens before posting.
        requireActivity().runOnUiThread {
            try {
                isSensorRegistered = true
                // A null sensorListener makes this throw NullPointerException, which is only
                // logged, so the test then waits for the timeout.
                sensorListener!!.registerSensorEventListener()
                sensorListener!!.registerSensorResultListener(this)
            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }
        }
    }

    private fun unregisterSensorListeners() {
        requireActivity().runOnUiThread {
            try {
                isSensorRegistered = false
                if (sensorListener != null) {
                    sensorListener!!.unRegisterOnSensorEventListener()
                    sensorListener!!.unRegisterSensorResultListener()
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterSensorListeners()
    }

    override fun onSensorEventListner(objResult: Any) {
        DLog.d(TAG, "onSensorEventListner$objResult")
        // Any non-String payload throws ClassCastException here, and nothing catches it.
        val msg = objResult as String
        val message = Message()
        message.obj = msg
        DLog.d(TAG, "Event detected: $msg")
        if ("NEAR".equals(msg, ignoreCase = true)) {
            isNear = true
            DLog.d(TAG, "NEAR gesture detected")
        }
        // Checked apart from the NEAR comparison, so that once the flag is latched, a later event
        // of any value also ends the test.
        if (isNear) {
            DLog.d(TAG, "gestures detected, test passed")
            testResult.resultCode = 0
            endTest(testResult)
        }
    }

    private fun endTest(testResult: TestResultDiag) {
        DLog.d(TAG, "TEST_RESULT : TEST_NAME" + testResult.resultCode)
        // Removal is requested before the result and test name go to onEndTest.
        unregisterSensorListeners()
        onEndTest(testCallback, testResult.resultDescription, testResult.resultCode, TEST_NAME)
    }
}
