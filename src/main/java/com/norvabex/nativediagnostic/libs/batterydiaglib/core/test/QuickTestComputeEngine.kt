/*
 * Picks one state-of-health figure for a quick battery test from a single QuicktestInfo snapshot
 * and hands it to ResultFromSOH.getResult for grading. computeQuickTestSoh tries its sources in a
 * fixed priority order and returns at the first usable one: durable condition, vendor age
 * readings, condition codes, coulometer age, fuel-gauge capacity, cycle counts and finally raw
 * full/design charge ratios. Categorical sources are turned into synthetic SoH values (good
 * threshold + 10, medium threshold + 15, or 25). Those sources set the shared
 * ResultFromSOH.isSohFromCondition flag first, because getResult copies that flag at call time.
 * The value -1 marks an unread field throughout.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import com.norvabex.nativediagnostic.libs.batterydiaglib.model.QuicktestInfo
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.LogUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.QuicktestUtil
import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig
import kotlin.math.abs

/**
 * designCapacity is the denominator for percentage calculations when no usable design charge is
 * reported, and the reference for the nominal-capacity doubling check.
 */
class QuickTestComputeEngine(private val batteryDiagConfig : BatteryDiagConfig,private val designCapacity:Int) {
    fun computeQuickTestSoh(): ActivityResultInfo {
        val quicktestData: QuicktestInfo = QuicktestUtil.getQuickTestData()

        if (!quicktestData.isQuicktestPossible) {
            // -1 lies outside 1..150, so getResult reports it as unsupported.
            return ResultFromSOH.getResult(batteryDiagConfig, NOT_SUPPORTED.toLong())
        }

        if (quicktestData.durableShBatt >= 0) {
            ResultFromSOH.isSohFromCondition = true
            // Durable condition 0 maps above the good threshold, 1 maps to the low value 25 and
            // anything else maps above the medium threshold; for example, a good threshold of 80
            // turns 0 into 90.
            var sohValCondition: Int = when (quicktestData.durableShBatt) {
                0 -> batteryDiagConfig.goodSohThreshold + 10
                1 -> 25
                else -> batteryDiagConfig.mediumSohThreshold + 15
            }
            return ResultFromSOH.getResult(batteryDiagConfig, sohValCondition.toLong())
        }

        // Age readings are passed through as SoH percentages; a value above 150 is still returned
        // here and graded unsupported.
        if (quicktestData.batteryAge > 0) {
            return ResultFromSOH.getResult(batteryDiagConfig, quicktestData.batteryAge)
        }

        if (quicktestData.getFjBatteryAgeNew() > 0) {
            return ResultFromSOH.getResult(batteryDiagConfig, quicktestData.getFjBatteryAgeNew())
        }

        // This check accepts 0, and a 0 is outside 1..150, so the result becomes unsupported
        // instead of falling through to later sources.
        if (quicktestData.getFjBatteryAge() >= 0) {
            return ResultFromSOH.getResult(batteryDiagConfig, quicktestData.getFjBatteryAge().toLong())
        }

        if (quicktestData.fjBatteryAge2 >= 0) {
            return ResultFromSOH.getResult(batteryDiagConfig, quicktestData.fjBatteryAge2.toLong())
        }

        if (quicktestData.batteryCondition > 0 || quicktestData.bmsBatteryCondition > 0) {
            ResultFromSOH.isSohFromCondition = true
            var sohValCondition: Int = NOT_SUPPORTED
            // batteryCondition wins unless it is -1; if it is 0 while bmsBatteryCondition is
            // positive, the 0 is still used and the else branch reports unsupported.
            val `val` =
                if (quicktestData.batteryCondition == NOT_SUPPORTED) quicktestData.bmsBatteryCondition else quicktestData.batteryCondition
            when (`val`) {
                BATTERY_HEALTH_CONDITION_GOOD -> {
                    sohValCondition = batteryDiagConfig.goodSohThreshold + 10
                    return ResultFromSOH.getResult(batteryDiagConfig, sohValCondition.toLong())
                }

                BATTERY_HEALTH_CONDITION_NORMAL -> {
                    sohValCondition = batteryDiagConfig.mediumSohThreshold + 15
                    return ResultFromSOH.getResult(
                        batteryDiagConfig,
                        sohValCondition.toLong()
                    )
                }

                BATTERY_HEALTH_CONDITION_BAD -> {
                    sohValCondition = 25
                    return ResultFromSOH.getResult(
                        batteryDiagConfig,
                        sohValCondition.toLong()
                    )
                }

                else -> return ResultFromSOH.getResult(
                    batteryDiagConfig,
                    NOT_SUPPORTED.toLong()
                )
            }
        }

        if (quicktestData.hwCoulAge >= 0) {
            ResultFromSOH.isSohFromCondition = true
            // The coulometer codes map differently from the condition codes: 0 and unknown codes
            // give 25, 1 gives the good value and 2 the medium value.
            var sohValCondition = when (quicktestData.hwCoulAge) {
                0 -> 25
                1 -> {
                    batteryDiagConfig.goodSohThreshold + 10
                }

                2 -> {
                    batteryDiagConfig.mediumSohThreshold + 15
                }

                else -> 25
            }

            return ResultFromSOH.getResult(batteryDiagConfig, sohValCondition.toLong())
        }

        if (quicktestData.fgAsoc > 0 || quicktestData.fgFullCapNom > 0) {
            var sohDesign = 0.0
            // Nominal capacity counts only between 500 and 4000, and a value below 2000 that is
            // under half the design capacity is doubled first; for example, 1500 with
            // designCapacity 3200 doubles to 3000, giving 93.75.
            if (quicktestData.fgFullCapNom > 500 && quicktestData.fgFullCapNom < 4000) {
                sohDesign = quicktestData.fgFullCapNom.toDouble()
                if (quicktestData.fgFullCapNom < 2000 && quicktestData.fgFullCapNom * 2 < designCapacity) {
                    sohDesign = (quicktestData.fgFullCapNom * 2).toDouble()
                }
                sohDesign = sohDesign * 100.0 / designCapacity
            }
            // Reject the reading when the fuel gauge SoH and the nominal capacity disagree too much
            if (sohDesign != Double.MIN_VALUE && sohDesign > 40.0 && sohDesign <= 100.0) {
                // Example: fgAsoc 60 against 93.75 differs by 33.75, so the snapshot is reported
                // as unsupported instead of using either value.
                if (abs(quicktestData.fgAsoc - sohDesign) > 30.0) {
                    return ResultFromSOH.getResult(batteryDiagConfig, NOT_SUPPORTED.toLong())
                }
            }
            // fgAsoc takes precedence; the capacity-derived figure is used only when fgAsoc is not
            // positive.
            if (quicktestData.fgAsoc > 0) {
                return ResultFromSOH.getResult(batteryDiagConfig, quicktestData.fgAsoc)
            }
            if (sohDesign > 0.0) {
                return ResultFromSOH.getResult(batteryDiagConfig, sohDesign.toLong())
            }
        }

        if (quicktestData.cycleCount >= 0 || quicktestData.bmsCycleCount >= 0 || quicktestData.batteryCycleCount >= 0) {
            ResultFromSOH.isSohFromCondition = true
            // Takes the first cycle count that is not -1, in the order cycleCount, bmsCycleCount,
            // batteryCycleCount.
            var cycleCount = quicktestData.cycleCount
            if (cycleCount == NOT_SUPPORTED) {
                cycleCount = quicktestData.bmsCycleCount
            }
            if (cycleCount == NOT_SUPPORTED) {
                cycleCount = quicktestData.batteryCycleCount
            }
            // Example with good 80 and medium 60: 300 cycles gives 90, 800 gives 75, and 1200
            // gives 25.
            var sohValCondition: Int =
                if (cycleCount <= 500) batteryDiagConfig.goodSohThreshold + 10 else if (cycleCount <= 1000) batteryDiagConfig.mediumSohThreshold + 15 else 25
            return ResultFromSOH.getResult(batteryDiagConfig, sohValCondition.toLong())
        }

        // fgCycle only produces a log line here and never changes the result.
        if (quicktestData.fgCycle > 600) {
            LogUtil.debug("Cycle count is: " + quicktestData.fgCycle + " but ignoring for now")
        }

        // With both charge sources absent or non-positive, there is nothing left to compute from.
        if (quicktestData.bmsChargeFull <= 0 && quicktestData.batteryChargeFull <= 0) {
            return ResultFromSOH.getResult(
                batteryDiagConfig,
                NOT_SUPPORTED.toLong()
            )
        }

        // Only the lower 16 bits of the charge values are used
        var full = (quicktestData.bmsChargeFull and 0xFFFF).toInt().toChar()
        var design = (quicktestData.bmsChargeFullDesign and 0xFFFF).toInt().toChar()
        // A BMS full charge that was not read (-1) or is 0 after masking switches both values to the
        // batteryChargeFull pair; for example, 0x10BB8 masks to 3000.
        if (quicktestData.bmsChargeFull <= 0 || full <= '\u0000') {
            full = (quicktestData.batteryChargeFull and 0xFFFF).toInt().toChar()
            design = (quicktestData.batteryChargeFullDesign and 0xFFFF).toInt().toChar()
        }

        val sohDesign: Double
        if (design <= '\u0000') {
            sohDesign = 100.0 * full.code.toDouble() / designCapacity.toDouble()
        } else {
            sohDesign = 100.0 * full.code.toDouble() / design.code.toDouble()
        }

        // toLong truncates, so 93.75 is graded as 93.
        return ResultFromSOH.getResult(batteryDiagConfig, sohDesign.toLong())
    }

    companion object {
        /**
         * -1 is the unread marker checked throughout; the condition codes are the values matched
         * in the batteryCondition branch.
         */
        private val NOT_SUPPORTED: Int = -1
        private val BATTERY_HEALTH_CONDITION_UNDETERMINED: Int = 0
        private val BATTERY_HEALTH_CONDITION_GOOD: Int = 1
        private val BATTERY_HEALTH_CONDITION_NORMAL: Int = 2
        private val BATTERY_HEALTH_CONDITION_BAD: Int = 3
    }
}
