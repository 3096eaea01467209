/*
 * Runs Bluetooth diagnostics on the default adapter: a blocking off/on toggle check, a single
 * state-change check, and an asynchronous discovery scan bounded by a DiagTimer. The blocking
 * tests flip the adapter with setState and poll getState until the state moves. They write a code
 * and description into one result object that every test reuses. The scan records the starting
 * Bluetooth and airplane-mode states, starts discovery and registers this object under a receiver
 * key. finishTest or diaspatchTest later undo those changes, and the timer's timeout callback ends
 * the scan with code 3. Around the toggle test, Bluetooth tethering is read and restored through
 * reflection on a hidden profile class.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFBluetooth;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TestBluetooth extends AFBluetooth implements ITimerListener {
    private static final String TAG = "TestBluetooth";
    public String BLUETOOTHTEST = "bluetoothTest";
    /**
     * Single result object shared by every test method; each run overwrites its code and
     * description, so a caller holding an earlier result sees the later values.
     */
    private TestBluetoothResults mTestResult = null;
    private BluetoothAdapter mBluetoothAdapter;
    private TestListener mTestListener;
    private DiagTimer diagTimer = null;
    Receivers receivers;
    private Context mContext;
    /**
     * True while the scan receiver is registered; it blocks a second registration and lets
     * teardown unregister only when needed.
     */
    private boolean regrcvr = false;
    /**
     * Bluetooth state before the scan; when false, finishTest and diaspatchTest switch the adapter
     * back off.
     */
    private boolean initBluetoothState;
    private IntentFilter mIntentfilter;
    /**
     * Set when a test switched airplane mode off; only diaspatchTest turns it back on and clears
     * the flag.
     */
    private boolean initAirplaneModeState = false;
    private volatile boolean initialBTTetherState;
    /**
     * Scan timeout in milliseconds; the two-argument scanTest overwrites it with a clamped value,
     * which then stays for later scans.
     */
    private int mTimeout = DiagTimer.MANUALTEST_TIMEOUT;

    private int minTimeout = 15 * 1000;
    private int maxTimeout = 90 * 1000;

    public TestBluetooth() {
        mContext = APPIDiag.getAppContext();
        // getDefaultAdapter returns null on hardware without Bluetooth; the teardown methods check
        // for null before cancelling discovery.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mTestResult = new TestBluetoothResults();
        mTestResult.setTestName(BLUETOOTHTEST);
        // Created up front, but dispatchTimer discards it, so scanTest builds a new one when the
        // field is null.
        diagTimer = new DiagTimer(this);
        receivers = Receivers.getInstance(mContext);

    }

    /**
     * Performs the Bluetooth test by toggling the Bluetooth state and checking
     * the state.
     *
     * @param sleepPooling the time to wait between checks
     * @return the result of the test
     */
    public TestResultDiag toggleBluetoothTest(int sleepPooling) {
        // Reset each run so tethering is restored only if it was seen on in this run.
        initialBTTetherState = false;
        if (isFeatureAvailable()) {
            // On one device model airplane mode is switched off first and the flag recorded; this
            // method does not switch it back, diaspatchTest does.
            if (Build.MODEL.equalsIgnoreCase("Alcatel One touch 6040A") && getAirplaneMode()) {
                toggleAirplaneMode(false);
                initAirplaneModeState = true;
            }

            boolean initState = getState();
            if (initState && AppUtils.VersionUtils.hasHoneycomb()) {
                // Read only when Bluetooth started on; otherwise the flag stays false and nothing
                // is restored.
                initialBTTetherState = getBluetoothTetherState();
            }
            // Four stages must all succeed: flip away from the start state, check it does not
            // revert while polling, flip back, check it stays. Example with Bluetooth on at start:
            // turn off, poll that it is not on, turn on, poll that it is not off; a failing stage
            // gives code 1 with its own description.
            if (isStateChanged(!initState)) {
                if (!isStateChangedWhilePooling(initState, sleepPooling)) {
                    if (isStateChanged(initState)) {
                        if (!isStateChangedWhilePooling(!initState, sleepPooling)) {
                            mTestResult.setResultCode(0);
                            mTestResult.setResultDescription("Bluetooth toggle Test passed.");
                        } else {
                            mTestResult.setResultCode(1);
                            mTestResult.setResultDescription("failed while pooling");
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
            mTestResult.setResultDescription("Bluetooth feature not avilable");
        }
        // Runs on every path, failures included, so tethering seen on at the start is switched
        // back on.
        if (initialBTTetherState) {
            setBluetoothTetherState(true);
        }
        return mTestResult;
    }

    /**
     * Polls the Bluetooth state up to three times and checks whether it
     * has gone back to the given state.
     *
     * @param initState    the state to look for
     * @param SleepPooling the time to wait between checks
     * @return true if the given state was seen, false otherwise
     */
    private boolean isStateChangedWhilePooling(boolean initState, int SleepPooling) {
        // Returns true as soon as a poll sees initState, which callers count as a failure. A
        // differing reading bumps the counter and polls again, so with sleepPooling 1000 the
        // passing case waits about three seconds. An exception breaks out with false, which counts
        // as passing.
        boolean result = false;
        int i = 0;
        int pooling = 3;

        while (i < pooling) {
            try {
                Thread.sleep(SleepPooling);
                boolean newSetting = getState();
                AppUtils.printLog(TAG, "New setting : " + newSetting, null, Log.INFO);
                if (newSetting != initState) {
                    i++;
                    continue;
                }
                result = true;
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
            }
            break;
        }
        return result;
    }

    /**
     * Changes the state of Bluetooth and checks the result.
     *
     * @param state the desired state
     * @return the result of the test
     */
    public TestResultDiag changeStateTest(boolean state) {
        // Asking for the state Bluetooth is already in cannot register a change, so this returns
        // code 1 after isStateChanged's full polling window.
        if (isFeatureAvailable()) {
            if (isStateChanged(state)) {
                mTestResult.setResultCode(0);
                mTestResult.setResultDescription("Bluetooth state changed.");
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Bluetooth state change failed ");
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("Bluetooth feature not avilable");
            AppUtils.printLog(TAG, "Bluetooth feature not avilable", null, Log.INFO);
        }
        return mTestResult;
    }

    /**
     * Toggles the airplane mode.
     *
     * @param mode the desired mode
     */
    public void toggleAirplaneMode(boolean mode) {
        try {

            // Writing Settings.Global needs a system-level permission; any exception from the
            // write or the broadcast is only logged.
            Settings.Global.putInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, mode ? 1 : 0);
            Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mContext.sendBroadcast(i);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception while toggling Airplane mode", e, Log.ERROR);
        }
    }

    /**
     * Gets the state of the airplane mode.
     *
     * @return the state of the airplane mode
     */
    public boolean getAirplaneMode() {
        boolean airplanemode = false;
        try {
            // A missing setting defaults to 0 and reads as off; an exception also yields false.
            if (Settings.Global.getInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
                airplanemode = true;
            }

        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception while toggling Airplane mode", e, Log.ERROR);
        }
        return airplanemode;

    }

    /**
     * Performs the Bluetooth scan test.
     *
     * @param testListener the test listener
     */
    public void scanTest(TestListener testListener) {
        // Collects trace text that is logged once at the end under the TEST_BLUE tag.
        StringBuilder builder = new StringBuilder();
        mTestListener = testListener;
        if (isFeatureAvailable()) {
            builder.append(" isFeatureAvailable   initBluetoothState ");
            if (Build.MODEL.equalsIgnoreCase("Alcatel One touch 6040A")
                    && getAirplaneMode()) {
                toggleAirplaneMode(false);
                initAirplaneModeState = true;
            }
            // Saved so teardown can switch Bluetooth back off if the scan had to turn it on.
            initBluetoothState = getState();
            builder.append(initBluetoothState).append(" ");
            if (!initBluetoothState) {
                // The return value is not used; the getState check below decides whether turning
                // on worked.
                isStateChanged(true);
            }
            if (getState()) {
                // The listener hears of the start before the timer and discovery begin; every
                // failure below still ends through finishTest, which calls onTestEnd.
                mTestListener.onTestStart();
                if (diagTimer == null) {
                    diagTimer = new DiagTimer(this);
                }
                // The timer is armed before discovery; if discovery fails, finishTest stops it
                // again.
                diagTimer.startTimer(mTimeout);
                if (mBluetoothAdapter.startDiscovery()) {
                    builder.append(" regrcvr ").append(regrcvr).append(" ");
                    if (!regrcvr) {
                        receivers.registerReceiver("onediagBluetooth", this);
                        // RNE-L03 gets the receiver registered a second time
                        if ("RNE-L03".equalsIgnoreCase(Build.MODEL)) {
                            receivers.registerReceiver("onediagBluetooth", this);
                        }
                        regrcvr = true;
                    }
                } else {
                    mTestResult.setResultCode(1);
                    mTestResult.setResultDescription("start discovery Bluetooth devices failed.");
                    finishTest(mTestResult);
                }
            } else {
                mTestResult.setResultCode(1);
                mTestResult.setResultDescription("Bluetooth turn on failed");
                finishTest(mTestResult);
            }
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("Bluetooth feature not avilable");
            finishTest(mTestResult);
        }

        Log.d("TEST_BLUE", builder.toString());
    }

    /**
     * Performs the Bluetooth scan test with a custom timeout.
     *
     * @param testListener the test listener
     * @param timeout      the timeout in milliseconds
     */
    public void scanTest(TestListener testListener, int timeout) {

        // Clamps to 15000..90000 ms: 30000 is kept, 5000 becomes 15000, 120000 becomes 90000.
        // 15000 itself matches the first branch, so the second only catches smaller values.
        if ((timeout >= minTimeout) && (timeout <= maxTimeout)) {
            this.mTimeout = timeout;
        } else if (timeout <= minTimeout) {
            this.mTimeout = minTimeout;
        } else {
            this.mTimeout = maxTimeout;
        }

        scanTest(testListener);
    }

    /**
     * Checks if the state of Bluetooth has changed.
     *
     * @param state the desired state
     * @return true if the state has changed, false otherwise
     */
    private boolean isStateChanged(boolean state) {
        boolean result = false;
        // Success means the state differs from the one read here, not that it equals the requested
        // state; asking for the current state returns false after the full window.
        boolean initState = getState();
        try {
            setState(state);
            boolean newSetting = initState;
            int i = 0;
            // 60 polls at 500 ms give a window of about 30 seconds.
            int pooling = 60;
            while (i < pooling) {
                Thread.sleep(500);
                try {
                    // A failing read keeps the previous value and polling goes on.
                    newSetting = getState();
                } catch (Exception e) {
                    AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
                }
                AppUtils.printLog(TAG, "New Setting=" + newSetting, null, Log.INFO);
                if (newSetting != initState) {
                    result = true;
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            // An exception from setState or the sleep ends the wait with false.
            AppUtils.printLog(TAG, "Exception : ", e, Log.ERROR);
        }
        return result;
    }

    /**
     * Gets the scan mode of Bluetooth.
     *
     * @param bluetoothAdapter the Bluetooth adapter
     * @return the scan mode of Bluetooth
     */
    private String getBluetoothScanMode(BluetoothAdapter bluetoothAdapter) {
        // Any scan mode other than the two connectable ones maps to NONE.
        String bluetoothScanMode = "NONE";
        int mode = bluetoothAdapter.getScanMode();

        if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
            bluetoothScanMode = "CONNECTABLE";
        } else if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            bluetoothScanMode = "CONNECTABLE_DISCOVERABLE";
        }

        return bluetoothScanMode;
    }

    /**
     * Called when the test times out.
     */
    @Override
    public void timeout() {
        // Code 3 sets a timeout apart from the pass (0) and fail (1) codes used elsewhere.
        mTestResult.setResultCode(3);
        mTestResult.setResultDescription("Time out.");
        finishTest(mTestResult);
        Log.d("TEST_BLUE", "timeout() - Time out.");
    }

    /**
     * Called when the test is finished.
     *
     * @param testResult the test result
     */
    public void finishTest(TestResultDiag testResult) {
        // Turns Bluetooth off only if the scan found it off; isStateChanged blocks for up to about
        // 30 seconds here.
        if (!initBluetoothState) {
            if (getState()) {
                isStateChanged(false);
            }
        }
        if (regrcvr) {
            receivers.unregisterReceiver("onediagBluetooth");
            regrcvr = false;
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // The timer is stopped and dropped before the listener is told; airplane mode is not
        // restored here, unlike in diaspatchTest.
        dispatchTimer();
        // Needs mTestListener to be non-null; only scanTest sets it and diaspatchTest clears it.
        mTestListener.onTestEnd(testResult);
    }

    /**
     * Dispatches the Bluetooth test.
     */
    public void diaspatchTest() {
        // Same cleanup as finishTest plus restoring airplane mode, but the listener is cleared
        // without a call to onTestEnd, so no result is reported.
        if (!initBluetoothState) {
            if (getState()) {
                isStateChanged(false);
                initBluetoothState = false;
            }

        }
        if (initAirplaneModeState) {
            initAirplaneModeState = false;
            toggleAirplaneMode(true);

        }
        if (regrcvr) {
            receivers.unregisterReceiver("onediagBluetooth");
            regrcvr = false;
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        dispatchTestListener();
        dispatchTimer();
    }

    /**
     * Dispatches the test listener.
     */
    private void dispatchTestListener() {
        if (mTestListener != null) {
            mTestListener = null;
        }
    }

    /**
     * Dispatches the diagnostic timer.
     */
    private void dispatchTimer() {
        if (diagTimer != null) {
            // With the field null, the next scanTest builds a fresh DiagTimer.
            diagTimer.stopTimer();
            diagTimer = null;
        }
    }

    // === Bluetooth Tethering ============= //
    private boolean getBluetoothTetherState() {
        // Any failure, such as the hidden class or method being absent, leaves the result false;
        // the profile is closed in finally either way.
        Object panProfile = null;
        boolean result = false;
        try {
            panProfile = getPanProfileInstance();
            Method isTetheringOn = panProfile.getClass().getDeclaredMethod("isTetheringOn");
            isTetheringOn.setAccessible(true);
            result = (Boolean) isTetheringOn.invoke(panProfile);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception in getBluetoothTetherState : ", e, Log.ERROR);
        } finally {
            closePanProfile(panProfile);
        }
        return result;
    }

    /**
     * Gets an instance of the BluetoothPan profile.
     *
     * @return an instance of the BluetoothPan profile
     */
    private Object getPanProfileInstance() throws Exception {
        Class<?> bp = Class.forName("android.bluetooth.BluetoothPan");
        // The constructor takes a Context and a ServiceListener; null is passed for the listener,
        // so this object registers no callback of its own.
        Constructor<?> ctor = bp.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
        ctor.setAccessible(true);
        return ctor.newInstance(new Object[]{mContext, null});
    }


    /**
     * Accepts null so callers can use it in finally even when creation failed; errors are logged
     * and swallowed.
     */
    private void closePanProfile(Object panProfile) {
        try {
            if (panProfile != null) {
                Method close = panProfile.getClass().getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(panProfile);
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception in closePanProfile : ", e, Log.ERROR);
        }
    }

    /**
     * Returns false when reflection or the call throws, true otherwise; the profile is closed in
     * both cases.
     */
    private boolean setBluetoothTetherState(boolean value) {
        Object panProfile = null;
        try {
            panProfile = getPanProfileInstance();
            Method setBluetoothTethering = panProfile.getClass().getDeclaredMethod(
                    "setBluetoothTethering", new Class[]{boolean.class});
            setBluetoothTethering.setAccessible(true);
            setBluetoothTethering.invoke(panProfile, new Object[]{value});
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception in setBluetoothTetherState : ", e, Log.ERROR);
            return false;
        } finally {
            closePanProfile(panProfile);
        }
        return true;
    }
}
