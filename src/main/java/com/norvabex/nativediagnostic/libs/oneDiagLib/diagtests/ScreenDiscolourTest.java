package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * View to draw path based on user touches.
 * This class is used for screen drawing. Paths are stored in arraylist
 * based on index previous paths are also drawn on the screen.
 * To change the screen color double tap is used.
 * To undo just long press is required.
 */
public class ScreenDiscolourTest extends View implements ITimerListener {


    /*
     * The kinds of screen test:
     * 1.DISCOLOR
     * 2.BURNING POINTS
     */
    public enum ScreenTest {
        /**
         * The constant name is used in the saved image file name.
         */
        SCREEN_DISCOLOR,
        SCREEN_BURN,
    }

    private static final String TAG = ScreenDiscolourTest.class.getSimpleName();

    /** paint object pen **/
    private Paint mPaint;
    /** for storing path of draw **/
    private Path latestPath;
    /** pen pathlist for drawing **/
    private ArrayList<Path> pathPenList = new ArrayList<Path>();
    /** To hold previous instance xpos **/
    private float prevX;
    /** To hold previous instance ypos **/
    private float prevY;
    /** line width default value for pen **/
    private int lineWidth = 5;

    /**
     * Index into screenColors of the current background; starts at 0.
     */
    private int colorID;

    /**
     * Number of paths drawn before the current colour; undo never goes below it, so strokes on
     * earlier colours stay.
     */
    private int savedPaths = 0;
    /** for storing screen diff color instance **/
    private int[] screenColors;
    /** default pen color **/
    private int penColor;
    /** For bitmap **/
    private String imagePath;
    /** testlistener for processing test results **/
    private TestListener testListener;
    /** screentestresults for storing screen test results **/
    private ScreenTestResults testResults;
    /**
     * current test kind, used in the saved image name
     **/
    ScreenTest mcurrentTest;
    /** For showing the remaining time on the screen **/
    CountDownTimer countDownTimer;
    /** diag timer for timer stop and timer start functionality **/
    private DiagTimer diagTimer;
    /**
     * To handle gesture such as double tap and long tap to undo.
     **/
    GestureDetector gestureDetector;

    /** context **/
    private Context context = APPIDiag.getAppContext();

    /**
     * Instantiates a new Screen test.
     *
     * @param aTest the a test
     */
    public ScreenDiscolourTest(ScreenTest aTest) {
        super(APPIDiag.getAppContext());
        mcurrentTest = aTest;
        screenColors = new int[]{Color.WHITE, Color.BLACK};
        penColor = Color.RED;
        init();
        diagTimer = new DiagTimer(this);
        // DiagTimer calls timeout() when this limit passes.
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
        setCountDownTimer();//for countdown timer on the screen
    }

    /**
     * Instantiates a new Screen test.
     *
     * @param aTest        the a test
     * @param screen_color the screen colors
     * @param colorId      the color Id which is color for drawing the path
     */
    public ScreenDiscolourTest(ScreenTest aTest, int[] screen_color, int colorId) {
        super(APPIDiag.getAppContext());
        mcurrentTest = aTest;
        // Must hold at least one colour, since init() reads index 0.
        screenColors = screen_color;
        penColor = colorId;
        init();
        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
        setCountDownTimer();

    }

    /**
     * Used to set the timer.
     */
    public void setCountDownTimer() {
        final Context finalContext = getContext();
        final String[] countValue = {""};
        //defining the time in millis
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countValue[0] = (millisUntilFinished / 1000) + "";
                Log.d("ShowTimer", (millisUntilFinished / 1000) + "");
                //Toast when count is down to display countdown stated above
                final Toast toast = Toast.makeText(finalContext, "Timeout in : " + String.valueOf(countValue[0]), Toast.LENGTH_SHORT);
                // Each toast is cancelled after 1 s so per-second toasts do not queue up.
                toast.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 1000);
            }

            @Override
            public void onFinish() {
            }
        }.start();

    }

    /**
     * Change to the next screen color.
     * If it was the last color, report the test result.
     */
    private void changeScreenColor() {
        // With two colours the first double tap shows index 1; the second reaches 2 and reports
        // the result.
        colorID++;
        if (colorID < screenColors.length) {
            setBackgroundColor(screenColors[colorID]);
            //keep track of color change
            savedPaths = pathPenList.size();
            //redraw the changes screen
            invalidate();
        } else {
            // testResults exists only after setOnTestCompleteListener, which must be called before
            // the last colour or a timeout.
            testResults.setResultCode(8);
            testResults.setPath(imagePath);
            if (testListener != null) {
                testListener.onTestEnd(testResults);
            }
        }
    }


    /**
     * Sets on test complete listener.
     *
     * @param aTestListener the a test listener
     */
    public void setOnTestCompleteListener(TestListener aTestListener) {
        testListener = aTestListener;
        // A new results object is created each time a listener is set.
        testResults = new ScreenTestResults();
    }


    /**
     * Initialise Paint, the first screen color, the gesture detector and the countdown.
     */
    private void init() {
        mPaint = getNewPaintPen(penColor);
        setBackgroundColor(screenColors[0]);
        gestureDetector = new GestureDetector(context, gestureListener);
        setCountDownTimer();
    }

    /**
     * initialise a new latest path and add it to the path list
     */
    private void initPath() {
        latestPath = getNewPathPen();
        pathPenList.add(latestPath);
    }

    /**
     * Give new path instance.
     *
     * @return new path instance
     */
    private Path getNewPathPen() {
        return new Path();
    }

    /**
     * Get paint instance.
     *
     * @param aColor the color
     * @return paint instance with specified color
     */
    private Paint getNewPaintPen(int aColor) {
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(aColor);
        return mPaint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of each gesture coming to the detector.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    //gesture listener override methods
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            changeScreenColor();
            if (diagTimer != null) {
                if (colorID < screenColors.length) {
                    // A new colour restarts both the timeout and the countdown.
                    diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
                    countDownTimer.cancel();
                    setCountDownTimer();
                } else {
                    diagTimer.stopTimer();
                    countDownTimer.cancel();
                }
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //get action
            int action1 = e1.getAction();
            //check if the action is touch event down or not
            if (action1 == MotionEvent.ACTION_DOWN) {
                float pointX = e1.getX();
                float pointY = e1.getY();

                //check the event if the position is different creates new path and move to the point
                if ((pointX != prevX) || (pointY != prevY)) {
                    prevX = pointX;
                    prevY = pointY;
                    startPath(pointX, pointY);
                }
            }
            //get event action
            int action2 = e2.getAction();
            //check if the event action is move or not and call the update to the path and line
            if (action2 == MotionEvent.ACTION_MOVE) {
                float pointX2 = e2.getX();
                float pointY2 = e2.getY();
                // Each move adds a straight segment to the latest path.
                updatePath(pointX2, pointY2);
            }
            //to redraw the canvas
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            undoLast();
            super.onLongPress(e);
        }
    };

    /**
     * Start path for given pos arrayList.
     *
     * @param pointX the point x
     * @param pointY the point y
     */
    private void startPath(float pointX, float pointY) {
        initPath();

        latestPath.moveTo(pointX, pointY);

    }

    /**
     * Update path of current instance.
     *
     * @param pointX the point x
     * @param pointY the point y
     */
    private void updatePath(float pointX, float pointY) {
        latestPath.lineTo(pointX, pointY);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every path is drawn with the same paint, so all strokes share one pen colour.
        for (int i = 0; i < pathPenList.size(); i++) {
            canvas.drawPath(pathPenList.get(i), mPaint);
        }
    }

    /**
     * Remove the last path drawn on the current screen color.
     */
    public void undoLast() {
        // Undo is limited to paths drawn on the current colour.
        if (pathPenList.size() > savedPaths)
            //remove last from the arraylist
            pathPenList.remove(pathPenList.size() - 1);
        //redraw the canvas
        invalidate();
    }

    /**
     * Create the bitmap for the current view.
     *
     * @return the bitmap
     */
    private Bitmap createBitmap() {
        // get a bitmap which could contain current view
        Bitmap bitmap = Bitmap.createBitmap(getRootView().getWidth(),
                getRootView().getHeight(), Bitmap.Config.ARGB_8888); //Bitmap.Config - ARGB_8888 ( 32 bits )
        //bind the bitmap with canvas
        Canvas c = new Canvas(bitmap);
        // Only the paths are drawn; the background colour is not in the bitmap.
        for (int i = 0; i < pathPenList.size(); i++) {
            c.drawPath(pathPenList.get(i), mPaint);
        }
        return bitmap;
    }

    /**
     * Method for storing the drawing to the external storage.
     */
    private void createAndsSaveImage() {
        //create screen bitmap
        Bitmap bitmap = createBitmap();
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + File.separator + "DisplayTest");
        if (!myDir.exists()) {
            if (!myDir.mkdir()) {
                AppUtils.printLog(TAG, "Unable to create the directory", null, android.util.Log.INFO);
                // Failure to create the directory ends in a RuntimeException with message "259".
                throw new RuntimeException(Integer.toString(259));
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date date = new Date();
        // The timestamp has second resolution, so two saves of one test in the same second write
        // the same file.
        String fileName = "DisplayTest" + File.separator + mcurrentTest + "_" + sdf.format(date) + ".jpg";
        String imgPath = root + File.separator + fileName;
        imagePath = imgPath;
        try {
            File file = new File(imagePath);
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100; any write failure is only printed, and imagePath stays set.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void timeout() {
        // Result code 3 marks a time out.
        testResults.setResultCode(3);
        if (testListener != null) {
            testListener.onTestEnd(testResults);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both timers so no timeout fires after the view is removed.
        if (diagTimer != null) {
            diagTimer.stopTimer();
            countDownTimer.cancel();
        }
    }
}
