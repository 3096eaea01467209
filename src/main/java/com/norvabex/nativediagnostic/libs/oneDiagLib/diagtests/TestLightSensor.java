package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.logging.DLog;
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis;

/**
 * Light sensor test: passes when the lux value changes by at least the threshold
 * from the first reading.
 */
public class TestLightSensor implements ISensors, SensorEventListener, ITimerListener {
	private static final String TAG = "TestLightSensor";

	/**
	 * Handler used to post the delayed PASS result
	 */
	private Handler mHandler;

	/**
	 * Sensor manager used to register listener for sensor
	 */
	private SensorManager mSensorManager;

	/**
	 * A single shared instance. unRegisterSensorResultListener clears it, so the next getInstance
	 * builds a new one and starts a new timer.
	 */
	private static TestLightSensor mTestLightSensorTest = null;
	/**
	 * TestListener to notify the Test results
	 */
	private TestListener mTestFinishListener;

	/**
	 * Sensor used to take light readings.
	 */
	private Sensor mSensor;

	/**
	 * listener used to capture sensor result and pass to caller
	 */
	private ISensorEventListener mISensorListener;

	/**
	 * This is static and overwritten by every getInstance call, even when the existing instance is
	 * returned.
	 */
	private static float mThresholdValue = 25;
	/**
	* first sensor read value.
	*/
	private float mFirstLuxValue = -99f;
	/**
	* Indicates whether first value is checked
	*/
	private boolean isFirstValueChecked = false;
	private DiagTimer diagTimer = new DiagTimer(this);



	/**
	 * The timeout starts at construction, not at registration. Each sensor event restarts it.
	 */
	private TestLightSensor()
	{
		diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
	}

	/**
	 * getting Instance of TestLightSensor
	 * 
	 * @param thresholdValue
	 * @return
	 */
	public static TestLightSensor getInstance(float thresholdValue) {
		mThresholdValue = thresholdValue;
		if (mTestLightSensorTest == null) {
			mTestLightSensorTest = new TestLightSensor();
		}
		return mTestLightSensorTest;
	}

	/**
	 * to set test finish listener
	 * 
	 * @param _listener
	 */
	@Override
	public void setTestFinishListener(TestListener _listener) {
		this.mTestFinishListener = _listener;
	}

	/**
	 * to set the sensor result listener
	 * 
	 * @param _listener
	 */
	@Override
	public void registerSensorResultListener(ISensorEventListener _listener) {
		this.mISensorListener = _listener;
	}

	/**
	 * registering the sensor listener
	 */
	@Override
	public void registerSensorEventListener() {
		// This resets the baseline so a re-registration compares against a fresh first reading;
		// -99 marks "no reading yet".
		isFirstValueChecked = false;
		mFirstLuxValue = -99;
		mSensorManager = (SensorManager) APPIDiag.getAppContext().getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Unregister the sensor listener
	 */
	@Override
	public void unRegisterOnSensorEventListener() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * un_registering listener
	 */
	@Override
	public void unRegisterSensorResultListener() {
		mISensorListener = null;
		mTestLightSensorTest = null;
		mTestFinishListener = null;
		stopTimer();
	}

	/**
	 * checking light sensor availability in the specific mobile
	 * 
	 * @return TRUE if available
	 */
	public boolean isLightSensorFutureAvaible() {
		SensorManager sensorManager = (SensorManager) APPIDiag.getAppContext()
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
			return true;
		} else {
			TestResultDiag testResultDiag = new TestResultDiag();
			testResultDiag.setResultCode(2);
			testResultDiag.setResultDescription("featureNotAvailable");
			if (mTestFinishListener != null) {
				mTestFinishListener.onTestEnd(testResultDiag);
			}
			return false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float lux = event.values[0];
		AppUtils.printLog(TAG, "LUX " + lux, null, Log.DEBUG);
		mISensorListener.onSensorEventListner(lux);
		diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
		// A negative lux fails the test with code 1 and tears down the listeners and the instance.
		if (lux < 0) {
			AppUtils.printLog(TAG, "lux fail case1", null, Log.DEBUG);
			startTimmerFaulty(1);
			unRegisterOnSensorEventListener();
			TestAnalysis.getInstance().sensorValue = String.valueOf(lux);
			unRegisterSensorResultListener();
			return;
		}
		if (mFirstLuxValue >= 0 && isFirstValueChecked) {
			// The test passes on a change of at least the threshold in either direction. For
			// example, with a first reading of 100 and a threshold of 25, it passes at 125 or
			// more, or at 75 or less.
			if ((mFirstLuxValue + mThresholdValue) <= lux || lux <= (mFirstLuxValue - mThresholdValue)) {
				DLog.d(TAG, "case passed");
				TestAnalysis.getInstance().sensorValue = String.valueOf(lux);
				GlobalConfig.setValueUpdated(true);
				unRegisterOnSensorEventListener();
				// The sensor stops now; PASS is reported 1.5 s later.
				startTimmer();

			}
		}
		
		// The baseline is the first non-negative reading. It is set after the comparison, so the
		// baseline event can never pass by itself.
		if (lux >= 0 && !isFirstValueChecked) {
			mFirstLuxValue = lux;
			isFirstValueChecked = true;
		}

	}

	/**
	 * Handle faulty status.
	 * 
	 * @param resultCode
	 */
	private void startTimmerFaulty(int resultCode) {
		TestResultDiag testResult = new TestResultDiag();
		testResult.setResultCode(resultCode);
		if (diagTimer != null)
			diagTimer.stopTimer();
		if (mTestFinishListener != null) {
			mTestFinishListener.onTestEnd(testResult);
		}

	}
	
	/**
	 * Unregister sensor listeners and notify result as PASS after delay.
	 */
	private void startTimmer() {
		// This Handler is bound to the looper of the thread delivering sensor events.
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mISensorListener.onSensorEventListner("PASS");
				TestResultDiag testResult = new TestResultDiag();
				testResult.setResultCode(0);
				if (mTestFinishListener != null && diagTimer != null) {
					try {
						diagTimer.stopTimer();
						mTestFinishListener.onTestEnd(testResult);
						unRegisterSensorResultListener();
					} catch (Exception e) {
						DLog.e(TAG, e.getMessage());
					}
				}
			}
		}, 1500);
	}

	/**
	 * Code 3. The sensor listener is removed only when a finish listener is set.
	 */
	@Override
	public void timeout() {
		TestResultDiag testResult = new TestResultDiag();
		testResult.setResultCode(3);
		if(diagTimer!=null)
			diagTimer.stopTimer();
		if (mTestFinishListener != null) {
			mTestFinishListener.onTestEnd(testResult);
			unRegisterOnSensorEventListener();
			unRegisterSensorResultListener();
		}
	}
	
	/**
	 * This cancels only the pending PASS post, not diagTimer.
	 */
	public void stopTimer(){
		if(mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
		}
	}
}
