/*
 * Mutable Serializable record of a battery health check: result and error codes, state of health
 * from several sources, charge levels, capacities and profile or log text. The companion holds the
 * codes and health labels callers compare against.
 */
package com.norvabex.nativediagnostic.models.battery

import java.io.Serializable

class BatteryTestResult : Serializable {
    // states
    var resultCode : Int = -1
    /**
     * Both codes start at -1, which matches no companion constant, so an unset result cannot be
     * mistaken for PASS (0) or USB_CONNECTED (0).
     */
    var errorCode : Int = -1
    // more test parameters in the result are added here
    var batterySohByE : Int = 0
    var batterySohByT : Int = 0
    var batterySoh : Int = 0
    var startBatteryLevel : Int = 0
    var endBatteryLevel : Int = 0
    var batteryHealth : String = "NA"
    var batteryDesignCapacity : Double = 0.0
    var batteryCalculatedCapacity : Double = 0.0

    /**
     * The profile and log both default to the same placeholder text until a caller sets them.
     */
    var batteryTestProfile: String = "standaloneDeviceHealthCheck"
    var batteryTestLog: String = "standaloneDeviceHealthCheck"
    companion object {
        const val RESULT_CODE_PASS: Int = 0
        const val RESULT_CODE_FAIL: Int = 1
        const val RESULT_CODE_ERROR: Int = 3
        const val RESULT_CODE_UNKNOWN: Int = 4
        const val RESULT_CODE_INVALID_SOH: Int = 5
        const val ERROR_CODE_USB_CONNECTED: Int = 0
        const val ERROR_CODE_LOW_BATTERY_LEVEL: Int = 1
        const val ERROR_CODE_AIRPLANE_MODE_OFF: Int = 2
        /**
         * These labels are the values to compare batteryHealth with; its own default, "NA",
         * matches none of them.
         */
        const val healthBad: String = "Bad"
        const val healthGood: String = "Good"
        const val healthVeryGood: String = "VeryGood"

        const val INFO_EXTRA = "INFO_EXTRA"
    }
}
