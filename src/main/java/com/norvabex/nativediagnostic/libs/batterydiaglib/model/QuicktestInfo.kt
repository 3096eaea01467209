/*
 * Holds battery age, capacity, cycle-count and condition figures from several sources, plus a flag
 * for whether a quick test is possible. Numeric fields start at -1 instead of 0, and fgCapacity
 * starts with a fixed text.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class QuicktestInfo {
    @JvmField
    var isQuicktestPossible: Boolean = false

    @JvmField
    var fgAsoc: Long = -1
    @JvmField
    var fgFullCapNom: Long = -1
    @JvmField
    var fgCycle: Long = -1
    @JvmField
    var fgCapacity: String = "standaloneDeviceHealthCheck"

    @JvmField
    var bmsChargeFull: Long = -1
    @JvmField
    var bmsChargeFullDesign: Long = -1

    @JvmField
    var batteryChargeFull: Long = -1
    @JvmField
    var batteryChargeFullDesign: Long = -1

    @JvmField
    var batteryAge: Long = -1
    @JvmField
    var bmsBatteryCondition = -1
    @JvmField
    var batteryCondition = -1
    @JvmField
    var durableShBatt = -1
    /**
     * Private, unlike its neighbours; it is read through getFjBatteryAge and written through
     * setFJBatteryAge.
     */
    private var fjBatteryAge = -1
    @JvmField
    var hwCoulAge = -1
    @JvmField
    var cycleCount = -1

    @JvmField
    var fjBatteryAge2 = -1
    private var fjBatteryAgeNew: Long = -1
    @JvmField
    var bmsCycleCount = -1
    @JvmField
    var batteryCycleCount = -1

    fun getFjBatteryAge(): Int {
        return fjBatteryAge
    }

    fun getFjBatteryAgeNew(): Long {
        return fjBatteryAgeNew
    }


    fun setFJBatteryAge(fjBatteryAge: Int) {
        this.fjBatteryAge = fjBatteryAge
    }


    /**
     * Writes the private fjBatteryAgeNew, not the public fjBatteryAge2 field; getFjBatteryAgeNew
     * reads the value back.
     */
    fun setBatteryAge2(fjBatteryAgeNew: Long) {
        this.fjBatteryAgeNew = fjBatteryAgeNew
    }
}
