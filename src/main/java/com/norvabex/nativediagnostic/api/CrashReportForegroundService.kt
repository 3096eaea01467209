/*
 * Runs a short-lived foreground service that uploads stored crash logs to a backend and then stops
 * itself. onCreate creates the notification channel and the Volley queue. onStartCommand posts the
 * notification, moves the service to the foreground and calls sendCrashLogsToServer, which reads
 * the logs, builds a JSON body of app, device and crash details and POSTs it. Each outcome (no
 * logs, success, error or exception) ends in stopSelf, and only a successful response deletes the
 * crash file.
 */
package com.norvabex.nativediagnostic.api

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.OruApplicationDiag
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag

import org.json.JSONObject

class CrashReportForegroundService : Service() {

    private val TAG = "CrashReportForegroundService"
    private val url = GlobalConfig.applyServerSetting("https://devbackend.example/reportCrash")
    /**
     * Created in onCreate and used by sendCrashLogsToServer and onDestroy, so both rely on
     * onCreate having run first, which the Service lifecycle provides.
     */
    private lateinit var requestQueue: RequestQueue

    companion object {
        private const val CHANNEL_ID = "CrashReportService"

        /**
         * These Build readers feed both the deviceDetails object and the description text.
         */
        fun getMake(): String {
            return Build.MANUFACTURER
        }

        fun getModel(): String {
            return Build.MODEL
        }

        fun getVersion(): String {
            return Build.VERSION.RELEASE
        }

        fun getApiLevel(): Int {
            return Build.VERSION.SDK_INT
        }
    }

    override fun onCreate() {
        super.onCreate()

        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "Foreground Crash Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        // The channel must exist before onStartCommand builds a notification with CHANNEL_ID;
        // creating it again with the same ID does not add a second channel.
        manager?.createNotificationChannel(serviceChannel)

        requestQueue = Volley.newRequestQueue(this)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // From API 31 a PendingIntent must declare its mutability, and this one is never modified
        // after creation.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Crash Report Service")
            .setContentText("Running...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        // The startForeground overload that takes a service type exists from API 29, and from API
        // 34 the data-sync type also needs its runtime permission, which is why the versions are
        // split this way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 (API 34) and above
                if (checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC) == PackageManager.PERMISSION_GRANTED) {
                    // All branches use ID 1001, so the service always shows a single notification.
                    startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    // Without the permission, start the service without the foreground service type.
                    startForeground(1001, notification)
                }
            } else {
                // Android 10 (API 29) to Android 13 (API 33)
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }
        } else {
            // Versions below Android 10
            startForeground(1001, notification)
        }

        // Called after startForeground, so every stopSelf path, including the one for a missing
        // crash file, runs once the service is in the foreground.
        sendCrashLogsToServer()

        // If the system kills the service it is not restarted on its own, so an interrupted upload
        // waits for the next explicit start.
        return START_NOT_STICKY
    }

    fun sendCrashLogsToServer() {
        val jsonBody = JSONObject()
        val crashLogs = DLog.getCrashLogs(false)
        // An empty log string is treated as a missing crash file, and the service stops without
        // making a request.
        if (crashLogs!!.isEmpty()) {
            DLog.d(TAG, "No crash logs found, crash file does not exist")
            stopSelf()
        } else {
            try {
                val appDetails = JSONObject()
                appDetails.put("appName", OruApplicationDiag.getAppContext().resources.getString(R.string.app_name))
                // The version name and code are sent as these literal values rather than being
                // read from the package.
                appDetails.put("versionName", "3.0.9")
                appDetails.put("versionCode", 309)
                appDetails.put("buildType", if (AppUtilsDiag.isReleaseApp()) "prod" else "dev")

                val deviceDetails = JSONObject()
                deviceDetails.put("make", getMake())
                deviceDetails.put("model", getModel())
                deviceDetails.put("androidVersion", getVersion())
                deviceDetails.put("apiLevel", getApiLevel())

                val crashDetails = JSONObject()
                crashDetails.put("logs", crashLogs)

                jsonBody.put("appDetails", appDetails)
                jsonBody.put("deviceDetails", deviceDetails)
                jsonBody.put("crashDetails", crashDetails)
                // For make "maker" and model "m1", the text ends in "FOR MAKE maker m1".
                jsonBody.put("description", "CRASH LOGS FROM DHC-APP FOR MAKE " + getMake() + " " + getModel())

                val request = JsonObjectRequest(
                    Request.Method.POST, url, jsonBody,
                    { response ->
                        DLog.d(TAG, "Crash logs sent successfully")
                        // The file is deleted only here, so after an error the logs stay on disk
                        // for a later start of the service.
                        DLog.deleteLogs("oru_crash_logs.txt")
                        stopSelf()
                    },
                    { error ->
                        DLog.d(TAG, "Crash logs send failed: ${error.message}")
                        stopSelf()
                    })
                // The request runs asynchronously and stopSelf comes from its callbacks, so the
                // service stays in the foreground until a response or an error arrives.
                requestQueue.add(request)
            } catch (e: Exception) {
                // JSONObject.put can throw while the body is being built, and any exception here
                // stops the service without sending anything.
                DLog.e(TAG, e.message)
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        // Stops the queue's dispatcher threads so they do not outlive the service.
        requestQueue.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is used only through start commands, so binding returns no binder.
        return null
    }
}
