/*
 * Checks whether any account of type "com.google" exists on the device and returns a new
 * TestResultDiag describing the outcome.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.accounts.AccountManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestGoogleAccounts {
	private static final String TAG = "TestGoogleAccounts";

	public TestResultDiag checkGoogleAccountStatus(){

		TestResultDiag results = new TestResultDiag();

		// Below 5.1, the method returns code 0 without checking accounts.
		if(AppUtils.VersionUtils.hasLollipopMR1()) {

			if(AppUtils.isPermissionGranted(Manifest.permission.GET_ACCOUNTS) &&
					AppUtils.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
				int accounts = AccountManager.get(APPIDiag.getAppContext()).getAccountsByType("com.google").length;

				// Result code 1 means at least one account is present and 0 means none. Missing
				// GET_ACCOUNTS or READ_CONTACTS permission gives code 6.
				if (accounts > 0) {
					AppUtils.printLog(TAG, "Google accounts are available", (Throwable)null, Log.DEBUG);
					results.setResultCode(1);
					results.setResultDescription("Google accounts are present in the device");
				} else {
					results.setResultCode(0);
					results.setResultDescription("No google accounts present in the device");
				}
			} else {
				AppUtils.printLog(TAG, "Permission not granted", (Throwable)null, Log.DEBUG);
				results.setResultCode(6);
				results.setResultDescription("Permission not granted");
			}

		} else {
			results.setResultCode(0);
			results.setResultDescription("GFRP is not enabled for devices below 5.1 version");
		}

		return results;
	}
}
