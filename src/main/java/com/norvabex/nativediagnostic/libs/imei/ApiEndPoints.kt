/*
 * Collects the backend base address and request paths in one object.
 */
package com.norvabex.nativediagnostic.libs.imei

import com.norvabex.nativediagnostic.util.AppUtilsDiag

object ApiEndPoints {
    /**
     * Chosen once, when the object is first accessed, from AppUtilsDiag.isReleaseApp(). A later
     * change in that result does not change this value.
     */
    val BASE_URL: String = if (AppUtilsDiag.isReleaseApp()) {
        "https://prodbackend.example"
    } else {
        "https://devbackend.example"
    }
    /**
     * Each path starts with a slash, and the query string is part of this constant.
     */
    const val imeiEndPoint: String = "/imeiScript?dataTableId=showData"
    const val imeiDataSave: String = "/listing/saveImeiData"
    const val batteryDataSave: String = "/home/addBatteryData"
    const val cityBasedNotificationendPoint: String = "/user/notifs/saveLocationToken"
    
    const val crashLogsEndPoint: String = "/reportCrash"

    const val crashLogsFileUploadEndPoint: String = "/uploadLogFile"

}
