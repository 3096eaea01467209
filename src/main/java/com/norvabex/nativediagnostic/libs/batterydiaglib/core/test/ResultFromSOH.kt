/*
 * Grades a state-of-health value into a test result and reason code, and fills an
 * ActivityResultInfo with the value, the configured thresholds and the condition flag. Callers set
 * isSohFromCondition before calling getResult, since getResult reads the flag from this shared
 * singleton at call time. On devices whose manufacturer is FUJITSU, a fixed value replaces the
 * good threshold.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ResultCodes
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.DeviceInfoUtil
import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig

object ResultFromSOH {

    /**
     * Shared by all callers; whatever value it holds when getResult runs is copied into the
     * result.
     */
    var isSohFromCondition = false
    /**
     * -100 is the only value graded as ERROR, with reason code -302.
     */
    var SOH_ERROR_NO_DATA = -100
    /**
     * Used instead of goodSohThreshold when the manufacturer matches FUJITSU, ignoring case.
     */
    var FUJITSU_MAKE_GOOD_THRESHOLD: Int =73

    fun getResult(batteryDiagConfig: BatteryDiagConfig,sohValue: Long): ActivityResultInfo {
        // Convenience overload that fills a new ActivityResultInfo.
        return ResultFromSOH.getResult(batteryDiagConfig, sohValue, ActivityResultInfo())
    }

    fun getResult(
        batteryDiagConfig: BatteryDiagConfig,
        sohValue: Long,
        activityResultInfo: ActivityResultInfo
    ): ActivityResultInfo {
        activityResultInfo.soh = sohValue.toDouble()
        activityResultInfo.goodThreshold = batteryDiagConfig.goodSohThreshold
        activityResultInfo.mediumThreshold = batteryDiagConfig.mediumSohThreshold
        activityResultInfo.isSOHFromCondition = ResultFromSOH.isSohFromCondition
        var faultThreshold = 0L;

        if(DeviceInfoUtil.getManufacturer().equals("FUJITSU", true)) {
            faultThreshold =  FUJITSU_MAKE_GOOD_THRESHOLD.toLong()
        }else{
            faultThreshold = batteryDiagConfig.goodSohThreshold.toLong()
        }
        // Example with good 80 and medium 60 on other makes: 85 is GOOD, 70 is NORMAL and 40 is
        // BAD, while 0, -1 and 151 are UNSUPPORTED. GOOD and NORMAL share reason 101.
        when (sohValue) {
            SOH_ERROR_NO_DATA.toLong() -> {
                activityResultInfo.testResult = ResultCodes.TestResult.ERROR
                activityResultInfo.resultReason = ResultCodes.resultCodes[-302]
            }
            in 1..150 -> {

                if (sohValue >= faultThreshold) {
                    activityResultInfo.testResult = ResultCodes.TestResult.GOOD
                    activityResultInfo.resultReason = ResultCodes.resultCodes[101]
                } else if (sohValue >= batteryDiagConfig.mediumSohThreshold) {
                    activityResultInfo.testResult = ResultCodes.TestResult.NORMAL
                    activityResultInfo.resultReason = ResultCodes.resultCodes[101]
                } else {
                    activityResultInfo.testResult = ResultCodes.TestResult.BAD
                    activityResultInfo.resultReason = ResultCodes.resultCodes[100]
                }
            }
            else -> {
                activityResultInfo.testResult = ResultCodes.TestResult.UNSUPPORTED
                activityResultInfo.resultReason = ResultCodes.resultCodes[-200]
            }
        }
        return activityResultInfo
    }
}
