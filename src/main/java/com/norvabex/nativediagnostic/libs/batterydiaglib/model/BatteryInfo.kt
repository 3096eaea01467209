/*
 * Mutable holder for one battery reading: level, capacity, temperature, voltage, plug and charge
 * state, health text, values read from battery files, and optional quick-test figures. Fields
 * marked @JvmField are plain public fields to Java callers. The other fields go through generated
 * getters and setters.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class BatteryInfo {
    var batteryFiles: ArrayList<FileInfo>? = null
    @JvmField
    var currentBatteryLevel: Int = 0
    @JvmField
    var capacityMah: Int = 0
    @JvmField
    var batteryTemperature: Double = 0.0
    @JvmField
    var technology: String? = null
    @JvmField
    var batteryPlugged: String? = null
    @JvmField
    var batteryVoltage: Int = 0
    var batteryDrainApproch: String? = null
    var androidApiCurrentValue: Long = 0
    var filesystemCurrentValue: Long = 0
    @JvmField
    var batteryCharging: Boolean = false
    var batteryHealthByAndroidAPI: String? = null
    var isFileSystemReadable: Boolean = false
    @JvmField
    var quicktestInfo: QuicktestInfo? = null
}
