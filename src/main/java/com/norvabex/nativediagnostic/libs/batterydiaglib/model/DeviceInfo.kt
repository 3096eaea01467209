/*
 * Plain holder for device identity and hardware strings, all nullable and null until set, with a
 * toString that prints every field.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

class DeviceInfo {

    var platform: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var androidVersion: String? = null
    var apiLevel: String? = null
    var buildNumber: String? = null
    var firmware: String? = null
    var imei: String? = null
    var manufactureDate: String? = null
    var serialNumber: String? = null
    var cpuModel: String? = null
    var cpuHardware: String? = null
    var fuelGauge: String? = null


    /**
     * Wraps each value in single quotes. Kotlin string concatenation turns a null field into the
     * text null, so an unset model prints as model='null' rather than being left out. The imei and
     * serialNumber fields are printed as they stand, like every other field.
     */
    override fun toString(): String {
        return "DeviceInfo{" +
                "platform='" + platform + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", androidVersion='" + androidVersion + '\'' +
                ", apiLevel='" + apiLevel + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", firmware='" + firmware + '\'' +
                ", imei='" + imei + '\'' +
                ", manufactureDate='" + manufactureDate + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", cpuModel='" + cpuModel + '\'' +
                ", cpuHardware='" + cpuHardware + '\'' +
                ", fuelGauge='" + fuelGauge + '\'' +
                '}'
    }
}
