/*
 * Runs GPS diagnostics in two styles: blocking tests (toggleGPSTest, changeStateTest) that call
 * the inherited setState() and poll getState() on the calling thread, and listener-driven tests
 * (gpsWithStatusTest, locationTest) that start a DiagTimer and wait for a location fix, a GNSS or
 * GPS status event, or a timeout. Every path writes into the one shared mTestResult. The
 * listener-driven paths end in finishTest(), which removes listeners, stops the timer, may switch
 * GPS back off, and then reports to mTestListener. The Handler moves listener registration
 * (message 0) and early finishing (message 1) onto the looper it was created on.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFGPS;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Implements ITimerListener so DiagTimer can call timeout(), and LocationListener so locationTest
 * can register this object for GPS and network updates.
 */
public class TestGPS extends AFGPS implements ITimerListener,
		LocationListener {

    private static final String TAG = "TestGPS";
	private TestListener mTestListener = null;
	private TestResultDiag mTestResult = null;
	private Context mContext;
	/**
	 * With both thresholds at 0, updates are requested as often as the provider produces them,
	 * with no minimum distance.
	 */
	private static final long MIN_TIME_BW_UPDATES = 0;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private LocationManager mLocationManager;
	private DiagTimer diagTimer = null;
	/**
	 * Saved by toggleGPSTest before any change, so originalLocationMode() can write the same mode
	 * back afterwards.
	 */
	private int mOriginalLocationMode = 0;
	/**
	 * Set after changeLocationMode's try block, so it is true even if the write threw;
	 * toggleGPSTest then still writes the saved mode back.
	 */
	private boolean mLocationModeChanged = false;
	public String GPSTEST = "gpsTest";
	private static final int DEFAULT_AUTOTEST_POLL_INTERVAL_TIME = 800;
	private GPSStatusLocationListener statusLocationListener;
	private GnssStatus.Callback mGnssCallback;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object;
	 * message 1 finishes the test and message 0 registers the status listeners.
	 */
	private Handler runOnUiThread = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any queued messages with the same code, so a burst of identical requests is
            // handled once.
            runOnUiThread.removeMessages(msg.what);
            if (msg.what == 1)
            {
                finishTest(mTestResult);
            } else if (msg.what == 0)
            {
                registerLocationListener();
            }
        }
    };
    /**
     * GPS state read by gpsWithStatusTest at start; when false, the finishing paths call
     * isStateChanged(false) to switch GPS back off.
     */
    private boolean initialState;
    /**
     * Once true, later onStarted and onSatelliteStatusChanged calls on this instance do nothing,
     * so only the first GNSS event ends the test.
     */
    private boolean isGnssEventCame = false;
    private double latitude;
    private double longitude;

    public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * constructor
	 */
	public TestGPS() {
		mTestResult = new TestBluetoothResults();
        mTestResult.setTestName(GPSTEST);
		mContext = APPIDiag.getAppContext();
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		this.diagTimer = new DiagTimer(this);
	}

	/**
	 * @return Location mode int value 0.LOCATION_MODE_OFF 1.LOCATION_MODE_SENSORS_ONLY
	 *         2.LOCATION_MODE_BATTERY_SAVING 3.LOCATION_MODE_HIGH_ACCURACY
	 */
	@SuppressLint("InlineApiUse")
	public int getLocationMode() {
		// Stays 0 when the setting is missing, which the Javadoc lists as LOCATION_MODE_OFF.
		int result = 0;
		try {
			result = Secure.getInt(mContext.getContentResolver(),
					Secure.LOCATION_MODE);
		}  catch (SettingNotFoundException e) {
			AppUtils.printLog(TAG,
					"Exception : ", e, Log.ERROR);
		}

		return result;
	}

	/**
	 *  Change location mode to the high accuracy mode
	 */
	@SuppressLint("InlineApiUse")
	public void changeLocationMode() {
		try
		{
			Secure.putInt(mContext.getContentResolver(),
					Secure.LOCATION_MODE, Secure.LOCATION_MODE_HIGH_ACCURACY);
		} catch (Exception e)
		{
			AppUtils.printLog(TAG,
					"Exception : ", e, Log.ERROR);
		}

		mLocationModeChanged = true;
	}

	/**
	 * Return location mode to the original mode
	 */
	@SuppressLint("InlineApiUse")
	public void originalLocationMode() {
		try
		{
			Secure.putInt(mContext.getContentResolver(),
					Secure.LOCATION_MODE, mOriginalLocationMode);
		} catch (Exception e)
		{
			AppUtils.printLog(TAG,
					"Exception : ", e, Log.ERROR);
		}
	}

	/**
	 *  Manually toggle GPS and fetch for the state updated.
	 */
	@SuppressLint("InlineApiUse")
	public TestResultDiag toggleGPSTest(int intervalMS) {

		if (isFeatureAvailable()) {
			if (AppUtils
					.isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS) &&
					mLocationManager != null) {
				// Battery-saving mode is switched to high accuracy before toggling; every other
				// mode is left as it is.
				mOriginalLocationMode = getLocationMode();
				if (mOriginalLocationMode == Secure.LOCATION_MODE_BATTERY_SAVING) {
					changeLocationMode();
				}
				// With initState true: switch off, require it to stay off for three polls, switch
				// back on, then require it to stay on for three polls. isStateChangedWhilePooling
				// returning true means the state reverted, so it counts as a failure. With
				// intervalMS 1000, each passing stability check takes about 3 s.
				boolean initState = getState();
				if (isStateChanged(!initState)) {
					if (!isStateChangedWhilePooling(initState, intervalMS)) {
						if (isStateChanged(initState)) {
							if (!isStateChangedWhilePooling(!initState, intervalMS)) {
								mTestResult.setResultCode(0);
							} else {
								mTestResult.setResultCode(1);
								mTestResult.setResultDescription("failed while fpooling");
							}
						} else {
							mTestResult.setResultCode(1);
							mTestResult.setResultDescription("failed to reset");
						}
					} else {
						mTestResult.setResultCode(1);
						mTestResult.setResultDescription("failed while pooling");
					}
				} else {
					mTestResult.setResultCode(1);
					mTestResult.setResultDescription("failed to toggle");
				}
			} else {
				mTestResult.setResultCode(1);
				mTestResult.setResultDescription("Permission not granted");
			}
		} else {
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("GPS feature not avilable");
		}
		// Runs on every outcome, including permission and feature failures, but only when
		// changeLocationMode() was called.
		if (mLocationModeChanged) {
			originalLocationMode();
		}
		return mTestResult;
	}

	/**
	 *  Manually change GPS state and fetch for the state updated.
	 */
	@SuppressLint("InlineApiUse")
	public TestResultDiag changeStateTest(boolean isTurnOn) {
		// Blocks for up to about 30 s inside isStateChanged. It reports only through the returned
		// result, except in the permission branch, where finishTest also notifies any listener
		// that is set.
		if (isFeatureAvailable()) {
			if(AppUtils.isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS)){
				if(isStateChanged(isTurnOn)) {
					mTestResult.setResultCode(0);
				} else {
					mTestResult.setResultCode(1);
					mTestResult.setResultDescription("GPS state change failed ");
				}
			} else {
				mTestResult.setResultCode(1);
				mTestResult.setResultDescription("Permission not granted");
				finishTest(mTestResult);
			}

		} else {
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("GPS feature not avilable");
			AppUtils.printLog(TAG, "GPS feature not avilable", (Throwable) null,
					Log.INFO);
		}
		return mTestResult;
	}

	public void gpsWithStatusTest(TestListener listener) {
		gpsWithStatusTest(listener, false);
	}

	/**
	 * gpsAPIMonitor true skips the WRITE_SECURE_SETTINGS check. The timer starts before any check,
	 * so timeout() can still end the run.
	 */
	public void gpsWithStatusTest(TestListener listener, boolean gpsAPIMonitor) {

		mTestListener = listener;
		mTestListener.onTestStart();
		diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
		if (isFeatureAvailable()) {
			if(gpsAPIMonitor || AppUtils.isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS)){
				initialState = getState();
				// GPS that is off at start is switched on first. The timer is then restarted
				// because isStateChanged may already have used up to 30 s of it.
				if(!initialState) {
					if(isStateChanged(true)) {
						diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
					} else {
						mTestResult.setResultCode(1);
						mTestResult.setResultDescription("GPS state change failed ");
						runOnUiThread.sendEmptyMessage(1);
						return;
					}
				}
				// Registration is posted as message 0, so the listeners are added on the Handler's
				// thread.
				runOnUiThread.sendEmptyMessage(0);
			} else {
				mTestResult.setResultCode(1);
				mTestResult.setResultDescription("Permission not granted");
				runOnUiThread.sendEmptyMessage(1);
			}
		} else {
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("GPS feature not avilable");
			AppUtils.printLog(TAG, "GPS feature not avilable", (Throwable) null,
					Log.INFO);
			runOnUiThread.sendEmptyMessage(1);
		}
	}

	/**
	 * On Oreo and later, a GnssStatus callback is registered and GPS updates are requested with
	 * zero thresholds, both only when fine location is granted. Before Oreo, a GpsStatus.Listener
	 * is added with updates every 2000 ms or 10 m. The listener's location callbacks are empty, so
	 * the test ends on a status event or the timer.
	 */
	private void registerLocationListener() {
		if (AppUtils.VersionUtils.hasOreo()) {
			AppUtils.printLog(TAG, "registerGnssListener() called", (Throwable)null,
					Log.DEBUG);
			LocationManager locationManager = (LocationManager) APPIDiag.getAppContext().
					getSystemService(Context.LOCATION_SERVICE);
			statusLocationListener = new GPSStatusLocationListener();
			// registerGnssReceiver returns without registering when fine location is denied; then
			// only the timer can end the test.
			registerGnssReceiver(locationManager);
			if (ActivityCompat.checkSelfPermission(APPIDiag.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, statusLocationListener);
			}
		} else
		{
			mLocationManager = (LocationManager) APPIDiag.getAppContext().
					getSystemService(Context.LOCATION_SERVICE);
			statusLocationListener = new GPSStatusLocationListener();
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 2000,
					10, statusLocationListener);
			mLocationManager
					.addGpsStatusListener(statusLocationListener);
		}
	}


	/**
	 *   Request location updates and check the last known longitude and
	 * latitude of the GPS and network providers
	 *
	 * @param listener
	 *            Test result listener
	 */
	@SuppressLint("MissingPermission")
	public void locationTest(TestListener listener) {

		// Registers this object for GPS and network updates, then checks both last-known locations
		// at once. If neither qualifies, the test waits for onLocationChanged or timeout().
		mTestListener = listener;
		mTestListener.onTestStart();
		diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
		if (isFeatureAvailable()) {
			Location gpsLocation = null;
			if (mLocationManager != null) {
				mLocationManager
						.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				mLocationManager
						.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			try {

				if (gpsLocation != null) {
					// Both coordinates must be strictly positive: latitude 40.7 with longitude
					// -74.0 does not finish here, and the test waits for a fresh fix.
					if (gpsLocation.getLatitude() > 0
							&& gpsLocation.getLongitude() > 0) {
						mTestResult.setResultCode(0);
						finishTest(mTestResult);
					}
				}
			} catch (Exception e) {
				AppUtils.printLog(TAG,
						"Exception : ", e, Log.ERROR);
			}
			// The network location is checked independently of the GPS result above.
			Location networkLocation = null;
			if (mLocationManager != null) {
				networkLocation = mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			try {
				if (networkLocation != null) {
					if (networkLocation.getLatitude() > 0
							&& networkLocation.getLongitude() > 0) {
						mTestResult.setResultCode(0);
						finishTest(mTestResult);
					}
				}
			} catch (Exception e) {
				AppUtils.printLog(TAG,
						"Exception : ", e, Log.ERROR);
			}
		} else {
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("GPS feature not avilable");
			AppUtils.printLog(TAG, "GPS feature not avilable", (Throwable) null,
					Log.INFO);
			finishTest(mTestResult);
		}
	}

	@SuppressLint("InlineApiUse")
	private boolean isStateChanged(boolean isTurnOn) {
		// Compares against the state read before setState, not against isTurnOn. It polls every
		// 500 ms up to 60 times (about 30 s) and returns true on the first differing reading. If
		// GPS is already on, isStateChanged(true) sees no change and returns false after about 30
		// s.
		boolean result = false;
		boolean initState = getState();
		try {
			setState(isTurnOn);
			for (int i = 0; i < 60; i++) {
				Thread.sleep(500);
				boolean currentState = getState();
				AppUtils.printLog(TAG, "New setting : " + currentState,
						(Throwable) null, Log.INFO);
				if (currentState != initState) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.printLog(TAG, "Exception : " + e,
					(Throwable) null, Log.ERROR);
		}
		return result;
	}

	@SuppressLint("InlineApiUse")
	private boolean isStateChangedWhilePooling(boolean bState, int intervalMS) {
		// Returns true as soon as a reading equals bState, and false after three readings that
		// differ. With intervalMS 500, a false result takes about 1.5 s.
		boolean result = false;
		try {
			int pollingCount = 0;
			while (pollingCount < 3) {
				Thread.sleep(intervalMS);
				boolean currentState = getState();
				AppUtils.printLog(TAG, "New setting : "
						+ currentState, (Throwable) null, Log.INFO);
				if (currentState != bState) {
					pollingCount++;
				} else {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.printLog(TAG, "Exception : " + e,
					(Throwable) null, Log.ERROR);
		}
		return result;
	}


	@Override
	public void timeout() {
		// Result code 3 marks a timeout; elsewhere in this class 0 means pass and 1 means fail.
		mTestResult.setResultCode(3);
		mTestResult.setResultDescription("Time out.");
		finishTest(mTestResult);
	}


	/**
	 * Location updates and the timer are torn down before the listener is notified. If GPS was off
	 * at start, it is switched back off here, which can block up to 30 s before onTestEnd.
	 */
	private void finishTest(TestResultDiag testResult) {
		AppUtils.printLog(TAG, "finishTest  Result : " + testResult.getResultCode(), (Throwable)null,
				Log.INFO);
		removeLocationUpdates();
		dispatchTimer();
		// onGnssEvent and onGpsStatusChanged null statusLocationListener before calling here, so
		// on those paths this block is skipped and they switch GPS back themselves.
		if (statusLocationListener != null) {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(statusLocationListener);
			if (mGnssCallback != null) {
				locationManager.unregisterGnssStatusCallback(mGnssCallback);
				mGnssCallback = null;
			}
			statusLocationListener = null;
			if (!initialState) {
				isStateChanged(false);
			}
		}
		if (mTestListener != null) {
			mTestListener.onTestEnd(testResult);
		}
	};

	private void removeLocationUpdates() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			// Nulled after removal, so the null checks in locationTest and getState users see no
			// manager after a finish.
			mLocationManager = null;
		}
	}

	private void dispatchTestListener() {
		if (mTestListener != null) {
			mTestListener = null;
		}
	}

	/**
	 * Tears down updates, listener and timer without reporting any result.
	 */
	public void diaspatchTest() {
		removeLocationUpdates();
		dispatchTestListener();
		dispatchTimer();
	}

	private void dispatchTimer() {
		if (diagTimer != null) {
			diagTimer.stopTimer();
			diagTimer = null;
		}
	}

	/**
	 * Writes the GPS provider's enabled flag through Secure settings. On any exception it records
	 * failure code 1 and finishes the test.
	 */
	private void changeGPSState(boolean state) {

		AppUtils.printLog(TAG, " changeGPSState : "
				+ state, (Throwable) null, Log.INFO);
		try {
			Secure.setLocationProviderEnabled(mContext.getContentResolver(),
					LocationManager.GPS_PROVIDER, state);

			AppUtils.printLog(TAG, "isProviderEnabled : "
					+ mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER), (Throwable) null,
					Log.INFO);
		} catch (Exception e) {
			AppUtils.printLog(TAG,
					"Exception in changeGPSState().", e,
					Log.ERROR);
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("Exception in updating Gps state");
			finishTest(mTestResult);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// A null location is ignored and the test keeps waiting.
		if (location != null) {
			try {
				// Any fix with a zero coordinate is reported as a failure.
				if (location.getLatitude() != 0 && location.getLongitude() != 0) {
					mTestResult.setResultCode(0);
					finishTest(mTestResult);
				} else {
					mTestResult.setResultCode(1);
					mTestResult.setResultDescription("Location not matched");
					finishTest(mTestResult);
				}
			} catch (Exception e) {
				AppUtils.printLog(TAG,
						"Exception : ", e, Log.ERROR);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		AppUtils.printLog(TAG, "onProviderDisabled ",
				(Throwable) null, Log.INFO);
	}

	@Override
	public void onProviderEnabled(String provider) {
		AppUtils.printLog(TAG, "onProviderEnabled ",
				(Throwable) null, Log.INFO);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		AppUtils.printLog(TAG, "onStatusChanged  status : "
				+ status, (Throwable) null, Log.INFO);
	}

	/**
	 * Only onGpsStatusChanged acts; the LocationListener methods exist because an object of this
	 * type is what requestLocationUpdates needs here.
	 */
	private class GPSStatusLocationListener implements LocationListener, GpsStatus.Listener {
		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onGpsStatusChanged(int event) {
			LocationManager locationManager = (LocationManager) APPIDiag.getAppContext().
					getSystemService(Context.LOCATION_SERVICE);
			// The listener removes itself on the first status event, so one event ends the test.
			locationManager.removeGpsStatusListener(this);
			locationManager.removeUpdates(this);
			statusLocationListener = null;
			if(initialState) {
				mTestResult.setResultCode(0);
				finishTest(mTestResult);
			} else {
				if (isStateChanged(false)) {
					mTestResult.setResultCode(0);
					finishTest(mTestResult);
				} else {
					mTestResult.setResultCode(1);
					mTestResult.setResultDescription("GPS state change failed ");
					finishTest(mTestResult);
				}
			}

		}
	}


	@SuppressWarnings("MissingPermission")
	private void registerGnssReceiver(LocationManager locationManager){
		if (ActivityCompat.checkSelfPermission(APPIDiag.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The callback is stored in mGnssCallback so finishTest can unregister it if no event has
		// arrived.
		locationManager.registerGnssStatusCallback(mGnssCallback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				super.onStarted();
				// Whichever of onStarted or onSatelliteStatusChanged fires first ends the test and
				// unregisters this callback.
				if(!isGnssEventCame) {
					onGnssEvent("STARTED");
					isGnssEventCame = true;
					locationManager.unregisterGnssStatusCallback(this);
				}
			}

			@Override
			public void onStopped() {
				super.onStopped();
				AppUtils.printLog(TAG, "&Gnss Callback#onStopped",
						(Throwable) null, Log.DEBUG);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				super.onFirstFix(ttffMillis);
				AppUtils.printLog(TAG, "&Gnss Callback#onFirstFix",
						(Throwable) null, Log.DEBUG);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				super.onSatelliteStatusChanged(status);
				AppUtils.printLog(TAG, "&Gnss Callback#onSatelliteStatusChanged",
						(Throwable) null, Log.DEBUG);
				if(!isGnssEventCame) {
					onGnssEvent("SATELLITE STATUS CHANGED");
					isGnssEventCame = true;
					locationManager.unregisterGnssStatusCallback(this);
				}
			}
		});
	}

	/**
	 * Removes the GPS updates and finishes with a pass. If GPS was off at start, it first switches
	 * GPS back off, and passes only if that reading flips within about 30 s.
	 */
	private void onGnssEvent(String text){
		Log.e(TAG, "onGnssEvent called " + text);
		LocationManager locationManager = (LocationManager) APPIDiag.getAppContext().
				getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(statusLocationListener);
		statusLocationListener = null;
		if(initialState) {
			mTestResult.setResultCode(0);
			finishTest(mTestResult);
		} else {
			if (isStateChanged(false)) {
				mTestResult.setResultCode(0);
				finishTest(mTestResult);
			} else {
				mTestResult.setResultCode(1);
				mTestResult.setResultDescription("GPS state change failed ");
				finishTest(mTestResult);
			}
		}
	}
}
