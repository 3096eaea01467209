/*
 * Mutable holder of drain progress counts and remaining minutes, passed to onProgress.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

class TestProgress {
    var remainingSoCToDrain : Int = 0
    var remainingTimeInMin : Int = 0
    var totalSoCToDrain : Int = 0
}
