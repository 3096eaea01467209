/*
 * Counts down a camera test in one-second ticks and drives the fragment's UI from each tick. On
 * every tick it stores the time left back into the fragment and shows it as mm:ss. It enables the
 * record button two seconds in and disables it with five seconds left. When time runs out, it
 * releases the camera and asks whether to retry or fail.
 */
package com.norvabex.nativediagnostic.Main

import android.os.CountDownTimer
import android.util.Log

class CameraCountDownTimer(
    private val fragment: CameraVideoTestFragment,
    private val initialDuration: Long,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000) {


    override fun onTick(millisUntilFinished: Long) {
        // Stored so a paused timer can later resume from this remaining time; on resume
        // initialDuration is that remainder, so 20000 ms left enables the button at 18 s.
        fragment.TOTAL_TEST_DURATION = millisUntilFinished
        val secondsRemaining = millisUntilFinished / 1000
        fragment.timerTextView.text = String.format("%02d:%02d", (secondsRemaining / 60), (secondsRemaining % 60))
        Log.d(fragment.TAG, "Countdown timer tick: $secondsRemaining seconds left")
        // Example: 30000 ms gives 30 - 2 = 28, so the button enables at 28 seconds left.
        // Durations over 59 s follow the same rule.
        if (secondsRemaining == initialDuration / 1000 - 2) {
            Log.d(fragment.TAG, "2 second passed. Enabling the record button.")
            fragment.recordButton.isEnabled = true
            fragment.recordButton.isClickable = true
        }
        if(secondsRemaining==5L){
            Log.d(fragment.TAG, "Only 5 seconds remaining!")
            fragment.recordButton.isEnabled = false
            fragment.recordButton.isClickable = false
        }
    }

    override fun onFinish() {
        fragment.releaseResources()
        fragment.showRetryOrFailDialog()
        Log.d(fragment.TAG, "Countdown timer finished")
    }
}
