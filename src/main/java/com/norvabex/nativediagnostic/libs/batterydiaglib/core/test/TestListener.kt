/*
 * Callback contract for a diagnostic test: state changes with an optional result, progress updates
 * and errors.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo

interface TestListener {
    fun onStateChanged(testState: TestState, activityResultInfo: ActivityResultInfo?)
    fun onProgress(testProgress: TestProgress)
    fun onError(exc: Exception)
}
