/*
 * Counts a delay down in whole-second steps inside a coroutine. On each step it copies the
 * remaining time into the fragment and a message view, and when the loop ends it shows the retry
 * layout.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.widget.TextView

import com.norvabex.nativediagnostic.logging.DLog

import kotlinx.coroutines.delay

suspend fun countdown(delayMillis: Long,fragment: ManualTesTryFragment, priorMessage: TextView) {
    var remainingTime = delayMillis
    while (remainingTime > 0) {
        fragment.remainingTimeMillis = remainingTime
        DLog.e(ManualTesTryFragment.TAG,"Timer  running remaining time ${remainingTime / 1000} seconds")
        priorMessage.setText("Retry/Fail option will appear in ${remainingTime / 1000} seconds")
        delay(1000) // Wait for 1 second
        // For example, 2500 ms shows 2, 1, then 0 seconds and stops at -500.
        remainingTime -= 1000
        fragment.remainingTimeMillis = remainingTime
    }
    fragment.retryLayoutVisibility.value = true
}
