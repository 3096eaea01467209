/*
 * Mutable sample of battery charge level, temperature, voltage and current, tagged with a
 * timestamp; every field is a public Long starting at 0.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class BatteryStat {
    @JvmField
    var socLevel: Long = 0
    @JvmField
    var temperature: Long = 0
    @JvmField
    var voltageNow: Long = 0
    @JvmField
    var currentNow: Long = 0
    @JvmField
    var timestamp: Long = 0

    /**
     * Prints all five fields in declaration order.
     */
    override fun toString(): String {
        return "BatteryStat{" +
                "socLevel=" + socLevel +
                ", temperature=" + temperature +
                ", voltageNow=" + voltageNow +
                ", currentNow=" + currentNow +
                ", timestamp=" + timestamp +
                '}'
    }
}
