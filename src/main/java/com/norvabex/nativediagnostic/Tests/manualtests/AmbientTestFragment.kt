package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensorEventListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ISensors
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestLightSensor
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

/**
 * Light sensor test
 */
class AmbientTestFragment : MiddleFragment(), ISensorEventListener, TestListener {
    /**
     * Sensor interface object
     */
    var sensorListener: ISensors? = null
    private var isSensorRegistered = false
    private val lightThreshold
            : Float

    init {
        // Threshold passed to TestLightSensor.getInstance when the sensor test starts.
        lightThreshold = 25f
    }

    /**
     * Called when the fragment is created.
     * Sets the test name, creates the result object and the timeout handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        testResultDiag = TestResultDiag()
        // stop listening to the sensor when the timer runs out
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                if (isSensorRegistered)
                    unregisterSensorListeners()
            }
        }
    }

    /**
     * Called when the fragment is resumed.
     * Start the sensor test.
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume; paired with the unregister in onPause, so the sensor is held only
        // while the fragment is visible.
        startTest()
    }

    /**
     * Called when the fragment is paused.
     * Release the sensor listener.
     */

    override fun onPause() {
        super.onPause()
        unregisterSensorListeners()
    }

    /**
     * To start the test
     */
    fun startTest() {
        startAmbientTest()
    }

    /**
     * Starts the Ambient test.
     * Passes at once if the ambient value already changed, otherwise registers the light sensor.
     */
    private fun startAmbientTest() {
        // An ambient change already recorded in globalConfig passes the test at once, without
        // reading the sensor.
        if (globalConfig.ambientValueChanged) {
            if (testResultDiag != null) {
                testResultDiag!!.resultCode = 0
            }
            if (testResultDiag != null) {
                endTest(testResultDiag!!)
            }
        } else {
            sensorListener = TestLightSensor.getInstance(lightThreshold)
            registerSensorListeners()
            // Both global flags are cleared once the sensor is registered, so only readings after
            // this point can set them again.
            globalConfig.ambientValueChanged = false
            globalConfig.updateOneTime = false

        }
    }

    private fun registerSensorListeners() {
        activity!!.runOnUiThread {
            try {
                // Set before registering, so a timeout or endTest still unregisters even if
                // registration throws.
                isSensorRegistered = true
                if (sensorListener != null) {
                    sensorListener?.registerSensorEventListener()
                    sensorListener?.registerSensorResultListener(this)
                    sensorListener!!.setTestFinishListener(this)
                }

            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }
        }
    }

    /**
     * Ends the Ambient test.
     * Releases the sensor listeners if registered.
     * Passes the test result on to the callback.
     */
    private fun endTest(testResult: TestResultDiag) {
        // Releases the sensor before the result goes out, so no further readings can end the test
        // twice.
        if (isSensorRegistered)
            unregisterSensorListeners()
        Log.d(
            TAG,
            "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult"
        )
        onEndTest(testCallback, testResult.resultDescription, testResult.resultCode, TEST_NAME)   }


    private fun unregisterSensorListeners() {
        activity!!.runOnUiThread {
            try {
                isSensorRegistered = false
                if (sensorListener != null) {
                    sensorListener!!.unRegisterOnSensorEventListener()
                    sensorListener!!.unRegisterSensorResultListener()
                    // Screen goes back to portrait whenever the light sensor is released.
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }
        }
    }

    override fun onSensorEventListner(objResult: Any) {
            if (objResult is String) {
                // Only the exact string "PASS" ends the test; any other result is ignored.
                if (objResult == "PASS") {
                    if (testResultDiag != null) {
                        testResultDiag!!.resultCode = 0
                    }
                    if (testResultDiag != null) {
                        endTest(testResultDiag!!)
                    }
                }
            }
    }

    /**
     * Companion object containing constant values and TAG for logging.
     */
    companion object {
        /**
         TAG for logging
         */
        private val TAG = AmbientTestFragment::class.java.simpleName
        /**
         Test name constant.
         */
        const val TEST_NAME = "LightSensorTest"
    }

    /**
     * A finish reported by the sensor goes through endTest, so the listeners are released there
     * too.
     */
    override fun onTestEnd(testResult: TestResultDiag) = endTest(testResult)

    override fun onTestStart() {

    }
}
