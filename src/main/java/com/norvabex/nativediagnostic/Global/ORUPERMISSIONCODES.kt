/*
 * Holds request codes that tell permission and settings results apart; the var entries, unlike the
 * const ones, can be reassigned at runtime.
 */
package com.norvabex.nativediagnostic.Global

object ORUPERMISSIONCODES {
    const val WRITE_SETTINGS = 1
    const val USAGE_STATS = 2
    const val ALL_FILES_ACCESS_PERMISSION = 3
    const val DISPLAY_SETTINGS = 4

    //Location
    var REQUEST_LOCATION_CODE =1202
    var BLUETOOTH_STATE_PERMISSION = 343
    var WIFI_STATE_PERMISSION = 344

    const val PERMISSIONS_REQUEST = 158

    @JvmField
    var DND_PERMISSION_CODE = 101
    const val WIFI_PERMISSION = 23221
}
