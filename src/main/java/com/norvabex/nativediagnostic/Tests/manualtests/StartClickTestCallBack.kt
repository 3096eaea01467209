/*
 * Handles every result the diagnostic engine reports for a test started from one list row, and
 * drives that row's views from the result code. The constructor keeps the row's progress bar,
 * messages, layouts, eight number buttons and timer so that each code branch can show or hide them
 * and pass them on to the fragment's helpers. A timeout (code 3) builds and shows the fragment's
 * timeout popup. Its retry and fail buttons call the companion functions `onRetryClick` and
 * `endFailedTest`. Retry restarts the test, or for VibrationTest a countdown, and then the
 * 30-second test timer.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.CustomRecyclerview
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class StartClickTestCallBack(
    private val fragment: ManualTesTryFragment,
    private val progressBar: ProgressBar,
    private val position: Int,
    private val testDescription: TextView,
    private val recyclerView: CustomRecyclerview,
    private val priorMessage: TextView,
    private val retryLayout: LinearLayout,
    private val numLayout1: LinearLayout,
    private val numLayout2: LinearLayout,
    private val viewOne: Button,
    private val viewTwo: Button,
    private val viewThree: Button,
    private val viewFour: Button,
    private val viewFive: Button,
    private val viewSix: Button,
    private val viewSeven: Button,
    private val viewEight: Button,
    private val completeNumsLayout: LinearLayout,
    private val timerText: TextView,
    private val keyLayout: RecyclerView,
    private val mainLayout: LinearLayout

) : TestCallBack {

    /**
     * The ACCESS_DENIED update runs first, and the code switch still runs after it. A null result
     * has a null code, so it falls to the `else` branch at the end, the same as any code that is
     * not listed.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super.onTestEnd(testName, result)
        DLog.d(
            "TestCallBack",
            "result:" + result + "Message:" + result?.resultCode
        )
        if ("ACCESS_DENIED".equals(result?.resultDescription, true)) {
            result?.resultDescription?.let {
                if (testName != null) {
                    fragment.manualTest!!.updateTestResult(testName, it, false)
                }
            }
        }
        when (result?.resultCode) {
            // Code 0 records PASS through `manualTest` only for the five listed names, while
            // HardKeysTest goes through `addTestResult` for its row. For any other name a pass
            // only logs and clears the running status.
            0 -> {
                DLog.d(ManualTesTryFragment.TAG, "$testName: TEST PASSED")

                fragment.sessionViewModel?.setTestStatus(false)
                when (testName) {
                    "WifiHardwaretest",
                    "VibrationTest",
                    "USBManualConnectionTest",
                    "BluetoothManualTest",
                    "BluetoothToggleTest" ->
                    {  fragment.manualTest!!.updateTestResult(testName, "PASS", false)
                    progressBar?.visibility = View.GONE}

                    "HardKeysTest" -> {
                        fragment.addTestResult("PASS", position, testName, fragment.adapter)
                    }
                }
            }

            // Unlike a pass, a failure is recorded for any non-null test name.
            1 -> {
                DLog.d(ManualTesTryFragment.TAG, "$testName: TEST FAILED")
                fragment.sessionViewModel?.setTestStatus(false)
                if (testName != null) {
                    fragment.manualTest!!.updateTestResult(testName, "FAIL", false)
                }
                progressBar?.visibility = View.GONE

            }

            // Code 3 hides any showcase overlay before it builds the timeout popup. The popup's
            // retry lambda hands this row's views to `onRetryClick`, and its fail lambda calls
            // `endFailedTest`.
            3 -> {
                DLog.d(ManualTesTryFragment.TAG, "$testName: TIMEOUT RUNNING")

                if (fragment.showcaseViewBuilder != null) {
                    fragment.showcaseViewBuilder!!.hide()
                }

                fragment.timeoutDialog = testName?.let {
                    fragment.showTimeOutPopup(
                        it,
                        fragment.requireActivity(),
                        { view ->
                            onRetryClick(
                                it, fragment, priorMessage, testDescription, timerText,
                                viewOne, viewTwo, viewThree, viewFour,
                                viewFive, viewSix, viewSeven, viewEight, mainLayout,
                                retryLayout, numLayout1, numLayout2, view
                            )
                        },
                        fail = { view ->
                            endFailedTest(it, fragment, view)
                        }
                    )
                }
                fragment.timeoutDialog!!.show()
            }

            // for VibrationTest, EarphoneTest and EarpieceTest the message below the name view is shown
            8 -> {
                //RUNNING
                DLog.d(ManualTesTryFragment.TAG, "$testName Case 8 running")
                // `postValue` and `View.post` queue their updates on the main thread, so this
                // branch does not depend on the thread it is called from.
                fragment.sessionViewModel?.testStatus?.postValue(true)
                testDescription.post {
                    testDescription.visibility = View.VISIBLE
                }
                when (testName) {

                    // hide the camera flash test message

                    "FrontFlashTest", "CameraFlashTest" -> {

                        priorMessage.post { priorMessage.visibility = View.GONE }

                        fragment.inputLayout(
                            position,
                            progressBar,
                            retryLayout,
                            numLayout1,
                            numLayout2,
                            priorMessage,
                            false,
                            testName,
                            viewOne,
                            viewTwo,
                            viewThree,
                            viewFour,
                            viewFive,
                            viewSix,
                            viewSeven,
                            viewEight
                        )

                    }

                    // Vibration Test
                    "VibrationTest" -> {

                        // VibrationTest centres its row and marks the test completed.
                        // `isVibrationCompleted` is set to true here and set back to false by
                        // `onRetryClick`.
                        fragment.adapter.scrollToPositionAndCenter(recyclerView, position)

                        fragment.sessionViewModel!!.setIsTestCompleted(true)
                        fragment.isVibrationCompleted = true
                        priorMessage.visibility = View.GONE

                        fragment.inputLayout(
                            position,
                            progressBar,
                            retryLayout,
                            numLayout1,
                            numLayout2,
                            priorMessage,
                            false,
                            testName,
                            viewOne,
                            viewTwo,
                            viewThree,
                            viewFour,
                            viewFive,
                            viewSix,
                            viewSeven,
                            viewEight
                        )

                    }
                    "CallTest" -> {

                        // CallTest does not call `inputLayout`. It records itself as the current
                        // manual test and refreshes the whole adapter rather than a single row.
                        progressBar?.visibility = View.GONE
                        fragment.sessionViewModel!!.setCurrentTestManual("CallTest")
                        fragment.adapter!!.notifyDataSetChanged()

                    }


                    else -> {

                        // Tutorials are skipped on a retry. Each of the three tests clears its own
                        // one-time flag after its tutorial starts, so that tutorial is shown at
                        // most once while the flag stays false. A null name matches none of these
                        // comparisons.
                        if (!fragment.globalConfig.isRetry)
                        {
                            if (testName.equals("EarpieceTest", true)) {
                                if (fragment.globalConfig._earpieceOneTime) {
                                    if (testName != null) {
                                        fragment.startTutorial(testName, completeNumsLayout)
                                    }
                                    fragment.globalConfig.set_earpieceOneTime(false)
                                }

                            } else if (testName.equals("EarphoneTest", true)) {
                                if (fragment.globalConfig._earphoneTestOneTime) {
                                    if (testName != null) {
                                        fragment.startTutorial(testName, completeNumsLayout)
                                    }
                                    fragment.globalConfig.set_earphoneTestOneTime(false)
                                }

                            } else if (testName.equals("SpeakerTest", true)) {
                                if (fragment.globalConfig._speakerTestOneTime) {
                                    if (testName != null) {
                                        fragment.startTutorial(testName, completeNumsLayout)
                                    }
                                    fragment.globalConfig.set_speakerTestOneTime(false)
                                }
                            }
                        }

                        if (testName != null) {
                            fragment.inputLayout(
                                position,
                                progressBar,
                                retryLayout,
                                numLayout1,
                                numLayout2,
                                priorMessage,
                                true,
                                testName,
                                viewOne,
                                viewTwo,
                                viewThree,
                                viewFour,
                                viewFive,
                                viewSix,
                                viewSeven,
                                viewEight
                            )
                        }

                    }
                }

            }

            // Code 102 only shows the vibration-intensity toast. It does not rerun or record
            // anything.
            102 -> {
                Toast.makeText(
                    fragment.activity,
                    fragment.resources.getString(R.string.increase_vibration_intensity),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Code 101 shows the same toast and then reruns the test. The rerun reports to the
            // fragment's shared `testCallBack`, not to this instance.
            101 -> {
                Toast.makeText(
                    fragment.activity,
                    fragment.resources.getString(R.string.increase_vibration_intensity),
                    Toast.LENGTH_SHORT
                ).show()
                if (testName != null)
                    fragment.manualTest!!.performTest(
                        testName,
                        fragment.testCallBack!!,
                        fragment.sessionViewModel!!
                    )
            }

            // Code 11 (pause) puts the row back in its idle state. It re-enables list scrolling,
            // hides the timer, key, retry and number layouts, shows `mainLayout`, and clears the
            // number buttons.
            11 -> {
                DLog.d(ManualTesTryFragment.TAG, "on Result Paused")
                if (fragment.showcaseViewBuilder != null) {
                    fragment.showcaseViewBuilder!!.hide()
                }
                fragment.sessionViewModel?.setIsTestCompleted(false)
                recyclerView.setScrollingEnabled(true)
                priorMessage.visibility = View.GONE

                progressBar?.visibility = View.GONE
                timerText.visibility = View.GONE
                retryLayout.visibility = View.GONE
                keyLayout.visibility = View.GONE
                numLayout1.visibility = View.GONE
                numLayout2.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE

                if (testName != null) {
                    fragment.clearNumbers(
                        testName,
                        viewOne,
                        viewTwo,
                        viewThree,
                        viewFour,
                        viewFive,
                        viewSix,
                        viewSeven,
                        viewEight
                    )
                }
            }

            else -> {
                // This branch catches unlisted codes and null results. It shows the input layout
                // with `true` as the seventh argument, like the generic running case.
                DLog.d("ManualTest", "default1")
                if (testName != null) {
                    fragment.inputLayout(
                        position,
                        progressBar,
                        retryLayout,
                        numLayout1,
                        numLayout2,
                        priorMessage,
                        true,
                        testName,
                        viewOne,
                        viewTwo,
                        viewThree,
                        viewFour,
                        viewFive,
                        viewSix,
                        viewSeven,
                        viewEight
                    )
                }

            }
        }
    }

    /**
     * These functions take every view as a parameter, so the popup lambdas in the code 3 branch
     * can call them with the views of the row that timed out.
     */
    companion object{
//        call retry click event.
        internal fun onRetryClick(
            testName: String,
            fragment: ManualTesTryFragment,
            priorMessage: TextView,
            testDescription: TextView,
            timerText: TextView,
            viewOne: Button,
            viewTwo: Button,
            viewThree: Button,
            viewFour: Button,
            viewFive: Button,
            viewSix: Button,
            viewSeven: Button,
            viewEight: Button,
            mainLayout: LinearLayout,
            retryLayout: LinearLayout,
            numLayout1: LinearLayout,
            numLayout2: LinearLayout,
            view: View?
        ) {

            // The progress bar is shown again for every test except HardKeysTest, compared without
            // regard to case.
            if(!testName.equals("HardKeysTest",true))
            {
                fragment.progressBar!!.visibility = View.VISIBLE
            }


            // Only VibrationTest is compared without regard to case. The other names must match
            // exactly, so for example "calltest" skips this block and is not rerun here. The two
            // strings are looked up through `getResourceID` with selectors 5 and 4.
            if (testName.equals("VibrationTest", true)
                || testName.equals("EarpieceTest")
                || testName.equals("EarphoneTest")
                || testName.equals("CameraFlashTest")
                || testName.equals("SpeakerTest")
                || testName.equals("FrontFlashTest")
                || testName.equals("CallTest")
            ) {
                priorMessage.visibility = View.VISIBLE
                testDescription.visibility = View.GONE
                fragment.isVibrationCompleted = false
                testDescription.text = fragment.getString(fragment.getResourceID(testName, 5))
                priorMessage.text = fragment.getString(fragment.getResourceID(testName, 4))

                // Any running countdown is cancelled first, so a retry never leaves two countdowns
                // running. VibrationTest starts a 3000 ms countdown instead of calling
                // `performTest` directly, while the other listed tests rerun at once.
                fragment.countdownJob?.cancel()
                fragment.countdownJob = null
                if (testName.equals("VibrationTest", true)) {
                    priorMessage.visibility = View.VISIBLE
                    fragment.startCountDownTimer(3000)
                } else {
                    fragment.manualTest!!.performTest(
                        testName,
                        fragment.testCallBack!!,
                        fragment.sessionViewModel!!
                    )
                }
            }
            // These steps run for every test name, even those outside the list above. Completion
            // is reset, a 30000 ms test timer starts on `timerText`, the number buttons are
            // cleared, and the retry, number and main layouts are hidden.
            fragment.sessionViewModel!!.setIsTestCompleted(false)
            fragment.runTestTimer(timerText, 30000, fragment.testCallBack, testName)
            fragment.clearNumbers(
                testName,
                viewOne,
                viewTwo,
                viewThree,
                viewFour,
                viewFive,
                viewSix,
                viewSeven,
                viewEight
            )
            mainLayout.visibility = View.GONE
            retryLayout.visibility = View.GONE
            numLayout1.visibility = View.GONE
            numLayout2.visibility = View.GONE

        }

        // call failed button click event
        private fun endFailedTest(testName: String, fragment: ManualTesTryFragment, view: View?) {

            // CallTest first replaces the current manual test with the literal "TestName". Then
            // every test is ended as FAIL with code 1 through the fragment's shared callback.
            if(testName.equals("CallTest", true)){
                fragment.sessionViewModel!!.setCurrentTestManual("TestName")
            }
            fragment.endTest(
                fragment.testCallBack!!,
                "FAIL",
                1,
                testName
            )

        }
    }

}
