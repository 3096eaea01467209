/*
 * Holds one shared set of battery-test thresholds plus golden-profile drain records keyed by
 * battery level, which BatteryTest fills from input JSON. getTestProfile turns a range of those
 * records into a JSON string, and getGoldenProfileTime measures the elapsed time between two
 * levels.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.api

import com.google.gson.Gson

class BatteryConfig private constructor() {

    var sohThreshold: Int = 80
    var avgSohThreshold: Int = 60
    var validSohThreshold: Int = 5
    var percentDrop: Int = 2
    var minBatteryLevel: Int = 30
    var statsMap: HashMap<Int, BatteryDrainData> = HashMap()

    companion object {
        private var batteryConfigInstance: BatteryConfig? = null
        val batteryConfig: BatteryConfig
            get() {
                if (batteryConfigInstance == null)
                    batteryConfigInstance = BatteryConfig()
                return batteryConfigInstance!!
            }
    }

    /**
     * Appends records from the higher startLevel downward and skips absent levels. With records at
     * 50 and 48, the call (50, 47) returns both in that order, and an endLevel above startLevel
     * returns an empty batstats array.
     */
    fun getTestProfile(startLevel: Int, endLevel: Int): String {
        var testProfile = "testProfile: ";
        var batstats = "";
        val gson = Gson()
        batstats += "{\"batstats\": ["
        if (endLevel <= startLevel) {
            // Walks the recorded levels from startLevel down to endLevel, both included
            var level = startLevel;
            do {
                if (statsMap.containsKey(level)) {
                    val batteryRecord = statsMap[level];
                    if (!batstats.endsWith("[")) {
                        batstats += ","
                    }
                    batstats += gson.toJson(batteryRecord)
                }
                level--
            } while (level >= endLevel);
        }
        batstats += "]}"
        testProfile += batstats;
        return testProfile;
    }

    fun getGoldenProfileTime(startLevel: Int, endLevel: Int): Long {
        // A level with no record counts as time 0.
        val startTime = statsMap[startLevel]?.time ?: 0L;
        val endTime = statsMap[endLevel]?.time ?: 0L;
        return endTime - startTime;
    }

    fun isGoldenProfileAvailable(): Boolean {
        return !statsMap.isEmpty();
    }
}
