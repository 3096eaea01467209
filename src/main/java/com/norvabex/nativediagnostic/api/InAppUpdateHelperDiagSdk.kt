/*
 * Drives Google Play's flexible in-app update flow for one Activity. checkForUpdates fetches
 * update info and starts the flexible flow when an update is available and that type is allowed.
 * registerListener installs a listener that calls installUpdate once the download finishes, and
 * unregisterListener removes it. resumeUpdatesOnResume handles a return to the app after the
 * download has finished or while a flow is still running. handleActivityResult logs a flow that
 * failed or was cancelled.
 */
package com.norvabex.nativediagnostic.api

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.widget.Toast

import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.norvabex.nativediagnostic.logging.DLog

class InAppUpdateHelperDiagSdk(private val activity: Activity) {
    private val TAG = "InAppUpdateHelperDiagSdk"

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Kept so that unregisterListener can pass the same object back; while it is null,
     * unregisterListener does nothing.
     */
    private var listener: InstallStateUpdatedListener? = null

    companion object {
        /**
         * handleActivityResult matches this code to pick out the update flow's result from other
         * activity results.
         */
        private const val REQUEST_CODE_FLEXIBLE_UPDATE = 123
    }

    fun checkForUpdates() {
        DLog.d(TAG, "Checking for Updates")
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        // The callback runs asynchronously once Play returns the update info, and only the success
        // case is handled.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    DLog.d(TAG, "Update Available")
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        REQUEST_CODE_FLEXIBLE_UPDATE
                    )
                } catch (e: Exception) {
                    DLog.d(TAG, "Update Error: ${e.message}")
                }
            } else {
                DLog.d(TAG, "Update Not Available")
            }
        }
    }

    fun registerListener() {
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                installUpdate()
            }
        }
        appUpdateManager.registerListener(listener!!)
    }

    fun unregisterListener() {
        listener?.let {
            appUpdateManager.unregisterListener(it)
        }
    }

    fun installUpdate() {
        DLog.d(TAG, "Update Completed, Let's Install")
        Toast.makeText(activity, "Installing Update", Toast.LENGTH_SHORT).show()
        // completeUpdate restarts the app to install an update that has already been downloaded.
        appUpdateManager.completeUpdate()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_OK passes silently, and any other result for this request is only logged, with no
        // new attempt.
        if (requestCode == REQUEST_CODE_FLEXIBLE_UPDATE && resultCode != Activity.RESULT_OK) {
            DLog.d(TAG, "Update flow failed or canceled")
        }
    }

    fun resumeUpdatesOnResume() {
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                installUpdate()
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        REQUEST_CODE_FLEXIBLE_UPDATE
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // As in checkForUpdates, a failure to launch the flow is only logged.
                    DLog.d(TAG, "Update Error: ${e.message}")
                }
            }
        }
    }
}
