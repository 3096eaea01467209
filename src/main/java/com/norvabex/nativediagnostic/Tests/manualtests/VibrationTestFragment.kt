/*
 * Runs a manual vibration test. onCreate starts it at once and checks the VIBRATE permission,
 * asking through the activity-result launcher when it is missing. It then picks a pulse count,
 * stores it with TestResultDiag.setTestAdditionalInfo, and plays that many 2000 ms on, 1250 ms off
 * pulses. A handler callback delayed by the pattern's length reports completion. onPause instead
 * cancels the vibration and pending callbacks and reports the pause. vibrationStartTime and
 * totalDuration are kept in fields so onResume can work out how much of the pattern is left.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog

import java.util.Random
import java.util.Timer

import kotlin.math.max

/**
 * Vibrates a random 1 to 4 pulses and stores the count as additional info. Result codes: 8 when
 * the pattern finishes, 11 when paused, 1 with no vibrator or a denied permission.
 */
class VibrationTestFragment : BaseFragment() {
    /**
     * Taken from the session view model in onCreate; endTest dereferences it with !!, so it must
     * be set before any result is reported.
     */
    private var callback: TestCallBack? = null
    private var timer: Timer? = null
    private val testResult = TestResultDiag()
    private var vibrator: Vibrator? = null
    /**
     * Once true, vibratePhonePattern no longer posts the completion callback, so a paused run
     * cannot also report code 8.
     */
    private var testPaused = false
    /**
     * Kept so a resumed run replays the same pulse count that was stored as additional info.
     */
    private var randomNumber = 0
    private var vibrationInProgress = false
    /**
     * Start of the whole pattern in wall-clock milliseconds, moved back by the elapsed time on a
     * replay so later elapsed calculations still count from the first start.
     */
    private var vibrationStartTime: Long = 0
    private var totalDuration: Long = 0
    var handler: Handler? = Handler()

    companion object {
        private val TAG = VibrationTestFragment::class.java.simpleName
        const val TEST_NAME = "VibrationTest"
        private const val MY_PERMISSIONS_REQUEST_VIBRATE = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = sessionViewModel!!.getTestCallBack().value
        setActivity(activity)
        // Called from onCreate, so the permission check and vibration begin before the fragment is
        // resumed.
        startTest()
    }

    override fun onResume() {
        super.onResume()
        if (vibrationInProgress) {
            val currentTime = System.currentTimeMillis()
            val elapsedTime = currentTime - vibrationStartTime
            // For example, with 3 pulses the total is 9750 ms; if 4000 ms have passed, the pattern
            // is started again with a 5750 ms completion delay.
            if (elapsedTime < totalDuration) {
                vibratePhonePattern(activity, randomNumber, elapsedTime)
            } else {
                vibrationInProgress = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (vibrator != null && vibrationInProgress) {
            vibrationInProgress = false
            testPaused = true
            // Reported before the vibrator and handler are stopped.
            testResult.resultCode = 11
            endTest(testResult)
            vibrator!!.cancel()
            if (handler != null) {
                // Passing null removes every pending callback and message, including the delayed
                // completion report.
                handler!!.removeCallbacksAndMessages(null)
            }
        }
    }

    private fun endTest(testResult: TestResultDiag) {
        endTest(callback!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
    }

    fun startTest() {
        checkPermissions()
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.VIBRATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            requestPermissionLauncher.launch(Manifest.permission.VIBRATE)
        } else {
            // Permission has already been granted
            startVibration()
        }
    }


    private fun startVibration() {
        DLog.d(TAG, "performTest case VIBRATIONTEST : VibrationTest")
        try {
            // Each of 1 to 4 is equally likely, since the index is uniform over the array.
            randomNumber = getRandomNumberFromArray(intArrayOf(1, 2, 3, 4))
            TestResultDiag.setTestAdditionalInfo(randomNumber.toString())
            vibratePhonePattern(activity, randomNumber, 0)
        } catch (e: Exception) {
            TestLog.d("VibrationTest Error: " + e.message)
            DLog.e(TAG, "Exception:" + e.message)
        }
    }

    private fun vibratePhonePattern(
        context: Context?,
        numberOfTimes: Int,
        elapsedTime: Long
    ) {
        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator != null && vibrator!!.hasVibrator()) {
            val vibrationDuration: Long = 2000 // ON duration
            val pauseDuration: Long = 1250 // OFF duration
            // The layout is a leading 0 ms wait, then one on/off pair per pulse. For 2 pulses it
            // is [0, 2000, 1250, 2000, 1250]: length 5 and total 6500 ms.
            val pattern = LongArray(numberOfTimes * 2 + 1)
            pattern[0] = 0
            var index = 1
            var i = 0
            while (i < numberOfTimes) {
                pattern[index++] = vibrationDuration
                pattern[index++] = pauseDuration
                i++
            }
            totalDuration = 0
            for (duration in pattern) {
                totalDuration += duration
            }
            // Clamped at 0, so an elapsed time past the total gives an immediate completion
            // callback instead of a negative delay.
            val remainingTime = max(0.0, (totalDuration - elapsedTime).toDouble()).toLong()
            vibrationStartTime = System.currentTimeMillis() - elapsedTime
            // A repeat index of -1 plays the waveform once. The waveform always starts from its
            // first step; only the completion delay accounts for elapsed time.
            val vibrationEffect = VibrationEffect.createWaveform(pattern, -1)
            // From API 33 the effect is played with alarm usage attributes; older versions use the
            // raw pattern overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val attributes = VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_ALARM)
                    .build()
                vibrator!!.vibrate(vibrationEffect, attributes)
            } else {
                vibrator!!.vibrate(pattern, -1)
            }
            vibrationInProgress = true
            if (!testPaused) {
                // Posted on the handler created with the fragment, and removed by onPause if the
                // fragment pauses first.
                handler!!.postDelayed({
                    vibrationInProgress = false
                    testResult.resultCode = 8
                    endTest(testResult)
                }, remainingTime)
            }
        } else {
            // A device without a vibrator reports code 1 at once and never sets
            // vibrationInProgress.
            testResult.resultCode = 1
            endTest(testResult)
        }
    }

    /**
     * Handles the user's response to the system permission dialog.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Permission is granted
                startVibration()
            } else {
                Toast.makeText(
                    activity,
                    "Permission denied to vibrate device", Toast.LENGTH_SHORT
                ).show() // Permission denied
                testResult.resultCode = 1
                endTest(testResult)
            }
        }

    /**
     * Returns one element chosen uniformly. An empty array makes nextInt throw
     * IllegalArgumentException.
     */
    fun getRandomNumberFromArray(numbers: IntArray): Int {
        return numbers[Random().nextInt(numbers.size)]
    }
}
