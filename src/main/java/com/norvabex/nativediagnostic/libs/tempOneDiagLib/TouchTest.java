package com.norvabex.nativediagnostic.libs.tempOneDiagLib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

/**
 * Touch and S-Pen test view: the screen is split into a grid of boxes, and each box a touch passes
 * over is filled with the touch box colour. When every box is filled the test passes (code 0).
 * With the stylus tool type only stylus touches count, so a finger cannot pass the S-Pen test.
 */
public class TouchTest extends View {

    private static final int DEFAULT_COLUMNS = 7;
    private static final int DEFAULT_ROWS = 15;

    private final int toolType;
    private final int columns;
    private final int rows;
    private final boolean drawTrace;
    private final boolean[][] filled;
    private int filledCount;
    private boolean isFinished;

    private String testName;
    private Activity activity;
    private TestCallBack testFinishListener;

    private final Paint gridPaint = new Paint();
    private final Paint boxPaint = new Paint();
    private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tracePath = new Path();

    /**
     * @param toolType    MotionEvent tool type under test: TOOL_TYPE_FINGER (1) or TOOL_TYPE_STYLUS (2)
     * @param traceWidthDp width of the drawn trace in dp
     * @param columns     boxes across
     * @param rows        boxes down
     * @param drawTrace   whether the path of the touch is drawn over the boxes
     */
    public TouchTest(int toolType, int traceWidthDp, int columns, int rows, boolean drawTrace) {
        super(APPIDiag.getAppContext());
        this.toolType = toolType;
        this.columns = columns;
        this.rows = rows;
        this.drawTrace = drawTrace;
        filled = new boolean[columns][rows];
        float density = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.WHITE);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(density);
        boxPaint.setColor(Color.GREEN);
        tracePaint.setColor(Color.BLACK);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(traceWidthDp * density);
    }

    public TouchTest(int toolType, int traceWidthDp, boolean drawTrace) {
        this(toolType, traceWidthDp, DEFAULT_COLUMNS, DEFAULT_ROWS, drawTrace);
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public void setTouchBoxColor(int color) {
        boxPaint.setColor(color);
        invalidate();
    }

    /**
     * The result is handed to the listener on this activity's UI thread.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTestFinishListener(TestCallBack testFinishListener) {
        this.testFinishListener = testFinishListener;
    }

    /**
     * Redraws the view when the screen comes back; the boxes filled so far are kept.
     */
    public void resumeTest() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float boxWidth = getWidth() / (float) columns;
        float boxHeight = getHeight() / (float) rows;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                float left = c * boxWidth;
                float top = r * boxHeight;
                if (filled[c][r]) {
                    canvas.drawRect(left, top, left + boxWidth, top + boxHeight, boxPaint);
                }
                canvas.drawRect(left, top, left + boxWidth, top + boxHeight, gridPaint);
            }
        }
        if (drawTrace) {
            canvas.drawPath(tracePath, tracePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isFinished || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_POINTER_DOWN) {
            return true;
        }
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (toolType == MotionEvent.TOOL_TYPE_STYLUS && event.getToolType(i) != MotionEvent.TOOL_TYPE_STYLUS) {
                continue;
            }
            // Points in between move events are covered by the history.
            for (int h = 0; h < event.getHistorySize(); h++) {
                fillBoxAt(event.getHistoricalX(i, h), event.getHistoricalY(i, h));
            }
            float x = event.getX(i);
            float y = event.getY(i);
            fillBoxAt(x, y);
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                tracePath.moveTo(x, y);
            } else {
                tracePath.lineTo(x, y);
            }
        }
        invalidate();
        if (filledCount == columns * rows) {
            isFinished = true;
            reportPass();
        }
        return true;
    }

    private void fillBoxAt(float x, float y) {
        int c = (int) (x / (getWidth() / (float) columns));
        int r = (int) (y / (getHeight() / (float) rows));
        if (c < 0 || r < 0 || c >= columns || r >= rows || filled[c][r]) {
            return;
        }
        filled[c][r] = true;
        filledCount++;
    }

    private void reportPass() {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                TestResultDiag result = new TestResultDiag();
                result.setResultCode(TestResultDiag.RESULT_PASS);
                result.setResultDescription("PASS");
                if (testFinishListener != null) {
                    testFinishListener.onTestEnd(testName, result);
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(report);
        } else {
            report.run();
        }
    }
}
