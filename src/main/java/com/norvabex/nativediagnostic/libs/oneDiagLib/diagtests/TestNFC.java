/*
 * Runs NFC diagnostics that share one result object, a DiagTimer and the inherited
 * getState/setState. The toggle test flips NFC to the opposite state, checks that it holds, flips
 * it back and checks again, then restores the read/write P2P mode through a reflected
 * system-service call. The scan test makes sure NFC is on, then routes tag-discovered intents to
 * the caller's activity; it ends through the listener or through timeout(). dispatchTest undoes
 * the scan setup.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.IInterface;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFNFC;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

public class TestNFC extends AFNFC implements ITimerListener {

    private static final String TAG = "TestNFC";
    public String NFCTEST = "nfcTest";
    private Context mContext;
    private TestListener mTestListener;
    /**
     * A single result object is created once and reused by every test method, so each run
     * overwrites the code and description of the previous run, and callers always receive the same
     * instance.
     */
    private NFCTestResults mTestResult = null;
    private DiagTimer diagTimer = null;
    private Activity activity;
    private PendingIntent nfcPendingIntent;

    // Adapter from NFC Manager Class
    private NfcAdapter mNfcAdapter;
    /**
     * Set by initNFCProxy only when the system "nfc" service interface declares setRwP2pMode.
     * While it stays null, the toggle test skips both the setState(false) before toggling and the
     * final mode restore.
     */
    private IInterface nfcProxy;
    /**
     * Records whether NFC was on when scanTest started, so dispatchTest switches it back off only
     * if the test turned it on. Before scanTest runs it is false.
     */
    private boolean mInitStatusNfcEnabled = false;

    public TestNFC() {
        mContext = APPIDiag.getAppContext();
        mTestResult = new NFCTestResults();
        mTestResult.setTestName(NFCTEST);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        diagTimer = new DiagTimer(this);
    }

    /**
     * Example with NFC off: setState(true) must be seen within 30 s, then three checks spaced
     * toggleWaitingTime ms apart must never read false. NFC must then return to off, and three
     * more checks must never read true. Each failing step sets code 1 with its own description.
     */
    public TestResultDiag toggleNFCTest(int toggleWaitingTime) {
        if (isFeatureAvailable()) {
            if (AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                boolean previousSettings = getState();
                initNFCProxy();// Get NFC proxy to set and reset the read/write P2P mode
                if (previousSettings == false && nfcProxy != null) {
                    setState(false);
                }
                if (isStateChanged(!previousSettings)) {
                    if (!isStateChangedWhilePooling(previousSettings, toggleWaitingTime)) {
                        if (isStateChanged(previousSettings)) {
                            if (!isStateChangedWhilePooling(!previousSettings, toggleWaitingTime)) {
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
                // Runs on every branch after the permission check, so the P2P mode is restored
                // even when a toggle step failed.
                if (nfcProxy != null) {
                    setNFCRwP2pMode(nfcProxy, previousSettings);
                }
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Permission not granted");
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("NFC feature not avilable");
        }
        return mTestResult;
    }

    public void scanTest(Activity activity, TestListener testListener) {
        this.activity = activity;
        mTestListener = testListener;
        // The timer starts before any checks, so timeout() can still report code 3 if no tag
        // arrives after foreground dispatch is enabled.
        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        if (isFeatureAvailable()) {
            if (mNfcAdapter != null) {
                AppUtils.printLog(TAG, "&EventName=NFC status " + mInitStatusNfcEnabled, null, Log.INFO);
                mInitStatusNfcEnabled = mNfcAdapter.isEnabled();

                // NFC must be on for tag discovery. If it is off, the test tries to enable it,
                // waiting up to 30 s, and ends with code 1 when that fails or the permission is
                // missing.
                if (!mInitStatusNfcEnabled) {
                    if (AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                        if (!isStateChanged(true)) {
                            mTestResult.setResultCode(1);
                            mTestResult.setResultDescription("Failed to change state");
                            finishTest(mTestResult);
                            return;
                        }
                    } else {
                        mTestResult.setResultCode(1);
                        mTestResult.setResultDescription("Permission not granted");
                        finishTest(mTestResult);
                        return;
                    }
                }
                // SINGLE_TOP aimed at the caller's own class lets a discovered tag be delivered to
                // the running activity instead of a new instance.
                nfcPendingIntent = PendingIntent.getActivity(activity, 0,
                        new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                enableForegroundMode(activity, nfcPendingIntent);
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Unable to instaniate refference for LocationManager");
                finishTest(mTestResult);
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("NFC feature not avilable");
            finishTest(mTestResult);
        }
    }

    /**
     * Unlike scanTest, this returns the result directly, and the listener is notified only when
     * the permission is missing.
     */
    public TestResultDiag changeStateTest(boolean wantedState) {
        if (isFeatureAvailable()) {
            if (AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                if (isStateChanged(wantedState)) {
                    mTestResult.setResultCode(0);
                    mTestResult.setResultDescription("");
                } else {
                    mTestResult.setResultCode(1);
                    mTestResult.setResultDescription("NFC state change failed ");
                }
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Permission not granted");
                finishTest(mTestResult);
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("NFC feature not avilable");
            AppUtils.printLog(TAG, "NFC feature not avilable", null, Log.INFO);
        }
        return mTestResult;
    }

    /**
     * Reads the state before asking for the change, then polls every 500 ms for up to 60 tries (30
     * s), returning true as soon as a reading differs from that starting state. If the wanted
     * state already holds, this call produces no difference, so it waits the full 30 s and returns
     * false. An exception, such as an interrupted sleep, ends the wait with false.
     */
    private boolean isStateChanged(boolean wantedState) {
        boolean currentState = getState();
        boolean status = false;
        try {
            setState(wantedState);
            for (int i = 0; i < 60; i++) {
                Thread.sleep(500L);
                boolean changedSetting = getState();
                AppUtils.printLog(TAG, "New setting : " + changedSetting, null, Log.INFO);
                if (changedSetting != currentState) {
                    status = true;
                    break;
                }
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
        }
        return status;
    }

    private void enableForegroundMode(Activity activity, PendingIntent nfcPendingIntent) {
        // Only ACTION_TAG_DISCOVERED intents are routed to this activity while it is in the
        // foreground, and no tech lists are given.
        IntentFilter[] intentFilter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        mNfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent, intentFilter, null);
    }

    private void disableForegroundMode() {
        mNfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Reads the state up to three times, sleeping toggleWaitingTime ms before each read, and
     * returns true once any reading equals tempSetting. The toggle test passes the state it just
     * left, so true means the switch reverted; with 1000 ms the check takes at most about 3 s. An
     * exception stops the loop and returns the result so far.
     */
    private boolean isStateChangedWhilePooling(boolean tempSetting, int toggleWaitingTime) {
        boolean status = false;
        int i = 0;
        while (i < 3) {
            try {
                Thread.sleep(toggleWaitingTime);
                boolean changedSetting = getState();
                AppUtils.printLog(TAG, "New setting : " + changedSetting, null, Log.INFO);
                if (changedSetting == tempSetting) {
                    status = true;
                    break;
                }
                i++;
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : " + e, null, Log.ERROR);
                break;
            }
        }
        return status;
    }

    /**
     * Callback from the DiagTimer built with this object in the constructor; code 3 marks the
     * time-out.
     */
    @Override
    public void timeout() {
        mTestResult.setResultCode(3);
        mTestResult.setResultDescription("Time out.");
        finishTest(mTestResult);
    }

    /**
     * Stops the timer first, then hands the shared result to the listener if one is set; the
     * listener itself is cleared only by dispatchTest.
     */
    private void finishTest(TestResultDiag testResult) {
        dispatchTimer();
        if (mTestListener != null) {
            mTestListener.onTestEnd(testResult);
        }
    }

    private void dispatchTimer() {
        if (diagTimer != null) {
            diagTimer.stopTimer();
        }
    }

    private void dispatchTestListener() {
        if (mTestListener != null) {
            mTestListener = null;
        }
    }

    /**
     * Teardown for scanTest. The pending intent is cleared first, so foreground dispatch is
     * disabled only once across repeated calls. NFC is switched off when it was off at scan start,
     * or when scanTest never ran, then the listener is dropped and the timer stopped.
     */
    public void dispatchTest() {
        if (null != nfcPendingIntent) {
            nfcPendingIntent = null;
            disableForegroundMode();
        }
        if (!mInitStatusNfcEnabled) {
            setState(false);
        }
        dispatchTestListener();
        dispatchTimer();
    }

    /**
     * getDeclaredMethod throws when the method is absent, so reaching the null check already means
     * the method exists. Any failure leaves nfcProxy unchanged and is only logged.
     */
    private void initNFCProxy() {
        try {
            IInterface nfcProxyTemp = AppUtils.getSystemServiceInterface("nfc");
            Method method = nfcProxyTemp.getClass().getDeclaredMethod("setRwP2pMode", boolean.class);
            if (method != null) {
                nfcProxy = nfcProxyTemp;
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception in initNFCProxy " + e, null, Log.INFO);
        }
    }

    /**
     * Makes setRwP2pMode accessible and invokes it on the given service by reflection, returning
     * false rather than throwing when lookup or invocation fails.
     */
    private static boolean setNFCRwP2pMode(Object service, boolean bEnable) {
        boolean bRet = true;
        try {
            Method method = service.getClass().getDeclaredMethod("setRwP2pMode", boolean.class);
            method.setAccessible(true);
            method.invoke(service, bEnable);
        } catch (Exception e) {
            bRet = false;
            AppUtils.printLog(TAG, "Exception in setNFCRwP2pMode " + e, null, Log.INFO);
        }
        return bRet;
    }
}
