/*
 * Heart-rate sensor test: it checks for the heart-rate feature and the BODY_SENSORS permission,
 * listens to TYPE_HEART_RATE at the fastest rate, and passes every reading to the sensor listener.
 * The first positive reading ends the test with code 0. A missing feature ends it with code 2, a
 * denied permission with code 6, and a timeout with code 3. The timer starts in
 * registerSensorResultListener and stops on unregistering or on a pass. Call
 * setTestFinishListener, then setTimeOut, then registerSensorResultListener, then
 * registerSensorEventListener.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

public class TestHeartRateSensor implements ITimerListener, ISensors, SensorEventListener {
    private static final String TAG = TestHeartRateSensor.class.getSimpleName();
    private DiagTimer diagTimer;
    private TestListener testListener;
    private ISensorEventListener sensorListener;
    private SensorManager sensorManager;
    /**
     * The default is 60000 ms. It is read only when registerSensorResultListener starts the timer,
     * so setTimeOut has no effect after that call.
     */
    private int timeOut = 60 * 1000;    //milli seconds
    private Sensor sensor;

    public TestHeartRateSensor() {
        diagTimer = new DiagTimer(this);
        sensorManager = (SensorManager) APPIDiag.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean hasFeature() {
        return APPIDiag.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
    }

    @Override
    public void setTestFinishListener(TestListener testListener) {
        this.testListener = testListener;
    }

    @Override
    public void registerSensorResultListener(ISensorEventListener sensorResultListener) {
        sensorListener = sensorResultListener;
        // The countdown starts here, not when the hardware listener registers.
        diagTimer.startTimer(timeOut);
    }

    @Override
    public void unRegisterSensorResultListener() {
        sensorListener = null;
        diagTimer.stopTimer();

    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public void registerSensorEventListener() {
        TestResultDiag dTestResult = new TestResultDiag();
        // The feature check comes before the permission check, so a device without the sensor
        // always reports code 2, never code 6.
        if (!hasFeature()) {
            dTestResult.setResultCode(2); // when the system doesn't have the feature. State Not found
            dTestResult.setResultDescription("HR Senosor not found");
            if (testListener != null)
                testListener.onTestEnd(dTestResult);
            return;
        }

        if (!isPermissionGranted()) {
            // Unlike the feature branch, this branch calls testListener without a null check, so
            // setTestFinishListener must be called first.
            dTestResult.setResultCode(6);
            dTestResult.setResultDescription("Permission not granted: android.permission.BODY_SENSORS");
            testListener.onTestEnd(dTestResult);
            return;
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        // SENSOR_DELAY_FASTEST asks for the highest rate, so onSensorChanged can fire many times a
        // second.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        Log.d(TAG, "registerSensorEventListener: Listener registered");
    }

    @Override
    public void unRegisterOnSensorEventListener() {
        sensorManager.unregisterListener(this, sensor);
        // Clearing sensor after unregistering lets a later registerSensorEventListener look the
        // sensor up again.
        sensor = null;

    }

    private boolean isPermissionGranted() {
        return APPIDiag.getAppContext().checkSelfPermission(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED;
    }

    //region SensorEventListener overrides
    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_HEART_RATE, Android reports beats per minute in values[0].
        float hr = event.values[0];
        Log.d(TAG, "onSensorChanged: " + hr);

        if (sensorListener != null)
            sensorListener.onSensorEventListner(new Float(hr));

        // A reading of 0.0 goes only to the sensor listener. A reading of 72.0 is forwarded and
        // then ends the test with code 0 and "HR Sensor value 72.0".
        if (hr > 0 && testListener != null)  //Only a positive reading counts as a pass
        {
            TestResultDiag dTestResult = new TestResultDiag();
            dTestResult.setResultCode(0);
            dTestResult.setResultDescription("HR Sensor value "+hr);
            testListener.onTestEnd(dTestResult);
            // The timer stops after a pass so a later timeout does not report a second result.
            diagTimer.stopTimer();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    //endregion

    @Override
    public void timeout() {
        if (testListener != null) {
            TestBluetoothResults testResults = new TestBluetoothResults();
            // Code 3 is the timeout failure, and it is sent only when a finish listener is set.
            testResults.setResultCode(3);
            testResults.setResultDescription("Failed due to time out");
            testListener.onTestEnd(testResults);
        }
    }
}
