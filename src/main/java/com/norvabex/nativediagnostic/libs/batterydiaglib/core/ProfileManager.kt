/*
 * Builds and holds one BatteryProfile per test run. initializeProfile must be called first: it
 * snapshots device and battery readings and records the start time and start SoC. Every other
 * method dereferences the profile with !!, so calling any of them earlier throws a
 * NullPointerException. During the test, addBatteryStat appends samples to the profile's stat
 * list. At the end, writeProfileToJson serializes the whole profile with Gson, while readers fetch
 * the stats and capacity from the same instance.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core

import android.content.Context
import com.google.gson.Gson
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryInfo
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryProfile
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryStat
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.DeviceInfo
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.BatteryUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.DeviceInfoUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.FileIteratorUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.QuicktestUtil
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig
import java.io.File
import java.io.IOException

class ProfileManager() {
    /**
     * Stays null until initializeProfile runs, and only this class can assign it.
     */
    var batteryProfile: BatteryProfile? = null
        private set

    @Throws(IOException::class)
    fun initializeProfile(context: Context, batteryDiagConfig: BatteryDiagConfig) {
        val deviceInfo = DeviceInfo()
        deviceInfo.androidVersion = DeviceInfoUtil.getAndroidVersion()
        deviceInfo.apiLevel = DeviceInfoUtil.getApiLevel()
        deviceInfo.buildNumber = DeviceInfoUtil.getBuildNumber()
        deviceInfo.cpuHardware = DeviceInfoUtil.getCpuHardware()
        deviceInfo.cpuModel = DeviceInfoUtil.getCpuModel()
        deviceInfo.firmware = DeviceInfoUtil.getFirmware(context)
        deviceInfo.imei = DeviceInfoUtil.getImei(context)
        deviceInfo.manufactureDate = DeviceInfoUtil.getManufactureDate(context)
        deviceInfo.model = DeviceInfoUtil.getModel()
        deviceInfo.manufacturer = DeviceInfoUtil.getManufacturer()
        deviceInfo.platform = DeviceInfoUtil.getPlatform()
        deviceInfo.serialNumber = DeviceInfoUtil.getSerialNumber()

        val batteryInfo = BatteryInfo()
        batteryInfo.capacityMah = BatteryUtil.getBatteryCapacity(context)
        batteryInfo.currentBatteryLevel = BatteryUtil.getCurrentBatteryLevel(context)
        batteryInfo.technology = BatteryUtil.getBatteryTechnology(context)
        batteryInfo.batteryPlugged = BatteryUtil.getBatteryPlugged(context)
        batteryInfo.batteryCharging = BatteryUtil.getBatteryCharging(context)
        batteryInfo.batteryTemperature = BatteryUtil.getBatteryTemperature(context)
        batteryInfo.batteryVoltage = BatteryUtil.getBatteryVoltage(context)
        batteryInfo.isFileSystemReadable = BatteryUtil.checkFilesystemAccessibility()
        // Current is read from both the Android API and the filesystem and stored separately in
        // the profile.
        batteryInfo.androidApiCurrentValue =
            BatteryUtil.getBatteryStatFromApi(context).currentNow
        batteryInfo.filesystemCurrentValue =
            BatteryUtil.getBatteryStatFromFilesystem().currentNow
        batteryInfo.quicktestInfo = QuicktestUtil.getQuickTestData() // Quicktest Test Battery Files Info
        batteryInfo.batteryFiles =
            FileIteratorUtil.iterateBatteryFiles()
        batteryInfo.batteryDrainApproch = batteryDiagConfig.drainTestApproach
        batteryInfo.batteryHealthByAndroidAPI = BatteryUtil.getBatteryHealthByAndroidAPI(context)
        // Each call creates a new profile, which replaces any earlier one together with its
        // collected stats.
        batteryProfile = BatteryProfile()
        batteryProfile!!.batteryInfo = batteryInfo
        batteryProfile!!.deviceInfo = deviceInfo
        // If testInfo is null, these safe calls skip recording the start time and start SoC
        // without error.
        batteryProfile!!.testInfo?.startTime = System.currentTimeMillis()
        // The battery level is read a second time here, so startSoc can differ from
        // currentBatteryLevel if the level changes between the two calls.
        batteryProfile!!.testInfo?.startSoc = BatteryUtil.getCurrentBatteryLevel(context)
        batteryProfile!!.batteryDiagConfig = batteryDiagConfig
    }

    fun addBatteryStat(batteryStat: BatteryStat?) {
        // Null stats are ignored, and a null testInfo or stats list also drops the sample without
        // error.
        if (batteryStat != null) {
            batteryProfile!!.testInfo?.batteryStats?.add(batteryStat)
        }
    }

    // Method to write profile data to JSON
    fun writeProfileToJson(context: Context?): String? {
        // The context must be non-null. Each call overwrites the same file, and the absolute path
        // is returned for callers to report.
        val file = File(context!!.filesDir, Constants.JSON_FILE_NAME + ".json")
        file.writeText(Gson().toJson(batteryProfile))
        return file.absolutePath
    }

    /**
     * Returns the capacity read by BatteryUtil.getBatteryCapacity during initializeProfile, which
     * DrainTestComputeEngine uses as its SoH denominator.
     */
    fun getBatteryDesignCapacity(): Int? {
        return batteryProfile!!.batteryInfo?.capacityMah
    }

    /**
     * Returns the profile's own list rather than a copy, so callers see samples added later.
     */
    fun getBatteryStats(): ArrayList<BatteryStat>? {
        return batteryProfile!!.testInfo?.batteryStats
    }
}
