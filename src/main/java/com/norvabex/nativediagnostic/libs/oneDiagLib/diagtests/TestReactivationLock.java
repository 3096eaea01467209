/*
 * Reads the integer system setting "lock_my_mobile" and maps it to a result: 1 fails the test, 0
 * passes it, and a missing or unreadable value gives RESULT_ERROR_UNKNOWN.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestReactivationLock {

     private static final String TAG = "TestReactivationLock";

    public TestResultDiag testReactivationLockStatus()
    {
        TestResultDiag tr = new TestResultDiag();

        int reactivationLockEnabled = -1;

        try
        {
            ContentResolver cr = APPIDiag.getAppContext().getContentResolver();
            String key = "lock_my_mobile";
            // getInt without a default throws when the key is absent. The value then stays -1 and
            // falls into the unknown branch.
            reactivationLockEnabled = Settings.System.getInt(cr, key);

        }catch(Exception e)
        {
            AppUtils.printLog(TAG, "Exception while getting reactivation lock setting", e, Log.ERROR);
        }

        if(reactivationLockEnabled==1)
        {
            tr.setResultCode(TestResultDiag.RESULT_FAIL);
            tr.setResultDescription("Reactivation lock is enabled in the device");
        }else if(reactivationLockEnabled==0)
        {
            tr.setResultCode(TestResultDiag.RESULT_PASS);
            tr.setResultDescription("Reactivation lock is not enabled in the device");
        }else
        {
            tr.setResultCode(TestResultDiag.RESULT_ERROR_UNKNOWN);
            tr.setResultDescription("Reactivation lock status unknown");
        }

        return tr;
    }
}
