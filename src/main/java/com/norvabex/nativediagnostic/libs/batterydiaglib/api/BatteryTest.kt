/*
 * Provides battery diagnostics through a shared instance that runs a quick state-of-health check
 * and applies caller-supplied JSON settings. isQuickTestPossible and getQuickTestResult each build
 * a QuickTestComputeEngine from a default BatteryDiagConfig and the device battery capacity, then
 * read its result. performDeepDiveTest and generateGoldenProfile both log and hand their JSON to
 * setBatteryConfig. setBatteryConfig writes thresholds into the shared BatteryConfig and, through
 * prepareBatteryStats, loads golden-profile records into its statsMap. State lives in the two
 * singletons, so values set by one call remain for later calls.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.api

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ResultCodes
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.QuickTestComputeEngine
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.BatteryUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.QuicktestUtil
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig
import com.norvabex.nativediagnostic.models.battery.BatteryTestResult

class BatteryTest private constructor() {

    var mActivity: Activity? = null

    companion object {
        private var batteryTestInstance: BatteryTest? = null

        val instance: BatteryTest
            get() {
                if (batteryTestInstance == null) {
                    batteryTestInstance = BatteryTest()
                }
                return batteryTestInstance as BatteryTest
            }

        var BATTERY_TEST_REQUEST_CODE = 100
        var BATTERY_TEST_RESULT_CODE = 101
        var GOLDEN_PROFILE_REQUEST_CODE = 102
        var GOLDEN_PROFILE_RESULT_CODE = 103
    }

    /**
     * Returns true only when QuicktestUtil reports the test as possible and the computed result is
     * GOOD, NORMAL or BAD. A null result or any other code gives false. The engine is built and
     * run here, so this check costs a full computation.
     */
    fun isQuickTestPossible(context: Context): Boolean {
        if (QuicktestUtil.getQuickTestData().isQuicktestPossible) {
            val activityResultInfo = QuickTestComputeEngine(
                BatteryDiagConfig.BatteryDiagConfigBuilder(true).build(),
                BatteryUtil.getBatteryCapacity(context)
            ).computeQuickTestSoh()
            if (activityResultInfo?.testResult == ResultCodes.TestResult.GOOD || activityResultInfo?.testResult == ResultCodes.TestResult.NORMAL || activityResultInfo?.testResult == ResultCodes.TestResult.BAD) {
                return true
            }
        }
        return false
    }

    /**
     * Runs the same quick computation and maps its outcome to resultCode: GOOD or NORMAL give 0,
     * BAD gives 1, and anything else, including a null result, gives 4. Unlike
     * isQuickTestPossible, it does not consult QuicktestUtil first.
     */
    fun getQuickTestResult(activity: Activity): BatteryTestResult {
        val batteryTestResult: BatteryTestResult = BatteryTestResult()
        val activityResultInfo = QuickTestComputeEngine(
            BatteryDiagConfig.BatteryDiagConfigBuilder(true).build(),
            BatteryUtil.getBatteryCapacity(activity)
        ).computeQuickTestSoh()
        if (activityResultInfo?.testResult == ResultCodes.TestResult.GOOD || activityResultInfo?.testResult == ResultCodes.TestResult.NORMAL) {
            batteryTestResult.resultCode = 0;
        } else if (activityResultInfo?.testResult == ResultCodes.TestResult.BAD) {
            batteryTestResult.resultCode = 1;
        } else {
            batteryTestResult.resultCode = 4;
        }
        batteryTestResult.batterySoh = activityResultInfo?.soh?.toInt()!!
        return batteryTestResult
    }

    fun performDeepDiveTest(activity: Activity, inputJson: String?) {

        Log.d("BatteryTestApi", "In performDeepDiveTest...")
        setBatteryConfig(inputJson)

    }

    fun generateGoldenProfile(activity: Activity, inputJson: String?) {

        Log.d("BatteryTestApi", "In generateGoldenProfile...")
        setBatteryConfig(inputJson)

    }

    /**
     * Parses inputJson with Gson and copies known keys found under batteryConfig into the shared
     * BatteryConfig; absent keys leave current values unchanged. Numbers are read as strings,
     * trimmed of whitespace and control characters, then parsed, so both 85 and " 85 " set 85.
     */
    private fun setBatteryConfig(inputJson: String?) {
        try {
            Log.d("BatteryTestApi", "In setBatteryConfig...")
            Log.d("BatteryTestApi", "inputJson: $inputJson")
            // A null input or the literal standaloneDeviceHealthCheck, in any letter case, leaves
            // the configuration untouched.
            if (inputJson == null || "standaloneDeviceHealthCheck".equals(inputJson, true)) {
                return
            }
            Log.d("BatteryTestApi", "inputJson not null or empty...")
            val batteryConfig = BatteryConfig.batteryConfig
            // Malformed JSON throws here; the outer catch logs it and nothing is changed.
            val jsonObject = Gson().fromJson(inputJson, JsonObject::class.java)
            if (jsonObject.has("batteryConfig")) {
                Log.d("BatteryTestApi", "inputJson has batteryConfig...")
                val batteryConfigJson = jsonObject.get("batteryConfig").asJsonObject
                // Each setting has its own try, so a non-integer value such as "8a" is logged,
                // keeps the previous value, and the later settings are still read. Only
                // NumberFormatException is caught per block. Other exceptions, such as a value
                // that is a JSON object, reach the outer catch and skip every later block.
                try {
                    if (batteryConfigJson.has("sohThreshold")) {
                        Log.d("BatteryTestApi", "inputJson has sohThreshold...")
                        batteryConfig.sohThreshold =
                            batteryConfigJson.get("sohThreshold").asString.trim { it <= ' ' }.toInt()
                        Log.d(
                            "BatteryTestApi",
                            "sohThreshold=${batteryConfig.sohThreshold}",
                        )
                    }

                } catch (e: NumberFormatException) {
                    Log.d("BatteryTestApi", "Exception in sohThreshold: ${Log.getStackTraceString(e)}")
                }

                try {
                    if (batteryConfigJson.has("avgSohThreshold")) {
                        Log.d("BatteryTestApi", "inputJson has avgSohThreshold...")
                        batteryConfig.avgSohThreshold =
                            batteryConfigJson.get("avgSohThreshold").asString.trim { it <= ' ' }.toInt()
                        Log.d(
                            "BatteryTestApi",
                            "avgSohThreshold=${batteryConfig.avgSohThreshold}",
                        )
                    }

                } catch (e: NumberFormatException) {
                    Log.d("BatteryTestApi", "Exception in avgSohThreshold: ${Log.getStackTraceString(e)}")
                }

                try {
                    if (batteryConfigJson.has("validSohThreshold")) {
                        Log.d("BatteryTestApi", "inputJson has validSohThreshold...")
                        batteryConfig.validSohThreshold =
                            batteryConfigJson.get("validSohThreshold").asString.trim { it <= ' ' }.toInt()
                        Log.d(
                            "BatteryTestApi",
                            "validSohThreshold=${batteryConfig.validSohThreshold}",
                        )
                    }

                } catch (e: NumberFormatException) {
                    Log.d("BatteryTestApi", "Exception in validSohThreshold: ${Log.getStackTraceString(e)}")
                }

                // percentDrop and minBatteryLevel share one try, so an unparsable percentDrop also
                // leaves minBatteryLevel unread.
                try {
                    if (batteryConfigJson.has("deepdiveConfig")) {
                        Log.d("BatteryTestApi", "inputJson has deepdiveConfig...")
                        val deepdiveConfig = batteryConfigJson.get("deepdiveConfig").asJsonObject
                        if (deepdiveConfig.has("percentDrop")) {
                            Log.d("BatteryTestApi", "deepdiveConfig has percentDrop...")
                            batteryConfig.percentDrop =
                                deepdiveConfig.get("percentDrop").asString.trim { it <= ' ' }.toInt()
                            Log.d(
                                "BatteryTestApi",
                                "percentDrop=${batteryConfig.percentDrop}",
                            )
                        }
                        if (deepdiveConfig.has("minBatteryLevel")) {
                            Log.d("BatteryTestApi", "deepdiveConfig has minBatteryLevel...")
                            batteryConfig.minBatteryLevel =
                                deepdiveConfig.get("minBatteryLevel").asString.trim { it <= ' ' }.toInt()
                            Log.d(
                                "BatteryTestApi",
                                "minBatteryLevel=${batteryConfig.minBatteryLevel}",
                            )
                        }
                    }

                } catch (e: NumberFormatException) {
                    Log.d("BatteryTestApi", "Exception in deepdiveConfig: ${Log.getStackTraceString(e)}")
                }

                // The golden profile is read from inside the batteryConfig object
                try {
                    if (batteryConfigJson.has("gldProfile")) {
                        Log.d("BatteryTestApi", "inputJson has gldProfile...")
                        val gldProfileJson = batteryConfigJson.get("gldProfile")
                        // A null or non-object gldProfile returns from setBatteryConfig. Because
                        // this is the last block, no other setting is skipped.
                        if (gldProfileJson.isJsonNull || !gldProfileJson.isJsonObject) {
                            return
                        }
                        val gldProfile = gldProfileJson.asJsonObject
                        if (gldProfile.has("batstats")) {
                            Log.d("BatteryTestApi", "gldProfile has batstats...")
                            val batstats = gldProfile.get("batstats").asJsonArray
                            prepareBatteryStats(batstats)
                        }
                    }

                } catch (e: Exception) {
                    // This broader catch keeps a malformed record, such as one missing a field,
                    // from reaching the outer handler. Records stored before the bad one stay in
                    // statsMap.
                    Log.d("BatteryTestApi", "Exception in gldProfile: ${Log.getStackTraceString(e)}")
                }
            }

        } catch (e: Exception) {
            Log.d("BatteryTestApi", "Exception in setBatteryConfig: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Stores each record in the shared statsMap, keyed by its battery level. The map is not
     * cleared first, so levels absent from this array keep records from earlier calls. A repeated
     * level keeps the last entry in array order; for example, two entries for level 50 leave only
     * the second.
     */
    private fun prepareBatteryStats(batstats: JsonArray) {
        Log.d("BatteryTestApi", "In prepareBatteryStats...")
        val batStats = BatteryConfig.batteryConfig.statsMap
        for (i in 0 until batstats.size()) {
            val batstat = batstats.get(i).asJsonObject
            // Every field must be present: a missing key makes get return null, the call throws,
            // and the loop stops at that record.
            val battery = batstat.get("battery").asString.toInt()
            val time = batstat.get("time").asString.toLong()
            val voltage = batstat.get("voltage").asString.toLong()
            val current = batstat.get("current").asString.toLong()
            val temperature = batstat.get("temperature").asString.toLong()
            val batteryDrainData =
                BatteryDrainData(battery, time, voltage, current, temperature)
            batStats[battery] = batteryDrainData
        }
    }

}
