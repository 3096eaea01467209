/*
 * Runs WiFi diagnostics and records every outcome in one reused TestWifiResult. toggleWiFiTest and
 * changeStateTest run synchronously: they flip the radio through the inherited getState and
 * setState and poll until the change shows. scanTest and connectionTest run asynchronously: they
 * switch WiFi on, start a scan and register this object with Receivers, and the run ends when
 * WifiReceiverResultAvailable, WifiReceiverResultNotAvailable or timeout calls finishTest. Flags
 * such as isMobileHotspotEnabled, isWifiStateChangedInScanTest and isGpsChangedInScanTest record
 * what a test changed, so finishTest can undo it before notifying the TestListener. diaspatchTest
 * undoes part of it without notifying.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFGPS;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFWiFi;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.WiFiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestWiFi extends AFWiFi implements ITimerListener {

    private static final String TAG = TestWiFi.class.getName();
    /**
     * Set false before registering for scan results and true before registering for connection
     * events, so it marks which receiver phase is active; being static, it is shared by all
     * instances.
     */
    public static Boolean wifiIntent = false;
    Receivers receivers;
    /**
     * Static flag set when scanTest had to switch WiFi on; finishTest reads it to switch WiFi back
     * off, and it is shared by all instances.
     */
    private static boolean isWifiStateChangedInScanTest = false;
    /**
     * Request code passed to startActivityForResult in launchTheWifiSetting, so the calling
     * Activity can recognise the returning result.
     */
    public static final int RC_TEST_WIFI = 22222;
    /**
     * Records that the hotspot was on and was switched off for a test, so it can be switched back
     * on afterwards; it is cleared once restored.
     */
    private boolean isMobileHotspotEnabled = false;

    /**
     * Set by connectionTest so that the scan callback goes on to connecting instead of finishing
     * after the scan.
     */
    private boolean mIsConnectionTest = false;

    private TestListener mTestListener = null;
    private Activity mActivity;
    /**
     * Marks the connection-phase registration under the key "onediagWifi"; finishTest and
     * diaspatchTest unregister when this or regrcvr is set.
     */
    private boolean regrcvrwifiscan = false;
    /**
     * Static list holding the last non-empty scan results, shared by all instances and returned by
     * getScanResutlsList.
     */
    private static List<ScanResult> mScanResultList = new ArrayList<>();
    /**
     * Created in the constructor and recreated by scanTest if dispatchTimer has nulled it, so a
     * run that follows cleanup still has a timeout.
     */
    private DiagTimer diagTimer = null;
    /**
     * Marks the scan-phase registration; while it is set, scanTest does not register again and
     * skips its own GPS revert.
     */
    private boolean regrcvr = false;
    public String WIFITEST = "wifiTest";
    private IntentFilter mIntentfilter;
    private Context mContext;
    private static final String WIFI_FEATURE_NOT_AVAILABLE = "WIFI feature not avilable";
    private WifiManager mWifiManager;
    /**
     * -1 means the scan-always setting was not read or is absent; any other value is the original
     * setting, which resetDeviceSetting writes back.
     */
    private int initialAlwaysScanValue = -1;
    /**
     * One result object reused by every test on this instance; each test overwrites its code and
     * description, and callers receive this same object.
     */
    private TestWifiResult mTestResult = new TestWifiResult();
    /**
     * GPS state read before the Oreo-only hotspot or scan steps; GPS is switched back off only
     * when this was false.
     */
    private boolean initialGpsState;
    private boolean isGpsChangedInScanTest = false;

    /**
     * Resolves the application context, WifiManager and Receivers instance up front; the DiagTimer
     * gets this instance as its ITimerListener, so timeout() can end a pending scan.
     */
    public TestWiFi() {
        mContext = APPIDiag.getAppContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mTestResult.setTestName(WIFITEST);
        diagTimer = new DiagTimer(this);
        receivers = Receivers.getInstance(mContext);
    }

    /**
     * Runs the no-argument constructor for the shared setup, then keeps the Activity.
     */
    public TestWiFi(Activity activity) {
        this();
        this.mActivity = activity;
    }

    /**
     * Switches WiFi to the opposite state and checks that it holds, switches it back and checks
     * that holds too, then restores the hotspot and device settings. iterationInterval is the
     * sleep in milliseconds between the three checks of each hold, so 1000 gives up to about 3 s
     * per check. Result code 0 means pass and 1 means fail, with the description naming the failed
     * step.
     */
    public TestResultDiag toggleWiFiTest(int iterationInterval) {
        TestResultDiag result = null;
        if (isFeatureAvailable()) {
            int interval = iterationInterval;
            try {
                // Failures while preparing are only logged, so the toggle still runs even if
                // restriction mode, the scan-always setting or the hotspot could not be changed.
                if (getNetworkRestrictionModeStatus()) {
                    toggleNetworkRestrictionMode(0);
                }
                // Because && binds tighter than ||, the Oreo check only qualifies the manufacturer
                // test; the two model names match on any version. The same condition at the end
                // decides whether resetDeviceSetting runs.
                if (("MO-01J".equalsIgnoreCase(Build.MODEL) || "SO-01J".equalsIgnoreCase(Build.MODEL) ||
                        (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) && AppUtils.VersionUtils.hasOreo())) {
                    AppUtils.printLog(TAG, "toggleWiFiTest: change DeviceSetting " + Build.MODEL, null, Log.ERROR);
                    changeDeviceSetting();
                }
                isMobileHotspotEnabled = isWiFiHotSpotOn();
                if (isMobileHotspotEnabled) {
                    toggleWiFiHotSpotStatus(false);
                }
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
            }
            boolean origWiFiSetting = getState();
            // isStateChanged returns true only if getState differs from the value read before
            // setState, within its 30 s poll.
            boolean isStateChanged = isStateChanged(!origWiFiSetting);
            if (isStateChanged == true) {
                // Passing origWiFiSetting asks whether WiFi drifted back to its starting value;
                // true here means the new state did not hold, so the test fails.
                boolean isStateChangedWhilePooling = isStateChangedWhilePooling(origWiFiSetting, interval);
                if (isStateChangedWhilePooling == false) {
                    // Second half: restore the original state, then check that it does not revert
                    // to the toggled value.
                    isStateChanged = isStateChanged(origWiFiSetting);
                    if (isStateChanged == true) {
                        isStateChangedWhilePooling = isStateChangedWhilePooling(!origWiFiSetting, interval);
                        if (isStateChangedWhilePooling == false) {
                            mTestResult.setResultCode(0);
                            mTestResult.setResultDescription("");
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
            // On Oreo and later, GPS is switched on first if it was off and given 1 s before the
            // hotspot is re-enabled, then switched back off.
            if (isMobileHotspotEnabled) {
                AFGPS afgps = new AFGPS();
                isMobileHotspotEnabled = false;
                // The assignment inside the condition runs only on Oreo and later because &&
                // short-circuits; the revert check below also requires Oreo, so it always reads
                // the value assigned here.
                if (AppUtils.VersionUtils.hasOreo() && !(initialGpsState = afgps.getState())) {
                    AppUtils.printLog(TAG, "GPS need to turn on to turn on Hotspot", null, Log.DEBUG);
                    afgps.setState(true);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                toggleWiFiHotSpotStatus(true);
                if (AppUtils.VersionUtils.hasOreo() && !initialGpsState) {
                    AppUtils.printLog(TAG, "GPS State reverted", null, Log.DEBUG);
                    afgps.setState(initialGpsState);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (("MO-01J".equalsIgnoreCase(Build.MODEL) || "SO-01J".equalsIgnoreCase(Build.MODEL) ||
                    (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) && AppUtils.VersionUtils.hasOreo())) {
                AppUtils.printLog(TAG, "toggleWiFiTest: Reset DeviceSetting " + Build.MODEL, null, Log.ERROR);
                resetDeviceSetting(origWiFiSetting);
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("WiFi feature not avilable");
        }
        result = mTestResult;
        return result;
    }

    /**
     * Writes back the captured scan-always value only if changeDeviceSetting found one, then sets
     * WiFi to origWiFiSetting; any exception is logged and swallowed.
     */
    private void resetDeviceSetting(boolean origWiFiSetting) {
        try {
            if (initialAlwaysScanValue != -1) {
                Settings.Global.putInt(APPIDiag.getAppContext().getContentResolver(),
                        "wifi_scan_always_enabled", initialAlwaysScanValue);
            }
            setState(origWiFiSetting);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception resetDeviceSetting: " + e, null, Log.ERROR);
        }
    }

    /**
     * Reads the global wifi_scan_always_enabled value, using -1 when it is missing, and sets it to
     * 0 only when a value was found; an exception from the write is logged.
     */
    private void changeDeviceSetting() {
        initialAlwaysScanValue = Settings.Global.getInt(APPIDiag.getAppContext().getContentResolver(),
                "wifi_scan_always_enabled", -1);
        AppUtils.printLog(TAG, "Initial Always Scan Value = " + initialAlwaysScanValue, null, Log.ERROR);
        if (initialAlwaysScanValue != -1) {
            try {
                Settings.Global.putInt(APPIDiag.getAppContext().getContentResolver(),
                        "wifi_scan_always_enabled", 0);
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception while changing DeviceSetting: " + e, null, Log.ERROR);
            }
        }
    }

    /**
     * Sleeps iterationInterval ms up to three times, reading the WiFi state after each sleep, and
     * returns true as soon as it equals state. For example, with interval 500 and state false, a
     * false reading at the second check returns true after about 1 s. An exception ends the
     * polling and returns what was found so far.
     */
    private boolean isStateChangedWhilePooling(boolean state, int iterationInterval) {
        boolean origState = state;
        boolean newState = false;
        boolean returnValue = false;
        int NUM_ITERATIONS = 3;
        try {
            for (int count = 0; count < NUM_ITERATIONS; count++) {
                Thread.sleep(iterationInterval);
                newState = getState();
                AppUtils.printLog(TAG, "New setting : " + newState, null, Log.INFO);
                if (newState == origState) {
                    returnValue = true;
                    break;
                }
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
        }
        return returnValue;
    }

    /**
     * Returns the static list itself, not a copy.
     */
    private List<ScanResult> getScanResutlsList() {
        return mScanResultList;
    }

    /**
     * Test change state of WiFi.
     * State is changed if execution was successful.
     */
    public TestResultDiag changeStateTest(boolean expectedSt) {
        // Succeeds only if isStateChanged sees the state differ from its value before the call, so
        // asking for the state WiFi is already in returns code 1 after the 30 s poll.
        if (isFeatureAvailable()) {
            boolean isSuccess = false;
            isSuccess = isStateChanged(expectedSt);
            if (isSuccess) {
                mTestResult.setResultCode(0);
                mTestResult.setResultDescription("");
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("WIFI state change failed");
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription(WIFI_FEATURE_NOT_AVAILABLE);
            AppUtils.printLog(TAG, "WiFi feature not avilable", null, Log.INFO);
        }
        return mTestResult;
    }

    /**
     * Calls setState and, if it reports success, polls getState every 500 ms up to 60 times, about
     * 30 s, returning true at the first reading that differs from the state before the call. It
     * compares against the prior state, not the requested one, and a failed read keeps the
     * previous value for that round.
     */
    private boolean isStateChanged(boolean state) {
        boolean bFound = false;
        boolean origBluetoothSetting = getState();
        boolean newState = origBluetoothSetting;
        try {
            boolean isSuccess = setState(state);
            if (isSuccess) {
                for (int count = 0; count < 60; count++) {
                    Thread.sleep(500);
                    try {
                        newState = getState();
                    } catch (Exception e) {
                        AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
                    }
                    AppUtils.printLog(TAG, "New setting : " + newState + " origSetting : " + origBluetoothSetting, null, Log.INFO);
                    if (newState != origBluetoothSetting) {
                        bFound = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, " Exception", e, Log.ERROR);
        }
        return bFound;
    }

    /**
     * The timer starts before anything else, so a stuck step still ends in timeout(). Each early
     * failure calls finishTest directly; on success the test stays open until a callback or the
     * timer calls finishTest.
     */
    public void scanTest(TestListener listener) {
        this.mTestListener = listener;
        mTestListener.onTestStart();

        if (diagTimer == null) {
            diagTimer = new DiagTimer(this);
        }
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
        if (isFeatureAvailable()) {
            // On Oreo and later, GPS is switched on if it is off, and isGpsChangedInScanTest
            // records this so revertGpsChangedInScanTest can switch it off again.
            if (AppUtils.VersionUtils.hasOreo()) {
                AFGPS afgps = new AFGPS();
                if (!(initialGpsState = afgps.getState())) {
                    AppUtils.printLog(TAG, "GPS need to turn on to turn on Hotspot", null, Log.DEBUG);
                    afgps.setState(true);
                    isGpsChangedInScanTest = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            isMobileHotspotEnabled = isWiFiHotSpotOn();
            if (isMobileHotspotEnabled) {
                toggleWiFiHotSpotStatus(false);
            }
            // WiFi is switched on only when it is off, and the static flag records that finishTest
            // must switch it back off.
            if (!getState()) {
                if (isStateChanged(true)) {
                    isWifiStateChangedInScanTest = true;
                }
            }
            if (getState()) {
                boolean success;
                success = mWifiManager.startScan();
                if (success) {
                    // The receiver is registered only once per run, and regrcvr tells finishTest
                    // and the GPS check below that a callback is still awaited.
                    if (!regrcvr) {
                        wifiIntent = false;
                        receivers.registerReceiver("onediagWifi", this);
                        regrcvr = true;
                    }
                } else {
                    mTestResult.setResultCode(1);
                    mTestResult.setResultDescription("WIFI Startscan failed");
                    AppUtils.printLog(TAG, "WiFi Startscan failed ", null, Log.INFO);
                    finishTest(mTestResult);
                }
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("WIFI turn on failed");
                AppUtils.printLog(TAG, "WiFi turn on failed ", null, Log.INFO);
                finishTest(mTestResult);
            }
            // GPS is reverted here only when no scan result is awaited; otherwise finishTest reverts it.
            if (AppUtils.VersionUtils.hasOreo()&& !initialGpsState && isGpsChangedInScanTest && !regrcvr) {
                isGpsChangedInScanTest = false;
                AppUtils.printLog(TAG, "GPS State reverted", null, Log.DEBUG);
                AFGPS afgps = new AFGPS();
                afgps.setState(initialGpsState);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription(WIFI_FEATURE_NOT_AVAILABLE);
            AppUtils.printLog(TAG, "WiFi feature not avilable ", null, Log.INFO);
            finishTest(mTestResult);
        }
    }

    /**
     * Marks the run as a connection test, so after a successful scan WifiReceiverResultAvailable
     * goes on to connecting instead of finishing.
     */
    public void connectionTest(TestListener listener) {
        mIsConnectionTest = true;
        scanTest(listener);
    }

    /**
     * Unregisters the receiver, switches WiFi off if scanTest turned it on, restores the hotspot
     * and GPS, stops and drops the timer, then passes the result to the listener. Each undo step
     * checks its flag and clears it, so it runs at most once per change.
     */
    private void finishTest(TestResultDiag testResult) {

        if (regrcvr || regrcvrwifiscan) {
            receivers.unregisterReceiver("onediagWifi");
            regrcvr = false;
            regrcvrwifiscan = false;
        }
        if(isWifiStateChangedInScanTest){
            if (getState()) {
                isStateChanged(false);
            }
            isWifiStateChangedInScanTest = false;
        }
        if (isMobileHotspotEnabled) {
            toggleWiFiHotSpotStatus(true);
            isMobileHotspotEnabled = false;
        }
        revertGpsChangedInScanTest();
        dispatchTimer();
        AppUtils.printLog(TAG, "OnTestEnd", null, Log.INFO);
        if (mTestListener != null) {
            mTestListener.onTestEnd(testResult);
        }
    }

    /**
     * Does the same receiver, hotspot, GPS and timer cleanup as finishTest, but leaves WiFi as it
     * is and drops the listener instead of calling onTestEnd.
     */
    public void diaspatchTest() {
        if (regrcvr || regrcvrwifiscan) {
            receivers.unregisterReceiver("onediagWifi");
            regrcvr = false;
            regrcvrwifiscan = false;
        }
        if (isMobileHotspotEnabled) {
            toggleWiFiHotSpotStatus(true);
            isMobileHotspotEnabled = false;
        }
        revertGpsChangedInScanTest();
        dispatchTimer();
        dispatchTestListener();
    }

    private void dispatchTestListener() {
        if (mTestListener != null) {
            mTestListener = null;
        }
    }

    /**
     * Switches GPS off only if scanTest switched it on; that flag is set only when GPS was off, so
     * writing false restores the initial state.
     */
    private void revertGpsChangedInScanTest() {
        if (isGpsChangedInScanTest) {
            isGpsChangedInScanTest = false;
            AppUtils.printLog(TAG, "GPS State reverted", null, Log.DEBUG);
            new AFGPS().setState(false);
        }
    }

    private void dispatchTimer() {
        if (diagTimer != null) {
            diagTimer.stopTimer();
            diagTimer = null;
        }
    }

    /**
     * Called through ITimerListener when DiagTimer expires; result code 3 marks a timeout,
     * distinct from pass 0 and fail 1.
     */
    @Override
    public void timeout() {
        mTestResult.setResultCode(3);
        mTestResult.setResultDescription("Time out");
        finishTest(mTestResult);
    }

    private boolean isListenerSet() {
        if (mTestListener == null) {
            return false;
        }
        return true;
    }

    /**
     * Unregisters only the connection-phase receiver, and only while WiFi is enabled.
     */
    private void removeconfignwks() {
        if (mWifiManager.isWifiEnabled()) {
            if (regrcvrwifiscan) {
                regrcvrwifiscan = false;
                receivers.unregisterReceiver("onediagWifi");
            }
        }
    }

    /**
     * Builds an SSID to BSSID map from the scan results and passes a plain scan test. For a
     * connection test it searches for a fixed SSID, switches the receiver to connection events and
     * starts connecting.
     */
    public void WifiReceiverResultAvailable() {
        List<ScanResult> myScanList = mWifiManager.getScanResults();
        int open_networks_length;
        HashMap<String, String> scanList = new HashMap<String, String>();
        // The map is attached before it is filled, so the result holds every entry; entries with
        // an empty SSID are skipped, and a repeated SSID keeps the BSSID seen last.
        mTestResult.scanListMap = scanList;
        if (myScanList != null && !myScanList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < myScanList.size(); i++) {
                ScanResult result = myScanList.get(i);
                if (!result.SSID.isEmpty()) {
                    scanList.put(result.SSID, result.BSSID);
                    sb = sb.append(result.SSID).append("\n");
                }
            }
            open_networks_length = myScanList.size();
            if (open_networks_length >= 1) {
                mScanResultList = myScanList;
                if (!mIsConnectionTest) {
                    mTestResult.setResultCode(0);
                    finishTest(mTestResult);
                }

            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("FailCause : No devices found in wifi scanning");
                finishTest(mTestResult);
            }
            ScanResult result = null;
            boolean SSIDFound = false;
            // Searches from the end of the list and stops at the first match, leaving result on
            // that entry; without a match, result is set to null below.
            for (int i = myScanList.size() - 1; i >= 0 && !SSIDFound; i--) {
                result = myScanList.get(i);
                if (result != null) {
                    int signal_level = result.level;
                    // check whether the SSID is found
                    SSIDFound = (result.SSID.equals("NorvaBex"));
                }
            }
            if (!SSIDFound) {
                result = null;
            }

            if (mScanResultList != null) {
                if (mIsConnectionTest) {
                    // Replaces the scan-phase registration with a connection-phase one under the
                    // same key, setting wifiIntent true first.
                    if (!regrcvrwifiscan) {
                        if (regrcvr) {
                            regrcvr = false;
                            receivers.unregisterReceiver("onediagWifi");
                        }
                        wifiIntent = true;
                        receivers.registerReceiver("onediagWifi", this); // to connect to new network
                        regrcvrwifiscan = true;
                    }
                    mIsConnectionTest = false;
                    if (!SSIDFound) {
                        mTestResult.setResultCode(1);
                        mTestResult.setResultDescription("FailCause : WiFi failed to find provided access point");
                        finishTest(mTestResult);
                    }
                    // Reads how many open networks the system keeps, defaulting to 10, and passes
                    // it with a fixed string argument to WiFiUtil.connectToNewNetwork. Only
                    // initiation is logged here; the pass or fail for the connection is set in
                    // WifiReceiverResultNotAvailable.
                    int num_open_networks_kept = Settings.Secure.getInt(APPIDiag.getAppContext()
                            .getContentResolver(), Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
                    boolean connectionInitState = WiFiUtil.connectToNewNetwork(APPIDiag.getAppContext(),
                                    mWifiManager, result, "pvco_inc1", num_open_networks_kept);
                    if (connectionInitState) {
                        AppUtils.printLog(TAG, "&EventName=WifiConnection&Status=" + "INITIATED" + "&SSID=", null, Log.INFO);
                    } else {
                        AppUtils.printLog(TAG, "&EventName=WifiConnection&Status=" + "FAILED", null, Log.INFO);
                    }
                }
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("FailCause : WiFi scan list empty");
            finishTest(mTestResult);
        }
    }

    /**
     * Ignores non-WiFi network types and only logs the detailed state until connected. Once
     * connected, it compares the current SSID, with quotes stripped, to the fixed name and
     * finishes with 0 on a match or 1 otherwise.
     */
    public void WifiReceiverResultNotAvailable(Intent intent) {
        NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkInfo.DetailedState state = ni.getDetailedState();
            AppUtils.printLog(TAG, "Network state : " + state, null, Log.INFO);
            if (ni.isConnected()) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                String ConnectedTOAP = wifiInfo.getSSID();
                // WifiInfo.getSSID returns UTF-8 names wrapped in quotes, so the quotes are
                // removed before the comparison.
                if (ConnectedTOAP.contains("\"")) {
                    ConnectedTOAP = ConnectedTOAP.replace("\"", "");
                }
                if (ConnectedTOAP.equals("NorvaBex")) {
                    AppUtils.printLog(TAG, "ConnectionName : " + ConnectedTOAP, null, Log.INFO);
                    mTestResult.setResultCode(0);
                } else {
                    mTestResult.setResultCode(1);
                    mTestResult.setResultDescription("WiFi failed to connect to access point");
                }
                finishTest(mTestResult);
            }
        }
    }

    /**
     * Opens the system WiFi settings screen for a result, using request code RC_TEST_WIFI. It
     * first targets the settings app's WifiSettings component by name and falls back to the
     * ACTION_WIFI_SETTINGS intent if no such activity exists; a null activity throws
     * RuntimeException.
     */
    public boolean launchTheWifiSetting(Activity actObj) {
        if (actObj == null) {
            throw new RuntimeException("This method requires activity context. So Activity can't be null");
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName comp = new ComponentName("com.android.settings",
                    "com.android.settings.wifi.WifiSettings");
            intent.setComponent(comp);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actObj.startActivityForResult(intent, RC_TEST_WIFI);
            return true;

        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            actObj.startActivityForResult(intent, RC_TEST_WIFI);
            return true;
        }
    }
}
