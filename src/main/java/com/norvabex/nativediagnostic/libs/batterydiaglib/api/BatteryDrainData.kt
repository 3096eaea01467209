/*
 * Holds one drain sample; its battery level keys statsMap.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.api

class BatteryDrainData(
    val battery: Int,
    val time: Long,
    val voltage: Long,
    var current: Long,
    val temperature: Long,
)
