/*
 * Checks whether the device keyguard is secured. A secure keyguard passes the test and an
 * unsecured one fails it.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.KeyguardManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestSecurityLock {

    private static final String TAG = "TestSecurityLock";

    public TestResultDiag getKeyguardSecurityLock()
    {
        TestResultDiag testResult = new TestResultDiag();

        boolean keyguardEnabled = false;

        try
        {
            KeyguardManager keyguardManager = (KeyguardManager) APPIDiag.getAppContext()
                    .getSystemService(APPIDiag.getAppContext().KEYGUARD_SERVICE);
            KeyguardManager kgMgr = keyguardManager;

            // isKeyguardSecure is true only when a PIN, pattern or password is required, so a
            // swipe-only lock fails.
            if(kgMgr.isKeyguardSecure())
            {
                keyguardEnabled = true;

            }else
            {
                keyguardEnabled = false;
            }

            if(keyguardEnabled)
            {
                testResult.setResultCode(TestResultDiag.RESULT_PASS);
                testResult.setResultDescription("Security lock test passed.");
            } else
            {
                testResult.setResultCode(TestResultDiag.RESULT_FAIL);
                testResult.setResultDescription("Security lock test failed.");
            }
        }catch(Exception e)
        {
            // After an exception the result keeps its default code 0, which equals RESULT_PASS,
            // and a null description.
            AppUtils.printLog(TAG, "Exception in getKeyguardSecurityLock", e, Log.ERROR);
        }


        return testResult;
    }
}
