package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig

/**
 * Config and listener are public mutable properties set at construction.
 */
class DrainTestEngine(var batteryDiagConfig: BatteryDiagConfig, var testListener: TestListener) {
    fun start() {
    }
}
