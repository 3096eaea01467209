package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.CountDownTimer

import androidx.lifecycle.Lifecycle

import com.norvabex.nativediagnostic.logging.DLog

class ManualTestCountDownTimer(
    millisInFuture: Long,
    private val fragment: ManualTesTryFragment,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 2500 ms gives 2 and the text shows 3; the +1 makes the
        // count read 3, 2, 1.
        val secondsRemaining = (millisUntilFinished / 1000) % 60
        DLog.e(ManualTesTryFragment.TAG,"COUNTDOWN$secondsRemaining")
        // Update your UI with the remaining time
        fragment.priorMessage?.text = ("Vibration starts in " + (secondsRemaining+1) + "....")
    }

    override fun onFinish() {
        // Check if the fragment's lifecycle is at least in the RESUMED state
        if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Update the UI after the countdown is finished
            fragment.priorMessage?.text = fragment.getString(fragment.getResourceID("VibrationTest", 4))
            fragment.manualTest!!.performTest(
                fragment.mManualTestName!!,
                fragment.testCallBack!!,
                fragment.sessionViewModel!!
            )
        }
    }
}
