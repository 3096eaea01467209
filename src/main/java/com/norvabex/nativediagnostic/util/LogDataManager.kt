package com.norvabex.nativediagnostic.util

import android.content.Context
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.FileUploader
import java.io.File

/** Sends log data kept on the device (PreferenceUtilDiag.getLogData) to the backend. */
object LogDataManager {
    private const val TAG = "LogDataManager"
    private const val PENDING_LOG_FILE = "pending_log_data.txt"

    /** Uploads the kept log data in the background and forgets it once the upload succeeded, unless newer data was kept meanwhile. */
    @JvmStatic
    fun scheduleLogDataWorker(context: Context?) {
        val appContext = context?.applicationContext ?: APPIDiag.getAppContext()
        val logData = PreferenceUtilDiag.getLogData(appContext)
        if (logData.isEmpty()) return
        val file = File(appContext.cacheDir, PENDING_LOG_FILE)
        file.writeText(logData)
        FileUploader().uploadFile(appContext, file, object : FileUploader.UploadCallback {
            override fun onUploadSuccess(link: String) {
                DLog.d(TAG, "Log data uploaded: $link")
                if (PreferenceUtilDiag.getLogData(appContext) == logData) PreferenceUtilDiag.clearLogData()
                file.delete()
            }

            override fun onUploadFailure(error: String) {
                DLog.d(TAG, "Log data upload failed, kept for the next start")
            }
        })
    }
}
