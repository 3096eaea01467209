/*
 * Singleton that runs a manual HDMI test: it listens for the system HDMI plug broadcast, reports
 * "connected" or "disconnected" to the sensor listener for each event, and reports "pass" once a
 * connected state is followed by a disconnected one. The constructor starts a manual-test timer
 * and every broadcast restarts it; if it expires, a result with code 3 goes to the finish
 * listener. Call registerSensorResultListener before registerHallIc, because onReceive uses
 * mISensorListener without a null check. unRegisterHallIc clears the singleton, so the next
 * getInstance builds a new instance and starts a new timer.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

public class TestHdmi implements ITimerListener {
    /**
     * Cleared by unRegisterHallIc, so every instance lives only from getInstance until
     * unregistering.
     */
    private static TestHdmi mTestHdmi = null;

    private static final String CONNECTED = "connected";
    private static final String DISCONNECTED = "disconnected";
    private static final String PASS = "pass";
    private static final String NOTSUPPORTED = "not supported";
    private static final String TAG = TestHdmi.class.getSimpleName();

    private ISensorEventListener mISensorListener;
    private TestListener mTestFinishListener;
    private static final String HDMIINTENT = "android.intent.action.HDMI_PLUGGED";
    private int HDMIConnect = 1;
    private int HDMIDISConnect = 2;
    /**
     * Both states use 0 for "no event yet", 1 for connected and 2 for disconnected.
     */
    private int previous_state = 0;
    private int currentstate = 0;
    private DiagTimer diagTimer;

    public void setTestFinishListener(TestListener testFinishListener) {
        mTestFinishListener = testFinishListener;
    }

    @Override
    public void timeout() {
        TestResultDiag dTestResult = new TestResultDiag();
        // Code 3 marks a timed-out test.
        dTestResult.setResultCode(3);
        if (diagTimer != null) {
            diagTimer.stopTimer();
        }
        if (mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(dTestResult);
        }
    }


    public static TestHdmi getInstance() {
        if (mTestHdmi == null) {
            mTestHdmi = new TestHdmi();
        }
        return mTestHdmi;
    }

    private TestHdmi() {
        diagTimer = new DiagTimer(this);
        // The countdown starts on the first getInstance, not at registerHallIc.
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    private BroadcastReceiver HDMIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The timer restarts for every broadcast, including one with an unexpected action.
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);

            if (HDMIINTENT.equals(action)) {
                // Handle event and state.
                Boolean HDMISatus = intent.getBooleanExtra("state", false);
                // The old state is saved before currentstate changes, so the check below can see
                // the transition.
                previous_state = currentstate;
                if (HDMISatus) {
                    mISensorListener.onSensorEventListner(CONNECTED);
                } else {
                    mISensorListener.onSensorEventListner(DISCONNECTED);
                }

                if (HDMISatus) currentstate = HDMIConnect;
                else currentstate = HDMIDISConnect;
                // Only the step from 1 to 2 passes. For example, disconnect first gives 0→2 with
                // no pass, while connect then disconnect gives 1→2 and "pass" follows
                // "disconnected". A second disconnect gives 2→2 with no pass.
                if (previous_state == HDMIConnect && currentstate == HDMIDISConnect) {
                    mISensorListener.onSensorEventListner(PASS);
                }
            } else {
                mISensorListener.onSensorEventListner(NOTSUPPORTED);
            }
        }
    };

    public void registerHallIc() {
        // Resetting both states means a new registration must see a fresh connect before a
        // disconnect can pass.
        HDMIConnect = 1;
        HDMIDISConnect = 2;
        previous_state = 0;
        currentstate = 0;
        //Register HDMI Intent Action from the android system.
        APPIDiag.getAppContext().registerReceiver(HDMIReceiver, new IntentFilter(HDMIINTENT));
    }

    public void unRegisterHallIc() {
        // Android throws IllegalArgumentException from unregisterReceiver if the receiver was not
        // registered.
        mTestHdmi = null;
        mISensorListener = null;
        mTestFinishListener = null;
        APPIDiag.getAppContext().unregisterReceiver(HDMIReceiver);
    }

    public void registerSensorResultListener(ISensorEventListener listener) {
        //Listener that receives the HDMI connection events.
        mISensorListener = listener;
    }
}
