/*
 * Drives a screen-dimming check by stepping the window brightness and reporting code 8 to a
 * TestCallBack. In three-screen mode, newUpdateBrightness cycles 1.0, 0.5, 0.1. Each step is
 * advanced by a touch or, when auto dimming is on, by mRunnable two seconds later; a final step
 * restores 1.0 and ends the test. In two-screen mode each touch calls updateBrightness, which
 * alternates 0.1 and 1.0. touch_count and the toggle flags are shared by the touch path and the
 * handler path.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norvabex.nativediagnostic.callBack.TestCallBack;

public class TestDimming implements View.OnTouchListener, ITimerListener{

    /**
     * isToggled and isSecondToggle encode the step: false/false goes to 1.0, true/false to 0.5,
     * and true/true to 0.1 before resetting.
     */
    private boolean isToggled = false;
    private boolean isSecondToggle = false;
    /**
     * Incremented by both touches and automatic steps, so mixing the two shares one count.
     */
    private int touch_count = 0;
    private Window window;
    private Paint paintCanvas;
    private Context context;
    /**
     * Set once the 0.1 step is reached; the next runnable run then finishes the test.
     */
    private boolean isTestFinished = false;
    private TestCallBack testListener;
    private boolean isFinished = false;
    /**
     * Lets only the first full-brightness step schedule the runnable, so the restoring step after
     * 0.1 schedules nothing.
     */
    private boolean isFirst = false;
    private boolean isThreeScreensRequired = false;
    private boolean isAutoDimmingEnabled = true;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so construction must
     * happen on a Looper thread such as the UI thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // This is the closing step: it restores brightness to 1.0, reports code 8 and sets
            // isFinished, so later touches are ignored.
            if(isTestFinished) {
                    newUpdateBrightness();

                TestResultDiag resultDiag = new TestResultDiag();
                resultDiag.setResultCode(8);
                testListener.onTestEnd("DimmingTest",resultDiag );
                isFinished = true;
            } else {
                // An intermediate automatic step; it advances to the next brightness, which
                // schedules the following run.
                newUpdateBrightness();
                touch_count ++;
            }
        }
    };

    /**
     * Starts at full brightness; with auto dimming left at true, the automatic sequence runs 0.5
     * at 2 s, 0.1 at 4 s, and 1.0 plus a report at 6 s.
     */
    public TestDimming(Window window, ViewGroup rootView,boolean isThreeScreensRequired) {
        this.window = window;
        touch_count = 0;
        isToggled = false;
        isSecondToggle = false;
        this.isThreeScreensRequired = isThreeScreensRequired;
        newUpdateBrightness();

        paintCanvas = new Paint();
        paintCanvas.setStyle(Paint.Style.FILL);
        paintCanvas.setColor(Color.WHITE);
        rootView.setOnTouchListener(this);

    }

    public TestDimming(Window window, ViewGroup rootView,boolean isThreeScreensRequired,boolean isAutoDimmingEnabled) {
        this.window = window;
        touch_count = 0;
        isToggled = false;
        isSecondToggle = false;
        this.isThreeScreensRequired = isThreeScreensRequired;
        this.isAutoDimmingEnabled = isAutoDimmingEnabled;
        newUpdateBrightness();

        paintCanvas = new Paint();
        paintCanvas.setStyle(Paint.Style.FILL);
        paintCanvas.setColor(Color.WHITE);
        rootView.setOnTouchListener(this);

    }

    /**
     * Must be called before the first touch or the first 2-second run, because testListener is
     * invoked without a null check.
     */
    public void setOnTestCompleteListener(TestCallBack testListener){
        this.testListener = testListener;
    }

    /**
     * Used only in two-screen mode; it never schedules the runnable.
     */
    private void updateBrightness() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.buttonBrightness = 1.0f;
        if(isToggled) {
            layoutParams.screenBrightness = 0.1f;
            isToggled = false;
        } else {
            isToggled = true;
            layoutParams.screenBrightness = 1.0f;
        }

        if(window != null) {
            window.setAttributes(layoutParams);
        }
    }

    private void newUpdateBrightness() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.buttonBrightness = 1.0f;
        if(isToggled) {
            if(isSecondToggle) {
                layoutParams.screenBrightness = 0.1f;
                isToggled = false;
                isSecondToggle = false;
                isTestFinished = true;
                if(isAutoDimmingEnabled) {
                    mHandler.postDelayed(mRunnable, 2000);
                }
            } else {
                layoutParams.screenBrightness = 0.5f;
                isSecondToggle = true;
                if(isAutoDimmingEnabled) {
                    mHandler.postDelayed(mRunnable, 2000);
                }
            }
        } else {
            isToggled = true;
            layoutParams.screenBrightness = 1.0f;
            if(!isFirst && isAutoDimmingEnabled) {
                mHandler.postDelayed(mRunnable, 2000);
                isFirst = true;
            }
        }

        if(window != null) {
            window.setAttributes(layoutParams);
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(!isFinished) {
            if(isThreeScreensRequired) {

                // Trace: touch 1 sets 0.5, touch 2 sets 0.1, and touch 3 restores 1.0 and reports
                // code 8; touches after the third are counted but ignored.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && (++touch_count) <= 3) {
                    if(isAutoDimmingEnabled) {
                        // Cancels the pending automatic step, so a touch and the timer cannot both
                        // advance the same step.
                        mHandler.removeCallbacks(mRunnable);
                    }
                    newUpdateBrightness();
                    if(touch_count == 3) {
                        TestResultDiag results = new TestResultDiag();
                        results.setResultCode(8);
                        testListener.onTestEnd("DimmingTest",results);
                    }
                }
            } else {

                // Starting from the constructor's 1.0, touch 1 sets 0.1 and touch 2 sets 1.0 and
                // reports.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && (++touch_count) <= 2) {
                    if(isAutoDimmingEnabled) {
                        mHandler.removeCallbacks(mRunnable);
                    }
                    updateBrightness();
                    if(touch_count == 2) {
                        TestResultDiag results = new TestResultDiag();
                        results.setResultCode(8);
                        testListener.onTestEnd("DimmingTest",results);
                    }
                }
            }
            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
        return false;
    }

    /**
     * Cancels any pending step and clears isToggled, so the next step sets full brightness.
     */
    public void onHomeKeyPressed() {
        isToggled = false;
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void timeout() {
        TestResultDiag resultDiag = new TestResultDiag();
        // Code 3 marks a timeout, versus code 8 for a completed run.
        resultDiag.setResultCode(3);
        testListener.onTestEnd("DimmingTest",resultDiag);
    }
}
