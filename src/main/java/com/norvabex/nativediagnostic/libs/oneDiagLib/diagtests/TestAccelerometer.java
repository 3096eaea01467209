/*
 * Runs a manual accelerometer check as a lazily created singleton. Creating the instance starts a
 * DiagTimer, and registerSensorEventListener then subscribes both an accelerometer listener and an
 * OrientationEventListener. The test passes when the orientation callback sees the device move
 * into a different 90 degree sector. Accelerometer events are rotated into the display's frame,
 * integrated over time and pushed as text to the registered ISensorEventListener. If the timer
 * expires first, timeout reports result code 3 to the TestListener. The activity must be set
 * before a sector change arrives, since the orientation callback calls it without a null check.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis;

/**
 * This Test is used to test Accelerometer
 */
public class TestAccelerometer implements ITimerListener, SensorEventListener, ISensors {

    private static final String TAG = "TestAccelerometer";
    /**
     * Converts SensorEvent timestamps, which are in nanoseconds, to seconds: a gap of 20,000,000
     * ns becomes 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Single shared instance, cleared by unRegisterSensorResultListener so that the next
     * getInstance builds a new one with a fresh timer.
     */
    private static TestAccelerometer mTestAccelerometer = null;
    /**
     * Maps degrees / 15 (0 to 23 for 0..359 degrees) to a snapped orientation: 0..44 and 315..359
     * give 0, 45..134 give 90, 135..224 give 180, and 225..314 give 270. For example, 100 degrees
     * gives index 6, which maps to 90.
     */
    private final int[] iLookup = {0, 0, 0,
            90, 90, 90, 90, 90, 90,
            180, 180, 180, 180, 180, 180,
            270, 270, 270, 270, 270, 270,
            0, 0, 0};
    private Activity mActivity = null;
    private TestListener mTestFinishListener;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private ISensorEventListener mISensorListener;
    private float mSensorX;
    private float mSensorY;
    private float mSensorZ;
    private Display mDisplay;
    private StringBuilder str;
    private int orientation = -1;
    /**
     * Current snapped sector. It starts at 0, so a first callback in the 0 sector counts as no
     * change, and only a move to 90, 180 or 270 can first pass the test.
     */
    private int iOrientation;
    /**
     * Running per-axis sums of acceleration times elapsed seconds, never reset within one
     * instance.
     */
    private float[] angle = new float[3];
    /**
     * Nanosecond timestamp of the last event that reached the listener; 0 means there was no
     * earlier event, so the first event adds nothing to angle.
     */
    private double timestamp = 0;
    /**
     * Set once a sector change has passed, which stops the timeout restarts below.
     */
    private boolean isOrientationChanged;
    /**
     * Created against the application context at field initialisation, but enabled only in
     * registerSensorEventListener.
     */
    private OrientationEventListener myOrientationEventListener = new OrientationEventListener(APPIDiag.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
        @Override
        public void onOrientationChanged(int degrees) {
            AppUtils.printLog(TAG, "OrientationEventListener called.......", null, Log.DEBUG);
            // Until a sector change has passed the test, every callback pushes the timeout back,
            // including callbacks that are otherwise ignored. The timeout therefore fires only
            // after a full MANUALTEST_TIMEOUT with no callbacks.
            if (!isOrientationChanged) {
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
            // On this one device model every callback is ignored apart from the timeout restart,
            // so on that model only the timeout can end the test.
            if (android.os.Build.MODEL.equals("SGH-T779")) {
                //do nothing
            } else {
                if (degrees != ORIENTATION_UNKNOWN && mISensorListener != null) {
                    // Each lookup entry covers a 15 degree sector
                    int iNewOrientation = iLookup[degrees / 15];
                    // Only a change of sector acts; repeated callbacks within one sector just
                    // refresh sensorValue below.
                    if (iOrientation != iNewOrientation) {
                        iOrientation = iNewOrientation;
                        // A move into the 90 sector passes the test: the sensor listener is told,
                        // the timer is stopped, code 0 is sent with sensorValue "90", and the
                        // activity is locked to reverse landscape.
                        if (iOrientation == 90) {
                            isOrientationChanged = true;
                            mISensorListener.onSensorEventListner(isOrientationChanged);
                            TestResultDiag nativeDiagResultBean = new TestResultDiag();
                            nativeDiagResultBean.setResultCode(0);
                            if (mTestFinishListener != null) {
                                if (diagTimer != null) {
                                    diagTimer.stopTimer();
                                }
                                TestAnalysis.getInstance().sensorValue = String.valueOf(iOrientation);
                                mTestFinishListener.onTestEnd(nativeDiagResultBean);
                            }
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        } else if (iOrientation == 270) {
                            isOrientationChanged = true;
                            mISensorListener.onSensorEventListner(isOrientationChanged);
                            TestResultDiag nativeDiagResultBean = new TestResultDiag();
                            TestAnalysis.getInstance().sensorValue = String.valueOf(iOrientation);
                            nativeDiagResultBean.setResultCode(0);
                            if (mTestFinishListener != null) {
                                if (diagTimer != null) {
                                    diagTimer.stopTimer();
                                }
                                mTestFinishListener.onTestEnd(nativeDiagResultBean);
                            }

                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else if (iOrientation == 0) {
                            isOrientationChanged = true;
                            mISensorListener.onSensorEventListner(isOrientationChanged);
                            TestAnalysis.getInstance().sensorValue = String.valueOf(iOrientation);
                            TestResultDiag nativeDiagResultBean = new TestResultDiag();
                            nativeDiagResultBean.setResultCode(0);
                            if (mTestFinishListener != null) {
                                if (diagTimer != null) {
                                    diagTimer.stopTimer();
                                }
                                mTestFinishListener.onTestEnd(nativeDiagResultBean);
                            }

                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (iOrientation == 180) {
                            isOrientationChanged = true;
                            mISensorListener.onSensorEventListner(isOrientationChanged);
                            TestAnalysis.getInstance().sensorValue = String.valueOf(iOrientation);
                            TestResultDiag nativeDiagResultBean = new TestResultDiag();
                            nativeDiagResultBean.setResultCode(0);
                            if (mTestFinishListener != null) {
                                if (diagTimer != null) {
                                    diagTimer.stopTimer();
                                }
                                mTestFinishListener.onTestEnd(nativeDiagResultBean);
                            }

                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                    } else {
                        TestAnalysis.getInstance().sensorValue = String.valueOf(iOrientation);
                    }
                }
            }
        }
    };
    private DiagTimer diagTimer;

    /**
     * Private, so getInstance is the only way to get an instance; the timeout clock starts here at
     * creation, not at registration.
     */
    private TestAccelerometer() {

        mDisplay = ((WindowManager) APPIDiag.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    @Override
    public void timeout() {
        TestResultDiag nativeDiagResultBean = new TestResultDiag();
        nativeDiagResultBean.setResultCode(3);
        if (diagTimer != null) {
            diagTimer.stopTimer();
        }
        if (mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(nativeDiagResultBean);
        }
    }

    /**
     * Lazily creates the shared instance on the first call, which also starts its timer; there is
     * no locking.
     */
    public static TestAccelerometer getInstance() {
        if (mTestAccelerometer == null) {
            mTestAccelerometer = new TestAccelerometer();
        }
        return mTestAccelerometer;
    }

    public void setActivityInstance(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public void setTestFinishListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    @Override
    public void registerSensorResultListener(ISensorEventListener listener) {
        mISensorListener = listener;
    }

    @Override
    public void unRegisterSensorResultListener() {
        // Clears both listeners and the static instance; the accelerometer and orientation
        // listeners stay registered until unRegisterOnSensorEventListener is called.
        mISensorListener = null;
        mTestAccelerometer = null;
        mTestFinishListener = null;
    }

    @Override
    public void registerSensorEventListener() {
        // Fresh buffer that every onSensorChanged call clears and refills.
        str = new StringBuilder();
        mSensorManager = (SensorManager) APPIDiag.getAppContext()
                .getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        // Without orientation detection only the timeout can end the test, because the pass path
        // lives in the orientation callback.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        } else {
            AppUtils.printLog(TAG, "Can't Detect Orientation. Your image may not be oriented correctly.", null, Log.DEBUG);
        }
    }

    @Override
    public void unRegisterOnSensorEventListener() {
        // Must follow registerSensorEventListener, which is what assigns mSensorManager.
        mSensorManager.unregisterListener(this);
        myOrientationEventListener.disable();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rotates the raw axes into the display's frame: at ROTATION_90 a raw (x, y) of (3, 4)
        // becomes (-4, 3), and z is kept unchanged in every case.
        switch (mDisplay.getRotation()) {
            case Surface.ROTATION_0:
                mSensorX = event.values[0];
                mSensorY = event.values[1];
                mSensorZ = event.values[2];
                break;
            case Surface.ROTATION_90:
                mSensorX = -event.values[1];
                mSensorY = event.values[0];
                mSensorZ = event.values[2];
                break;
            case Surface.ROTATION_180:
                mSensorX = -event.values[0];
                mSensorY = -event.values[1];
                mSensorZ = event.values[2];
                break;
            case Surface.ROTATION_270:
                mSensorX = event.values[1];
                mSensorY = -event.values[0];
                mSensorZ = event.values[2];
                break;
        }

        // Integrate the raw values over the time since the previous event
        if (timestamp != 0) {
            // dT is the number of seconds since the last forwarded event; the sums use the raw
            // values, not the rotated ones above.
            final double dT = (event.timestamp - timestamp) * NS2S;

            float accX = event.values[0];
            float accY = event.values[1];
            float accZ = event.values[2];
            angle[0] += accX * dT;
            angle[1] += accY * dT;
            angle[2] += accZ * dT;
        }

        str.delete(0, str.length());
        str.append("ACC raw data  : \n x : ").append(mSensorX).append(", y : ").append(mSensorY).append(", z : ").append(mSensorZ);
        // The text shows the rotated values and the integer part of each angle sum, so a sum of
        // 0.19 prints as 0.
        str.append(",\n Angle : X:").append((int) angle[0]).append(", Y:").append((int) angle[1]).append(", Z:").append((int) angle[2]);

        // Without a listener the event is dropped before timestamp moves, so the next delivered
        // event integrates over the whole gap.
        if (mISensorListener == null) {
            return;
        }

        mISensorListener.onSensorEventListner(str);
        timestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
