/*
 * Hosts one manual display or touch diagnostic, chosen by the "testname" intent extra, and reports
 * its result to the TestCallBack held in GlobalConfig before finishing. onCreate reads the name
 * and picks a layout, then startTest either blocks with a debugging dialog or calls
 * startDisplayTest, which installs the matching test view and registers this activity as its
 * completion listener. A 30-second countdown runs only while the activity is resumed and offers
 * Retry or Fail when it expires. Timeout, back and debugging failures all go through endTest,
 * which calls this activity's own onTestEnd, so forwarding and finish() happen in one place.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDimming
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDisplay
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.DeadPixelTest
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.MultiTouchTest
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TouchTest
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.DebuggingCheck
import java.util.Timer
import kotlin.math.roundToInt

class DisplayTestActivity : AppCompatActivity(), TestCallBack {

    private lateinit var mTestDisplay: TestDisplay
    private lateinit var mDeadPixelTest: DeadPixelTest
    /**
     * Stays null when the extra is missing; startTest then installs no test view, but the
     * countdown still runs.
     */
    private var mTestName: String? = null
    private lateinit var mTouchview: TouchTest
    private lateinit var multiTouchTest: MultiTouchTest
    private var timer: Timer? = null
    /**
     * Taken from GlobalConfig once in onCreate; onTestEnd dereferences it with !!, so a null
     * callback throws there.
     */
    private var testCallBack: TestCallBack? = null
    private lateinit var globalConfig: GlobalConfig
    private var countDownTimer: CountDownTimer? = null
    private var isTimerRunning = false
    /**
     * Remaining countdown time, carried across pause and resume. onTick keeps it current, so
     * pausing at 12000 ms resumes from 12000 rather than 30000; onFinish resets it to 30000.
     */
    private var timeLeftInMillis:Long = 30000
    private lateinit var  mTestDimming: TestDimming
    lateinit var toast: Toast
    /**
     * Reassigned by each dialog builder (timeout, back, debugging), so onResume's isShowing check
     * looks at whichever dialog was built last.
     */
    private lateinit var customDialogSDK: CustomDialogSDK
    /**
     * Set only by startTest; once true, onResume never starts the countdown for this instance.
     */
    private var isDebugBlocked = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent
        mTestName = bundle.getStringExtra("testname")
        globalConfig = GlobalConfig.instance!!
        testCallBack = globalConfig._testCallBack
        // On API 28 and above, lets content draw into the cutout area along the short edges; older
        // versions take the flag-based path in onWindowFocusChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // String?.equals returns false for a null name, so mTestName is non-null inside this block
        // and the !! below cannot throw.
        if (mTestName.equals("DimmingTest", ignoreCase = true) ||
            mTestName.equals("LCDTest", ignoreCase = true)
        )
        {
            globalConfig._sessionViewModel?.setCurrentTestManual(mTestName!!)
        }

        // Only the dimming test keeps its own layout. Every other recognised test replaces the
        // placeholder layout with its own view in startDisplayTest.
        if (mTestName.equals("DimmingTest", ignoreCase = true)) {
            setContentView(R.layout.activity_dimming_test)
        } else {
            setContentView(R.layout.activity_dummy)
        }

        // Runs before onResume, so isDebugBlocked is already set when onResume decides whether to
        // start the countdown.
        startTest()
    }

    override fun onResume() {
        super.onResume()
        // No new timer while the timeout popup is still open.
        if (!isDebugBlocked && !(::customDialogSDK.isInitialized && customDialogSDK.isShowing)) startTimer()
    }
    override fun onPause() {
        super.onPause()
        pauseTimer()
    }
    /**
     * Reached both from test views, which get this activity as their listener, and from endTest.
     * Either way the result is forwarded and the activity finishes; onDestroy then cancels the
     * countdown.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<TestCallBack>.onTestEnd(testName, result)

        DLog.d(TAG, testCallBack.toString());
        testCallBack!!.onTestEnd(testName, result)
        finish();
    }
    /**
     * Each tick shows a short toast and cancels it after durationInMillis, 550 ms in startTimer.
     * That is before the next one-second tick, so countdown toasts replace each other instead of
     * queuing.
     */
    fun showToastForCustomDuration(message: String, durationInMillis: Int) {
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()

        // Handler() binds to the calling thread's looper. Here that is the main thread, where the
        // CountDownTimer created in startTimer delivers its callbacks.
        val handler = Handler()
        handler.postDelayed({ toast.cancel() }, durationInMillis.toLong())
    }
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()  // Clean up timer if activity is destroyed
    }

    protected fun startTimer() {
        // Counts down from whatever time is left, not a fixed 30 s, ticking once per second.
        countDownTimer = object : CountDownTimer(timeLeftInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeftInMillis = millisUntilFinished
                // Integer division truncates, so 29400 ms shows as "29".
                val timeLeftFormatted = "" + millisUntilFinished / 1000
                showToastForCustomDuration(
                    "Timeout in : $timeLeftFormatted",
                    550
                )

            }

            override fun onFinish() {
                isTimerRunning = false
                timeLeftInMillis = 30000
                runOnUiThread {
                    showTimeOutPopup(
                        {
                            // Retry rebuilds the activity, so onCreate runs again and a fresh test
                            // view is created for the same test name.
                            recreate()
                            customDialogSDK.dismiss()

                            startTimer()
                        }
                    ) {

                        // Fail button: records FAIL with code 1 for the current test.
                        it ->
                        customDialogSDK.dismiss()
                        if (mTestName.equals("DimmingTest", ignoreCase = true) || mTestName.equals(
                                "LCDTest",
                                ignoreCase = true
                            )
                        ) {
                            // Replaces the current-test marker that onCreate set for dimming and
                            // LCD tests with the literal "TestName", as the back-button path also
                            // does.
                            globalConfig._sessionViewModel?.setCurrentTestManual("TestName")
                        }
                        // Cancels the countdown before endTest finishes the activity, so no
                        // further tick or toast fires.
                        stopTimer()
                        endTest(
                            this@DisplayTestActivity,
                            "FAIL",
                            1,
                            mTestName
                        )
                    }
                }
            }
        }.start()

        isTimerRunning = true
    }

    /**
     * Cancels without clearing countDownTimer or timeLeftInMillis, so the next onResume builds a
     * new timer from the time that was left.
     */
    protected fun pauseTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }

    }

    fun startTest(){
        // On a release build with USB debugging on, the dialog is shown. The display test below
        // does not start, and the dialog's OK button is what records FAIL.
        if(AppUtilsDiag.isReleaseApp() && DebuggingCheck.isUsbDebuggingEnabled(this)) {
            isDebugBlocked = true
            stopTimer()
            showDialogAndExit()
            return
        }
        // Unknown names reach startDisplayTest but match no branch, leaving the placeholder
        // layout.
        if (mTestName != null) startDisplayTest(mTestName!!)
    }

    //Stop Timer
    private fun stopTimer() {
        // Nulling the reference afterwards makes repeated calls, as from onFinish's fail path and
        // then onDestroy, into no-ops.
        if (null == countDownTimer)
            return
        countDownTimer!!.cancel()
        countDownTimer = null
    }

    /**
     * ph is bound to the Retry (yes) button and failTest to the Fail (no) button. The dialog is
     * kept in customDialogSDK so onResume can tell it is still open.
     */
    protected fun showTimeOutPopup(ph: View.OnClickListener, failTest: View.OnClickListener) {
        customDialogSDK = CustomDialogSDK(
            this,
            getString(R.string.alert),
            "Test TimeOut", false, false
        )



        customDialogSDK.setDoubleBtnText(getString(R.string.retry), getString(R.string.fail_btn))
        customDialogSDK.setMessageColor()
        customDialogSDK.setYesButtonClickListener(ph)
        customDialogSDK.setNoButtonClickListener(failTest)
        customDialogSDK.show()
    }

    /**
     * Wraps code and description in a TestResultDiag. Every call here passes this activity as
     * testCallBack, so the result goes through onTestEnd, which forwards it and calls finish().
     */
    private fun endTest(testCallBack: TestCallBack, testResult: String, testCode:Int, testName:String?) {
        Log.d(TAG, "Calling onTestEnd with testName: $testName, testResult: $testResult")

        val result=        com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag()
        result.resultCode = testCode
        result.resultDescription = testResult
        testCallBack.onTestEnd(testName, result)
    }
    /**
     * Offers only an OK button, so a blocked run can end only with FAIL.
     */
    private fun showDialogAndExit() {
        customDialogSDK = CustomDialogSDK(
            this,
            getString(R.string.debugging_enabled), getString(R.string.debugging_msg_touch), true, false
        )
        customDialogSDK.changeMessageSize(10)
        customDialogSDK.setMessageColor()
        customDialogSDK.setOkayButtonClickListener {
            endTest(
                this@DisplayTestActivity,
                "FAIL",
                1,
                mTestName
            )
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }
    /**
     * Branches match the exact name; unlike the ignoreCase checks in onCreate, a differently cased
     * name matches nothing here.
     */
    fun startDisplayTest(testName: String) {
        when (testName) {
            "DimmingTest" -> {
                // Dimming is given the window and decor view instead of being set as content, so
                // activity_dimming_test stays the content view.
                mTestDimming = TestDimming(
                    window, window.decorView
                            as ViewGroup, true, false
                )

                mTestDimming.setOnTestCompleteListener(this)
            }

            "DiscolorationTest" -> {
                // Discoloration, dead-pixel and screen-burn checks all use DeadPixelTest and
                // differ only in the ScreenTest mode passed in.
                mDeadPixelTest = DeadPixelTest(DeadPixelTest.ScreenTest.SCREEN_DISCOLOR)
                mDeadPixelTest.setTestName(testName)
                setContentView(mDeadPixelTest)

                mDeadPixelTest.setOnTestCompleteListener(this)
            }

            "SPenTest" -> {
                mTouchview = TouchTest(2, 1,  true)
                mTouchview.setTestName(testName)
                // Keeps the screen awake and hides both system bars in sticky immersive mode
                // during the test.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                mTouchview.setTouchBoxColor(resources.getColor(R.color.touch_colorDiag))
                setContentView(mTouchview)

                mTouchview.setActivity(this)
                mTouchview.setTestFinishListener(this)
            }

            "TouchTest" -> {

                mTouchview = TouchTest(1, 4,7, 15,true)
                mTouchview.setTestName(testName)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                mTouchview.setTouchBoxColor(resources.getColor(R.color.touch_colorDiag))
                mTouchview.setActivity(this)
                setContentView(mTouchview)

                mTouchview.setTestFinishListener(this)
            }

            "LCDTest" -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

                // Shows a white screen with a tap prompt; the view reports back through
                // setOnTestCompleteListener.
                mTestDisplay = TestDisplay()
                mTestDisplay.setBackgroundColor(Color.WHITE)
                mTestDisplay.setDisplayText(true, resources.getString(R.string.tap_toproceed))
                setContentView(mTestDisplay)
                mTestDisplay.setOnTestCompleteListener(this)
            }

            "MultiTouchTest" -> {
                // Built with the application context rather than the activity.
                multiTouchTest = MultiTouchTest(applicationContext)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)


                setContentView(multiTouchTest)

                multiTouchTest.setTestFinishListener(this)
            }

            "DeadPixelTest" -> {
                mDeadPixelTest = DeadPixelTest(DeadPixelTest.ScreenTest.DEADPIXEL)
                mDeadPixelTest.setTestName(testName)
                setContentView(mDeadPixelTest)

                mDeadPixelTest.setOnTestCompleteListener(this)
            }

            "ScreenBurnTest" -> {
                mDeadPixelTest = DeadPixelTest(DeadPixelTest.ScreenTest.SCREEN_BURN)
                mDeadPixelTest.setTestName(testName)
                setContentView(mDeadPixelTest)

                mDeadPixelTest.setOnTestCompleteListener(this)
            }
        }

    }
    // Override Back Button Behavior
    override fun onBackPressed() {
        // Show a confirmation dialog
         customDialogSDK = CustomDialogSDK(
             this,
             getString(R.string.alert), getString(R.string.test_back), false, false
         )

        customDialogSDK.setMessageColor()
        // Set the Yes button to fail the test and close the activity
        customDialogSDK.setYesButtonClickListener {
            // Yes button: same marker reset and FAIL result as the timeout popup's Fail button.
            // The No button only closes the dialog and leaves the countdown running.
            if (mTestName.equals("DimmingTest", ignoreCase = true) ||
                mTestName.equals("LCDTest", ignoreCase = true)
            )
            {
                globalConfig._sessionViewModel?.setCurrentTestManual("TestName")
            }
            endTest(
                this@DisplayTestActivity,
                "FAIL",
                1,
                mTestName
            )
            customDialogSDK.dismiss()
        }

        //when click on no just dismiss the dialog
        customDialogSDK.setNoButtonClickListener {
            customDialogSDK.dismiss()
        }

        // Show the dialog
        customDialogSDK.show()
    }
    /**
     * Immersive flags are applied again each time the window regains focus, for example after a
     * dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Below API 28 there is no cutout mode, so on a device judged to have a notch the
            // status bar is left visible and content is not laid out behind it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && isNotchAvailable()) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }
    /**
     * Treats any status bar height different from the standard 24 dp as a notch. At densityDpi 480
     * the standard is 72 px, so 72 gives false and 96 gives true. If the system dimen is not
     * found, the height stays 0 and the result is true.
     */
    private fun isNotchAvailable(): Boolean {
        var statusBarHeight = 0
        val resourceId =
            getResources().getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId)
        }
        return statusBarHeight != getStandardStatubarHeightInPixel()
    }

    /**
     * Converts 24 dp to pixels with the system density: densityDpi / 160 * 24, rounded. For
     * example, 420 dpi gives 63 px.
     */
    private fun getStandardStatubarHeightInPixel(): Int {
        val standardStatusBarHeightInDp = 24
        val systemDisplayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        return (systemDisplayMetrics.densityDpi / 160f * standardStatusBarHeightInDp).roundToInt()
    }
    companion object{
        /**
         * Log tag for this activity's logs, the class's simple name.
         */
        private val TAG = DisplayTestActivity::class.java.simpleName
    }






}
