/*
 * Runs the outdated-apps check on the IntentService worker thread and reports it through local
 * broadcasts. onHandleIntent passes the package list and timeout from the intent to
 * OutdatedAppsHandler and blocks in start(). While the handler runs, its onStarted and onProgress
 * callbacks each become a broadcast that TestOutDatedApps listens for. When start() returns, the
 * package-to-date map goes out in a final "Completed" broadcast.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.outdatedapps;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.util.HashMap;

public class OutDatedAppsIntentService extends IntentService implements OutdatedAppsHandler.ProgressCallback {

	private static final String TAG = "OutDatedAppsIntentService";

	public OutDatedAppsIntentService() {
		super("OutDatedAppsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String[] packs = intent.getStringArrayExtra("packs");
		// A missing timeout extra gives 0, which the handler treats as no time limit.
		int timeOut = intent.getIntExtra("timeout", 0);
		OutdatedAppsHandler outdatedAppsHandler = new OutdatedAppsHandler(this);
		outdatedAppsHandler.setTimeOut(timeOut);
		outdatedAppsHandler.setApps(packs);
		outdatedAppsHandler.setProgressCallback(this);
		HashMap<String, String> result = outdatedAppsHandler.start();

		Intent doneIntent = new Intent();
		doneIntent.setAction(TestOutDatedApps.GET_OUTDATED_APPS_STATE);
		doneIntent.putExtra("state", "Completed");
		// HashMap is Serializable, so it can travel as an extra; the receiver reads it back with
		// getSerializableExtra.
		doneIntent.putExtra("ResultMap", result);
		LocalBroadcastManager.getInstance(APPIDiag.getAppContext()).sendBroadcast(doneIntent);
	}

	@Override
	public void onStarted(int total) {
		Intent startIntent = new Intent();
		startIntent.setAction(TestOutDatedApps.GET_OUTDATED_APPS_STATE);
		// The total count is not forwarded; this broadcast carries only the state.
		startIntent.putExtra("state", "start");
		LocalBroadcastManager.getInstance(APPIDiag.getAppContext()).sendBroadcast(startIntent);
	}

	@Override
	public void onProgress(int progress) {
		Intent startIntent = new Intent();
		startIntent.setAction(TestOutDatedApps.GET_OUTDATED_APPS_PROGRESS);
		// The handler calls this only after every fifth finished package, so with 12 packages the
		// broadcasts carry 5 and 10, then Completed follows.
		startIntent.putExtra(TestOutDatedApps.GET_OUTDATED_APPS_PROGRESS, progress);
		LocalBroadcastManager.getInstance(APPIDiag.getAppContext()).sendBroadcast(startIntent);
	}

	/**
	 * Nothing is sent here because completion is broadcast from onHandleIntent once start()
	 * returns.
	 */
	@Override
	public void onEnd() {

	}
}
