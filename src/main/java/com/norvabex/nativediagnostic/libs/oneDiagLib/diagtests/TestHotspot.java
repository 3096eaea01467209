/*
 * Tests the Wi-Fi hotspot through the inherited getState and toggleWiFiHotSpotStatus, returning a
 * TestResultDiag with code 0 for pass and 1 for fail. toggleHotspotTest turns Wi-Fi off and, on
 * Oreo and later, GPS on. It then flips the hotspot, checks the new state holds, flips it back,
 * checks again, and restores Wi-Fi and GPS. changeStateTest drives the hotspot to one requested
 * state. Both block the calling thread with sleeps, up to about a minute for each state change.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFGPS;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFHotspot;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestHotspot extends AFHotspot {
    private static final String TAG = "TestHotspot";
    private Context mContext;
    /**
     * Both tests return this same object, so a result held by a caller changes when the instance
     * runs another test.
     */
    private TestResultDiag mTestResult = null;
    private boolean isWiFiEnabled = false,initialGpsState=false;
    private static boolean isWiFiStateChanged = false;

    public TestHotspot() {
        mContext = APPIDiag.getAppContext();
        mTestResult = new TestResultDiag();
    }

    /**
     * This method is to perform the hotspot toggle test.
     */
    public TestResultDiag toggleHotspotTest(int interValInMs) {
        if (isFeatureAvailable()) {
            // Without WRITE_SECURE_SETTINGS the test stops before changing anything and fails with
            // "Permission not granted".
            if (AppUtils.isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS)) {
                try {
                    // Saved so Wi-Fi can be turned back on after the toggle, whatever the result.
                    isWiFiEnabled = isWiFiOn();
                    if (isWiFiEnabled) { // WiFi is turned off first, as the hotspot can't stay on while WiFi is on
                        toggleWiFiStatus(false);
                    }
                    if (AppUtils.VersionUtils.hasOreo()) {
                        //If Gps is off turning on GPS as starts Android 8.0 its requred to enable it
                        AFGPS atomicFunctionGps = new AFGPS();
                        // Saved so GPS is switched off again at the end only if this test turned
                        // it on.
                        initialGpsState = atomicFunctionGps.getState();
                        if (!initialGpsState) {
                            AppUtils.printLog(TAG, "GPS need to turn on to turn on Hotspot", null, Log.DEBUG);
                            atomicFunctionGps.setState(true);
                            try {
                                // Waits one second after enabling GPS before the hotspot is
                                // touched.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in the preparation is only logged, and the toggle test still runs.
                    AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
                }

                boolean origSetting = getState();
                AppUtils.printLog(TAG, " Hotspot origSetting : " + origSetting, null, Log.INFO);
                // First step: move the hotspot to the opposite of its starting state.
                boolean isToggled = isStateChanged(!origSetting);
                if (isToggled) {
                    // This returns true if the hotspot falls back to origSetting during three
                    // polls. For example, with origSetting false and an interval of 1000 ms, three
                    // reads of true over about 3 s mean the state held, so the test goes on.
                    boolean isToggledWhilePooling = isStateChangedWhilePooling(origSetting, interValInMs);
                    if (!isToggledWhilePooling) {
                        // Second step: restore the starting state, then poll that it does not flip
                        // back to the toggled value.
                        boolean isResetted = isStateChanged(origSetting);
                        if (isResetted) {
                            boolean isResettedWhilPooling = isStateChangedWhilePooling(!origSetting, interValInMs);
                            if (!isResettedWhilPooling) {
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
                //Revert Wifi to original state
                if (isWiFiEnabled) {
                    toggleWiFiStatus(true);
                    isWiFiEnabled = false;
                }

                // Revert GPS if it was turned on for the test
                if (AppUtils.VersionUtils.hasOreo() && initialGpsState==false) {
                    AppUtils.printLog(TAG, "GPS State reverted", null, Log.DEBUG);
                    AFGPS atomicFunctionGPS = new AFGPS();
                    atomicFunctionGPS.setState(initialGpsState);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Permission not granted");
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("Hotspot feature not avilable");
        }
        return mTestResult;
    }

    /* This method is to pool for the hotspot changes*/
    private boolean isStateChangedWhilePooling(boolean origSetting, int interValInMs) {
        // Returns true at the first read that equals origSetting, meaning the state went back. It
        // returns false after three differing reads, and also when an exception ends the loop,
        // which callers treat the same as a state that held.
        boolean isSuccess = false;
        int retryCount = 0;
        // Total wait is poolingThreshold × interValInMs, for example 3 × 1000 ms ≈ 3 s.
        int poolingThreshold = 3;
        while (retryCount < poolingThreshold) {
            try {
                Thread.sleep(interValInMs);
                boolean nowSetting = getState();
                AppUtils.printLog(TAG, "New setting : " + nowSetting, null, Log.INFO);
                if (nowSetting != origSetting) {
                    retryCount++;
                    continue;
                } else {
                    isSuccess = true;
                    break;
                }
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
                break;
            }
        }
        return isSuccess;
    }


    /**
     * This method is to perform the hotspot ON or OFF test.
     */
    public TestResultDiag changeStateTest(boolean state) {
        if (isFeatureAvailable()) {
            if (state) {
                // Turning the hotspot on switches WiFi off first. The static flag remembers whether
                // WiFi was on, across instances, so a later successful off call turns WiFi back on.
                if (wifiManager.isWifiEnabled()) {
                    isWiFiStateChanged = true;
                }
                // Wi-Fi is switched off even when it is already off. The flag above records only
                // whether it had been on.
                wifiManager.setWifiEnabled(false);
                AppUtils.printLog(TAG, " wifi enabled" + wifiManager.getWifiState(), null, Log.INFO);
            }
            boolean isToggled = isStateChanged(state);
            if (isToggled) {
                //Revert Wifi to original state
                if (!state && isWiFiStateChanged) {
                    isWiFiStateChanged = false;
                    wifiManager.setWifiEnabled(true);
                }
                mTestResult.setResultCode(0);
                // Clears any failure text left in the shared result by an earlier call.
                mTestResult.setResultDescription("");
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Hotspot state change failed ");
            }

        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("Hotspot feature not avilable");
            AppUtils.printLog(TAG, "Hotspot feature not avilable", null, Log.INFO);
        }
        return mTestResult;
    }

    /**
     * This method is check the current status & Status changes of hotspot.
     */
    private boolean isStateChanged(boolean state) {
        boolean isStateChanged = false;
        boolean nowSetting = false;
        // Success means the state differs from this reading taken before the request, not that it
        // matches the target. If the hotspot is already on and state is true, nothing changes, and
        // the loop runs all 120 polls of 500 ms, about 60 s, before returning false.
        boolean origSetting = getState();
        int retryCount = 0;
        int changeStartThreashold = 120;
        try {
            toggleWiFiHotSpotStatus(state);
            nowSetting = origSetting;
            // Poll every 500 ms until the hotspot state differs from the original one
            while (retryCount < changeStartThreashold) {
                Thread.sleep(500);
                try {
                    nowSetting = getState();
                } catch (Exception e) {
                    // A failed read keeps the previous nowSetting, and polling goes on.
                    AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
                }
                AppUtils.printLog(TAG, "New setting : " + nowSetting, null, Log.INFO);
                if (nowSetting != origSetting) {
                    return true;
                }
                retryCount++;
            }
            return isStateChanged;

        } catch (Exception e) {
            // An exception from the toggle request or from sleep ends the check with false.
            AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
        }

        return isStateChanged;
    }
}
