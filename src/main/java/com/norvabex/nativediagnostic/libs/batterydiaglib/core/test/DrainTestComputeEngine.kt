/*
 * Turns the samples collected during a drain test into a state-of-health percentage and maps it to
 * a result. computeSohFromData sums the current drawn between consecutive samples, in mAh, once
 * SoC has left its starting value. It scales that sum to a full 100 percent span and divides by
 * the reported capacity. computeSohResult truncates the value to Long and passes it to
 * ResultFromSOH.getResult. Fewer than five samples, a zero first current or no SoC change produce
 * ResultFromSOH.SOH_ERROR_NO_DATA instead.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ProfileManager
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.LogUtil
import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig

/**
 * Computation engine for post processing drain test data into an SoH result.
 */
object DrainTestComputeEngine {
    /** Compute SOH using data in ProfileManager  */
    fun computeSohResult(
        batteryDiagConfig: BatteryDiagConfig,
        profileManager: ProfileManager
    ): ActivityResultInfo? {
        val computedSoh = computeSohFromData(profileManager)

        // toLong truncates toward zero, so 85.9 becomes 85.
        val finalResult = computedSoh.toLong()

        return ResultFromSOH.getResult(batteryDiagConfig, finalResult)
    }

    private fun computeSohFromData(profileManager: ProfileManager): Double {
        LogUtil.debug("In computeSohFromData")

        var batteryStats = profileManager.getBatteryStats()

        if (batteryStats != null) {
            // Fewer than five samples are treated as insufficient data.
            if (batteryStats.size < 5) {
                LogUtil.debug(
                    "Insufficient battery stats to analyze. Size is: " + (if (batteryStats != null)
                        batteryStats.size
                    else
                        null)
                )
                return ResultFromSOH.SOH_ERROR_NO_DATA.toDouble()
            }
        }

        // verify battery stats are valid
        assert(batteryStats != null)
        // A zero current on the first sample is treated as having no usable reading.
        if (batteryStats!![0].currentNow == 0L) {
            return ResultFromSOH.SOH_ERROR_NO_DATA.toDouble()
        }

        // SoC at first event of the test
        val socMax: Long = batteryStats[0].socLevel
        /* battery stat at last event of the test */
        val socMin: Long = batteryStats[batteryStats.size - 1].socLevel
        // SoC falls during the drain, so socDelta is positive, for example 80 - 75 = 5.
        val socDelta: Long = socMax - socMin

        if (socDelta == 0L) {
            // impossible to compute anything without data
            LogUtil.debug("Start and end SoC are same. Cannot compute.")
            return ResultFromSOH.SOH_ERROR_NO_DATA.toDouble()
        } else {
            val socTo100 = 100
            var cumulatedMah = 0.0
            var currentCumulatedMah = 0.0
            val measuredMaxCurrent =
                Math.abs(batteryStats[0].currentNow.toDouble())
            // The loop starts at index 1 so each sample is paired with its predecessor. The
            // interval before a sample is weighted by that sample's current.
            for (i in 1..<batteryStats.size) {
                val currentStat = batteryStats[i]
                // only samples whose SoC differs from the starting SoC are accumulated
                if (currentStat.socLevel.toDouble() != socMax.toDouble()) {
                    LogUtil.debug(currentStat.timestamp.toString() + "standaloneDeviceHealthCheck")
                    LogUtil.debug(batteryStats[i - 1].timestamp.toString() + "standaloneDeviceHealthCheck")
                    LogUtil.debug(
                        Math.abs(currentStat.currentNow.toDouble())
                            .toString() + "standaloneDeviceHealthCheck"
                    )
                    // ms x µA to mAh
                    currentCumulatedMah += (currentStat.timestamp - batteryStats[i - 1].timestamp) *
                            Math.abs(currentStat.currentNow.toDouble()) / 3.6e9
                    // Example: 500 ms between samples at 300000 µA adds 500 × 300000 / 3.6e9,
                    // about 0.0417 mAh.
                    LogUtil.debug("Current Cumulated mAh: " + currentCumulatedMah)
                }
            }

            cumulatedMah = currentCumulatedMah
            LogUtil.debug("Cumulated mAh: $cumulatedMah")

            // scale from 0 percent to 100 percent
            val originalMah = cumulatedMah * (socTo100.toDouble() / (socMax - socMin - 1))
            // Scaling example: a drop from 80 to 75 with 136 mAh accumulated gives 136 × 100 / (80
            // - 75 - 1) = 3400 mAh.
            LogUtil.debug("Scaled mAh: $originalMah")

            // The capacity comes from the profile set up by initializeProfile, and !! throws if it
            // is null.
            val deviceReportedMah: Int =
                profileManager.getBatteryDesignCapacity()!!

            // compute soh
            var result = (100 * originalMah) / deviceReportedMah.toDouble()
            // Continuing the example, 3400 mAh against a reported 4000 mAh gives an SoH of 85.
            LogUtil.debug("SoH is: $result")


            return result
        }
    }
}
