/*
 * Records one test's start and end times and charge levels, and the list of BatteryStat samples
 * taken during the test.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class TestInfo {
    var startTime: Long = 0
    var endTime: Long = 0
    var startSoc: Int = 0
    var endSoc: Int = 0
    var _batteryStats: ArrayList<BatteryStat>? = null
    /**
     * The getter creates an empty list on the first read, so callers can add samples without a
     * null check. The setter may store null, and the next read replaces it with a new empty list.
     */
    var batteryStats: ArrayList<BatteryStat>?
        get() {
            if (_batteryStats == null) {
                _batteryStats = ArrayList()
            }
            return _batteryStats
        }
        set(_batteryStats) {
            this._batteryStats = _batteryStats
        }


    /**
     * Reads _batteryStats directly, so printing never creates the list and shows null if no list
     * exists yet.
     */
    override fun toString(): String {
        return "TestInfo{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", startSoc=" + startSoc +
                ", endSoc=" + endSoc +
                ", batteryStats=" + _batteryStats +
                '}'
    }
}
