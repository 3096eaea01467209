/*
 * Each call posts the platform name and this build's version code, turned into JSON through Gson
 * and VersionCheckRequest, to the version-check endpoint after GlobalConfig adjusts the URL. The
 * reply is parsed with Gson into VersionCheckResponse. An update is required when its flag is set
 * or when the build is older than the minimum it names. Errors are only logged, so the app carries
 * on. One Volley queue is created lazily and shared by all calls.
 */
package com.norvabex.nativediagnostic.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.norvabex.nativediagnostic.BuildConfig
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.communication.VersionCheckRequest
import com.norvabex.nativediagnostic.communication.VersionCheckResponse
import com.norvabex.nativediagnostic.libs.imei.ApiEndPoints
import com.norvabex.nativediagnostic.logging.DLog
import org.json.JSONObject

/**
 * Version hard-stop: asks the backend whether this app version may still be used. When the
 * backend says an update is required, a dialog that cannot be dismissed sends the user to the
 * store listing and closes the app.
 */
object HardstopHandlerUtil {
    private const val TAG = "HardstopHandlerUtil"
    private const val VERSION_CHECK_PATH = "/checkAppVersion"

    @Volatile
    private var requestQueue: RequestQueue? = null

    @JvmStatic
    fun checkAppVersionAndUpdate(activity: Activity) {
        val url = GlobalConfig.applyServerSetting(ApiEndPoints.BASE_URL + VERSION_CHECK_PATH)
        val gson = Gson()
        val body = JSONObject(gson.toJson(VersionCheckRequest("android", BuildConfig.VERSION_CODE)))
        val request = JsonObjectRequest(
            Request.Method.POST, url, body,
            { response ->
                val versionCheck = gson.fromJson(response.toString(), VersionCheckResponse::class.java)
                DLog.d(TAG, "Version check: $response")
                // With VERSION_CODE 40 and minRequiredVersion 42, the dialog is shown even if
                // isUpdateRequired is false.
                if (versionCheck.isUpdateRequired || BuildConfig.VERSION_CODE < versionCheck.minRequiredVersion) {
                    // The activity may have closed while the request was pending, and a dialog
                    // cannot be shown over a finishing or destroyed activity.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showUpdateRequiredDialog(activity)
                    }
                }
            },
            { error -> DLog.e(TAG, "Version check failed: ${error.message}") })
        requestQueue(activity).add(request)
    }

    private fun requestQueue(activity: Activity): RequestQueue =
        requestQueue ?: synchronized(this) {
            // The application context is used, so the shared queue does not hold on to the
            // activity that first asked for it.
            requestQueue ?: Volley.newRequestQueue(activity.applicationContext).also { requestQueue = it }
        }

    private fun showUpdateRequiredDialog(activity: Activity) {
        val dialog = CustomDialogSDK(
            activity,
            "Update Required",
            "This version of the app is no longer supported. Please update to continue.",
            true,
            false
        )
        dialog.setOkayButtonText("Update")
        dialog.setOkayButtonClickListener {
            dialog.dismiss()
            val listing = "https://play.google.com/store/apps/details?id=" + activity.packageName
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(listing)))
            } catch (e: ActivityNotFoundException) {
                DLog.e(TAG, "No app to open the store listing")
            }
            // Runs even when no app could open the store listing, so the app's task still closes.
            activity.finishAffinity()
        }
        dialog.show()
    }
}
