/*
 * Drives a manual key-backlight test as a singleton by reading and writing the system setting
 * "button_key_light", while a DiagTimer started on the first getInstance bounds how long the test
 * may run. Results reach the registered TestListener as code 0 or 1 from testFinished, 3 from
 * timeout, and 4 when the setting cannot be read. Each path that reports stops the timer before it
 * calls the listener.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.provider.Settings;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/*
Class to test back light of keys
 */

public class TestSoftKeyBackLight implements ITimerListener {
    private static TestSoftKeyBackLight mTestSoftKeyBackLight = null;
    /**
     * Returned by getBackLightEnabled when the setting is missing, so callers can tell that case
     * apart from a stored level.
     */
    private static final int UNKNOWN_CONSTANT = -11;


    private DiagTimer diagTimer = new DiagTimer(this);
    private TestListener mTestFinishListener;

    private TestSoftKeyBackLight() {
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    /**
     * Returns the instance of this class
     * @return
     */
    public static TestSoftKeyBackLight getInstance() {
        if (mTestSoftKeyBackLight == null) {
            mTestSoftKeyBackLight = new TestSoftKeyBackLight();
        }
        return mTestSoftKeyBackLight;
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

        // The timer is stopped only when a listener is set, so a verdict given before
        // setTestFinishListener leaves the timeout running.
        if(mTestFinishListener != null) {
            if(diagTimer != null) {
                diagTimer.stopTimer();
            }
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }


    /**
     * Function to register testfinish listener
     * @param testFinishListener
     */
    public void setTestFinishListener(TestListener testFinishListener) {
        this.mTestFinishListener = testFinishListener;
    }


    @Override
    public void timeout() {
        TestResultDiag testResultDiag = new TestResultDiag();
        testResultDiag.setResultCode(3);
        if(diagTimer != null) {
            diagTimer.stopTimer();
        }

        if(mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }

    /**
     * Function to set default backlight
     */
    public void setDefaultBackLight() {
        try {
            // Writes -1 only when the stored value differs, which saves a settings write; a
            // missing setting throws instead and ends the test with code 4.
            if(Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(), "button_key_light") != -1)
                Settings.System.putInt(APPIDiag.getAppContext().getContentResolver(), "button_key_light", -1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            TestResultDiag testResultDiag = new TestResultDiag();
            testResultDiag.setResultCode(4);
            if (diagTimer != null) {
                diagTimer.stopTimer();
            }

            if (mTestFinishListener != null) {
                mTestFinishListener.onTestEnd(testResultDiag);
            }

        }

    }

    /**
     * Function to set the key back light setting
     */
    public void setBackLightEnabled(int level) {

        // The level is stored as given, with no range check.
        Settings.System.putInt(APPIDiag.getAppContext().getContentResolver(), "button_key_light", level);
    }

    /**
     * Function to read the key back light setting
     * @return
     */
    public int getBackLightEnabled(int level) {

        try {
            // On a missing setting the catch ends the test with code 4, and the method then falls
            // through to return UNKNOWN_CONSTANT (-11).
            return Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(), "button_key_light");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            TestResultDiag testResultDiag = new TestResultDiag();
            testResultDiag.setResultCode(4);
            if (diagTimer != null) {
                diagTimer.stopTimer();
            }

            if (mTestFinishListener != null) {
                mTestFinishListener.onTestEnd(testResultDiag);
            }
        }
        return UNKNOWN_CONSTANT;
    }
}
