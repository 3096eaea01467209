/*
 * Shared screen for manual hardware tests. It inflates a layout showing the current test's name,
 * description and animation, runs a countdown for the test duration, and lets the user quit
 * through a dialog that records FAIL. The timer state (timeLeftInMillis, isTimerRunning,
 * countDownTimer) is shared by startTimer, pauseTimer and resumeTimer, and onPause/onResume call
 * these so the countdown carries on from where it stopped. When the countdown ends, the cancel
 * button is disabled, the optional onTimerEnd hook runs, and 500 ms later a timeout popup offers a
 * retry or a FAIL. currentTest must be set before onCreateView, which reads it, and subclasses
 * report results through onEndTest.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AnimatedGifUtils
import com.norvabex.nativediagnostic.util.TestUtil

import java.text.DecimalFormat
import java.text.NumberFormat

open class MiddleFragment : BaseFragment() {
    private val TAG: String = "MiddleFragment"

    protected var hardkeysTestRecyclerView: RecyclerView? = null
    private var scrollView: ScrollView? = null
    private var linearLayout: LinearLayout? = null
    private var txtTimer: TextView? = null
    private lateinit var animatedGIFll: LinearLayout
    private var resultImage: ImageView? = null
    lateinit var txtTestName: TextView
    lateinit var txtTestDec: TextView
    private var myToolbar: CoordinatorLayout? = null
    lateinit var btnCancel: Button

    /**
     * Remaining milliseconds. It is updated on every tick, so resumeTimer can restart from the
     * last tick, and it is set to 0 on finish.
     */
    private var timeLeftInMillis: Long = 0
    var countDownTimer: CountDownTimer? = null
    /**
     * Guards pauseTimer so cancel is only called on a timer this class marked as running.
     */
    private var isTimerRunning = false
    protected var testCallback: TestCallBack? = null
    /**
     * Optional hook that onFinish calls before the default timeout popup.
     */
    protected var onTimerEnd: BaseFragment.onTimerEnd? = null

    protected fun setTestName(s: String?) {
        currentTest = s
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Takes the callback currently held by the session view model, so sessionViewModel must be
        // non-null by onCreate.
        testCallback = sessionViewModel!!.testCallBack.value
        (activity as MainActivity).showActionBar()
        (activity as MainActivity).hideAssistant()
        (activity as MainActivity).hideInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_middle, container, false)

        // Initialize views
        hardkeysTestRecyclerView = view.findViewById(R.id.harkeytest_recycler_view)
        scrollView = view.findViewById(R.id.scrollView3)
        linearLayout = view.findViewById(R.id.linearLayout7)
        txtTestName = view.findViewById(R.id.txtTestName)
        txtTestDec = view.findViewById(R.id.txtTestDec)
        txtTimer = view.findViewById(R.id.txtTimer)
        animatedGIFll = view.findViewById(R.id.animatedGIFll)
        btnCancel = view.findViewById(R.id.btn_mCancel)
        resultImage = view.findViewById(R.id.result_image)

        // Variant index passed to TestUtil.getResourceID to pick the description string: 4 for
        // WallChargingTest and LightSensorTest, 2 for every other test.
        val resId: Int = if("WallChargingTest".equals(currentTest) || "LightSensorTest".equals(currentTest)) {
            4
        } else {
            2
        }

        // If currentTest is null, the let yields null and toString() sets the literal text "null".
        txtTestDec.text = currentTest?.let { getString(TestUtil.getResourceID(it, resId)) }.toString()
        DLog.d(TAG, "$currentTest: ${currentTest?.let { getString(TestUtil.getResourceID(it, resId)) }}")
        txtTestName.text = currentTest?.let { TestUtil.getTestName(it) }

        currentTest?.let { AnimatedGifUtils.addToView(animatedGIFll, activity, it) }

        // The lambda passed to showQuitDialog records FAIL for currentTest and is the same one
        // handleBackPress uses.
        btnCancel.setOnClickListener {
            showQuitDialog(requireActivity()) { manualTest!!.updateTestResult(currentTest!!, "FAIL", false) }
        }
        // The countdown starts as soon as the view is built, before onResume.
        startTimer(testDuration)

        // The case-insensitive String?.equals returns false when currentTest is null, so no null
        // check is needed.
        if (currentTest.equals("HardKeysTest", ignoreCase = true)) {
            handleHardkeysTest()
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Cancels the countdown but keeps timeLeftInMillis, so onResume can continue from it.
        pauseTimer()
    }

    override fun onResume() {
        super.onResume()
        resumeTimer()
    }

    override fun handleBackPress() {
        showQuitDialog(requireActivity()) { manualTest!!.updateTestResult(currentTest!!, "FAIL", false) }
    }

    private fun handleHardkeysTest() {
        hardkeysTestRecyclerView!!.layoutManager = LinearLayoutManager(context)
        // After 3000 ms the animation is replaced by the hard-keys list.
        Handler().postDelayed({
            animatedGIFll.visibility = View.GONE
            hardkeysTestRecyclerView!!.visibility = View.VISIBLE
        }, 3000)
    }

    override fun onDetach() {
        super.onDetach()
        DLog.d(TAG, "On Detach Called")
        // Cancelling the timer here prevents onFinish from later touching views or showing a popup
        // for a detached fragment.
        StopTimer()
    }

    protected fun StopTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        // The initialization check comes first so customDialogSDK is not read before it has been
        // assigned.
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }
    }

    /**
     * Shows the pass icon when testCode is 0 and the fail icon for any other code, then waits 1000
     * ms before endTest so the icon stays visible. testCallBack must be non-null by then.
     */
    protected fun onEndTest(testCallBack: TestCallBack?, testResult: String?, testCode: Int, mTestName: String) {
        Log.d(TAG, "Calling onTestEnd with testName: $mTestName, testResult: $testResult")
        // Show the image view
        resultImage!!.visibility = View.VISIBLE
        animatedGIFll.visibility = View.GONE
        if (testCode == 0) {
            resultImage!!.setImageResource(R.drawable.ic_pass)
        } else {
            resultImage!!.setImageResource(R.drawable.ic_fail)
        }
        Handler().postDelayed({
            endTest(
                testCallBack!!,
                testResult,
                testCode,
                mTestName
            )
        }, 1000)
    }

    protected fun pauseTimer() {
        if (isTimerRunning) {
            countDownTimer!!.cancel()
            isTimerRunning = false
        }
    }

    protected fun resumeTimer() {
        // After onFinish, timeLeftInMillis is 0, so a finished countdown is not restarted on
        // resume.
        if (!isTimerRunning && timeLeftInMillis > 0) {
            startTimer(timeLeftInMillis)
        }
    }

    protected   fun startTimer(duration: Long) {
        timeLeftInMillis = duration
        isTimerRunning = true

        // Ticks every 1000 ms. Each call builds a new timer and replaces the reference in
        // countDownTimer.
        countDownTimer = object : CountDownTimer(duration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeftInMillis = millisUntilFinished
                val formatter: NumberFormat = DecimalFormat("00")
                // For example, 125000 ms gives hours 0, minutes 2 and seconds 5, shown as
                // "00:02:05". Hours wrap modulo 24.
                val hours = timeLeftInMillis / (1000 * 60 * 60) % 24
                val minutes = timeLeftInMillis / (1000 * 60) % 60
                val seconds = timeLeftInMillis / 1000 % 60
                txtTimer!!.text = formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds)
            }

            override fun onFinish() {
                isTimerRunning = false
                timeLeftInMillis = 0
                // Disables cancel once time is up, so only the timeout popup decides the result.
                btnCancel.isEnabled = false
                btnCancel.setTextColor(resources.getColor(R.color.text_summary_lightDiag))
                txtTimer!!.text = "00:00:00"
                if (onTimerEnd != null) {
                    DLog.e(TAG, "TIMEOUT")
                    onTimerEnd!!.onTimeout()
                }

                Handler().postDelayed({
                    // The isAdded check is needed because requireActivity would throw if the
                    // fragment left its activity during the 500 ms delay.
                    if (isAdded()) {
                        // default handling for un handled test screens
                        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
                            customDialogSDK.dismiss()
                        }

                        // Any open dialog is dismissed first. The first action re-runs performTest
                        // for the same test, and the second records FAIL.
                        customDialogSDK = showTimeOutPopup(currentTest!!, requireActivity(), {
                            manualTest!!.performTest(currentTest!!, testCallback!!, sessionViewModel!!)
                        }, {
                            manualTest!!.updateTestResult(currentTest!!, "FAIL", false)
                        })
                        customDialogSDK.show()
                    }
                }, 500)
            }
        }.start()
    }
}
