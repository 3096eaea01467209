package com.norvabex.nativediagnostic.libs.imei

import com.norvabex.nativediagnostic.Global.GlobalConfig

object ApiEndPoints {
    /**
     * The backend address from the app's settings (GlobalConfig.getDevBaseUrl), read on each use;
     * the paths below are appended to it.
     */
    val BASE_URL: String
        get() = GlobalConfig.getInstance().devBaseUrl
    const val imeiEndPoint: String = "/imeiScript?dataTableId=showData"
    const val imeiDataSave: String = "/listing/saveImeiData"
    const val batteryDataSave: String = "/home/addBatteryData"
    const val cityBasedNotificationendPoint: String = "/user/notifs/saveLocationToken"
    
    const val crashLogsEndPoint: String = "/reportCrash"

    const val crashLogsFileUploadEndPoint: String = "/uploadLogFile"

}
