/*
 * Turns a diagnostic test result into the state of one row in the manual test list. Code 0 or 1
 * records PASS or FAIL for the row at `position`, and code 8 marks the session as running and
 * refreshes that row. After that, and whatever the code was, an ACCESS_DENIED or TIMEOUT
 * description is also written to the manual test result.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class StartClickResultCallBack(private val fragment: ManualTesTryFragment,
    private val position: Int
) : TestCallBack


{
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super.onTestEnd(testName, result)
        DLog.d("TestCallBack2", "result:" + result + "Message:" + result?.resultCode + testName)
        // A null result gives a null code, which matches no branch, so nothing is recorded here.
        when (result?.resultCode) {

             0->{
                 testName?.let { fragment.addTestResult("PASS",position, it,fragment.adapter) }
             }
            1->{
                testName?.let { fragment.addTestResult("FAIL",position,it,fragment.adapter) }
            }
            8->{
                fragment.sessionViewModel?.setTestStatus(true)
                fragment.adapter!!.notifyCurrentItemChanged(position)

            }
        }

        // The description is compared without regard to case, so "timeout" matches as well.
        if("ACCESS_DENIED".equals(result?.resultDescription,true)||"TIMEOUT".equals(result?.resultDescription,true)) {
            result?.resultDescription?.let {
                if (testName != null) {
                    fragment.manualTest!!.updateTestResult(testName, it, false)
                }
            }
        }
    }
}
