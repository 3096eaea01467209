/*
 * Tests mobile-data switching by requesting a state and then polling until the reported state
 * differs from the starting one. changeStateTest turns that polling outcome into result code 0 on
 * success, or code 1 with a description on failure.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFMobileData;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Checks whether mobile data can be turned on/off
 */
public class TestMobileData extends  AFMobileData {

    private static final String TAG = "TestMobileData";
    /**
     * Created once and returned by every changeStateTest call, so all callers share the same
     * instance.
     */
    private TestResultDiag mTestResult = null;
    private Context mContext = null;

    public TestMobileData() {
        this.mContext = APPIDiag.getAppContext();
        mTestResult = new TestResultDiag();
    }

    public TestResultDiag changeStateTest(boolean state) {
        if (isStateChanged(state)) {

            mTestResult.setResultCode(0);
        } else {
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("MobileData state change failed ");
        }
        return mTestResult;
    }




    private boolean isStateChanged(boolean expectedState) {
        boolean oldState = getState();
        boolean newState = oldState;
        try {
            //Perform the test
            setState(expectedState);
            // 120 polls at 500 ms each give the 60-second limit. The first reading that differs
            // from oldState returns true, so requesting the state already in place ends false
            // after the full minute.
            for (int i = 0; i < 120; i++) { //timeout after 1 minute
                Thread.sleep(500);
                try {
                    newState = getState();
                } catch (Exception e) {
                    //Just ignore
                }
                AppUtils.printLog(TAG, "New setting : " + newState, null, Log.INFO);
                if (newState != oldState) {

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
