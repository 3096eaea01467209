/*
 * Runs the automatic test pass of a session one test at a time. onViewCreated reads the names from
 * its arguments and loads the manual test list, and runTest starts the test at position through
 * AutoTest. Each onTestEnd records the result, advances position and, after a short delay on the
 * main thread, starts the next test or finishes. The running flag is the guard shared by these
 * steps: clearing it on finish, quit or destroy makes late results and pending posts do nothing.
 */
package com.norvabex.nativediagnostic.Tests.autotests

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norvabex.nativediagnostic.Main.AutoTest
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag
import com.norvabex.nativediagnostic.Main.cleaningFunctions
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import com.norvabex.nativediagnostic.util.StatusUtil

/**
 * Runs the automatic tests of the session one after another, showing which test runs and how many
 * are left, records each result (failed ones as failed auto tests) and then starts the manual
 * tests. With "skip autotest" set (debug builds) it goes straight to the manual tests.
 */
class AutoTestFragment : BaseFragment() {
    companion object {
        const val AUTO_TESTS = "auto_test_list"
        /**
         * Delay between one result and the start of the next test.
         */
        private const val NEXT_TEST_DELAY = 500L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var autoTests: List<String> = emptyList()
    /**
     * Index of the test being run. It equals autoTests.size once every test has ended.
     */
    private var position = 0
    private var running = false
    private lateinit var countText: TextView
    private lateinit var progressText: TextView
    private lateinit var remainingText: TextView
    private lateinit var doneImage: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_auto_test, container, false)
        countText = view.findViewById(R.id.auto_test_count)
        progressText = view.findViewById(R.id.autotest_progress_message)
        remainingText = view.findViewById(R.id.autotest_remaining_message)
        doneImage = view.findViewById(R.id.autotest_successimg_with_testt_remaining)
        view.findViewById<Button>(R.id.cancel_auto_test).setOnClickListener { handleBackPress() }
        (activity as? MainActivity)?.setActionBarText(getString(R.string.auto_tests_title))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view recreated on the same instance finds running still true and does not start the
        // tests again.
        if (running) return
        running = true
        // A missing list counts as empty.
        autoTests = requireArguments().getStringArrayList(AUTO_TESTS) ?: emptyList()
        // Filled before any auto test runs, so the list is ready when startManualTests runs.
        selectedManualTests.clear()
        selectedManualTests.addAll(globalConfig.getManualTestList(NorvaBexTestDiag.getInstance().selectedCategory))
        // For example, a list trimmed to nothing by TestDataValidator finishes at once and shows
        // 0/0.
        if (globalConfig.isSkipAutotest || autoTests.isEmpty()) {
            finishAutoTests()
            return
        }
        TestLog.d("------------------------------ Auto Tests Started -------------------------------")
        NorvaBexTestDiag.getInstance().sessionStatus = if (globalConfig._isVerification) {
            StatusUtil(StatusUtil.SELLERAUTOTESTRUNNING, StatusUtil.SELLERVERIFICATIONAUTOTESTCODE)
        } else {
            StatusUtil(StatusUtil.DIAGNOSTICSAUTOTESTRUNNING, StatusUtil.DIAGNOSTICSAUTOTESTCODE)
        }
        TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_AUTO_TEST_RUNNING)
        runTest()
    }

    private fun runTest() {
        // position is below autoTests.size here. onViewCreated only calls this with a non-empty
        // list, and the posted step checks the bound first.
        val testName = autoTests[position]
        showProgress(testName)
        val testInfo = TestInfo(testName, getDisplayName(testName))
        testInfo.testStartTime = getTimeStamp()
        AutoTest.getInstance(currentActivity).performTest(testName, object : TestListener {
            override fun onTestStart() {}

            override fun onTestEnd(testResultDiag: TestResultDiag) {
                // A result that arrives after quit or destroy is dropped without being recorded.
                if (!running) return
                recordResult(testInfo, testResultDiag)
                // Incremented before the delay, so the posted step sees the next index.
                position++
                mainHandler.postDelayed({
                    // Checked again, because the user can quit during the delay.
                    if (!running) return@postDelayed
                    if (position < autoTests.size) runTest() else finishAutoTests()
                }, NEXT_TEST_DELAY)
            }
        })
    }

    private fun recordResult(testInfo: TestInfo, result: TestResultDiag) {
        // Any code other than RESULT_PASS counts as FAIL.
        val passed = result.resultCode == TestResultDiag.RESULT_PASS
        testInfo.testResult = if (passed) "PASS" else "FAIL"
        testInfo.testEndTime = getTimeStamp()
        // Keyed by test name, so a name that runs twice keeps only its last result.
        NorvaBexTestDiag.getInstance().autoTestResult[testInfo.name] = testInfo
        val analysis = TestAnalysis._getInstance()
        cleaningFunctions.addItemToAutoTestList(testInfo.name, testInfo.testResult, 0, testInfo.testEndTime, analysis)
        if (!passed) analysis.addFailedAutoTest(testInfo.name)
        TestLog.d("Auto test ${testInfo.name}: ${testInfo.testResult} ${result.resultDescription ?: ""}")
    }

    private fun showProgress(testName: String) {
        // For example, the second of five tests shows 2/5 and 4 left.
        countText.text = "${position + 1}/${autoTests.size}"
        progressText.text = getDisplayName(testName)
        remainingText.text = "${autoTests.size - position} ${getString(R.string.autotests)}"
    }

    private fun finishAutoTests() {
        // Cleared first, so onDestroy does not cancel AutoTest after a normal finish.
        running = false
        countText.text = "${autoTests.size}/${autoTests.size}"
        progressText.text = getString(R.string.auto_tests_completed)
        remainingText.visibility = View.GONE
        doneImage.visibility = View.VISIBLE
        NorvaBexTestDiag.getInstance().sessionStatus = if (globalConfig._isVerification) {
            StatusUtil(StatusUtil.SELLERAUTOTESTCOMPLETED, StatusUtil.SELLERVERIFICATIONAUTOTESTCOMPLETEDCODE)
        } else {
            StatusUtil(StatusUtil.DIAGNOSTICSAUTOTESTCOMPLETED, StatusUtil.DIAGNOSTICSAUTOTESTCOMPLETEDCODE)
        }
        TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_AUTO_TEST_COMPLETED)
        startManualTests()
    }

    /** Back or Cancel: asks whether to quit; quitting stops the tests and closes the session. */
    override fun handleBackPress() {
        // The tests keep running while the dialog shows. Only confirming stops them.
        showQuitDialog(currentActivity) {
            running = false
            AutoTest.getInstance(currentActivity).cancel()
            currentActivity.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a pass that is still running is cancelled. mainHandler is emptied either way, so no
        // posted step runs after destroy.
        if (running) {
            running = false
            AutoTest.getInstance(currentActivity).cancel()
        }
        mainHandler.removeCallbacksAndMessages(null)
    }
}
