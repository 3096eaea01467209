/*
 * A single shared instance keeps one callback per resolution name. performSettingsResolution
 * registers the matching state receiver, tries the change, and then either reports at once or
 * leaves the answer to an on...StateChanged call; clear drops the callback and unregisters the
 * receiver. Each report re-reads the live setting through isOptimized, so the answer is the state
 * at report time, not the state that was asked for. setUpCallBack has to come before
 * performSettingsResolution, because report does nothing for a name with no callback.
 */
package com.norvabex.nativediagnostic.Tests;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers;
import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.constants.ResolutionName;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFBluetooth;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSettings;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFWiFi;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestBluetooth;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestBrightness;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestGPS;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestNFC;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestScreenTimeout;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestWiFi;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestLiveWallPaper;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.logging.DLog;

import java.util.HashMap;

/**
 * Changes the setting behind a settings check (Bluetooth, Wi-Fi, screen timeout, brightness, live
 * wallpaper) or re-reads one the user changes in the system settings (GPS, NFC), and tells the
 * resolution screen whether the setting is now "OPTIMIZED" or still "OPTIMIZABLE". Bluetooth,
 * Wi-Fi, GPS and NFC answers come from the system's state broadcasts through Receivers.
 */
public class Resolution implements ResolutionName {
    private static final String TAG = "Resolution";
    /** Screen timeout a resolution sets, in ms; the check passes at one minute or less. */
    private static final int OPTIMIZED_SCREEN_TIMEOUT = 30000;
    /**
     * This is the upper bound isOptimized uses for screen timeout. For example, 45000 passes and
     * 120000 does not.
     */
    static final int MAX_OPTIMIZED_SCREEN_TIMEOUT = 60000;

    /**
     * Created lazily. getInstance is synchronized, so concurrent first calls get the same
     * instance.
     */
    private static Resolution instance;
    /**
     * Keyed by resolution name. A second setUpCallBack for the same name replaces the first
     * callback.
     */
    private final HashMap<String, TestCallBack> callBacks = new HashMap<>();

    public static synchronized Resolution getInstance() {
        if (instance == null) {
            instance = new Resolution();
        }
        return instance;
    }

    public void setUpCallBack(TestCallBack callBack, String resolutionName) {
        // A null name is ignored rather than stored under a null key.
        if (resolutionName != null) {
            callBacks.put(resolutionName, callBack);
        }
    }

    public void clear(String resolutionName) {
        callBacks.remove(resolutionName);
        // Screen timeout, brightness, live wallpaper and unknown names have no receiver, so they
        // only lose their callback.
        String receiver = receiverOf(resolutionName);
        if (receiver != null) {
            receivers().unregisterReceiver(receiver);
        }
    }

    public boolean isWifiEnable() {
        WifiManager wifiManager = (WifiManager) APPIDiag.getAppContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * isChecked is the switch of the resolution screen: the wanted Bluetooth / Wi-Fi / live
     * wallpaper state, or for screen timeout and brightness whether to apply the optimized value.
     */
    public void performSettingsResolution(String resolutionName, boolean isChecked, Activity activity) {
        if (resolutionName == null) {
            return;
        }
        // The receiver is registered before the state is changed, so the broadcast for that change
        // can reach the on...StateChanged methods.
        String receiver = receiverOf(resolutionName);
        if (receiver != null) {
            receivers().registerReceiver(receiver);
        }
        switch (resolutionName) {
            case BLUETOOTH_OFF:
            case BLUETOOTH_ON:
                // Answered by the Bluetooth state broadcast once the adapter has switched.
                if (new AFBluetooth().getState() == isChecked || !new AFBluetooth().setState(isChecked)) {
                    // Reported at once when the adapter is already in the wanted state or setState
                    // returns false, because there is then no switch to wait for.
                    report(resolutionName);
                }
                break;
            case WIFI:
            case WLAN_ON:
                // Same rule as Bluetooth. A Wi-Fi radio already in the wanted state, or a refused
                // switch, is reported at once; otherwise the Wi-Fi state broadcast answers.
                if (isWifiEnable() == isChecked || !new AFWiFi().setState(isChecked)) {
                    report(resolutionName);
                }
                break;
            case SCREEN_TIMEOUT:
                // Unchecked leaves the timeout as it is. report still runs, so the screen gets the
                // current state either way.
                if (isChecked) {
                    new AFSettings().setScreenTimeOutValue(OPTIMIZED_SCREEN_TIMEOUT);
                }
                report(resolutionName);
                break;
            case BRIGHTNESS:
                // Checked turns automatic brightness on (1), unchecked turns it off (0).
                new AFSettings().setScreenBrightnessAutoMode(isChecked ? 1 : 0);
                report(resolutionName);
                break;
            case LIVE_WALLPAPER:
                // Only turning the wallpaper off while a live one is set needs work. In that case
                // report waits for the test's onTestEnd.
                if (!isChecked && new AFSettings().isLiveWallpaperEnabled()) {
                    TestLiveWallPaper liveWallPaper = new TestLiveWallPaper();
                    liveWallPaper.setTestFinishListener(new TestListener() {
                        @Override
                        public void onTestStart() {
                        }

                        @Override
                        public void onTestEnd(TestResultDiag testResultDiag) {
                            report(resolutionName);
                        }
                    });
                    liveWallPaper.improveLiveWallPaperTest();
                } else {
                    report(resolutionName);
                }
                break;
            default:
                // GPS and NFC can only be switched by the user in the system settings.
                report(resolutionName);
                break;
        }
    }

    /**
     * One broadcast serves both names of a setting, and report skips whichever name has no
     * callback.
     */
    public void onBluetoothStateChanged() {
        report(BLUETOOTH_OFF);
        report(BLUETOOTH_ON);
    }

    public void onWifiStateChanged() {
        report(WIFI);
        report(WLAN_ON);
    }

    public void onLocationStateChanged() {
        report(GPS_OFF);
        report(GPS_ON);
    }

    public void onNfcStateChanged() {
        report(NFC_OFF);
        report(NFC_ON);
    }

    /** Whether the setting of a settings check is as the check wants it now. */
    public static boolean isOptimized(String resolutionName) {
        switch (resolutionName) {
            case BLUETOOTH_OFF:
            case BLUETOOTH_ON:
                return !new TestBluetooth().getState();
            case WIFI:
            case WLAN_ON:
                return !new TestWiFi().getState();
            case GPS_OFF:
                return !new TestGPS().getState();
            case GPS_ON:
                return new TestGPS().getState();
            case NFC_OFF:
                return !new TestNFC().getState();
            case NFC_ON:
                return new TestNFC().getState();
            case SCREEN_TIMEOUT:
                // For example, 30000 ms or 60000 ms is optimized and 60001 ms is not.
                return new TestScreenTimeout().getScreenTimeOutValue() <= MAX_OPTIMIZED_SCREEN_TIMEOUT;
            case BRIGHTNESS:
                return new TestBrightness().performBrightnessTest().getResultCode() == TestResultDiag.RESULT_PASS;
            case LIVE_WALLPAPER:
                return !new TestLiveWallPaper().isLiveWallpaperEnabled();
            default:
                return false;
        }
    }

    private void report(String resolutionName) {
        TestCallBack callBack = callBacks.get(resolutionName);
        if (callBack == null) {
            return;
        }
        TestResultDiag result = new TestResultDiag();
        result.setTestName(resolutionName);
        result.setResultDescription(isOptimized(resolutionName) ? "OPTIMIZED" : "OPTIMIZABLE");
        DLog.d(TAG, resolutionName + " " + result.getResultDescription());
        // Runs on whichever thread called report, including the state callbacks and the live
        // wallpaper listener.
        callBack.onTestEnd(resolutionName, result);
    }

    /**
     * Maps both names of a setting to one receiver, and gives null for settings that need none.
     */
    private static String receiverOf(String resolutionName) {
        if (resolutionName == null) {
            return null;
        }
        switch (resolutionName) {
            case BLUETOOTH_OFF:
            case BLUETOOTH_ON:
                return Receivers.BLUETOOTH_RECEIVER;
            case WIFI:
            case WLAN_ON:
                return Receivers.WIFI_RECEIVER;
            case GPS_OFF:
            case GPS_ON:
                return Receivers.LOCATION_RECEIVER;
            case NFC_OFF:
            case NFC_ON:
                return Receivers.NFC_RECEIVER;
            default:
                return null;
        }
    }

    /**
     * Receivers are looked up with the application context, not with the activity passed to
     * performSettingsResolution.
     */
    private static Receivers receivers() {
        return Receivers.getInstance(APPIDiag.getAppContext());
    }
}
