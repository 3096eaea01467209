/*
 * Runs a manual sleep test as a process-wide singleton. The first getInstance starts a DiagTimer,
 * and a screen-off receiver tells the SleepTestListener the screen went dark and restarts that
 * timer. The test ends through testFinished with the caller's verdict (code 0 or 1) or through
 * timeout with code 3. acquireLock holds a bright-screen wake lock that also wakes the device, and
 * both end paths release it and stop the timer before reporting to the TestListener.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

public class TestSleep implements ITimerListener {

    private static TestSleep mTestSleep = null;
    private SleepTestListener sleepListener;
    private TestListener mTestFinishListener;

    /**
     * Each screen-off event restarts the manual-test timeout, so the user gets a full new window
     * after the device sleeps; registerSleepListener sets sleepListener before it registers this
     * receiver.
     */
    private BroadcastReceiver mSreenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                sleepListener.onSleepCalled(true);
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
        }
    };



    /**
     * Field initializers, including diagTimer declared below, run before this body, so the timer
     * exists when it is started; mTestSleep is never cleared in this class, so this runs once per
     * process.
     */
    private TestSleep() {
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    /**
     * Returns the instance of this class
     * @return
     */
    public static TestSleep getInstance() {
        if (mTestSleep == null) {
            mTestSleep = new TestSleep();
        }
        return mTestSleep;
    }

    @Override
    public void timeout() {
        TestResultDiag testResultDiag = new TestResultDiag();
        testResultDiag.setResultCode(3);
        if(diagTimer != null) {
            diagTimer.stopTimer();
        }
        // The wake lock is dropped on timeout too, so it is not left held when the test ends
        // without a verdict.
        releaseLock();

        if(mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }

    private DiagTimer diagTimer = new DiagTimer(this);

    private PowerManager.WakeLock mWakeLock;

    /**
     * Function to register testfinish listner
     * @param testFinishListener
     */
    public void setTestFinishListener(TestListener testFinishListener) {
        this.mTestFinishListener = testFinishListener;
    }

    /**
     * Function to notify test finish
     * @param result
     */
    public void testFinished(boolean result) {
        TestResultDiag testResultDiag = new TestResultDiag();
        if (!result) {
            testResultDiag.setResultCode(1);
        } else {
            testResultDiag.setResultCode(0);
        }
        releaseLock();

        if(diagTimer != null) {
            diagTimer.stopTimer();
        }
        if(mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }

    //Registers a sleep listener on the context
    public void registerSleepListener(SleepTestListener listener) {

        this.sleepListener = listener;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        APPIDiag.getAppContext().registerReceiver(mSreenOffReceiver, intentFilter);
    }

    //Unregisters sleep listener for the context.
    public void unRegisterSleepListener(SleepTestListener listener) {
        sleepListener = null;
        APPIDiag.getAppContext().unregisterReceiver(mSreenOffReceiver);
    }


    public void acquireLock() {

        final int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager powerManager = (PowerManager) APPIDiag.getAppContext().getSystemService(Context.POWER_SERVICE);
        // Any lock from an earlier call is released first, so repeated calls leave at most one
        // lock held by this object.
        releaseLock();
        mWakeLock = powerManager.newWakeLock(flags, "tag");
        mWakeLock.acquire();
    }

    private void releaseLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Clearing the field makes a later release call do nothing.
        mWakeLock = null;
    }

    public interface SleepTestListener {

        void onSleepCalled(boolean isSleep);

    }
}
