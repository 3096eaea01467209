/*
 * Checks under Robolectric that a stylus-only touch view ignores a finger tap and reports a pass
 * on a stylus touch. The Recorder listener keeps the name and result from the last onTestEnd call,
 * so a null result means nothing was reported yet. The view is measured and laid out at 100 by 100
 * before any touch, so the point 50,50 lies in its middle.
 */
package com.norvabex.nativediagnostic.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TouchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The S-Pen test counts only the stylus (the other display tests run from the list, in
 * Tests/manualtests/DisplayTestsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayViewsTest {

    /** Records the last result a view reports. */
    static class Recorder implements TestCallBack {
        /**
         * Both fields stay null until the first onTestEnd call, and each later call overwrites
         * them.
         */
        String name;
        TestResultDiag result;

        @Override
        public void onTestEnd(String testName, TestResultDiag result) {
            this.name = testName;
            this.result = result;
        }
    }

    /**
     * This MotionEvent.obtain overload sets no stylus tool type, so these events count as finger
     * input. Down and up share the down time t, and the up comes 10 ms later.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * EXACTLY specs force the measured size to width by height, whatever the view would ask for,
     * and the view is placed at the origin.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void sPenTestIgnoresFingers() {
        TouchTest pen = new TouchTest(MotionEvent.TOOL_TYPE_STYLUS, 1, 1, 1, true);
        Recorder recorder = new Recorder();
        pen.setTestFinishListener(recorder);
        layOut(pen, 100, 100);

        tap(pen, 50, 50);
        // A finger tap must not end the test, so no result may have been recorded.
        assertNull(recorder.result);

        // Only the pointer-properties overload of obtain can mark pointer 0 as a stylus. One
        // ACTION_DOWN with no matching up must be enough to produce the pass asserted below.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 50;
        coords[0].y = 50;
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
        assertEquals(TestResultDiag.RESULT_PASS, recorder.result.getResultCode());
    }
}
