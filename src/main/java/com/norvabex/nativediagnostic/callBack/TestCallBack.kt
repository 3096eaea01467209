/*
 * Callback given a test's name and result; the empty default body makes overriding optional.
 */
package com.norvabex.nativediagnostic.callBack

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag

interface TestCallBack {
    fun onTestEnd(testName: String?, result: TestResultDiag?) {}

}
