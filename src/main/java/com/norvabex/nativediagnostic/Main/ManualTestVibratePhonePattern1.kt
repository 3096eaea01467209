package com.norvabex.nativediagnostic.Main

import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Waits the whole total duration, then reports the end only if the test is still vibrating. If
 * isVibrating was cleared meanwhile, nothing is reported.
 */
private suspend fun vibratePhonePatternEnd(totalDuration : Ref.LongRef , test : ManualTest, callBack: TestCallBack) {
    delay(totalDuration.element)
    if (test.isVibrating) {
        // Clearing the flag before the callback keeps this run from reporting onTestEnd a second
        // time.
        test.isVibrating = false
        // Call the listener when vibration is complete
        val testResultDiag = TestResultDiag()
        testResultDiag.resultCode = 8
        callBack.onTestEnd("VibrationTest",testResultDiag)
        DLog.e(ManualTest.TAG, "ON TEST END")
    }
}
