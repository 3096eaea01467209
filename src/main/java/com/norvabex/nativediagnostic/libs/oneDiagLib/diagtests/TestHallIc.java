/*
 * Listens for the two cover open and close broadcast actions and passes each event's coverOpen
 * extra to a registered ISensorEventListener. Access goes through a lazily created singleton that
 * owns a DiagTimer. Every received broadcast restarts the timer; if none arrives within
 * MANUALTEST_TIMEOUT, timeout() reports result code 3 to the finish listener. registerHallIc()
 * adds the receiver, and unRegisterHallIc() removes it and clears the singleton, so the next
 * getInstance() builds a new instance with a new timer.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestHallIc  implements ITimerListener {
    private static final String TAG = "TestHallIc";
    private TestListener mTestFinishListener;
    private static TestHallIc mTestHallIc = null;
    private ISensorEventListener mISensorListener;
    private DiagTimer diagTimer;

    private static final String SVIEW_COVER_OPEN="com.samsung.ssrm.COVER_OPEN";
    private static final String SVIEW_COVER_CLOSE="com.samsung.cover.CLOSE";

    /**
     * The timer starts when the singleton is first built by getInstance(), not when
     * registerHallIc() is called.
     */
    private TestHallIc() {
        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    public void setTestFinishListener(TestListener testFinishListener) {
        this.mTestFinishListener = testFinishListener;
    }

    public void timeout() {
        TestResultDiag resultDiag = new TestResultDiag();
        resultDiag.setResultCode(3);
        // Stops the timer and reports a timeout; the broadcast receiver stays registered until
        // unRegisterHallIc().
        if (diagTimer != null) {
            diagTimer.stopTimer();
        }
        if (mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(resultDiag);
        }
    }


    public static TestHallIc getInstance() {
        if (mTestHallIc == null) {
            mTestHallIc = new TestHallIc();
        }
        return mTestHallIc;
    }


    public void registerHallIc() {
        IntentFilter filter=new IntentFilter();
        filter.addAction(SVIEW_COVER_CLOSE);
        filter.addAction(SVIEW_COVER_OPEN );
        APPIDiag.getAppContext().registerReceiver(FlipReceiver, filter);
    }

    public void unRegisterHallIc() {
        APPIDiag.getAppContext().unregisterReceiver(FlipReceiver);
        // Clearing the static reference makes the next getInstance() construct a fresh instance.
        mTestHallIc = null;
        mISensorListener = null;
        mTestFinishListener = null;

    }

    public void registerSensorResultListener(ISensorEventListener sensorResultListener) {
        this.mISensorListener = sensorResultListener;
    }

    /**
     * Matches case-insensitively against the names of the system's available features, skipping
     * entries with empty names.
     */
    private boolean hasFeature(String feature) {
        PackageManager pacMgr =APPIDiag.getAppContext().getPackageManager();
        FeatureInfo[] features =pacMgr.getSystemAvailableFeatures();
        for(FeatureInfo fInfo : features) {
            if (!TextUtils.isEmpty(fInfo.name)) {
                AppUtils.printLog(TAG, fInfo.name , (Throwable)null, Log.INFO);
                if (feature.equalsIgnoreCase(fInfo.name)) {
                    AppUtils.printLog(TAG, fInfo.name , (Throwable)null, Log.INFO);
                    return true;
                }
            }
        }
        return false;
    }


    private final BroadcastReceiver FlipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast to this receiver restarts the timeout, even one that carries no
            // coverOpen extra.
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            String action = intent.getAction();
            if (action.equals(SVIEW_COVER_OPEN) || action.equals(SVIEW_COVER_CLOSE)) {

                Bundle extra = intent.getExtras();

                // registerSensorResultListener must be called before a cover broadcast with this
                // extra arrives, because the listener is called without a null check.
                if (extra != null && extra.containsKey("coverOpen")) {
                    boolean coverOpen = extra.getBoolean("coverOpen");

                    mISensorListener.onSensorEventListner(coverOpen);
                }
            }

        }
    };



}
