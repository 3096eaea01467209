/*
 * Reports whether any account of a hard-coded type exists on the device. Finding one or more fails
 * the test, finding none passes it, and a missing GET_ACCOUNTS permission gives
 * RESULT_PERMISSION_NOT_GRANTED without querying AccountManager.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestSamsungAccounts {

    private static final String TAG = "TestSamsungAccounts";

    public TestResultDiag checkSamsungAccountStatus()
    {
        TestResultDiag testResultOne = new TestResultDiag();
        // The permission is checked first because AccountManager only lists accounts the caller
        // may see.
        if(AppUtils.isPermissionGranted(Manifest.permission.GET_ACCOUNTS))
        {
            AccountManager account_manager = AccountManager.get(APPIDiag.getAppContext());
            Account[] accounts = account_manager.getAccountsByType("com.osp.app.signin");
            // A single matching account is enough to fail the test.
            if(accounts.length>0)
            {
                AppUtils.printLog(TAG, "Samsung accounts are available", null, Log.DEBUG);
                testResultOne.setResultCode(TestResultDiag.RESULT_FAIL);
                testResultOne.setResultDescription("Samsung accounts are present in the device");
            }else
            {
                testResultOne.setResultCode(TestResultDiag.RESULT_PASS);
                testResultOne.setResultDescription("No samsung accounts present in the device");
            }
        }else
        {
            AppUtils.printLog("TestSamsungccounts", "Permission not granted", null, Log.DEBUG);
            testResultOne.setResultCode(TestResultDiag.RESULT_PERMISSION_NOT_GRANTED);
            testResultOne.setResultDescription("Permission not granted");
        }
        return testResultOne;
    }



}
