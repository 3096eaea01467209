/*
 * Runs each display test from the manual list. Robolectric does not launch the activity the list
 * asks for, so startDisplayTest reads that intent and builds DisplayTestActivity from it. The
 * activity is tracked, so closeAll destroys it after the test. The cases drive the test view with
 * synthetic MotionEvents stamped with the current uptime, advance the main looper, and read the
 * verdict from the session's result map. LCD and dimming finish their activity first, and only
 * then does row 0 show its Pass button.
 */
package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ScreenDiscolourTest;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDisplay;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.DeadPixelTest;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.MultiTouchTest;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TouchTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The display tests, started from the manual list: each runs in DisplayTestActivity and its
 * result reaches the list.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTestsTest {

    /**
     * Closes every activity opened through the harness, so none of them are still alive when the
     * next test starts.
     */
    @After
    public void closeActivities() {
        ManualListHarness.closeAll();
    }

    /** Starts the row's test and opens the display test activity it asked for. */
    private static DisplayTestActivity startDisplayTest(ManualListHarness harness) {
        harness.start(0);
        Intent intent = shadowOf(harness.activity).getNextStartedActivity();
        return ManualListHarness.track(Robolectric.buildActivity(DisplayTestActivity.class, intent).setup());
    }

    /**
     * The test view is the first child of the content frame, which is what the activity set as its
     * content.
     */
    private static View testView(DisplayTestActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Sends a single-pointer event at (x, y). Its down time and event time are both the current
     * uptime, and its meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The verdict buttons the row shows once a test needs the user's answer. */
    private static void answerPass(ManualListHarness harness) {
        ManualListHarness.idle();
        View pass = harness.row(0).findViewById(R.id.submit_btn);
        assertTrue(pass.isShown());
        pass.performClick();
        ManualListHarness.idle();
    }

    @Test
    public void lcdTestAsksForTheVerdictAfterTheLastColour() throws Exception {
        ManualListHarness harness = ManualListHarness.open("LCDTest");
        DisplayTestActivity display = startDisplayTest(harness);
        View lcd = testView(display);
        assertTrue(lcd instanceof TestDisplay);

        // Four taps leave the activity running; the fifth finishes it. The verdict stays null
        // until the user answers on the row.
        for (int i = 0; i < 4; i++) {
            tap(lcd, 10, 10);
        }
        assertTrue(!display.isFinishing());
        tap(lcd, 10, 10);
        assertTrue(display.isFinishing());
        assertNull(ManualListHarness.result("LCDTest"));

        answerPass(harness);
        assertEquals("PASS", ManualListHarness.result("LCDTest"));
    }

    @Test
    public void touchTestPassesWhenEveryBoxIsTouchedAndFailsOnTimeout() throws Exception {
        // Nothing touched: the activity's 30 s timer offers Retry or Fail.
        startDisplayTest(ManualListHarness.open("TouchTest"));
        ManualListHarness.idleFor(31000);
        ManualListHarness.tapDialog(R.id.proceedd);
        assertEquals("FAIL", ManualListHarness.result("TouchTest"));

        DisplayTestActivity display = startDisplayTest(ManualListHarness.open("TouchTest"));
        View grid = testView(display);
        assertTrue(grid instanceof TouchTest);
        // The grid is 7 columns by 15 rows, so each box is one seventh of the width and one
        // fifteenth of the height.
        float boxWidth = grid.getWidth() / 7f;
        float boxHeight = grid.getHeight() / 15f;
        // Each row is swept through the box centres: down in column 0, moves through columns 1 to
        // 6, then up. Row 14 stops at column 5, so 104 of the 105 boxes are touched and no result
        // may appear yet.
        for (int row = 0; row < 15; row++) {
            float y = (row + 0.5f) * boxHeight;
            touch(grid, MotionEvent.ACTION_DOWN, boxWidth / 2, y);
            for (int column = 1; column < (row == 14 ? 6 : 7); column++) {
                touch(grid, MotionEvent.ACTION_MOVE, (column + 0.5f) * boxWidth, y);
            }
            touch(grid, MotionEvent.ACTION_UP, boxWidth / 2, y);
        }
        ManualListHarness.idle();
        assertNull(ManualListHarness.result("TouchTest"));

        // Touching the centre of the last box, column 6 in row 14, completes the grid: PASS is
        // recorded and the activity finishes.
        touch(grid, MotionEvent.ACTION_DOWN, 6.5f * boxWidth, 14.5f * boxHeight);
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("TouchTest"));
        assertTrue(display.isFinishing());
    }

    @Test
    public void multiTouchPassesWithTwoFingersAndTimesOutWithOne() throws Exception {
        DisplayTestActivity display = startDisplayTest(ManualListHarness.open("MultiTouchTest"));
        View view = testView(display);
        assertTrue(view instanceof MultiTouchTest);
        // A single finger for 31 s outlasts the 30 s timer, so the result is TIMEOUT.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        ManualListHarness.idleFor(31000);
        assertEquals("TIMEOUT", ManualListHarness.result("MultiTouchTest"));

        display = startDisplayTest(ManualListHarness.open("MultiTouchTest"));
        view = testView(display);
        // Two pointers with ids 0 and 1, at x = 100 and x = 200.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[1].x = 200;
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 is shifted into the action bits, so this event reports the second finger
        // going down while the first is held. It carries a pointer count of 2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        ManualListHarness.idleFor(1000);
        assertEquals("PASS", ManualListHarness.result("MultiTouchTest"));
    }

    @Test
    public void deadPixelTestPassesAfterEveryColour() throws Exception {
        DisplayTestActivity display = startDisplayTest(ManualListHarness.open("DeadPixelTest"));
        View view = testView(display);
        assertTrue(view instanceof DeadPixelTest);
        // White, black, red, green, blue: a double tap moves on, the last one ends the test.
        long t = SystemClock.uptimeMillis();
        // Each round puts two 50 ms taps 150 ms apart, and rounds start 1000 ms apart. Five rounds
        // cover the five colours.
        for (int i = 0; i < 5; i++) {
            // Checked before every round, the first included: no result may appear until the last
            // colour is done.
            assertNull(ManualListHarness.result("DeadPixelTest"));
            long start = t + i * 1000;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 200, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("DeadPixelTest"));
    }

    @Test
    public void displayFragmentShowsTheScreenBurnTestItIsGiven() throws Exception {
        // Puts DisplayTestFragment straight into the container with the test name, without
        // starting the row, and checks which screen test its view was set to.
        ManualListHarness harness = ManualListHarness.open("ScreenBurnTest");
        harness.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new DisplayTestFragment(null, "ScreenBurnTest")).commit();
        ManualListHarness.idle();
        View view = ((ViewGroup) harness.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof DeadPixelTest);
        // mcurrentTest is declared on ScreenDiscolourTest. Reading it from this view works only if
        // the view is an instance of that class.
        Field test = ScreenDiscolourTest.class.getDeclaredField("mcurrentTest");
        test.setAccessible(true);
        assertEquals(ScreenDiscolourTest.ScreenTest.SCREEN_BURN, test.get(view));
    }

    @Test
    public void dimmingStepsBrightnessThenAsksForTheVerdict() throws Exception {
        ManualListHarness harness = ManualListHarness.open("DimmingTest");
        DisplayTestActivity display = startDisplayTest(harness);
        // Taps go to the window's decor view, not to a child test view.
        View decor = display.getWindow().getDecorView();
        // A delta of 0 makes every brightness check exact.
        assertEquals(1.0f, display.getWindow().getAttributes().screenBrightness, 0f);

        // Each tap steps the brightness 1.0 → 0.5 → 0.1. The third tap restores 1.0 and finishes
        // the activity.
        tap(decor, 10, 10);
        assertEquals(0.5f, display.getWindow().getAttributes().screenBrightness, 0f);
        tap(decor, 10, 10);
        assertEquals(0.1f, display.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(!display.isFinishing());
        tap(decor, 10, 10);
        assertEquals(1.0f, display.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(display.isFinishing());

        answerPass(harness);
        assertEquals("PASS", ManualListHarness.result("DimmingTest"));
    }
}
