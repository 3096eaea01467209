/*
 * Hosts one manual screen test chosen by mTestName. The fragment inflates a placeholder or dimming
 * layout, adjusts window flags in onViewCreated, then calls startTest, which arms a one-shot
 * timeout and builds the matching test view. For every test except DimmingTest, that view becomes
 * the activity's whole content. Each test view reports back through this fragment's TestCallBack
 * implementation, where onTestEnd passes the result on and stops both timers; if the timeout fires
 * first, a popup lets the user end the test as FAIL.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDimming
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDisplay
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.DeadPixelTest
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.MultiTouchTest
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TouchTest
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.UtilDiag

import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * callback receives each finished result after BaseFragment has handled it. mTestName selects the
 * test by comparison with fixed names, and a null name builds no test view.
 */
class DisplayTestFragment(private val callback: TestCallBack? = null,   mTestName: String? = null) : BaseFragment(), TestCallBack {
    private var focusChangeListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    var mTestName: String? = mTestName
    /**
     * Test views registered in startDisplayTest call this method. BaseFragment's handling runs
     * first, then the optional outer callback, and only after that are the private timeout timer
     * and the inherited countdown stopped.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        DLog.d(TAG, "TestName " + testName + " TestResult" + result?.resultCode)
        super<BaseFragment>.onTestEnd(testName, result)
        callback?.onTestEnd(testName, result)
        stopTimer()
        stopCountDownTimer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inherited two-argument startTimer is a separate countdown from the private
        // no-argument timeout timer below; LCDTest passes it no view.
        if ("LCDTest".equals(mTestName, ignoreCase = true)) {
            startTimer(null, testDuration)
        } else {
            startTimer(view, testDuration)
        }
        // Only these two tests are recorded in the session view model as the current manual test.
        if ("DimmingTest".equals(mTestName, ignoreCase = true) || "LCDTest".equals(mTestName, ignoreCase = true)) {
            if (mTestName != null)
               globalConfig?._sessionViewModel?.setCurrentTestManual(mTestName!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View
        // DimmingTest keeps a real layout and gets no focus listener. Every other test inflates a
        // placeholder, since startDisplayTest puts its own view in place of the activity content.
        if ("DimmingTest".equals(mTestName, ignoreCase = true)) {
            view = inflater.inflate(R.layout.activity_dimming_test, container, false)
        } else {
            view = inflater.inflate(R.layout.activity_dummy, container, false)
            val listener = object : ViewTreeObserver.OnWindowFocusChangeListener {
                // Reapplies immersive flags each time the window regains focus, for example after
                // a dialog closes. Below Android P on a device where isNotchAvailable is true, the
                // two fullscreen flags are left out so the status bar stays visible; otherwise the
                // status bar is hidden as well.
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    if (hasFocus) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && isNotchAvailable) {
                            requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                        } else {
                            requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                        }
                    }
                }
            }
            // The same listener instance is kept so that onDestroyView can remove it.
            focusChangeListener = listener
            view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LCDTest also sets the window fullscreen flag. TouchTest on Android P and above lets the
        // window draw into the display cutout along the short edges, so the test view can extend
        // into that area.
        if ("LCDTest".equals(mTestName, ignoreCase = true)) {
            requireActivity().window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else if ("TouchTest".equals(mTestName, ignoreCase = true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // startTest runs after the window adjustments above because it may replace the activity
        // content.
        startTest()
    }

    /**
     * Builds the view for testName and registers this fragment as its finish listener, so results
     * return through onTestEnd. Names here must match exactly, unlike the ignore-case checks
     * elsewhere in this class, and an unknown name does nothing.
     */
    fun startDisplayTest(testName: String?) {
        if (testName == null) return
        when (testName) {
            "TouchTest" -> {
                mTouchview = if (UtilDiag.isAdvancedTestFlow()) {
                    TouchTest(1, 4, 7, 15, true)
                } else {
                    TouchTest(1, 4, 7, 15, true)
                }
                mTouchview!!.setTestName(testName)
                // Keeps the screen awake and hides the system bars while the touch grid is shown.
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                mTouchview!!.setTouchBoxColor(requireActivity().resources.getColor(R.color.touch_colorDiag))
                requireActivity().setContentView(mTouchview)
                mTouchview!!.setTestFinishListener(this)
            }

            "SPenTest" -> {
                // SPenTest uses a different TouchTest constructor but the same window setup as
                // TouchTest.
                mTouchview = TouchTest(2, 1, true)
                mTouchview!!.setTestName(testName)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                mTouchview!!.setTouchBoxColor(requireActivity().resources.getColor(R.color.touch_colorDiag))
                requireActivity().setContentView(mTouchview)
                mTouchview!!.setTestFinishListener(this)
            }

            "LCDTest" -> {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                mTestDisplay = TestDisplay()
                mTestDisplay!!.setDisplayText(true, requireActivity().resources.getString(R.string.tap_toproceed))
                requireActivity().setContentView(mTestDisplay)
                mTestDisplay!!.setOnTestCompleteListener(this)
            }

            "DimmingTest" -> {
                // Dimming works on the existing window and decor view instead of replacing the
                // content view, which is why onCreateView keeps the dimming layout for this test.
                mTestDimming = TestDimming(requireActivity().window, requireActivity().window.decorView as ViewGroup, true, false)
                mTestDimming!!.setOnTestCompleteListener(this)
            }

            "DeadPixelTest", "DiscolorationTest", "ScreenBurnTest" -> {
                // One DeadPixelTest class covers three tests, and the name picks its ScreenTest
                // mode. Unlike the touch tests, this branch sets no keep-screen-on or immersive
                // flags.
                mDeadPixelTest = DeadPixelTest(when (testName) {
                    "DiscolorationTest" -> DeadPixelTest.ScreenTest.SCREEN_DISCOLOR
                    "ScreenBurnTest" -> DeadPixelTest.ScreenTest.SCREEN_BURN
                    else -> DeadPixelTest.ScreenTest.DEADPIXEL
                })
                mDeadPixelTest!!.setTestName(testName)
                requireActivity().setContentView(mDeadPixelTest)
                mDeadPixelTest!!.setOnTestCompleteListener(this)
            }

            "MultiTouchTest" -> {
                // MultiTouchTest is built with the application context, not with the activity.
                val mContext = requireActivity().applicationContext
                multiTouchTest = MultiTouchTest(mContext)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                requireActivity().setContentView(multiTouchTest)
                multiTouchTest!!.setTestFinishListener(this)
            }
        }
    }

    /**
     * Only the private timeout timer is stopped here. The focus listener is removed from the
     * observer of the fragment's view and from the observer of the decor view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopTimer()
        if (focusChangeListener != null) {
            val viewTreeObserver = view?.viewTreeObserver
            viewTreeObserver?.removeOnWindowFocusChangeListener(focusChangeListener!!)
            activity?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(focusChangeListener!!)
        }
    }

    /**
     * Arms the timeout before the test view exists, so the timed period covers the whole test.
     */
    fun startTest() {
        startTimer()
        if (mTestName != null) {
            startDisplayTest(mTestName!!)
        }
    }

    /**
     * Forwards the call to the touch or multi-touch view if it has been built. Other names, and
     * tests whose view is still null, are ignored.
     */
    fun resumeTest(testName: String?) {
        if ("TouchTest".equals(testName, ignoreCase = true) || "SPenTest".equals(testName, ignoreCase = true)) {
            if (mTouchview != null) {
                mTouchview!!.resumeTest()
            }
        } else if ("MultiTouchTest".equals(testName, ignoreCase = true)) {
            if (multiTouchTest != null) {
                multiTouchTest!!.resumeTest()
            }
        }
    }

    /**
     * One-shot timeout timer, separate from BaseFragment's countdown; it is null when not running.
     */
    private var timer: Timer? = null
    /**
     * Fires once, after testDuration milliseconds, on the Timer's own background thread, so the
     * popup is posted to the UI thread. The first popup button only dismisses the popup and leaves
     * the test running. The second button stops the timer and ends the test as FAIL with code 1.
     */
    private fun startTimer() {
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                requireActivity().runOnUiThread { showTimeOutPopup("testname", requireActivity(), { view -> customDialogSDK.dismiss() }, { view ->
                    customDialogSDK.dismiss()
                    stopTimer()
                    endTest(this@DisplayTestFragment, "FAIL", 1, mTestName!!)

                }) }
            }
        }, testDuration.toLong())
    }

    /**
     * Cancelling and then clearing the reference means repeat calls do nothing, so onTestEnd,
     * onDestroyView and the popup can all call this method.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * Shows the debugging notice with a smaller message size. Its OK button stops the timeout,
     * ends the test as FAIL with code 1, then dismisses the dialog.
     */
    private fun showDialogAndExit() {
        customDialogSDK = CustomDialogSDK(requireActivity(), getString(R.string.debugging_enabled), getString(R.string.debugging_msg_displya), true, false)
        customDialogSDK!!.changeMessageSize(10)
        customDialogSDK!!.setOkayButtonClickListener { view ->
            stopTimer()
            endTest(this@DisplayTestFragment, "FAIL", 1, mTestName!!)
            customDialogSDK!!.dismiss()
        }
        customDialogSDK!!.show()
    }

    /**
     * These test views are kept so that resumeTest can reach them; each one stays null until its
     * test is started.
     */
    private var mDeadPixelTest: DeadPixelTest? = null
    private var mTouchview: TouchTest? = null
    private var mTestDisplay: TestDisplay? = null
    private var mTestDimming: TestDimming? = null
    private var multiTouchTest: MultiTouchTest? = null

    /**
     *
     * @return the standard 24dp status bar height in pixels
     */
    private fun getStandardStatubarHeightInPixel(): Int {
        // Converts 24 dp to pixels using the system display metrics: px = densityDpi / 160 × 24.
        // For example, 480 dpi gives 72 px and 420 dpi gives 63 px.
        return (Resources.getSystem().displayMetrics.densityDpi / 160f * 24f).roundToInt()
    }

    /**
     *
     * @return true if the status bar height differs from the standard one, i.e. a notch/display cutout is present
     */
    private val isNotchAvailable: Boolean
        get() {
            // Looks up the platform status_bar_height dimen. If that dimen is missing, 0 is
            // compared with the standard height, which reports a notch. At 480 dpi, a 72 px status
            // bar means no notch and a 96 px one means a notch.
            val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
            return (if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0) != getStandardStatubarHeightInPixel()
        }

    companion object {
        /**
         * Log tag used by onTestEnd.
         */
        private val TAG = DisplayTestFragment::class.java.simpleName
    }

    /**
     * Runs after the property initializer and assigns the same constructor argument to mTestName.
     */
    init {
        this.mTestName = mTestName
    }
}
