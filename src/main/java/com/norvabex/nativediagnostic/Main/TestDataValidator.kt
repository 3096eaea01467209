/*
 * Sets up a new diagnostic session and hands it to the automatic test screen. initValidations
 * picks the check from the global configuration flags and resets the shared session and analysis
 * stores. It then marks the session as initiated, trims the check's automatic test list to what
 * the device can run, and passes the remaining names to AutoTestFragment in its arguments. The
 * activity must be a FragmentActivity, because it is cast to one to replace the fragment
 * container.
 */
package com.norvabex.nativediagnostic.Main

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.autotests.AutoTestFragment
import com.norvabex.nativediagnostic.api.SdkCommunicator
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.util.RemoveTestConditionCheck
import com.norvabex.nativediagnostic.util.StatusUtil

/**
 * Starts a session once the pre-test checks passed: a new session id, the check chosen (quick =
 * verification, hardware = buyer verification, else detailed), cleared results, and the automatic
 * tests of that check that this device can run; then the automatic test screen.
 */
class TestDataValidator(private val activity: Activity) {
    fun initValidations() {
        val globalConfig = GlobalConfig.getInstance()
        val session = NorvaBexTestDiag.getInstance()
        // Seller verification and final verification both count as verification. Buyer
        // verification is tested first in the when below, so it decides the category even when a
        // verification flag is also set.
        val verification = globalConfig._isVerification || globalConfig._isFinalVerify
        session.selectedCategory = when {
            globalConfig._isBuyerVerification -> SdkCommunicator.HARDWAREHEALTHCHECK
            verification -> SdkCommunicator.QUICKHEALTHCHECK
            else -> SdkCommunicator.DEEPHEALTHCHECK
        }
        // The session id is the start time in ms, and it is also written to the log below.
        globalConfig._sessionId = System.currentTimeMillis()
        globalConfig.isResultSubmitted = false
        session.testResult.clear()
        session.autoTestResult.clear()
        session.manualTestResult.clear()
        val testAnalysis = TestAnalysis._getInstance()
        testAnalysis.AutoTestAnalysis.clear()
        testAnalysis.failedAutoTest.clear()
        testAnalysis.manualTestAnalysis = ArrayList()
        session.sessionStatus = if (verification) {
            StatusUtil(StatusUtil.SELLERVERIFICATIONINITIATED, StatusUtil.SELLERVERIFICATIONINITIATEDCODE)
        } else {
            StatusUtil(StatusUtil.DIAGNOSTICSINITIATED, StatusUtil.DIAGNOSTICSINITIATEDCODE)
        }
        TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_INITIATED)

        // Both calls below receive autoTests itself. The names that are logged and passed on are
        // read from this list after those calls return.
        val autoTests = globalConfig.getAutoTestList(session.selectedCategory)
        RemoveTestConditionCheck(activity).removeTestsBasedOnConditions(autoTests, globalConfig)
        cleaningFunctions.removeInvalidAutoTests(autoTests, autoTests.map { it.name })
        DLog.d("TestDataValidator", "Session ${globalConfig._sessionId} ${session.selectedCategory}: ${autoTests.map { it.name }}")

        val autoTestFragment = AutoTestFragment()
        // AutoTestFragment reads this list under AUTO_TESTS when its view is created. An empty
        // list sends it straight to the manual tests.
        autoTestFragment.arguments = Bundle().apply {
            putStringArrayList(AutoTestFragment.AUTO_TESTS, ArrayList(autoTests.map { it.name }))
        }
        (activity as FragmentActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, autoTestFragment)
            .commit()
    }
}
