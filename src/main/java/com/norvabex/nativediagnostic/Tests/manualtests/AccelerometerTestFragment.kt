package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

/**
 * Accelerometer test: passes once the device is turned to landscape
 */
class AccelerometerTestFragment : MiddleFragment(), SensorEventListener, TestCallBack {

    /**
     * sensor manager instance
     */
    private var sensorManager: SensorManager? = null

    /**
     * accelerometer sensor
     */
    private var accelerometer: Sensor? = null

    /**
     * Flag to indicate that the orientation changed to landscape
     */
    private var mIsOrientationChanged = false


    /**
     * Test result object
     */
    private var testResult: TestResultDiag? = null

    /**
     * To end test
     *
     * Logs the result and sends it to the callback
     *
     * @param testResult : Test result object
     */
    private fun endTest(testResult: TestResultDiag?) {
        // testResult must not be null here; the !! throws otherwise.
        DLog.d(TAG, "TEST_RESULT : TEST_NAME" + testResult!!.resultCode)
        onEndTest(testCallback, testResult.resultDescription, testResult.resultCode, TEST_NAME)
    }

    /**
     * onCreate : called when fragment is created
     *
     * Sets the test name
     * Creates test result object
     * Starts the test
     *
     * @param savedInstanceState : Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        testResult = TestResultDiag()
        // The activity must be set before startTest, because registering the listener goes through
        // it.
        if (!isActivityInitialized()) {
            setActivity(requireActivity())
        }
        // Listening starts once, in onCreate, not on each resume, so pausing does not stop the
        // test.
        startTest()
    }

    /**
     * To Start accelerometer Test
     *
     * Registers the sensor listener
     *
     */
    private fun startTest() {
        registerSensorListeners()
    }

    private fun registerSensorListeners() {
        // Posted to the UI thread; without a Handler, sensor events are also delivered on the main
        // thread.
        activity!!.runOnUiThread {
            try {
                sensorManager = activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                if (sensorManager != null) {
                    accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

                    sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }
        }
    }

    private fun unregisterSensorListeners() {
        activity!!.runOnUiThread {
            try {
                if (sensorManager != null) {
                    sensorManager!!.unregisterListener(this)
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Exception:" + e.message)
            }

        }
    }

    /**
     * onSensorChanged : called when sensor value changes
     *
     * Checks the orientation of the device
     * Sets the mIsOrientationChanged flag to true if the device is in landscape mode
     *
     * @param event : SensorEvent
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // Gravity falls mostly along x when the device lies on its side, e.g. x=9.5, y=0.8
            // counts as landscape, while x=0.5, y=9.7 (upright) does not.
            if (Math.abs(x.toDouble()) > Math.abs(y.toDouble()) && Math.abs(x.toDouble()) > Math.abs(z.toDouble())) {
                // The flag is never cleared, so any later event also takes the pass branch.
                mIsOrientationChanged = true
            }
            if (mIsOrientationChanged) {
                (activity as MainActivity?)!!.handleLandscape()
                // A result code of 0 marks the test as passed.
                testResult!!.resultCode = 0
                endTest(testResult)
                DLog.d(TAG, "ACCELEROMETER TEST PASS")
                // Stops further events and puts the screen back to portrait after the result is
                // sent.
                unregisterSensorListeners()
            }
        }
    }

    /**
     * The listener registered in onCreate is released when the fragment goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterSensorListeners()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Do nothing
    }

    companion object {

        /**
         * tag for logging
         */
        private val TAG = AccelerometerTestFragment::class.java.simpleName
        /**
         * Test name
         */
        const val TEST_NAME = "AccelerometerTest"
    }
}
