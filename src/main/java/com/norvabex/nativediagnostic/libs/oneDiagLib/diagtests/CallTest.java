/*
 * Runs a voice-call diagnostic: startCall checks telephony support, picks a ready SIM slot, dials
 * through a system dialer activity and registers a phone state listener, plus a call-log content
 * observer when call-log read permission is granted. The listener tracks idle, offhook and ringing
 * transitions, and once an answered call goes idle it posts a delayed read of the newest call-log
 * entry; the observer triggers the same read on any external log change. onCallDisconnected
 * matches the logged number and duration against the dialed number and reports through onTestEnd,
 * which unregisters everything before handing a TestResultDiag to the CallTestListener. endCall
 * and unregisterListeners tear down what startCall registered.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils.VersionUtils;
import com.norvabex.nativediagnostic.util.DeviceInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

public class CallTest {

	private static final String TAG = CallTest.class.getName();

	/**
	 * May be null; every callback site checks it before use, so without a listener the test runs
	 * but reports nothing.
	 */
	private CallTestListener callTestListener;
	/**
	 * Set by the constructor but overwritten in startCall for one carrier; later compared against
	 * call-log and offhook numbers with PhoneNumberUtils.compare.
	 */
	private String mDialedNumber;
	private volatile boolean isCallAnswered;
	private final TelephonyManager telephonyManager;
	private PhoneStateListenerExt phoneStateListener;
	private CallDurationObserver callDurationObserver;
	/**
	 * Created in startCall on the calling thread's looper; it runs both the call-log observer and
	 * the delayed onCallDisconnected tasks, so clearing its queue in unregisterListeners cancels
	 * pending reads.
	 */
	private Handler callDurationObserverHandler;
	private final Context context;

	/**
	 * Evaluates to 73728; RESULT_ERROR_SIM_NOT_IN_SERVICE differs only in the last term, giving
	 * 73729.
	 */
	public static final int RESULT_ERROR_SIM_NOT_READY = 3 * 1024 * 24 + 0 * 1024
			+ 0;

	public static final int RESULT_ERROR_SIM_NOT_IN_SERVICE = 3 * 1024 * 24 + 0
			* 1024 + 1;

	/**
	 * When true, success needs both an incoming and an outgoing leg plus a positive duration, and
	 * listeners stay registered after a disconnect so the next call can be observed.
	 */
	private boolean isIncomingCallCheckRequired =false;
	private boolean isIncomingCallSuccessfull =false;
	private boolean isOutgoingCallSuccessfull =false;

	/**
	 * Starts true so endCall tries to hang up even before any state callback; cleared in
	 * onCallDisconnected and set again on offhook or ringing.
	 */
	public boolean isCallInProgress = true;

	/**
	 * The TelephonyManager is fetched once here and reused by the listener registration and the
	 * instance SIM-state lookup.
	 */
	public CallTest(Context activity,String num,
			CallTestListener callTestListener) {
		context=activity;
		telephonyManager=(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		this.mDialedNumber =num;
		this.callTestListener=callTestListener;
	}

	/**
	 * Read when the call disconnects, so it must be set before then; a null argument throws
	 * NullPointerException on unboxing.
	 */
	public void incomingCallCheckRequirement(Boolean callCheck){
		isIncomingCallCheckRequired = callCheck;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Each failure path returns after onTestEnd, so no listener is registered unless an activity
	 * was actually started.
	 */
	public void startCall(){
		boolean hasTelephony = getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		// Voice capability is only queried on API 22 and above; older devices pass on the
		// telephony feature alone.
		if (VersionUtils.hasLollipopMR1()) {
			boolean isVoiceSupported = telephonyManager.isVoiceCapable();
			hasTelephony &= isVoiceSupported;
		}

		if (!hasTelephony) {
			onTestEnd(2,
					"No Telephony feature");
			return;
		}

		// Example: slot 0 ABSENT and slot 1 READY selects slot 1; if neither is READY both states
		// go into the error text.
		int simSelectedSlot = 0;
		// Activate Slot 0 by default
		int sim1State = getSimState(getContext() , 0);
		if (sim1State != TelephonyManager.SIM_STATE_READY) {
			// Activate Slot 1 when Slot 0 is not ready and Slot 1 is ready
			int sim2State = getSimState(getContext(), 1);
			if (sim2State == TelephonyManager.SIM_STATE_READY) {
				simSelectedSlot = 1;
			} else {
				String errorMessage = "Sim is not ready. Current Sim state = "
						+ simStateIntToString(sim1State);
				errorMessage += ", Sim2 state = " + simStateIntToString(sim2State);
				onTestEnd(RESULT_ERROR_SIM_NOT_READY, errorMessage);
				return;
			}
		}
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
		String carrierName =deviceInfo.get_carrierName();
		// When the carrier name contains this substring the dialed number is replaced by a fixed
		// short code, and that replacement is what later comparisons use.
		if(carrierName.toLowerCase().contains("jio".toLowerCase())){
			mDialedNumber = "198";
		}


		// Making the Call; Standard way to make a call
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ encodeNumber(mDialedNumber)));
		// Only an activity from a system-partition package is accepted, so a third-party dialer is
		// never chosen.
		ComponentName componentName = getSupportedSystemActivity(getContext(), callIntent);

		if (componentName == null) {
			String reason = "No Activity to handle " + Intent.ACTION_CALL;
			onTestEnd(1, reason);
			return;
		}

		// Pinning the component makes the system dialer handle the intent instead of showing a
		// chooser.
		callIntent.setComponent(componentName);

		// Set SIM Slot Information in Intent Extras
		fillIntentExtrasForSimSelection(callIntent, simSelectedSlot);

		// Registering the Listener for Call state change; Registering
		// receiver before making call
		registerPhoneStateListener(simSelectedSlot);

		// Required because the context passed in need not be an Activity.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(callIntent);
		if (callTestListener != null) {
			callTestListener.onCallStarted();
		}

		// Registering Content Observer for Call Logs to get Call Duration
		callDurationObserverHandler = new Handler();
		// Without permission no observer is registered, but the handler still exists so the
		// idle-state delayed read runs and ends the test with code 8.
		if (AppUtils.isPermissionGranted(getContext(), Manifest.permission.READ_CALL_LOG)) {
			callDurationObserver = new CallDurationObserver(callDurationObserverHandler);
			getContext().getContentResolver().registerContentObserver(
					CallLog.Calls.CONTENT_URI, true, callDurationObserver);
		}
	}


	/**
	 * Hangs up by reflection through the hidden getITelephony accessor and the endCall method of
	 * the object it returns; any failure is logged and listeners are unregistered regardless.
	 */
	public void endCall() {

		// End the call through Telephony Manager if Call in Progress
		if (isCallInProgress) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				Class<?> classTelephony = Class.forName(telephonyManager
						.getClass().getName());
				Method m = classTelephony.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				Object telephonyService = m.invoke(telephonyManager); // Get the
				// internal
				// ITelephony
				// object
				Class<?> classITelephony = Class.forName(telephonyService
						.getClass().getName());
				m = classITelephony.getDeclaredMethod("endCall");
				m.setAccessible(true);
				m.invoke(telephonyService); // Invoke endCall
			} catch (Exception e) {
				AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
			}

		}

		unregisterListeners();
	}

	/**
	 * Set extras related to SIM selection for call.
	 * 
	 * @param intent
	 *            Intent object.
	 * @param simSelectedSlot
	 *            SIM slot selected for call.
	 */
	private void fillIntentExtrasForSimSelection(Intent intent, int simSelectedSlot) {
		// Every key receives the same slot number; a dialer reads whichever keys it recognises and
		// ignores the rest.
		String keys[] = { "extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot","sim_slot", "subscription", "Subscription",
						"phone", "com.android.phone.DialingMode", "simSlot", "slot_id", "simId", "simnum",
						"phone_type", "slotId", "slotIdx", "callId"
		};

		for (String key : keys) {
			intent.putExtra(key, simSelectedSlot);
		}

		// Set Additional parameters
		intent.putExtra("com.android.phone.force.slot", true);
		intent.putExtra("Cdma_Supp", true);

	}

	/**
	 * On Lollipop and later, writes the slot's subscription id into the superclass's private
	 * mSubId before listen, so callbacks are bound to the chosen SIM; a missing field or id of -1
	 * leaves the default subscription.
	 */
	private void registerPhoneStateListener(int simSelectedSlot) {
		phoneStateListener = new PhoneStateListenerExt();
		phoneStateListener.setSelectedSimSlot(simSelectedSlot);

		// Set Sub ID using reflection for Lollipop and above
		if (VersionUtils.hasLollipop()) {
			long subscriberId = getSubIdForSlot(simSelectedSlot);

			if (subscriberId != -1) {
				// Try to set mSubId if found; Do nothing in case not found
				try {
					Class<?> phoneStateListenerSuperClass = phoneStateListener.getClass().getSuperclass();

					Field mSubId = phoneStateListenerSuperClass.getDeclaredField("mSubId");
					mSubId.setAccessible(true);

					Class<?> fieldType = mSubId.getType();

					if (fieldType == int.class) {
						// The narrowing cast keeps the low 32 bits when the field is an int.
						int mSubIdInt = (int) subscriberId;
						mSubId.setInt(phoneStateListener, mSubIdInt);
					} else if (fieldType == long.class) {
						mSubId.setLong(phoneStateListener, subscriberId);
					}
				} catch (Exception e) {
					AppUtils.printLog(TAG,
							"Exception while setting mSubId for PhoneStateListener",
							e, Log.ERROR);
				}
			}
		}

		// listen must follow the mSubId write, since the subscription is taken at registration
		// time.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void endTest(int result, String reason) {
		onTestEnd(result, reason);
	}

	/**
	 * Same check as the start of startCall, but with no side effects or result reporting.
	 */
	public boolean hasCallCapability() {
		boolean hasTelephony = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		if (VersionUtils.hasLollipopMR1()) {
			boolean isVoiceSupported = telephonyManager.isVoiceCapable();
			hasTelephony &= isVoiceSupported;
		}

		return hasTelephony;
	}

	/**
	 * Slot 0 or below uses the public API; other slots use the hidden getSimState(int) overload,
	 * returning -1 if reflection fails.
	 */
	public int getSimState(int simSlotNumber) {
		int simState = -1;

		if (simSlotNumber <= 0) {
			simState = telephonyManager.getSimState();
		} else {
			try {
				Method getSimState = telephonyManager.getClass().getDeclaredMethod("getSimState", new Class<?>[]{int.class});
				getSimState.setAccessible(true);
				simState = (Integer) getSimState.invoke(telephonyManager, simSlotNumber);
			} catch (Exception e) {
				AppUtils.printLog(TAG, "Exception while getting sim state for slot : " + simSlotNumber, e, Log.ERROR);
			}
		}

		return simState;
	}

	/**
	 * Can run from the call-log observer and from one or two delayed idle tasks, so it may execute
	 * more than once per call; each run reads only the newest call-log row.
	 */
	private void onCallDisconnected() {
		isCallInProgress = false;
		// Find call detail of dialed number
		Cursor cursor = null;

		try {

			String[] projection = new String[] {
					CallLog.Calls.NUMBER, CallLog.Calls.DURATION
			};

			ContentResolver contentProvider = getContext().getContentResolver();

			boolean isReadCallLogAccess = AppUtils.isPermissionGranted(getContext(), Manifest.permission.READ_CALL_LOG);

			// Without permission, all leg flags are reset, the listener gets duration -1, and the
			// test ends with code 8.
			if (!isReadCallLogAccess) {
				isOutgoingCallSuccessfull =false;
				isIncomingCallSuccessfull =false;
				isIncomingCallCheckRequired =false;
				if (callTestListener != null) {
					callTestListener.onCallDisconnected(-1);
				}

				onTestEnd(8, "Need User Input!!!");
				return;
			}


			// The LIMIT clause is appended to the sort order so only the most recent entry comes
			// back.
			cursor = contentProvider.query(CallLog.Calls.CONTENT_URI,
					projection, null, null, "date DESC LIMIT 1");

			// Compare logged number with the dialed number
			if (cursor == null) {
				return;
			}

			if (!cursor.moveToFirst()) {
				return;
			}

			String numberLogged = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.NUMBER));
			AppUtils.printLog(TAG, "Dialed number from Call Provider = "
					+ numberLogged, null, Log.DEBUG);

			int duration = cursor.getInt(cursor
					.getColumnIndex(CallLog.Calls.DURATION));
			AppUtils.printLog(TAG, "Call Duration = " + duration, null,
					Log.DEBUG);

			// compare tolerates formatting differences such as separators between the logged and
			// dialed numbers.
			if (PhoneNumberUtils.compare(getContext(), numberLogged,
					mDialedNumber)) {
				if (callTestListener != null) {
					callTestListener.onCallDisconnected(duration);
				}

				// Example: an unanswered dial logs duration 0, so the listener receives 0 but no
				// result is reported, and the finally block unregisters.
				if (duration > 0 && !isIncomingCallCheckRequired) {
					// End Test with result success
					onTestEnd(0, "Call Test Success!!!");
				}
			}

			// In this mode the duration comes from the newest row whatever its number, and success
			// needs both leg flags set by onCallStateIdle.
			if (isIncomingCallCheckRequired) {
				if (isIncomingCallSuccessfull && isOutgoingCallSuccessfull && duration>0) {
					onTestEnd(0, "Call Test Success!!!");
					// Cleared so a later run of this method does not report success a second time.
					isIncomingCallSuccessfull =false;
				}
			}
		} catch (Exception e) {
			AppUtils.printLog(TAG,
					"Exception in CallTest.CallDurationObserver#onChange()", e,
					Log.ERROR);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Listeners are kept in incoming-check mode so the incoming leg's states and log entry
			// can still be seen.
			if (!isIncomingCallCheckRequired) {
				unregisterListeners();
			}
		}
	}

	/**
	 * Safe to call repeatedly: each member is nulled after release, and
	 * removeCallbacksAndMessages(null) drops pending delayed reads.
	 */
	public void unregisterListeners() {
		if (callDurationObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					callDurationObserver);
			callDurationObserver = null;
		}

		if (callDurationObserverHandler != null) {
			callDurationObserverHandler.removeCallbacksAndMessages(null);
			callDurationObserverHandler = null;
		}

		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
	}

	/**
	 * Unregistering first stops further callbacks from producing a second result after this one.
	 */
	protected void onTestEnd(int result, String reason) {
		unregisterListeners();

		if (callTestListener == null) {
			return;
		}

		TestResultDiag testResult = new TestResultDiag();
		testResult.setResultCode(result);
		testResult.setResultDescription(reason);
		callTestListener.onTestEnd("CallTest", testResult);
	}

	/**
	 * Interface to just notify on Call Disconnection to UI
	 */
	public interface CallTestListener extends TestCallBack {

		/**
		 * Method called on call started
		 */
		void onCallStarted();

		/**
		 * Method called when the call goes off hook
		 */
		void onCallOffhook();

		/**
		 * Method called on call disconnection
		 *
		 * @param duration Duration of the call in seconds
		 */
		void onCallDisconnected(int duration);

	}

	/**
	 * Get Sub Id for the SIM Slot specified
	 */
	public static long getSubIdForSlot(int slot) {
		// getSubId() is accessed through reflection
		// It may return either int[] or long[]
		try {
			// getSubId(int) is hidden, and its array return type varies, so both int[] and long[]
			// are handled and the first element is used; an empty array throws inside the try and
			// yields -1.
			Class<?> classSubscriptionManager = Class.forName("android.telephony.SubscriptionManager");
			Method getSubIdMethod = classSubscriptionManager.getDeclaredMethod("getSubId", new Class<?>[]{int.class});
			getSubIdMethod.setAccessible(true);
			Object returnValue = getSubIdMethod.invoke(null, slot);

			if (returnValue != null) {
				if (returnValue instanceof int[]) {
					return ((int[]) returnValue)[0];
				} else if (returnValue instanceof long[]) {
					return ((long[]) returnValue)[0];
				}
			}

		} catch (Exception e) {
			AppUtils.printLog(TAG, "Exception while getting subscriber id for sim slot = " + slot, e, Log.ERROR);
		}

		return -1;
	}

	/**
	 * Get Sim State for slot
	 */
	public static int getSimState(Context context, int slot) {
		// Lookup order: hidden getSimState(int), then system properties, then the default
		// single-SIM state when the properties give -1.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Method method = telephonyManager.getClass().getDeclaredMethod("getSimState", new Class[]{int.class});
			method.setAccessible(true);
			return (Integer) method.invoke(telephonyManager, slot);
		} catch (Exception e) {
			AppUtils.printLog(TAG, "Exception while getting sim state for slot : " + slot + ", Trying to get from system properties", e, Log.ERROR);
		}

		int simState = getSimStateFromSystemProperties(slot);

		if (simState == -1) {
			simState = telephonyManager.getSimState();
		}

		return simState;
	}

	private static int getSimStateFromSystemProperties(int slot) {
		// Example: "READY,ABSENT" for slot 1 splits to "ABSENT" and returns SIM_STATE_ABSENT.
		String sysPropSimState = AppUtils.getSystemProperty("gsm.sim.state");

		if (!TextUtils.isEmpty(sysPropSimState)) {
			if (sysPropSimState.contains(",")) {
				String arr[] = sysPropSimState.split("[,]");
				String currSimStateString = arr[slot].trim();
				return simStateStringToInt(currSimStateString);
			} else if (slot == 0) {
				return simStateStringToInt(sysPropSimState.trim());
			}
		}

		// Four key spellings are tried in turn, zero-based then one-based; for slot 0 these are
		// gsm.sim.state.0, gsm.sim.state0, gsm.sim.state.1 and gsm.sim.state1.
		sysPropSimState = AppUtils.getSystemProperty("gsm.sim.state." + slot);

		if (!TextUtils.isEmpty(sysPropSimState)) {
			return simStateStringToInt(sysPropSimState.trim());
		}

		sysPropSimState = AppUtils.getSystemProperty("gsm.sim.state" + slot);

		if (!TextUtils.isEmpty(sysPropSimState)) {
			return simStateStringToInt(sysPropSimState.trim());
		}

		sysPropSimState = AppUtils.getSystemProperty("gsm.sim.state." + (slot + 1));

		if (!TextUtils.isEmpty(sysPropSimState)) {
			return simStateStringToInt(sysPropSimState.trim());
		}

		sysPropSimState = AppUtils.getSystemProperty("gsm.sim.state" + (slot + 1));

		if (!TextUtils.isEmpty(sysPropSimState)) {
			return simStateStringToInt(sysPropSimState.trim());
		}

		return -1;
	}

	private static int simStateStringToInt(String stateString) {
		// Below are the SIM States handled in Android. Values can be taken from documentation page of TelephonyManager.getSimState()
		// SIM_STATE_ABSENT, SIM_STATE_NETWORK_LOCKED, SIM_STATE_NOT_READY, SIM_STATE_PERM_DISABLED, SIM_STATE_PIN_REQUIRED, SIM_STATE_PUK_REQUIRED, SIM_STATE_READY, SIM_STATE_UNKNOWN
		int state = TelephonyManager.SIM_STATE_UNKNOWN;
		// Matching is by substring, so order matters: "NOT_READY" contains READY but is excluded
		// by NOT and ends as UNKNOWN, as does any unmatched text.
		stateString = stateString.toUpperCase(Locale.US);
		if (stateString.contains("READY") && !stateString.contains("NOT")) {
			state = TelephonyManager.SIM_STATE_READY;
		} else if (stateString.contains("ABSENT")) {
			state = TelephonyManager.SIM_STATE_ABSENT;
		} else if (stateString.contains("PIN")) {
			state = TelephonyManager.SIM_STATE_PIN_REQUIRED;
		} else if (stateString.contains("PUK")) {
			state = TelephonyManager.SIM_STATE_PUK_REQUIRED;
		} else if (stateString.contains("NETWORK")) {
			state = TelephonyManager.SIM_STATE_NETWORK_LOCKED;
		} else if (stateString.contains("UNKNOWN")) {
			// Do nothing as state is already set to Sim_State_Unknown
		}
		return state;
	}

	/**
	 * Get Supported System Activity from Package Manager. Supported System
	 * Application means Application residing in system partition of the device,
	 * as identified by application flag ApplicationInfo.FLAG_SYSTEM
	 *
	 * @param context Context of the caller.
	 * @param intent  Intent which need to be mapped to an Activity of
	 *                application residing in system partition
	 * @return valid ComponentName if system application's activity found for
	 * the intent; null in case of no mapped application's activity found
	 */
	private static ComponentName getSupportedSystemActivity(Context context, Intent intent) {
		// query all applications that satisfy the intent
		PackageManager packageManager = context.getPackageManager();

		// Returns the first system-app activity in query order, or null when none qualifies.
		Iterator<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0).iterator();

		if (resolveInfos == null) {
			return null;
		}

		while (resolveInfos.hasNext()) {
			ResolveInfo resolveInfo = resolveInfos.next();

			if (resolveInfo == null) {
				continue;
			}

			if (resolveInfo.activityInfo == null) {
				continue;
			}

			boolean isSystemApp = AppUtils.isSystemApp(context, resolveInfo.activityInfo.packageName);

			if (isSystemApp) {
				return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			}
		}

		return null;
	}

	/**
	 * An unescaped '#' would be read as the start of a URI fragment and truncate the number; every
	 * other character, including '*', is passed through unchanged.
	 */
	private static String encodeNumber(String number) {
		//Encoding '#' characters
		//EX: #123 encoding to %23123
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < number.length(); i++) {
			char character = number.charAt(i);

			switch (character) {
				case '#':
					buffer.append(Uri.encode("#"));
					break;

				default:
					buffer.append(character);
			}
		}

		return buffer.toString();
	}

	/**
	 * Used only for error text; states without a case, such as not-ready, print as
	 * SIM_STATE_UNKNOWN.
	 */
	private static final String simStateIntToString(int simState) {
		switch (simState) {
			case TelephonyManager.SIM_STATE_ABSENT:
				return "SIM_STATE_ABSENT";

			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return "SIM_STATE_NETWORK_LOCKED";

			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				return "SIM_STATE_PIN_REQUIRED";

			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				return "SIM_STATE_PUK_REQUIRED";

			case TelephonyManager.SIM_STATE_READY:
				return "SIM_STATE_READY";

			case TelephonyManager.SIM_STATE_UNKNOWN:
			default:
				return "SIM_STATE_UNKNOWN";
		}
	}

	/**
	 * Registered on the call-log URI with descendants included, so any change to any call-log row
	 * triggers it.
	 */
	private class CallDurationObserver extends ContentObserver {

		// Constructor
		public CallDurationObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			AppUtils.printLog(TAG, "CallTest.CallDurationObserver#onChange(), selfChange = " + selfChange, null, Log.DEBUG);

			// deliverSelfNotifications returns true, so self changes arrive here and are dropped;
			// only external log changes start a read.
			if (selfChange) {
				return;
			}

			super.onChange(selfChange);
			AppUtils.printLog(TAG, "Calling onCallDisconnected() from CallDurationObserver.onChange()", null, Log.DEBUG);
			onCallDisconnected();
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

	}

	private class PhoneStateListenerExt extends PhoneStateListener {
		/**
		 * Record which call states have been seen; isRingingStateCaught is never cleared, so after
		 * one ringing any later idle without offhook ends the test.
		 */
		private boolean isIdleStateCaught = false;
		private boolean isOffhookStateCaught = false;
		private boolean isRingingStateCaught = false;

		private int selectedSimSlot;

		public PhoneStateListenerExt() {
		}

		public void setSelectedSimSlot(int selectedSimSlot) {
			this.selectedSimSlot = selectedSimSlot;
		}

		/**
		 * Any state other than in-service ends the test; before Lollipop this happens only when
		 * slot 0 reports ready.
		 */
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			int state = serviceState.getState();
			AppUtils.printLog(TAG, "Sim service state = " + state, null, Log.DEBUG);

			if (state == ServiceState.STATE_IN_SERVICE) {
				return;
			}

			if (VersionUtils.hasLollipop() ||
					getSimState(getContext(), 0) == TelephonyManager.SIM_STATE_READY) {
				onTestEnd(RESULT_ERROR_SIM_NOT_IN_SERVICE, "Sim is not in service");
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: {
					// Ends call
					AppUtils.printLog(TAG, "Call State Idle", null, Log.DEBUG);
					onCallStateIdle();
					break;
				}

				case TelephonyManager.CALL_STATE_OFFHOOK: {
					AppUtils.printLog(TAG, "Call State Offhook", null, Log.DEBUG);
					isOffhookStateCaught = true;
					isCallInProgress = true;

					// The flags are already set before this check, so a mismatched number still
					// counts as offhook but the listener is not told.
					if (!TextUtils.isEmpty(incomingNumber)) {
						if (!PhoneNumberUtils.compare(
								getContext(), incomingNumber, mDialedNumber)) {
							return;
						}
					}

					if (callTestListener != null) {
						callTestListener.onCallOffhook();
					}

					break;
				}

				case TelephonyManager.CALL_STATE_RINGING: {
					AppUtils.printLog(TAG, "Call State Ringing && Incoming number : " + incomingNumber, null, Log.DEBUG);
					isRingingStateCaught = true;
					isCallInProgress = true;
					break;
				}
			}
		}

		/**
		 * Example outgoing trace: idle sets isIdleStateCaught, offhook, then idle marks the
		 * outgoing leg and posts a read after 3000 ms; after ringing, offhook, idle, both blocks
		 * post a read and the idle and offhook flags are reset.
		 */
		private void onCallStateIdle() {
			AppUtils.printLog(TAG, "onCallStateIdle()" + ", isIdleStateCaught = " + isIdleStateCaught
					+ " and isOffhookStateCaught = " + isOffhookStateCaught, null, Log.DEBUG);

			if (!isIdleStateCaught) {
				isIdleStateCaught = true;
			} else if (isOffhookStateCaught) {
				isCallAnswered = true;

				if (isIdleStateCaught) {
					isOutgoingCallSuccessfull =true;
					if (!isRingingStateCaught) {
						isOffhookStateCaught = false;
					}
					// The 3000 ms delay places the call-log read after the idle event rather than
					// at it, giving the log time to receive the entry.
					if (callDurationObserverHandler != null) {
						callDurationObserverHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Try to get call duration from ContentObserver
								AppUtils.printLog(TAG, "Calling onCallDisconnected() from onCallStateIdle()", null, Log.DEBUG);
								onCallDisconnected();
							}
						}, 3 * 1000);
					}
				}
			}


			if (isRingingStateCaught) {
				if (isOffhookStateCaught) {
					if (isIdleStateCaught) {
						isIncomingCallSuccessfull =true;
						if (callDurationObserverHandler != null) {
							callDurationObserverHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Try to get call duration from ContentObserver
									AppUtils.printLog(TAG, "Calling onCallDisconnected() from onCallStateIdle()", null, Log.DEBUG);
									onCallDisconnected();
								}
							}, 3 * 1000);
						}

						isIdleStateCaught = false;
						isOffhookStateCaught = false;
					}
				} else {
					// Ringing followed by idle with no offhook means the incoming call was never
					// answered, so the test ends with code 1.
					onTestEnd(1,"Incoming Call Not Connected!!!");
				}



			}
		}
	}
}
