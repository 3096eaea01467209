/*
 * Runs a drain test from start to finish. It checks the starting SoC, initializes a profile,
 * switches on the selected loads, then polls the battery through the main-looper handler and
 * reports progress after each sample. Sampling reschedules itself until SoC reaches startSoc -
 * socDrainRange. finish then restores the loads, computes SoH through DrainTestComputeEngine,
 * saves the profile as JSON and reports COMPLETED. Errors during setup or any sample go to
 * testListener.onError, and a failing sample restores the loads first. The brightness fields carry
 * the user's settings from startLoad to stopLoad.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.Constants
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ProfileManager
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ResultCodes
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryStat
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.BatteryUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.HardwareUtil
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.LogUtil
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig

class DrainTestEngine(var batteryDiagConfig: BatteryDiagConfig, var testListener: TestListener) {
    /**
     * The sampling Runnable reposts itself to this handler until the drain target is reached or an
     * exception occurs.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This engine has its own profile, and start initializes it before any sample is added.
     */
    private val profileManager = ProfileManager()
    /**
     * Holds the auto-brightness mode saved by startLoad. If stopLoad runs without a saved value,
     * it restores 0.
     */
    private var brightnessMode = 0
    /**
     * Holds the brightness saved by startLoad, which falls back to 255 when the setting cannot be
     * read.
     */
    private var brightness = 255

    /**
     * Refuses to start below the minimum SoC level (FAILED). Otherwise runs the load and samples the
     * battery every DEFAULT_BATTERY_STATS_INTERVAL_MS on the main thread, with a progress report
     * per sample, until socDrainRange percent have drained; then COMPLETED with the computed SoH and
     * the path of the profile written as JSON.
     */
    fun start() {
        val context: Context = APPIDiag.getAppContext()
        try {
            val startSoc = BatteryUtil.getCurrentBatteryLevel(context)
            if (startSoc < batteryDiagConfig.minimumSocLevel) {
                val activityResultInfo = ActivityResultInfo()
                activityResultInfo.resultReason =
                    ResultCodes.resultCodes[ResultCodes.BATTERY_LOW_THAN_THRESHOLD]
                activityResultInfo.startSoc = startSoc
                testListener.onStateChanged(TestState.FAILED, activityResultInfo)
                return
            }
            profileManager.initializeProfile(context, batteryDiagConfig)
            startLoad(context)
            testListener.onStateChanged(TestState.STARTED, null)
            // Example: starting at 80 with a drain range of 5, sampling stops at the first sample
            // reporting 75 or below.
            val endSoc = startSoc - batteryDiagConfig.socDrainRange
            // Posting defers the first sample to a later main-looper turn, after STARTED has been
            // delivered.
            handler.post(object : Runnable {
                override fun run() {
                    try {
                        val batteryStat = BatteryUtil.getBatteryStatFromApi(context)
                        profileManager.addBatteryStat(batteryStat)
                        reportProgress(startSoc, endSoc, batteryStat)
                        if (batteryStat.socLevel > endSoc) {
                            // Rescheduling happens only here, so at most one sample is pending at
                            // any time.
                            handler.postDelayed(this, Constants.DEFAULT_BATTERY_STATS_INTERVAL_MS.toLong())
                        } else {
                            finish(context, startSoc, batteryStat)
                        }
                    } catch (e: Exception) {
                        // Restores the loads before reporting, so a failed sample does not leave
                        // the flashlight on or the screen at maximum brightness.
                        stopLoad(context)
                        LogUtil.exception(e)
                        testListener.onError(e)
                    }
                }
            })
        } catch (e: Exception) {
            LogUtil.exception(e)
            testListener.onError(e)
        }
    }

    private fun reportProgress(startSoc: Int, endSoc: Int, batteryStat: BatteryStat) {
        val testProgress = TestProgress()
        testProgress.totalSoCToDrain = batteryDiagConfig.socDrainRange
        // Clamped at 0 because the last sample can overshoot the target, for example 74 against a
        // target of 75.
        testProgress.remainingSoCToDrain = maxOf(0L, batteryStat.socLevel - endSoc).toInt()
        val drained = startSoc - batteryStat.socLevel
        // No time estimate is made until at least one percent has drained, which also avoids
        // dividing by zero.
        if (drained > 0) {
            // the time per percent drained so far, for each percent still to drain
            val elapsed = batteryStat.timestamp - profileManager.getBatteryStats()!![0].timestamp
            // Example: 600000 ms elapsed over 2 percent drained, with 3 percent remaining, gives
            // 600000 / 2 × 3 / 60000 = 15 minutes.
            testProgress.remainingTimeInMin =
                (elapsed / drained * testProgress.remainingSoCToDrain / 60000).toInt()
        }
        testListener.onProgress(testProgress)
    }

    private fun finish(context: Context, startSoc: Int, lastStat: BatteryStat) {
        // Restores the device first, then records the end time and end SoC in the profile's
        // testInfo.
        stopLoad(context)
        val testInfo = profileManager.batteryProfile!!.testInfo!!
        testInfo.endTime = System.currentTimeMillis()
        testInfo.endSoc = lastStat.socLevel.toInt()
        val activityResultInfo =
            DrainTestComputeEngine.computeSohResult(batteryDiagConfig, profileManager)!!
        activityResultInfo.startSoc = startSoc
        activityResultInfo.endSoc = testInfo.endSoc
        // testTime spans the first to the last sample timestamp, not the startTime and endTime
        // recorded in testInfo.
        activityResultInfo.testTime = lastStat.timestamp - testInfo.batteryStats!![0].timestamp
        // The result is attached before writing so the saved JSON includes it. profilePath is set
        // afterwards, so it is not in that file.
        profileManager.batteryProfile!!.activityResultInfo = activityResultInfo
        activityResultInfo.profilePath = profileManager.writeProfileToJson(context)
        testListener.onStateChanged(TestState.COMPLETED, activityResultInfo)
    }

    private fun startLoad(context: Context) {
        val components = batteryDiagConfig.hardwareComponents!!
        if (components.contains(BatteryDiagConfig.HardwareComponent.WHITESCREEN)) {
            // Saves the current brightness settings before forcing maximum brightness, so stopLoad
            // can put them back.
            brightnessMode = HardwareUtil.getScreenBrightnessAutoMode(context)
            brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
            HardwareUtil.setMaxBrightness(context)
        }
        if (components.contains(BatteryDiagConfig.HardwareComponent.FLASHLIGHT)) {
            HardwareUtil.turnOnFlashLight(context)
        }
    }

    private fun stopLoad(context: Context) {
        // The flashlight is turned off even when FLASHLIGHT was not among the selected components.
        HardwareUtil.turnOffFlashLight(context)
        if (batteryDiagConfig.hardwareComponents!!.contains(BatteryDiagConfig.HardwareComponent.WHITESCREEN)) {
            HardwareUtil.setScreenBrightnessValue(brightness, context)
            HardwareUtil.setScreenBrightnessAutoMode(brightnessMode, context)
        }
    }
}
