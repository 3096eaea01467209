/*
 * Receives a time and an acceleration reading, each possibly null.
 */
package com.norvabex.nativediagnostic.Tests.VibrationUtilities

interface DataPassListener {
    fun onDataPass(time: Double?, accel: Double?)
}
