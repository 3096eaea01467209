/*
 * Runs a manual proximity-sensor test as a lazily created singleton: the caller sets the
 * listeners, registers for sensor events, and covers then uncovers the sensor. Readings below a
 * threshold are NEAR, and readings at or above it after a NEAR are FAR; both are forwarded to the
 * ISensorEventListener and restart the timer. Once at least one NEAR and one FAR are seen, or the
 * timer expires, the finish listener gets code 0 or 3. The sensor is then unregistered and the
 * singleton dropped, so the next getInstance starts with zero counts.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.logging.DLog;
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis;

public class TestProximitySensor implements SensorEventListener, ITimerListener, ISensors {

    private static final String TAG = "TestProximitySensor";
    /**
     * Cleared by unRegisterSensorResultListener, so after a finished or timed-out run getInstance
     * builds a new object with fresh counts and flags.
     */
    private static TestProximitySensor mTestProximitySensor = null;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mNearCount;
    private int mFarCount;
    private DiagTimer diagTimer = new DiagTimer(this);
    private TestListener mTestFinishListener;
    private ISensorEventListener mISensorListener;
    private boolean isNearFired;
    private String mDeviceModel;
    private PowerManager.WakeLock wakeLock;
    private long sensorRegisteredTime;

    private TestProximitySensor() {
        // The timer starts at construction, not at registration, so time spent before
        // registerSensorEventListener counts against the time-out.
        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        mDeviceModel = Build.MODEL;
    }

    public static TestProximitySensor getInstance() {
        if (mTestProximitySensor == null) {
            mTestProximitySensor = new TestProximitySensor();
        }
        return mTestProximitySensor;
    }

    @Override
    public void setTestFinishListener(TestListener testFinishListener) {
        this.mTestFinishListener = testFinishListener;
    }

    @Override
    public void registerSensorResultListener(ISensorEventListener mISensorListener) {
        this.mISensorListener = mISensorListener;
    }

    @Override
    public void unRegisterSensorResultListener() {
        mISensorListener = null;
        mTestFinishListener = null;
        mTestProximitySensor = null;
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void registerSensorEventListener() {
        mSensorManager = (SensorManager) APPIDiag.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorRegisteredTime = System.currentTimeMillis();
        // The wake lock of level 32 is used only on Samsung devices at API 28 or higher whose
        // sensor resolution is exactly 1.0, and only when the power manager supports that level.
        // Any existing hold is released before acquiring, and finishTest and timeout release it
        // again.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                && Build.VERSION.SDK_INT >= 28 && mSensor.getResolution() == 1.0) {
            PowerManager powerManager = (PowerManager) APPIDiag.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(32, "lock:proximity_screen_off");
            if (powerManager.isWakeLockLevelSupported(32)) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                Log.d(TAG, "WakeLock method initialised");
                wakeLock.acquire();
            } else {
                Log.d(TAG, "WakeLock method not supported");
            }
        }
    }

    @Override
    public void unRegisterOnSensorEventListener() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops readings that arrive too soon after registration, compared in whole seconds:
        // registering at 10,400 ms gives 10 + 1 = 11, so events before 11,000 ms, 0.6 s later, are
        // ignored.
        if (sensorRegisteredTime / 1000 + 1 > System.currentTimeMillis() / 1000) {
            return;
        }

        float sensorMaxValue = mSensor.getMaximumRange();
        DLog.d(TAG, "sensor Max value "+sensorMaxValue+"+ sensor Event value "+event.values[0]+"4");
        // These models use fixed thresholds in place of the sensor's reported maximum range.
        if ("XP7700".equalsIgnoreCase(mDeviceModel)) {
            sensorMaxValue = 6;
        } else if ("ASUS_T00I".equalsIgnoreCase(mDeviceModel)) {
            sensorMaxValue = 9;
        } else if ("NV-45".equalsIgnoreCase(mDeviceModel)) {
            sensorMaxValue = 10;
        } else if ("Mi 4i".equalsIgnoreCase(mDeviceModel) || "BLADE V8 SE".equalsIgnoreCase(mDeviceModel)) {
            sensorMaxValue = 5;
        }

        if (mISensorListener == null){
            return;
        }

        // A reading at or above the threshold counts as FAR only after some NEAR, so a sensor that
        // starts uncovered cannot pass on FAR readings alone.
        if (event.values[0] >= sensorMaxValue) {
            if (isNearFired) {
                mFarCount++;
                mISensorListener.onSensorEventListner("FAR");
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
        } else {
            isNearFired = true;
            mNearCount++;
            mISensorListener.onSensorEventListner("NEAR");
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
        // Example: readings 0 then 5 with a threshold of 5 give one NEAR and one FAR, and the last
        // value, 5, is stored in TestAnalysis.sensorValue.
        if (mNearCount >= 1 && mFarCount >= 1) {
            TestAnalysis.getInstance().sensorValue = String.valueOf(event.values[0]);
            finishTest();
        }
    }

    /**
     * mISensorListener is non-null here because onSensorChanged returns earlier when it is null.
     * Stopping the timer and unregistering happen only when a finish listener is set.
     */
    private void finishTest() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        mISensorListener.onSensorEventListner("END");
        TestResultDiag testResult = new TestResultDiag();
        testResult.setResultCode(0);
        if (mTestFinishListener != null) {
            if (diagTimer != null) {
                diagTimer.stopTimer();
            }
            mTestFinishListener.onTestEnd(testResult);
            unRegisterOnSensorEventListener();
            unRegisterSensorResultListener();
        }
    }

    /**
     * Returns true without side effects when a proximity sensor exists. Otherwise it stops the
     * timer and reports code 2 to the finish listener, if one is set.
     */
    public boolean isProximitySensorFutureAvailable() {
        SensorManager sensorManager = (SensorManager) APPIDiag.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(
                Sensor.TYPE_PROXIMITY) != null) {
            return true;
        } else {
            TestResultDiag testResult = new TestResultDiag();
            testResult.setResultCode(2);
            testResult.setResultDescription("featureNotAvailable");
            if (mTestFinishListener != null) {
                diagTimer.stopTimer();
                mTestFinishListener.onTestEnd(testResult);
            }
            return false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reports code 3 with no description; unregistering and dropping the singleton happen only
     * when a finish listener is set.
     */
    @Override
    public void timeout() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        TestResultDiag testResult = new TestResultDiag();
        testResult.setResultCode(3);
        if (diagTimer != null) {
            diagTimer.stopTimer();
        }
        if (mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(testResult);
            unRegisterOnSensorEventListener();
            unRegisterSensorResultListener();
        }
    }
}
