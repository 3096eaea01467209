package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/**
 * LCD test view: the screen is filled with one solid colour after another, one step per tap, so
 * the user can look for dead or discoloured areas. A tap on the last colour reports code 8
 * (finished, the user gives the verdict) as "LCDTest".
 */
public class TestDisplay extends View {

    private static final String TEST_NAME = "LCDTest";

    /**
     * Shown after the starting colour the caller sets, one per tap.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

    private int colorIndex = -1;
    private boolean showText;
    private String displayText;
    private boolean isFinished;
    private TestCallBack testListener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TestDisplay() {
        super(APPIDiag.getAppContext());
        setBackgroundColor(Color.WHITE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The text is drawn on the first colour only, so the test colours stay clean.
     */
    public void setDisplayText(boolean show, String text) {
        showText = show;
        displayText = text;
        invalidate();
    }

    public void setOnTestCompleteListener(TestCallBack testListener) {
        this.testListener = testListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showText && colorIndex < 0 && displayText != null) {
            canvas.drawText(displayText, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isFinished) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            colorIndex++;
            if (colorIndex < COLORS.length) {
                setBackgroundColor(COLORS[colorIndex]);
            } else {
                isFinished = true;
                TestResultDiag result = new TestResultDiag();
                result.setResultCode(TestResultDiag.RESULT_TESTFINISHED);
                if (testListener != null) {
                    testListener.onTestEnd(TEST_NAME, result);
                }
            }
        }
        return true;
    }
}
