/*
 * Starts the outdated-apps check and turns its local broadcasts into TestListener calls. start()
 * registers the receiver for the state and progress actions before starting
 * OutDatedAppsIntentService, so the receiver is already listening when the service broadcasts.
 * "start" maps to onTestStart, each progress count to onTestEnd with code 16, and "Completed" to
 * onTestEnd with code 0 and the result map, after which the receiver unregisters itself.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.outdatedapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;

import java.util.HashMap;

public class TestOutDatedApps {

	private TestListener testListener;
	public static final String GET_OUTDATED_APPS_STATE = "get_outdated_apps_state";
	public static final String GET_OUTDATED_APPS_PROGRESS = "get_outdated_apps_progress";
	private BroadcastReceiver outdatedAppsBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new result is built for each broadcast, so progress and completion reports share
			// no state.
			OutdatedAppsResult result = new OutdatedAppsResult();
			if (GET_OUTDATED_APPS_STATE.equalsIgnoreCase(intent.getAction())) {
				String state = intent.getStringExtra("state");
				if ("start".equalsIgnoreCase(state)) {
					testListener.onTestStart();
				} else if ("Completed".equalsIgnoreCase(state)) {
					HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("ResultMap");
					result.outdatedAppsMap = map;
					result.setResultCode(0);
					result.setResultDescription("Update check completed successfully");
					testListener.onTestEnd(result);
					// Progress broadcasts leave the receiver registered; only completion removes
					// it.
					LocalBroadcastManager.getInstance(APPIDiag.getAppContext()).unregisterReceiver(outdatedAppsBroadcastReceiver);
				}
			} else if (GET_OUTDATED_APPS_PROGRESS.equalsIgnoreCase(intent.getAction())) {
				// -1 is used when the extra is missing; the count reaches the listener as the
				// description text, e.g. "10".
				int progress = intent.getIntExtra(GET_OUTDATED_APPS_PROGRESS, -1);
				result.setResultCode(16);
				result.setResultDescription("" + progress);
				testListener.onTestEnd(result);
			}
		}
	};

	/**
	 * Must be called before start(): the receiver calls the listener without a null check.
	 */
	public void setTestListener(TestListener testListener) {
		this.testListener = testListener;
	}

	public void start(String[] packageNames, int timeOut) {
		Intent intent = new Intent(APPIDiag.getAppContext(), OutDatedAppsIntentService.class);
		intent.putExtra("packs", packageNames);
		intent.putExtra("timeout", timeOut);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GET_OUTDATED_APPS_PROGRESS);
		intentFilter.addAction(GET_OUTDATED_APPS_STATE);
		LocalBroadcastManager.getInstance(APPIDiag.getAppContext()).registerReceiver(outdatedAppsBroadcastReceiver, intentFilter);
		APPIDiag.getAppContext().startService(intent);
	}
}
