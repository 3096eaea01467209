package com.norvabex.nativediagnostic.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDimming;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDisplay;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.DeadPixelTest;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.MultiTouchTest;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TouchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The display test views: each reports once the user has gone through it, and not before.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayViewsTest {

    /** Records the last result a view reports. */
    static class Recorder implements TestCallBack {
        String name;
        TestResultDiag result;

        @Override
        public void onTestEnd(String testName, TestResultDiag result) {
            this.name = testName;
            this.result = result;
        }
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void lcdTestStepsThroughColoursThenAsksForTheVerdict() {
        TestDisplay display = new TestDisplay();
        Recorder recorder = new Recorder();
        display.setOnTestCompleteListener(recorder);
        layOut(display, 400, 800);

        tap(display, 10, 10);
        assertEquals(Color.RED, ((ColorDrawable) display.getBackground()).getColor());
        tap(display, 10, 10);
        tap(display, 10, 10);
        tap(display, 10, 10);
        assertEquals(Color.BLACK, ((ColorDrawable) display.getBackground()).getColor());
        assertNull(recorder.result);

        tap(display, 10, 10);
        assertEquals("LCDTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_TESTFINISHED, recorder.result.getResultCode());
    }

    @Test
    public void touchTestPassesOnlyWhenEveryBoxIsTouched() {
        TouchTest touch = new TouchTest(MotionEvent.TOOL_TYPE_FINGER, 4, 7, 15, true);
        touch.setTestName("TouchTest");
        Recorder recorder = new Recorder();
        touch.setTestFinishListener(recorder);
        layOut(touch, 700, 1500);

        // Drag along every row, leaving the bottom-right box for last.
        long t = SystemClock.uptimeMillis();
        for (int row = 0; row < 15; row++) {
            float y = row * 100 + 50;
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
            for (int x = 50; x < (row == 14 ? 600 : 700); x += 100) {
                touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 550, y, 0));
        }
        assertNull(recorder.result);
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 695, 1495, 0));

        assertEquals("TouchTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_PASS, recorder.result.getResultCode());
    }

    @Test
    public void sPenTestIgnoresFingers() {
        TouchTest pen = new TouchTest(MotionEvent.TOOL_TYPE_STYLUS, 1, 1, 1, true);
        Recorder recorder = new Recorder();
        pen.setTestFinishListener(recorder);
        layOut(pen, 100, 100);

        tap(pen, 50, 50);
        assertNull(recorder.result);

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

    @Test
    public void multiTouchPassesWithTwoFingersAndTimesOutWithOne() {
        MultiTouchTest twoFingers = new MultiTouchTest(RuntimeEnvironment.getApplication());
        Recorder passed = new Recorder();
        twoFingers.setTestFinishListener(passed);
        MultiTouchTest oneFinger = new MultiTouchTest(RuntimeEnvironment.getApplication());
        Recorder timedOut = new Recorder();
        oneFinger.setTestFinishListener(timedOut);

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[1].x = 300;
        twoFingers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        twoFingers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        oneFinger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("MultiTouchTest", passed.name);
        assertEquals(TestResultDiag.RESULT_PASS, passed.result.getResultCode());
        assertNull(timedOut.result);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(TestResultDiag.RESULT_ERROR_TIME_OUT, timedOut.result.getResultCode());
    }

    @Test
    public void deadPixelTestEndsAfterTheLastColourOrTimesOut() {
        DeadPixelTest deadPixel = new DeadPixelTest(DeadPixelTest.ScreenTest.DEADPIXEL);
        deadPixel.setTestName("DeadPixelTest");
        Recorder recorder = new Recorder();
        deadPixel.setOnTestCompleteListener(recorder);
        DeadPixelTest burn = new DeadPixelTest(DeadPixelTest.ScreenTest.SCREEN_BURN);
        burn.setTestName("ScreenBurnTest");
        Recorder burnRecorder = new Recorder();
        burn.setOnTestCompleteListener(burnRecorder);
        layOut(deadPixel, 400, 800);

        // White, black, red, green, blue: four double taps change colour, the fifth ends the test.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            assertNull(recorder.result);
            long start = t + i * 1000;
            deadPixel.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 200, 200, 0));
            deadPixel.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, 200, 200, 0));
            deadPixel.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 150, MotionEvent.ACTION_DOWN, 200, 200, 0));
            deadPixel.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 200, MotionEvent.ACTION_UP, 200, 200, 0));
        }
        assertEquals("DeadPixelTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_TESTFINISHED, recorder.result.getResultCode());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("ScreenBurnTest", burnRecorder.name);
        assertEquals(TestResultDiag.RESULT_ERROR_TIME_OUT, burnRecorder.result.getResultCode());
    }

    @Test
    public void dimmingStepsBrightnessOnThreeTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TestDimming dimming = new TestDimming(activity.getWindow(), decor, true, false);
        Recorder recorder = new Recorder();
        dimming.setOnTestCompleteListener(recorder);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        tap(decor, 10, 10);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        tap(decor, 10, 10);
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertNull(recorder.result);
        tap(decor, 10, 10);

        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("DimmingTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_TESTFINISHED, recorder.result.getResultCode());
    }
}
