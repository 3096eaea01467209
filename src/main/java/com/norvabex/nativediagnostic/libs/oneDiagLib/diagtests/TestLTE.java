/*
 * Decides whether the mobile data link is LTE and reports the outcome once, as a TestLTEResult,
 * through the TestListener. startTest first checks the SIM and the mobile_data setting, and
 * answers at once when mobile data is already the connected active network. When Wi-Fi is the
 * active network, it stops the hotspot through toggleWiFiHotSpotStatus, turning GPS on first on
 * Oreo and later if it was off. It then queues a 30-second timeout on mHandler, registers
 * NetworkChangeReceiver and turns Wi-Fi off. The first of the receiver seeing a connected mobile
 * network or the timeout restores Wi-Fi and the hotspot, using the saved initial-state fields, and
 * ends the test through mHandler. hasFeature is a separate static probe of the build model and
 * system properties.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFGPS;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFHotspot;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFWiFi;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.HotSpotService;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Checks whether the mobile data connection is LTE. If Wi-Fi is the active network,
 * Wi-Fi (and hotspot) are switched off temporarily and restored afterwards.
 */
public class TestLTE
{
	private final static String TAG = "TestLTE";

	private TestListener testListener;
	/**
	 * The constructor calls getSystemService on this, so the app-wide context must be non-null by
	 * the time a TestLTE is built.
	 */
	private Context context = APPIDiag.getAppContext();
	private TelephonyManager mTelephonyManager;
	private ConnectivityManager connectivityManager;
	private TestLTEResult testResult;
	/**
	 * Last label from getMobileDataPlanType, such as "3G", "4G" or "no network"; written by
	 * isLTEConnected and startTest and quoted in failure descriptions.
	 */
	private String mobileDataPlanType;
	private NetworkChangeReceiver networkChangeReceiver;
	private AFWiFi afWiFi;
	private AFHotspot afHotspot;
	/**
	 * States seen before the test changes them; the receiver and the timeout message read these to
	 * decide what to restore.
	 */
	private boolean initialWifiState;
	private boolean initialHotspotState;
	private AFGPS testGPS;
	/**
	 * Assigned only on Oreo and later when the hotspot was on, otherwise it keeps its false
	 * default; toggleWiFiHotSpotStatus(true) reads it to decide whether to switch GPS back off.
	 */
	private boolean initialGpsState;

	/**
	 * The no-argument constructor binds to the looper of the thread that builds this object.
	 * what=1 is the 30-second timeout posted by startTest, and what=2 carries the LTE verdict
	 * posted by the receiver.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				unRegisterReceivers();
				// The roaming hint replaces this whenever the property isn't "true", including
				// when getProp fails and returns an empty string.
				String cause = "May be Signal is poor OR data plan is expired";
				if (!"true".equalsIgnoreCase(getProp("ro.com.android.dataroaming"))){
					cause = "May be mobile data on roaming is not enabled"; 
				}
				// Only reached after startTest turned Wi-Fi off from an on state, so Wi-Fi is
				// switched back on without checking initialWifiState.
				afWiFi.setState(true);
				if (initialHotspotState) {
					// Blocks the handler's thread for up to 30 s until Wi-Fi reports enabled or
					// disabling, then restarts the hotspot.
					waitForWifiStatechange();
					toggleWiFiHotSpotStatus(true);
				}
				if (testListener != null) {
					testResult.setResultCode(TestLTEResult.RESULT_ERROR_SIGNAL_STRENGTH);
					testResult.setResultDescription(cause);
					testListener.onTestEnd(testResult);
				}

			} else if (msg.what == 2) {
				// Computed by isLTEConnected when the receiver fired, not when this message runs;
				// that same call updated mobileDataPlanType.
				boolean isLTEdone = ((Boolean)msg.obj).booleanValue();
				if (testListener != null) {
					if (isLTEdone) {
						testResult.setResultCode(0);
					} else {
						testResult.setResultCode(TestLTEResult.RESULT_ERROR_NETWORK_TYPE);
						testResult.setResultDescription("Connected network type is " + mobileDataPlanType);
					}
					testListener.onTestEnd(testResult);
				}
			}
		}
	};

	// if has LTE feature, return true.
	public static boolean hasFeature()
	{
		// Models without LTE capabilities
		String[] modelsNoLTESupport = {
				"7040T", "C1904", "D2004"
		};
		// Models with LTE capabilities and which get false positive from OEM check
		String[] modelsLTESupport = {
				"SGH-I747M"
				,"SGH-I717M"
				,"SGH-I547C"
		};
		
		// The hard-coded model lists are checked before any property, so they override every probe
		// below.
		if (Arrays.asList(modelsNoLTESupport).contains(Build.MODEL))
		{
			AppUtils.printLog(TAG, "Static model lte does not support", null, Log.DEBUG);
			return false;
		}
		
		if (Arrays.asList(modelsLTESupport).contains(Build.MODEL))
		{
			AppUtils.printLog(TAG, "Static model lte support", null, Log.DEBUG);
			return true;
		}
		
		// SystemProperties is a hidden platform class reached through reflection; a reflection
		// failure is logged and falls through to false.
		try
		{
			// use reflection to get system properties
			Class<?> systemPropReflectClass = Class.forName("android.os.SystemProperties");

			Method systemPropsGetIntMethod = systemPropReflectClass.getDeclaredMethod("getInt", String.class, int.class);

			int defaultNetwork = (Integer) systemPropsGetIntMethod.invoke(null, "ro.telephony.default_network", -1);
			AppUtils.printLog(TAG, "defaultNetwork = " + defaultNetwork, null, Log.DEBUG);

			// Default network modes 8 through 12 count as LTE-capable; for example 10 returns
			// true, while 7 moves on to the next probes.
			if (defaultNetwork >= 8 && defaultNetwork <= 12)
				return true;

			// Motorola need to avoid one more check 
			if (Build.MANUFACTURER.equals("motorola"))
				return false;

			// -10 is the fallback for an absent property, so any other value, even 0, counts as
			// LTE-capable.
			int lteOnCdma = (Integer) systemPropsGetIntMethod.invoke(null, "telephony.lteOnCdmaDevice", -10);
			AppUtils.printLog(TAG, "lteOnCdmaDevice = " + lteOnCdma, null, Log.DEBUG);

			if (lteOnCdma != -10)
				return true;

			if (Build.MANUFACTURER.equals("samsung"))
			{
				// Samsung LTE devices contain the word lte in the product name
				Method systemPropsGetMethod = systemPropReflectClass.getDeclaredMethod("get", String.class);
				String samsungProductName = (String) systemPropsGetMethod.invoke(null,"ro.product.name");

				AppUtils.printLog(TAG, "productName = " + samsungProductName, null, Log.ERROR);
				if (samsungProductName.contains("lte"))
					return true;
			}

			// MediaTek specific property
			int mtkLTESupport = (Integer) systemPropsGetIntMethod.invoke(null, "ro.mtk_lte_support", -1);
			AppUtils.printLog(TAG, "mtkLteSupport = " + mtkLTESupport, null, Log.DEBUG);

			if (mtkLTESupport == 1)
				return true;

			// Last probe: persist.radio.dcmlte, read as false when it is unset.
			Method systemPropsGetBooleanMethod = systemPropReflectClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
			if ((Boolean) systemPropsGetBooleanMethod.invoke(null, "persist.radio.dcmlte", false))
				return true;
		}
		catch (ClassNotFoundException e)
		{
			AppUtils.printLog(TAG, "Error", e, Log.ERROR);
		}
		catch (NoSuchMethodException e)
		{
			AppUtils.printLog(TAG, "Error", e, Log.ERROR);
		}
		catch (InvocationTargetException e)
		{
			AppUtils.printLog(TAG, "Error", e, Log.ERROR);
		}
		catch (IllegalAccessException e)
		{
			AppUtils.printLog(TAG, "Error", e, Log.ERROR);
		}

		// Reached when no probe matched or reflection threw.
		return false;
	}

	public void setTestListener(TestListener testListener)
	{
		this.testListener = testListener;
	}

	public TestLTE()
	{
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		testResult = new TestLTEResult();
		afWiFi = new AFWiFi();
		afHotspot = new AFHotspot();
		testGPS = new AFGPS();
	}

	/**
	 * The field is cleared after unregistering, so repeated calls do nothing.
	 */
	public void unRegisterReceivers()
	{
		if (networkChangeReceiver!=null)
		{
			context.unregisterReceiver(networkChangeReceiver);
			networkChangeReceiver = null;
		}
	}

	/**
	 * Every branch ends synchronously through onTestEnd except the Wi-Fi-connected one, which arms
	 * the receiver and the timeout and reports later from mHandler. Results go out only if a
	 * listener was set beforehand.
	 */
	public void startTest()
	{
		// sim must be ready
		int simState = getSimState();

		// For example, an absent SIM ends with code 1283 and the description "Sim state absent".
		if (simState != TelephonyManager.SIM_STATE_READY)
		{
			if (testListener != null)
			{
				testResult.setResultCode(TestLTEResult.RESULT_ERROR_SIM_NOT_READY);
				testResult.setResultDescription("Sim state " + parseSimState(simState));
				testListener.onTestEnd(testResult);
			}
			return;
		}
		// if mobile data enabled
		if (!isMobileDataEnable())
		{
			if (testListener != null)
			{
				testResult.setResultCode(TestLTEResult.RESULT_ERROR_MOBILE_DATA_NOT_ENABLED);
				testResult.setResultDescription("Mobile data not enabled");
				testListener.onTestEnd(testResult);
			}
			return;
		}

		// 1. if mobile data is the connected network, check whether it is LTE
		// and finish the test without going to step 2
		// 2. if Wi-Fi is connected instead, turn off hotspot (if on) and Wi-Fi
		// and wait for mobile data to connect; states are reverted afterwards
		if (isMobileDataConnected())
		{
			if (isLTEConnected())
			{
				if (testListener != null)
				{
					testResult.setResultCode(0);
					testListener.onTestEnd(testResult);
				}
				return;
			}
			else
			{
				if (testListener != null)
				{
					testResult.setResultCode(TestLTEResult.RESULT_ERROR_NETWORK_TYPE);
					testResult.setResultDescription("Connected network type is " + mobileDataPlanType);
					testListener.onTestEnd(testResult);
				}
				return;
			}
		}

		// if wifi is connected go to the code below.
		// if not failed in calculating the LTE.
		initialWifiState = afWiFi.getState();
		// With Wi-Fi off and mobile data not the connected active network, the current label, such
		// as "no network", is reported as a network-type failure.
		if (!initialWifiState)
		{
			mobileDataPlanType = getMobileDataPlanType();
			if (testListener != null)
			{
				testResult.setResultCode(TestLTEResult.RESULT_ERROR_NETWORK_TYPE);
				testResult.setResultDescription("Connected network type is " + mobileDataPlanType);
				testListener.onTestEnd(testResult);
			}
			return;
		}

		if (isWifiConnected())
		{
			initialHotspotState = afHotspot.getState();
			if (initialHotspotState)
			{
				// The assignment inside the condition captures the prior GPS state while testing
				// it; the 1 s sleep follows turning GPS on and comes before the hotspot is
				// stopped.
				if (AppUtils.VersionUtils.hasOreo() &&  (initialGpsState = testGPS.getState()) ==false)
				{
					AppUtils.printLog(TAG, "GPS need to turn on to turn on Hotspot", null, Log.DEBUG);
					testGPS.setState(true);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				// On Oreo and later this blocks the calling thread for up to 60 s while the
				// hotspot state changes; on earlier versions it does nothing.
				toggleWiFiHotSpotStatus(false);
			}

			//now wifi is connected, set a handler for timeout if connectivitymanager failure,
			//and reciever for activity, and turn off wifi
			mHandler.sendEmptyMessageDelayed(1, 30000);
			networkChangeReceiver = new NetworkChangeReceiver();
			context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			afWiFi.setState(false);
		}
		else
		{
			if (testListener != null)
			{
				// Wi-Fi is enabled, but neither Wi-Fi nor mobile data is the connected active
				// network.
				testResult.setResultCode(4);
				testResult.setResultDescription("Unknown error");
				testListener.onTestEnd(testResult);
			}
		}
	}

	// Waits for mobile data to connect after Wi-Fi was turned off, then restores Wi-Fi/hotspot
	private class NetworkChangeReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null)
				{
					// Broadcasts are ignored until the active network is a connected mobile link;
					// Wi-Fi dropping alone doesn't finish the test.
					if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected())
					{
						// The receiver removes itself and cancels the timeout first, so the what=1
						// path can't also report.
						context.unregisterReceiver(networkChangeReceiver);
						networkChangeReceiver = null;
						mHandler.removeMessages(1);

						if (initialWifiState)
						{
							afWiFi.setState(true);
							if (initialHotspotState)
							{
								AppUtils.printLog(TAG, "In receiver reverting state and GPS state=" + testGPS.getState(), null, Log.INFO);
								// The hotspot restart runs on its own thread because
								// waitForWifiStatechange sleeps up to 30 s, and onReceive runs on
								// the main thread.
								new Thread() {
									@Override
									public void run()
									{
										waitForWifiStatechange();
										toggleWiFiHotSpotStatus(true);
									}
								}.start();
							}
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = isLTEConnected();
							// The verdict arrives 5 s later while Wi-Fi and hotspot restoration
							// proceed.
							mHandler.sendMessageDelayed(msg, 5000);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on Oreo and later. Turning on starts HotSpotService on a background thread, waits
	 * for the hotspot state to flip, then switches GPS back off if it was off before. Turning off
	 * stops the service, calls the hidden stopTethering(0) by reflection and waits on the caller's
	 * thread.
	 */
	public void toggleWiFiHotSpotStatus(Boolean turnOn)
	{
		// Captured before any change, so waitForHotspotStateChange can detect the flip away from
		// it.
		final boolean origSetting = afHotspot.getState();

		if (AppUtils.VersionUtils.hasOreo())
		{
			if (turnOn)
			{
				new Thread() {
					@Override
					public void run()
					{

						Intent intent = new Intent(APPIDiag.getAppContext(), HotSpotService.class);

						APPIDiag.getAppContext().startService(intent);
						waitForHotspotStateChange(origSetting);
						if (!initialGpsState) {
							AppUtils.printLog(TAG, "GPS State reverted", null, Log.DEBUG);
							testGPS.setState(initialGpsState);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								AppUtils.printLog(TAG, "GPS State e", null, Log.ERROR);
							}
						}
					}
				}.start();

			} else {

				Intent intent = new Intent(APPIDiag.getAppContext(), HotSpotService.class);
				APPIDiag.getAppContext().stopService(intent);
				try {
					ConnectivityManager manager = (ConnectivityManager) APPIDiag.getAppContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
					Method method = manager.getClass().getDeclaredMethod("stopTethering", int.class);
					method.setAccessible(true);
					method.invoke(manager, 0);
				} catch (Exception e) {
					AppUtils.printLog(TAG, "Exception while turning OFF Hotspot", e, Log.ERROR);
				}
				waitForHotspotStateChange(origSetting);
				AppUtils.printLog(TAG, "waitForHotspotStateChange finished", null, Log.INFO);
			}
		}
	}

	/**
	 * Polls every 500 ms for at most 120 rounds (60 s), returning early once the state differs
	 * from origSetting; if it never changes, it just returns after the last round.
	 */
	private void waitForHotspotStateChange(boolean origSetting)
	{
		AppUtils.printLog(TAG, "waitForHotspotStateChange called", null, Log.INFO);
		boolean newSetting = origSetting;
		for (int i = 0; i < 120; i++)
		{ // 60 sec max
			try
			{
				Thread.sleep(500);
				// If sleep or getState throws, newSetting keeps its previous value for that round.
				newSetting = afHotspot.getState();
			}// if called from broadcast then its UI thread
			catch (Exception e)
			{
				AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
			}

			AppUtils.printLog(TAG, "New setting : " + newSetting, null, Log.INFO);
			if (newSetting != origSetting)
			{
				break;
			}
		}
	}

	private boolean hasPermission()
	{
		return (context.checkCallingPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED);
	}

	private int getSimState()
	{
		return mTelephonyManager.getSimState();
	}

	/**
	 * Only "4G" passes, and only NETWORK_TYPE_LTE yields it; the call also refreshes
	 * mobileDataPlanType.
	 */
	private boolean isLTEConnected()
	{
		mobileDataPlanType = getMobileDataPlanType();
		if (mobileDataPlanType.equalsIgnoreCase("4G"))
			return true;
		return false;
	}

	private boolean isWifiConnected()
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();

		if (network==null)
			return false;

		if (!network.isConnected())
			return false;

		if (network.getType() == ConnectivityManager.TYPE_WIFI)
			return true;

		return false;
	}

	private boolean isMobileDataConnected()
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();

		if (network==null)
			return false;
		if (!network.isConnected())
			return false;

		if (network.getType() == ConnectivityManager.TYPE_MOBILE)
				return true;

		return false;
	}

	/**
	 * Returns "no network" when there is no active network or it is unavailable, and "WIFI" for
	 * Wi-Fi. A mobile subtype is mapped, for example HSPAP to "3G" and LTE to "4G"; unlisted
	 * subtypes and other network types give "unknown".
	 */
	private String getMobileDataPlanType()
	{
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null && info.isAvailable())
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return "WIFI";
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				switch (info.getSubtype())
				{
				case TelephonyManager.NETWORK_TYPE_1xRTT:return "2G"; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_CDMA:return "2G"; // ~ 14-64 kbps
				case TelephonyManager.NETWORK_TYPE_EDGE:return "2G"; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_A:return "3G"; // ~ 600-1400 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_B:return "3G";
				case TelephonyManager.NETWORK_TYPE_GPRS:return "2G"; // ~ 100 kbps
				case TelephonyManager.NETWORK_TYPE_HSDPA:return "3G"; // ~ 2-14 Mbps
				case TelephonyManager.NETWORK_TYPE_HSPA:return "3G"; // ~ 700-1700 kbps
				case TelephonyManager.NETWORK_TYPE_HSUPA:return "3G";// ~ 1-23 Mbps 
				case TelephonyManager.NETWORK_TYPE_UMTS:return "3G"; // ~ 400-7000 kbps
				case TelephonyManager.NETWORK_TYPE_LTE:return "4G"; // ~ 10+ Mbps
				case TelephonyManager.NETWORK_TYPE_EHRPD:return "3G"; // ~ 1-2 Mbps
				case TelephonyManager.NETWORK_TYPE_HSPAP:return "3G";// ~ 15 Mbps
				case TelephonyManager.NETWORK_TYPE_IDEN:return "2G"; // ~25 kbps 
				default: return "unknown";
				}
			}
			else
				return "unknown";
		}
		else
			return "no network";
	}

	/**
	 * Unlisted states such as unknown or not ready give an empty string, so the description reads
	 * just "Sim state ".
	 */
	private String parseSimState(int simState)
	{
		switch (simState)
		{
		case TelephonyManager.SIM_STATE_ABSENT:return "absent";
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:return "network_locked";
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:return "pin_required";
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:return "puk_required";
		case TelephonyManager.SIM_STATE_READY:return "ready";
		default: return "";
		}
	}

	private boolean isMobileDataEnable()
	{
		// A missing mobile_data setting reads as 0, meaning disabled.
		return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) != 0;
	}


	/**
	 * Returns the empty string when the reflective lookup fails.
	 */
	private String getProp(String key){
		String status ="";
		try{
			ClassLoader loader = context.getClassLoader();
			Class<?> SystemProperties = loader.loadClass("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get", new Class[] { String.class });
			Object[] params = new Object[] { key };
			status = (String) get.invoke(SystemProperties, params);


		}catch(Exception e){
			AppUtils.printLog(TAG, e.getMessage(), e, Log.ERROR);
		}
		return status;
	}
	/**
	 * Polls every 500 ms for up to 60 rounds (30 s) and returns as soon as getState is true; the
	 * initial true is only checked after the first poll.
	 */
	private void waitForWifiStatechange()
	{
		boolean newSetting = true;
		for (int i = 0; i < 60; i++)  // 30 sec max
		{
			try
			{
				Thread.sleep(500);
				newSetting=getState();
			}
			// if called from broadcast then its UI thread
			catch (Exception e)
			{
				AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
			}

			AppUtils.printLog(TAG, "New setting : " + newSetting + " " +i, null,
			Log.INFO);
		if(newSetting)
				return;
		}

	}

	/**
	 * True only for WIFI_STATE_ENABLED or WIFI_STATE_DISABLING. ENABLING, DISABLED, UNKNOWN and
	 * any exception give false; DISABLING passes the outer test and matches the inner one, so it
	 * returns true.
	 */
	private boolean getState()
	{
		try
		{
			WifiManager wm = (WifiManager) APPIDiag.getAppContext().getSystemService(Context.WIFI_SERVICE);

			int wifiState = wm.getWifiState();

			return wifiState != WifiManager.WIFI_STATE_ENABLING
					&& wifiState != WifiManager.WIFI_STATE_DISABLED
					? wifiState == WifiManager.WIFI_STATE_DISABLING
							|| wifiState == WifiManager.WIFI_STATE_ENABLED ?
									true : false : false;
		}
		catch (Exception e)
		{
			AppUtils.printLog(TAG, "Exception " + e.getMessage(), e, Log.ERROR);
			return false;
		}
	}
}
