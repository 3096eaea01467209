/*
 * Counts down a test's time limit in one-second ticks, storing the remaining milliseconds on the
 * fragment and showing them as HH:MM:SS. When time runs out, the three audio tests also fire the
 * fragment's own and the session's timeout callbacks, and every test then ends with a TIMEOUT
 * result.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.CountDownTimer
import android.widget.TextView
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import java.text.DecimalFormat

class ManualTesTryFragmentRunTestTimer(millisInFuture: Long,
                                        private val fragment: ManualTesTryFragment,
                                        private val timerText: TextView,
                                        private val currentTest: String,
                                        private val testCallback: TestCallBack?) :
    CountDownTimer(millisInFuture, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        fragment.timeRemaining = millisUntilFinished
        val df = DecimalFormat("00")
        // Example: 3,725,000 ms gives hours 1, minutes 2 and seconds 5, shown as 01:02:05; the %
        // 24 wraps hours past a day.
        val hours = millisUntilFinished / (1000 * 60 * 60) % 24
        val minutes = millisUntilFinished / (1000 * 60) % 60
        val seconds = millisUntilFinished / 1000 % 60
        val timeFormatted = df.format(hours) + ":" + df.format(minutes) + ":" + df.format(seconds)
        timerText.text = timeFormatted
    }

    override fun onFinish() {
        // Finished the timer
        timerText.text = "00:00:00"
        if (currentTest.equals("EarphoneTest", ignoreCase = true) ||
            currentTest.equals("EarpieceTest", ignoreCase = true) ||
            currentTest.equals("SpeakerTest", ignoreCase = true)
        ) {
            if (fragment.isTimeOutInitialized()) {
                fragment.onTimeout.onTimeout()
            }
            if (fragment.sessionViewModel!!.getOnTimerEnd().getValue() != null) {
                (fragment.sessionViewModel!!
                    .getOnTimerEnd().getValue() as BaseFragment.onTimerEnd).onTimeout()
            }
        }
        // Runs for every test, after any timeout callbacks, passing TIMEOUT with code 3.
        fragment.endTest(testCallback!!, "TIMEOUT", 3, currentTest)
    }
}
