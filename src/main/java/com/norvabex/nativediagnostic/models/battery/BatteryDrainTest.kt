/*
 * Serializable holder for one drain measurement, with start and end battery levels, temperature,
 * voltage and drain time beside a reference time; every field starts null.
 */
package com.norvabex.nativediagnostic.models.battery

import java.io.Serializable

class BatteryDrainTest : Serializable {
    var health: String? = null
    @JvmField
    var startBatteryLevel: Int? = null
    @JvmField
    var endBatteryLevel: Int? = null
    var currentTemperature: Int? = null
    var currentVoltage: Int? = null
    @JvmField
    var drainTimeInMs: Long? = null
    var goldenProfileDrainTimeInMs: Long? = null

}
