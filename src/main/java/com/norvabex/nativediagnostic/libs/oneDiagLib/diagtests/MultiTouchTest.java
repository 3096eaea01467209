/*
 * Runs a multi-finger touch check as a full-screen black view. Each touch event updates up to
 * eight per-pointer slots, and onDraw shows the live finger count in the centre with a coloured
 * ring under each finger. The test ends in one of three ways, each reported through the
 * TestListener: the wanted number of fingers is reached (code 0, sent 500 ms later through
 * mHandler), the same spot is tapped three times with one finger (code 5), or DiagTimer calls
 * timeout (code 3). The timer starts as soon as the view is built, and the finish and triple-tap
 * flags make onTouchEvent reject later events.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.util.ArrayList;

public class MultiTouchTest extends View implements ITimerListener {

    /**
     * Half the side, in pixels, of the square around the first tap of a series that later taps
     * must land inside; unlike the drawing sizes it is not scaled by density.
     */
    private int tripleTapRadius = 50;
    private RectF previousTapRect;
    /**
     * Taps counted in the current series: 1 after a reset and at most 2, since the third tap
     * inside the square reports instead of incrementing.
     */
    private int tripleTapTraceCount;
    private boolean mTripleClickPerformed;
    boolean isTestFinished;
    private DiagTimer diagTimer = null;
    private Handler mHandler = new Handler();


    /**
     * Delivers the pass result (code 0) once the 500 ms delay posted by onTouchEvent ends;
     * onDetachedFromWindow removes it so it cannot fire after the view leaves the window.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            TestResultDiag result = new TestResultDiag();
            result.setResultCode(0);
            if (mTestFinishListener != null) {
                setIsFinish(true);
                if (diagTimer != null)
                    diagTimer.stopTimer();
                mTestFinishListener.onTestEnd(result);
            }

        }
    };

    /**
     * Last known position, down state and ring colour for one pointer; a slot's index in mPointers
     * equals the pointer id.
     */
    private static class PointerState {
        private boolean isDown;
        private int mCurX;
        private int mCurY;
        private int color;
    }

    /**
     * Holds eight slots, filled in initView; events whose pointer id is 8 or more skip all slot
     * updates and the pass check.
     */
    private final ArrayList<PointerState> mPointers = new ArrayList<PointerState>();

    private TestListener mTestFinishListener;
    int pointerCount;
    int text_X, text_y;
    private Paint mTextPaint;
    /**
     * Scales sizes to pixels, e.g. at density 2.0 circleR is 110 px and the text size is 170 px.
     */
    final float density = this.getContext().getResources().getDisplayMetrics().density;

    private int circleR;
    private Paint mCirclePaint;
    private boolean mCurDown;
    /**
     * Recounted from the down flags on each onDraw; mMaxNumPointers keeps the highest pointer
     * count any event has reported.
     */
    private int mCurNumPointers;
    private int mMaxNumPointers;

    private final int[] colorAry;

    /**
     * Finger count that passes the test, 2 unless setNoOfFingersToTest changes it; it is compared
     * for equality, not as a minimum.
     */
    private int noOfFingersToTest = 2;
    private Context mContext;

    /**
     * Uses the application context from APPIDiag, not a caller's context; initView at the end also
     * starts the timeout.
     */
    public MultiTouchTest() {
        super(APPIDiag.getAppContext());
        colorAry = new int[]{Color.rgb(165, 42, 42), Color.RED, Color.rgb(255, 165, 0), Color.YELLOW, Color.GREEN,
                Color.BLUE, Color.rgb(238, 130, 238), Color.GRAY
        };
        mCurNumPointers = 0;
        mMaxNumPointers = 0;
        this.initView();
    }

    public MultiTouchTest(AttributeSet attrs) {
        super(APPIDiag.getAppContext(), attrs);
        colorAry = new int[]{Color.rgb(165, 42, 42), Color.RED, Color.rgb(255, 165, 0), Color.YELLOW, Color.GREEN,
                Color.BLUE, Color.rgb(238, 130, 238), Color.GRAY
        };
        mCurNumPointers = 0;
        mMaxNumPointers = 0;
        initView();
    }

    public MultiTouchTest(AttributeSet attrs, int defStyle) {
        super(APPIDiag.getAppContext(), attrs, defStyle);
        colorAry = new int[]{Color.rgb(139, 69, 19), Color.RED, Color.rgb(255, 165, 0), Color.YELLOW, Color.GREEN,
                Color.BLUE, Color.rgb(238, 130, 238), Color.GRAY
        };
        mCurNumPointers = 0;
        mMaxNumPointers = 0;
        this.initView();
    }

    public void setTestFinishListener(TestListener testFinishListener) {
        mTestFinishListener = testFinishListener;
    }

    /**
     * Takes effect on the next touch event, which compares the live pointer count with this value.
     */
    public void setNoOfFingersToTest(int fingerCount) {
        noOfFingersToTest = fingerCount;
    }

    /*
     * initialize the values
     */

    public void initView() {
        mContext = APPIDiag.getAppContext();
        setFocusable(true);
        setBackgroundColor(Color.BLACK);

        circleR = (int) (55 * density);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize((int) (85 * density));
        mTextPaint.setARGB(255, 255, 255, 255);
        mTextPaint.setStrokeWidth(14 * density);
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(14 * density);
        // Creates one slot per colour, so slot i starts with colorAry[i]; onTouchEvent later
        // recolours slots by their position in each event.
        for (int i = 0; i < 8; i++) {
            PointerState ps = new PointerState();
            mPointers.add(ps);
            ps.color = (i <= 7) ? colorAry[i] : colorAry[7];
        }
        // The timeout is counted from construction, not from the first touch.
        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        String multiTouchPointerCount = Integer.toString(pointerCount);
        // Centres the count: x = (width - textWidth) / 2 and, since ascent is negative, y =
        // height/2 - (descent + ascent)/2; e.g. height 1000, ascent -60, descent 20 gives y = 520.
        text_X = (int) ((canvas.getWidth() - mTextPaint.measureText(multiTouchPointerCount)) / 2);
        text_y = (int) (canvas.getHeight() / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2);
        int NP = mPointers.size();

        // Rings and the dimming overlay are drawn only while a finger is down; after ACTION_UP or
        // ACTION_CANCEL only the number remains.
        if (mCurDown) {
            canvas.drawARGB(150, 0, 0, 0);
            mCurNumPointers = 0;
            for (int i = 0; i < NP; i++) {
                PointerState ps = mPointers.get(i);
                if (ps.isDown) {
                    mCirclePaint.setColor(ps.color);
                    mCirclePaint.setAlpha(130);
                    // Ring radius is circleR + 7 * density, i.e. 62 * density pixels.
                    canvas.drawCircle(ps.mCurX, ps.mCurY, circleR + (7 * density), mCirclePaint);
                    mCurNumPointers++;
                }
            }
        }
        canvas.drawText(Integer.toString(pointerCount), text_X, text_y, mTextPaint);

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Once a result is decided by finishing or a triple tap, touches are refused, so they
        // cannot produce another result.
        if (isFinish() || isTripleClickPerformed()) {
            return false;
        }
        final int action = event.getAction();
        pointerCount = event.getPointerCount();

        if (mMaxNumPointers < pointerCount) {
            mMaxNumPointers = pointerCount;
        }

        // Stays true for ACTION_POINTER_UP, so rings keep drawing while other fingers remain down.
        mCurDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        // Takes the pointer index from bits 8-15 of the action; e.g. action 0x0105 gives index 1,
        // and masking it below gives 5, ACTION_POINTER_DOWN.
        int pId = event.getPointerId((action & 0xff00) >> 8);

        if (pId < 8) {
            final PointerState curPt = mPointers.get(pId);

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Only single-finger downs feed triple-tap detection, so multi-finger presses
                    // never count toward it.
                    if (pointerCount == 1)
                        detectTripleTap(event);
                    curPt.isDown = true;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // Leaves out the lifting finger, so the displayed count and the pass check use
                    // the fingers that remain.
                    pointerCount--;
                    curPt.isDown = false;
                    break;
                }
            }

            for (int j = 0; j < pointerCount; j++) {

                if (event.getPointerId(j) < 8) {
                    PointerState curPt_new = mPointers.get(event.getPointerId(j));
                    curPt_new.mCurX = (int) event.getX(j);
                    curPt_new.mCurY = (int) event.getY(j);
                    // Colour follows the pointer's index in this event rather than its id, so the
                    // remaining fingers can change colour after one lifts.
                    curPt_new.color = (j <= 7) ? colorAry[j] : colorAry[7];
                }
            }
            // Marking the test finished at once blocks touches during the 500 ms wait; with no
            // listener set nothing is marked and the test keeps running.
            if (noOfFingersToTest == pointerCount) {
                TestResultDiag result = new TestResultDiag();
                result.setResultCode(0);
                if (mTestFinishListener != null) {
                    setIsFinish(true);
                    if (diagTimer != null)
                        diagTimer.stopTimer();
                    //wait for 500 milliseconds before reporting the result
                    mHandler.postDelayed(mRunnable, 500);
                }
            }
        }

        // Triggers onDraw so the new count and rings appear.
        postInvalidate();
        return true;
    }


    /**
     * Counts single-finger taps inside a square of side 2 * tripleTapRadius centred on the first
     * tap of the series; later taps do not move it. E.g. taps at (100,100), (130,120) and (80,140)
     * all fall within 50 px of the first, so the third reports code 5.
     */
    private void detectTripleTap(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (previousTapRect != null) {
            if (previousTapRect.contains(x, y)) { // you are still in the same place
                if (tripleTapTraceCount < 2) { // 2 previous taps + this one
                    tripleTapTraceCount++;
                } else { // Last touch out of three
                    TestResultDiag result = new TestResultDiag();
                    result.setResultCode(5);
                    result.setResultDescription("Triple touch performed");
                    if (mTestFinishListener != null) {
                        if (diagTimer != null)
                            diagTimer.stopTimer();
                        mTestFinishListener.onTestEnd(result);
                        // onTouchEvent checks this flag, not isTestFinished, to stop accepting
                        // touches after this result.
                        setTripleClickPerformed(true);
                    }

                }
            } else { // Different place, so start over
                tripleTapTraceCount = 1;
                previousTapRect = new RectF(x - tripleTapRadius, y - tripleTapRadius, x + tripleTapRadius, y + tripleTapRadius);
            }
        } else {
            tripleTapTraceCount = 1;
            previousTapRect = new RectF(x - tripleTapRadius, y - tripleTapRadius, x + tripleTapRadius, y + tripleTapRadius);
        }
    }

    public boolean isFinish() {
        return isTestFinished;
    }

    public void setIsFinish(boolean isTestFinish) {
        this.isTestFinished = isTestFinish;

    }
    public boolean isTripleClickPerformed() {
        return mTripleClickPerformed;
    }

    public void setTripleClickPerformed(boolean mTripleClickPerformed) {
        this.mTripleClickPerformed = mTripleClickPerformed;
    }

    /**
     * Called by DiagTimer when MANUALTEST_TIMEOUT passes; it reports code 3 only if a listener is
     * set.
     */
    @Override
    public void timeout() {
        TestResultDiag result = new TestResultDiag();
        result.setResultCode(3);
        result.setResultDescription("Time out");
        if (mTestFinishListener != null) {
            if (diagTimer != null)
                diagTimer.stopTimer();
            setIsFinish(true);
            mTestFinishListener.onTestEnd(result);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending pass result so the listener is not called after detaching; the timer is
        // stopped for the same reason.
        mHandler.removeCallbacks(mRunnable);
        if (diagTimer != null)
            diagTimer.stopTimer();
    }

}
