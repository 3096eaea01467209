/*
 * Callback that receives a map of test results once diagnostics finish.
 */
package com.norvabex.nativediagnostic.callBack

import java.util.HashMap

interface DiagnosticsCompletedListener {
    fun onDiagnosticsCompleted(testResultMap: HashMap<String,Any>)
}
