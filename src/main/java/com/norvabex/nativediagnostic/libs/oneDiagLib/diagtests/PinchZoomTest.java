package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/**
 * This class is used to perform the test for Pinch And Zoom.
 * The user drags and zooms the image; the test is considered as successful
 * when the maximum zoom level is reached. A triple tap ends the test as invalid.
 */
public class PinchZoomTest extends ImageView implements ITimerListener {

    // Normal mode
    static final int NONE = 0;
    // Drag mode
    static final int DRAG = 1;
    // Zoom mode
    static final int ZOOM = 2;

    // Context for getting application information
    Context context;
    // Check the test completion status
    private boolean isTestFinished;
    /**
     * Every end path checks this for null first; without a listener the test is never marked
     * finished and touches keep being handled.
     */
    private TestListener mTestFinishListener;
    /**
     * Once true, onTouchEvent returns false for every later event.
     */
    private boolean mTripleClickPerformed;

    // Scale detector
    ScaleGestureDetector mScaleDetector;
    /**
     * The single matrix applied to the image; every translate and scale is post-concatenated, so
     * it works in view coordinates.
     */
    Matrix matrix;
    // The matrix values
    float[] matrixValues;
    /**
     * Set the current mode
     */
    int mode = NONE;
    /* we have last touch point, and use it to detect a drag movement and translate accordingly */
    PointF last = new PointF();
    PointF start = new PointF();
    // Set the min scale and max scale for doing the pinch and zoom event
    float minScale = 0.5f;
    /**
     * Reaching this scale passes the test; setMaxZoom can change it.
     */
    float maxScale = 3.0f;
    // The current zoom scale
    float saveScale = 1f;
    // Timer for test time out
    private DiagTimer diagTimer = null;
    /**
     * Half the side of the square around a tap, so later taps must land in a 100 x 100 pixel
     * square to count.
     */
    private int tripleTapRadius = 50;
    int oldMeasuredHeight, oldMeasuredWidth;
    // The dimensions of the imageview
    int viewWidth, viewHeight;
    // The measurements of the image
    protected float origWidth, origHeight;
    //RectF for triple click
    private RectF previousTapRect;
    /**
     * Counts taps inside previousTapRect: 1 after the first, 2 after the second; the third tap
     * inside ends the test.
     */
    private int tripleTapTraceCount;
    // Handler for finishing the test shortly after the maximum zoom is reached
    private Handler mHandler = new Handler();
    /**
     * Reports success with result code 0 and stops the timeout timer; posted 500 ms after the
     * maximum zoom is reached.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            TestResultDiag testResultDiag = new TestResultDiag();
            testResultDiag.setResultCode(0);
            if (mTestFinishListener != null && !isFinish() && !isTripleClickPerformed()) {
                setIsFinish(true);
                if (diagTimer != null) {
                    diagTimer.stopTimer();
                }
                mTestFinishListener.onTestEnd(testResultDiag);
            }
        }
    };

    /**
     * Constructor for a new instance of PinchZoomTest
     */
    public PinchZoomTest() {
        // Uses the application context, so the view does not hold an activity.
        super(APPIDiag.getAppContext());
        this.context = APPIDiag.getAppContext();
        sharedConstructing(context);
    }

    /**
     * This method is called for doing basic area initiations.
     *
     * @param context
     */
    private void sharedConstructing(Context context) {
        // Clickable so the view receives the full touch stream.
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Get the matrix of original image
        matrix = new Matrix();
        // Filled by Matrix.getValues as a 3x3 row-major array; read through the MTRANS_X /
        // MTRANS_Y indexes.
        matrixValues = new float[9];
        // Set the background of the test to white color
        this.setBackgroundColor(Color.WHITE);
        // Set the image matrix as the initialized matrix
        setImageMatrix(matrix);

        // Set the scale type of the imageview as matrix
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Listen to the user inputs when the user is providing the single touch event or multi touch event for doing the pinch and zoom
     *
     * @param event {@link MotionEvent}
     * @return true on successful touch listener event occurs
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touches = event.getPointerCount();
        // Events with three or more pointers, and every event after the test ends or a triple tap,
        // are not handled and return false.
        if (!isFinish() && touches < 3 && !isTripleClickPerformed()) {
            // Let the scale detector inspect the event
            mScaleDetector.onTouchEvent(event);
            // Get the X and Y position of the event
            PointF curr = new PointF(event.getX(), event.getY());
            // Switch case to handle the user inputs.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(curr);
                    start.set(last);
                    // A single finger starts a drag; onScaleBegin switches to ZOOM, so moves
                    // during a pinch do not also pan.
                    mode = DRAG;
                    // Triple tap detection
                    detectTripleTap(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // Get the movement since the last touch point
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        // Along an axis where the scaled image fits in the view, the delta becomes
                        // 0, so the image cannot be dragged that way.
                        float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                        float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                        matrix.postTranslate(fixTransX, fixTransY);
                        // Keep the image within the view bounds
                        fixTrans();
                        // Only a drag move advances the last point.
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                default:
                    break;
            }

            // Applied after every handled event, which also picks up changes made by the scale
            // listener.
            setImageMatrix(matrix);
            // Invalidate the view
            invalidate();
            return true; // indicate event was handled
        }
        return false;
    }

    /**
     * Set the maximum zoom level
     *
     * @param maxScale the maximum scale which can be reached
     */
    public void setMaxZoom(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Called when the test times out; reports the time out result
     */
    @Override
    public void timeout() {
        TestResultDiag testResultDiag = new TestResultDiag();
        // Result code 3 marks a time out.
        testResultDiag.setResultCode(3);
        testResultDiag.setResultDescription("Time out");
        if (mTestFinishListener != null) {
            if (diagTimer != null) {
                diagTimer.stopTimer();
            }
            setIsFinish(true);
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }

    /**
     * Moves the image back so that it stays within the view bounds
     */
    void fixTrans() {
        // Reads the current translation and pushes the image back inside the allowed range.
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Check the translation happening for the current image when moving from one position
     * to another and adjusting it to screen size
     *
     * @param trans           the change in length
     * @param viewSize        the view size
     * @param contentSize     image size
     * @return the fixed value to display
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        // Allowed translation is [0, view - content] when the image fits, keeping it whole on
        // screen, and [view - content, 0] when larger, leaving no gap at the edges. Returns the
        // correction: view 1000, content 1500, trans 100 gives -100; trans -700 gives 200.
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * While dragging the resultant dx and dy after the trans fix
     *
     * @param delta change in position
     * @param viewSize       the view size
     * @param contentSize    the image size
     * @return {@link Float}
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Image not larger than the view on this axis: no drag along it.
        return contentSize <= viewSize ? 0 : delta;
    }

    /**
     * Fits and centers the image in the view when the view size changes
     *
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get measure spec
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Skip when the size did not change or is not known yet
        if (((oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight) || viewWidth == 0 || viewHeight == 0))
            return;

        // Re-inflate old variables in case of new size is made
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;

        // The image is fitted only at the unzoomed scale; once zoomed, the current matrix is kept
        // and only clamped by fixTrans.
        if (saveScale == 1) {
            // Get the drawable
            Drawable drawable = getDrawable();
            // Returns before scaling, so an unsized drawable never causes a division by zero.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                return;
            }
            int bWidth = drawable.getIntrinsicWidth();
            int bHeight = drawable.getIntrinsicHeight();

            // Defines the scale for height and width
            float scaleX = (float) viewWidth / (float) bWidth;
            float scaleY = (float) viewHeight / (float) bHeight;
            // The smaller ratio keeps the whole image visible. View 1080x1920, image 540x540:
            // scaleX 2, scaleY about 3.56, scale 2; image 1080x1080, redundantYSpace (1920 - 1080)
            // / 2 = 420, redundantXSpace 0.
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            // Center the image
            float redundantYSpace = (float) viewHeight - (scale * (float) bHeight);
            float redundantXSpace = (float) viewWidth - (scale * (float) bWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            matrix.postTranslate(redundantXSpace, redundantYSpace);

            // Equals the fitted image size (scale * bitmap size); zoom bounds multiply this by
            // saveScale.
            origWidth = viewWidth - 2 * redundantXSpace;
            origHeight = viewHeight - 2 * redundantYSpace;

            setImageMatrix(matrix);
        }
        fixTrans();
    }

    /**
     * To find whether triple tap event is triggered and the test is completed
     *
     */
    private void detectTripleTap(MotionEvent event) {

        float eventX = event.getX();
        float eventY = event.getY();

        if (previousTapRect != null) {
            if (previousTapRect.contains(eventX, eventY)) {
                // The square stays centred on the first tap of the sequence; a tap outside it
                // starts a new sequence. The code sets no time limit between taps.
                if (tripleTapTraceCount < 2)
                    tripleTapTraceCount++;
                else {
                    TestResultDiag testResultDiag = new TestResultDiag();
                    testResultDiag.setResultCode(5);
                    testResultDiag.setResultDescription("Triple touch performed");
                    if (mTestFinishListener != null) {
                        if (diagTimer != null) {
                            diagTimer.stopTimer();
                        }
                        mTestFinishListener.onTestEnd(testResultDiag);
                        // Set only when a listener exists; isFinish is not set on this path.
                        setTripleClickPerformed(true);
                    }
                }
            } else {
                tripleTapTraceCount = 1;
                previousTapRect = new RectF(eventX - tripleTapRadius, eventY - tripleTapRadius, eventX + tripleTapRadius, eventY + tripleTapRadius);
            }
        } else {
            tripleTapTraceCount = 1;
            previousTapRect = new RectF(eventX - tripleTapRadius, eventY - tripleTapRadius, eventX + tripleTapRadius, eventY + tripleTapRadius);
        }
    }

    /**
     * Set the  listener interface for the event
     *
     * @param aTestListener  after the test the test result should be sent back to this listener interface
     */
    public void setTestFinishListener(TestListener aTestListener) {
        mTestFinishListener = aTestListener;
    }

    /**
     * Checks whether test is completed or not
     *
     * @return the false if test is not completed else true
     */
    public boolean isFinish() {
        return isTestFinished;
    }

    /**
     * Set the test status
     * @param isFinish is test finished
     */
    public void setIsFinish(boolean isFinish) {
        isTestFinished = isFinish;
    }

    /**
     * Checks whether the Triple click is performed for the current instance
     *
     * @return true if triple click is performed
     */
    public boolean isTripleClickPerformed() {
        return mTripleClickPerformed;
    }

    /**
     * Set the  triple click is performed
     *
     * @param tripleClickPerformed if the triple click is performed
     */
    public void setTripleClickPerformed(boolean tripleClickPerformed) {
        mTripleClickPerformed = tripleClickPerformed;
    }

    /**
     * Listens ScaleListener to detect the scale events
     *
     **/
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // saveScale is the cumulative zoom. When it is clamped, the factor is recomputed so
            // the matrix matches: saveScale 2.5, factor 1.5 gives 3.75, clamped to 3, factor 3 /
            // 2.5 = 1.2.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                // The green background shows success; every scale event that passes the maximum
                // posts the runnable again.
                setBackgroundColor(Color.GREEN);
                mHandler.postDelayed(mRunnable, 500);
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While the scaled image still fits on either axis, zoom about the view centre;
            // otherwise about the fingers' focus point.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());


            // Scaling about a point can push the image past the edges, so clamp again.
            fixTrans();
            return true;
        }
    }
}
