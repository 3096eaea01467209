/*
 * Holds the fixed defaults the battery diagnostic reads: the sampling interval, the profile file
 * name, SoC and SoH thresholds, and capacity limits.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core

object Constants {
    /**
     * DrainTestEngine waits this many milliseconds between battery samples.
     */
    const val DEFAULT_BATTERY_STATS_INTERVAL_MS: Int = 500    // at 0.5 sec

    const val PERFORM_BOTH_TESTS: Boolean = false

    /**
     * ProfileManager appends ".json" to this to name the profile file in the app's files
     * directory.
     */
    const val JSON_FILE_NAME: String = "BatteryDiagV2"

    const val GET_BATTERY_RESULT_REQUEST: Int = 1

    const val SERIALIZABLE_BATTERY_DIAG_CONFIG: String = "batteryDiagConfig"
    const val SERIALIZABLE_RESULT_INFO: String = "resultInfo"

    const val DEFAULT_MINIMUM_SOC_LEVEL: Int = 25
    const val DEFAULT_DRAIN_RANGE: Int = 5
    const val DEFAULT_GOOD_SOH_THRESHOLD: Int = 80
    const val DEFAULT_MEDIUM_SOH_THRESHOLD: Int = 50

    // maximum cycle count threshold
    const val MAXIMUM_CYCLE_COUNT_THRESHOLD: Int = 600

    const val MAX_ALLOWED_DIFF_FG_SOH: Int = 30
    const val DRAIN_TEST_APPROACH: String = "Combined"
    const val DEFAULT_S3_BUCKET: String = "TestAPK/"
    const val MAX_ALLOWED_SOH: Int = 150
    const val MAX_ASSUMED_DESIGN_CAPACITY_QUICKTEST_MAH: Int = 4000
}
