/*
 * Handles the Start tap on a manual-test row and the Retry tap of a timed row, sharing state
 * through fields on the fragment rather than return values. onStartClick records the row's
 * position, name and views on the fragment, stamps the start time and checks permission before
 * doing anything else. Tests outside the when list run at once with a StartClickResultCallBack.
 * The listed tests get a StartClickTestCallBack built from every row view, a 30000 row timer,
 * Retry and Fail handlers and then performTest. handleClick in the companion reuses
 * fragment.testCallBack, so it expects onStartClick to have run for the same row first.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.cleaningFunctions
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.CustomRecyclerview
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.util.UtilDiag

/**
 * Called by the adapter for each Start tap; it keeps the fragment for shared state and the test
 * list so scrolling can be locked while a timed test runs.
 */
class ManualTesTryStartListener internal constructor(
    private val fragment: ManualTesTryFragment,
    private val mRecyclerview: CustomRecyclerview
) : ManualTestTryAdapter.onStartClicked {

    /**
     * Receives the tapped row's test name and position plus each row view that the chosen flow may
     * show, hide or wire to listeners.
     */
    override fun onStartClick(
        testName: String, position: Int, mPriorMessage: TextView,
        countdownTimer: TextView,
        chkHardKeyTestRcView: androidx.recyclerview.widget.RecyclerView,
        retryLayout: LinearLayout,
        retryBtn: Button,
        failBtn: Button,
        earPhoneBack: LinearLayout,
        progressBar: ProgressBar,
        numLayout1: LinearLayout,
        numLayout2: LinearLayout,
        one: Button,
        two: Button,
        three: Button,
        four: Button,
        five: Button,
        six: Button,
        seven: Button,
        eight: Button,
        completeLayout: LinearLayout,
        mTestDiscription: TextView
    ) {
        // These fields are written before any branch, so the fragment's other methods see this row
        // as the current one even when the test is later refused.
        fragment.currentPosition = position
        fragment.mManualTestName = testName
        fragment.progressBar = progressBar
        // The !! throws if the session view model is not set yet, while the next line uses ?. and
        // would skip quietly instead.
        fragment.sessionViewModel!!.setLastManualTest(testName)
        fragment.sessionViewModel?.setIsTestCompleted(false)
        fragment.mainLayoutCard = earPhoneBack
        fragment.priorMessage = mPriorMessage
        // The start time is stamped before the permission check, so it is set even when the test
        // never runs.
        TestAnalysis._getInstance().start_time = cleaningFunctions.getTimeStamp()
        TestLog.d("------------------Test Started : $testName---------------------")

        try {
            // Only the two flash tests can raise the epilepsy warning, and only when
            // UtilDiag.showEpilepsyPopUp returns true; showing it does not stop this method, so
            // the start continues below.
            if (fragment.mManualTestName.equals(
                    "FrontFlashTest",
                    ignoreCase = true
                ) || fragment.mManualTestName.equals(
                    "CameraFlashTest",
                    ignoreCase = true
                )
            ) {
                if (UtilDiag.showEpilepsyPopUp()) {
                    fragment.showWarning(3)
                }
            }
        } catch (e: Exception) {
            // Any exception from the warning check is logged and swallowed, so the test start goes
            // on.
            DLog.e(e.toString())
        }
        // When permissionStatusCheck returns false, nothing further runs; the fields set above
        // stay on the fragment.
        if (this@ManualTesTryStartListener.fragment.permissionStatusCheck(testName)) {
            // Timed tests continue below; every other test is run directly here.
            when (testName) {
                "WifiHardwaretest" -> {}
                "CameraFlashTest" -> {}
                "VibrationTest" -> {}
                "SpeakerTest" -> {}
                "CallTest" -> {}
                "BluetoothManualTest" -> {}


                "EarphoneTest" -> {}
                "BluetoothToggleTest" -> {}
                "FrontFlashTest" -> {}

                "EarpieceTest" -> {}

                "HardKeysTest" -> {}
                else -> {


                    // A non-timed row hides its countdown, progress bar, number pads and retry
                    // row, and shows earPhoneBack in their place.
                    DLog.d(ManualTesTryFragment.TAG, "$testName Non Loader Test Running")
                    countdownTimer.visibility = View.GONE
                    earPhoneBack.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    numLayout1.visibility = View.GONE
                    retryLayout.visibility = View.GONE
                    numLayout2.visibility = View.GONE
                    // Non-timed tests report through StartClickResultCallBack. The timed setup
                    // further down is never reached for them because of the return at the end of
                    // this branch.
                    fragment.testCallBack = StartClickResultCallBack(fragment, position)



                    // The adapter is scrolled to this row before the test is started.
                    fragment.setAdapterScrollPosition(position)

                    // Mic tests run only when no Bluetooth headphone is connected; otherwise
                    // nothing is started and no result is written by this method.
                    if (testName.equals("Mic2Test", ignoreCase = true) || testName.equals(
                            "MicTest", ignoreCase = true
                        )
                    ) {
                        if (!fragment.checkBluetoothHeadphoneConnected()) {
                            fragment.manualTest!!.performTest(
                                testName,
                                fragment.testCallBack,
                                fragment.sessionViewModel!!
                            )
                        }
                    } else if (testName.equals(
                            "EarphoneJackTest",
                            ignoreCase = true
                        )
                    ) {
                        // When globalConfig.earPhoneTestResult is already true, PASS is written
                        // without running the test and a short toast is shown; only a false flag
                        // leads to performTest.
                        if (fragment.globalConfig.earPhoneTestResult) {
                            fragment.manualTest!!.updateTestResult(testName, "PASS", false)
                            DLog.e(
                                "EARPHONEJACK",
                                "pass2" + fragment.globalConfig.earPhoneTestResult
                            )
                            Toast.makeText(fragment.activity, R.string.earjack_passed, Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            fragment.manualTest!!.performTest(
                                testName,
                                fragment.testCallBack,
                                fragment.sessionViewModel!!
                            )
                        }
                    } else if (testName.equals("HardKeysTest", ignoreCase = true)) {
                        chkHardKeyTestRcView.visibility = View.VISIBLE
                        fragment.manualTest!!.setHardKeyRecyclerview(chkHardKeyTestRcView)
                        fragment.manualTest!!.performTest(
                            testName,
                            fragment.testCallBack,
                            fragment.sessionViewModel!!
                        )
                    } else {
                        fragment.manualTest!!.performTest(
                            testName,
                            fragment.testCallBack,
                            fragment.sessionViewModel!!
                        )
                    }
                    return
                }
            }

            // Tutorials are only considered when globalConfig.isRetry is false, and each of the
            // three audio tests opens one only while its own one-time flag is true.
            if ((testName.equals("EarphoneTest", ignoreCase = true) ||
                testName.equals("SpeakerTest", ignoreCase = true) ||
                        testName.equals("EarpieceTest", ignoreCase = true)) && !fragment.globalConfig.isRetry
            ) {


                if (testName.equals("EarpieceTest", ignoreCase = true) &&
                    fragment.globalConfig.earpieceOneTime
                ) {


                    // startTutorial does not end this method; the timed setup below still runs
                    // after it.
                    fragment.startTutorial(testName, earPhoneBack)
                } else if (testName.equals(
                        "EarphoneTest",
                        ignoreCase = true
                    ) &&
                    fragment.globalConfig.earphoneTestOneTime
                ) {


                    fragment.startTutorial(testName, earPhoneBack)
                } else if (testName.equals(
                        "SpeakerTest",
                        ignoreCase = true
                    ) &&
                    fragment.globalConfig.speakerTestOneTime
                ) {


                    fragment.startTutorial(testName, earPhoneBack)
                }
            }


            // Storing this callback replaces any earlier one on the fragment; it is the callback
            // handed to runTestTimer, performTest and, through the fragment field, to a later
            // Retry.
            fragment.testCallBack = StartClickTestCallBack(
                fragment,
                progressBar,
                position,
                mTestDiscription,
                mRecyclerview,
                mPriorMessage,
                retryLayout,
                numLayout1,
                numLayout2,
                one,
                two,
                three,
                four,
                five,
                six,
                seven,
                eight,
                completeLayout,
                countdownTimer,
                chkHardKeyTestRcView,
                earPhoneBack
            )

            // Test status is set true and list scrolling is locked before the audio checks; the
            // early return below undoes both.
            fragment.sessionViewModel!!.setTestStatus(true)

            mRecyclerview.setScrollingEnabled(false)
            countdownTimer.visibility = View.VISIBLE
            // For VibrationTest, SpeakerTest or EarpieceTest, a connected Bluetooth headphone or a
            // dndOrSilent result of DND or Silent (case ignored) refuses the start; for example
            // SpeakerTest in Silent mode returns here without starting the timer or the test.
            if (("VibrationTest".equals(testName, ignoreCase = true) ||
                "SpeakerTest".equals(testName, ignoreCase = true) || "EarpieceTest".equals(
                    testName,
                    ignoreCase = true
                )) &&
                // Stop when a Bluetooth headset is connected or the phone is in DND or silent mode
                (fragment.checkBluetoothHeadphoneConnected() ||
                        fragment.dndOrSilent(true, fragment.requireActivity()).equals("DND", ignoreCase = true) ||
                        fragment.dndOrSilent(true, fragment.requireActivity())
                            .equals("Silent", ignoreCase = true))
            ) {
                // Yes on the silent/DND warning reruns this test with this row's callback.
                fragment.resultHandler = Handler(Looper.getMainLooper())
                // Undoing the lock and status set above leaves the list scrollable and no test
                // marked as running after the refusal.
                mRecyclerview.setScrollingEnabled(true)
                fragment.sessionViewModel!!.setTestStatus(false)
                return
            }

            // VibrationTest matches in any case; the other four names must match exactly.
            if (testName.equals("VibrationTest", ignoreCase = true) ||
                testName == "EarpieceTest" ||
                testName == "EarphoneTest" ||
                testName == "CameraFlashTest" ||
                testName == "SpeakerTest"
            ) {
                progressBar.visibility = View.VISIBLE
                mPriorMessage.visibility = View.VISIBLE
                mTestDiscription.visibility = View.GONE
                // isVibrationCompleted is reset for all five of these tests, not just
                // VibrationTest.
                fragment.isVibrationCompleted = false

                // The description text is loaded from slot 5 of getResourceID for this test while
                // the description view itself is hidden.
                mTestDiscription.text = fragment.getString(
                    fragment.getResourceID(
                        testName,
                        5
                    )
                )
            } else if (testName.equals("HardKeysTest", ignoreCase = true)) {
                progressBar.visibility = View.GONE
                chkHardKeyTestRcView.visibility = View.VISIBLE
                fragment.manualTest!!.setHardKeyRecyclerview(chkHardKeyTestRcView)
                mPriorMessage.visibility = View.VISIBLE
                mTestDiscription.visibility = View.GONE
                // The hard-key list is laid out as a two-column grid.
                chkHardKeyTestRcView.layoutManager = GridLayoutManager(fragment.activity, 2)
            } else {
                progressBar.visibility = View.VISIBLE
                mPriorMessage.visibility = View.GONE
            }



            // Whatever branch ran, the fallback, retry and number rows are hidden before the row
            // timer starts.
            earPhoneBack.visibility = View.GONE
            retryLayout.visibility = View.GONE
            numLayout1.visibility = View.GONE
            numLayout2.visibility = View.GONE
            // The timer starts before the test itself, so it is already running for the Wi-Fi and
            // Bluetooth tests that may stop at the airplane-mode check below.
            fragment.runTestTimer(
                countdownTimer,
                30000,
                fragment.testCallBack,
                testName
            )
            // The Retry listener gets the same row views so handleClick can rebuild this row; each
            // Start tap sets a new listener.
            retryBtn.setOnClickListener(
                ManualTesTryFragmentRetryClickListener(
                    fragment, countdownTimer, testName, earPhoneBack, numLayout1, retryLayout,
                    numLayout2, progressBar, mPriorMessage, mTestDiscription, chkHardKeyTestRcView,
                    one, two, three, four, five, six, seven, eight
                )
            )
            // Fail scrolls to the row, clears the test status and records FAIL; the timer started
            // above is not cancelled by this listener.
            failBtn.setOnClickListener {
                fragment.setAdapterScrollPosition(position)
                fragment.sessionViewModel?.setTestStatus(false)
                fragment.manualTest!!.updateTestResult(testName, "FAIL", false)
            }
            // For the three radio tests the airplane-mode state decides the path: when on, a
            // dialog is shown whose OK records FAIL; when off, permission is checked again and the
            // test runs with the progress bar shown.
            if ("WifiHardwaretest".equals(testName, ignoreCase = true) ||
                "BluetoothManualTest".equals(testName, ignoreCase = true)
                || "BluetoothToggleTest".equals(testName, ignoreCase = true)
            ) {

                TestLog.d("permission Granted " + testName + fragment.permissionStatusCheck(testName))
                DLog.d("Manual Test", testName)
                if (fragment.isAirplaneModeOn()) {
                    // The dialog is stored on the fragment so the OK listener can dismiss it
                    // through the same field.
                    fragment.customDialogSDK = CustomDialogSDK(
                        fragment.requireActivity(), "Alert",
                        "Airplane Mode is on. Please turn it off to continue",
                        true, false
                    )
                    fragment.customDialogSDK.setOkayButtonClickListener(
                        View.OnClickListener { view: View? ->
                            fragment.manualTest!!.updateTestResult(
                                testName, "FAIL", false
                            )
                            fragment.customDialogSDK.dismiss()
                        })
                    fragment.customDialogSDK.show()
                }
                if (!fragment.isAirplaneModeOn()) {
                    if (fragment.permissionStatusCheck(testName)) {
                        progressBar.visibility = View.VISIBLE
                        fragment.mManualTestName = testName
                        fragment.manualTest!!.performTest(
                            testName,
                            fragment.testCallBack,
                            fragment.sessionViewModel!!
                        )
                    }
                }
            } else if ("VibrationTest".equals(testName, ignoreCase = true)) {
                // VibrationTest does not call performTest here; it only starts a 3000 countdown
                // through startCountDownTimer.
                fragment.startCountDownTimer(3000)


            } else {
                // Every other timed test shows its prior message from slot 4 of getResourceID and
                // is run at once with the timed callback.
                mPriorMessage.text = fragment.getString(
                    fragment.getResourceID(
                        testName,
                        4
                    )
                )
                DLog.d(ManualTesTryFragment.TAG, "Perform Test: $testName")

                fragment.manualTest!!.performTest(
                    testName,
                    fragment.testCallBack,
                    fragment.sessionViewModel!!
                )
            }
        }
    }

    companion object {
        /**
         * The Retry button of a timed test row: restarts the row timer and reruns the test.
         */
        internal fun handleClick(
            fragment: ManualTesTryFragment,
            countdownTimer: TextView,
            testName: String,
            earPhoneBack: LinearLayout,
            numLayout1: LinearLayout,
            retryLayout: LinearLayout,
            numLayout2: LinearLayout,
            progressBar: ProgressBar,
            mPriorMessage: TextView,
            mTestDiscription: TextView,
            chkHardKeyTestRcView: androidx.recyclerview.widget.RecyclerView,
            one: Button,
            two: Button,
            three: Button,
            four: Button,
            five: Button,
            six: Button,
            seven: Button,
            eight: Button,
            view: View?
        ) {
            // The timer restarts with fragment.testCallBack, which is whatever the last Start tap
            // stored rather than a callback built for this retry.
            fragment.runTestTimer(
                countdownTimer,
                30000,
                fragment.testCallBack,
                testName
            )

            fragment.isVibrationCompleted = false
            // The fallback, number and retry rows are hidden again so the row looks as it did when
            // the timed test first started.
            earPhoneBack.visibility = View.GONE
            numLayout1.visibility = View.GONE
            retryLayout.visibility = View.GONE
            numLayout2.visibility = View.GONE

            if (testName.equals("VibrationTest", ignoreCase = true) ||
                testName == "EarpieceTest" ||
                testName == "EarphoneTest" ||
                testName == "CameraFlashTest" ||
                testName == "SpeakerTest"
            ) {
                progressBar.visibility = View.VISIBLE
                mPriorMessage.visibility = View.VISIBLE
                mTestDiscription.visibility = View.GONE
                fragment.isVibrationCompleted = false
                mTestDiscription.text =
                    fragment.getString(fragment.getResourceID(testName, 5))
                // Unlike onStartClick, both the description text (slot 5) and the prior message
                // text (slot 4) are reloaded here.
                mPriorMessage.text =
                    fragment.getString(fragment.getResourceID(testName, 4))

                // Any running countdown job is cancelled and the field cleared, so a new countdown
                // started below replaces it instead of running beside it.
                val job = fragment.countdownJob
                job?.cancel()
                fragment.countdownJob = null

                // Only VibrationTest restarts the countdown; the other four audio and flash tests
                // go on to performTest below.
                if (testName.equals("VibrationTest", ignoreCase = true)) {
                    mPriorMessage.visibility = View.VISIBLE

                    fragment.startCountDownTimer(3000)

                }
            } else if (testName.equals(
                    "HardKeysTest",
                    ignoreCase = true
                )
            ) {
                progressBar.visibility = View.GONE
                chkHardKeyTestRcView.visibility = View.VISIBLE
                fragment.manualTest!!.setHardKeyRecyclerview(chkHardKeyTestRcView)
                mPriorMessage.visibility = View.VISIBLE
                mTestDiscription.visibility = View.GONE
                chkHardKeyTestRcView.layoutManager = GridLayoutManager(fragment.activity, 2)
            }
            // Every test except an exact VibrationTest has its completed flag reset, its number
            // buttons cleared through clearNumbers and is run again; VibrationTest gets only the
            // countdown started above.
            if (testName != "VibrationTest") {
                fragment.sessionViewModel?.setIsTestCompleted(false)
                fragment.clearNumbers(
                    testName,
                    one,
                    two,
                    three,
                    four,
                    five,
                    six,
                    seven,
                    eight
                )
                fragment.manualTest!!.performTest(
                    testName,
                    fragment.testCallBack,
                    fragment.sessionViewModel!!
                )
            }
        }
    }
}
