package com.norvabex.nativediagnostic.libs.tempOneDiagLib;

import android.graphics.Color;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ScreenDiscolourTest;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

/**
 * Dead pixel, discoloration and screen burn views: the library's ScreenDiscolourTest (solid
 * colours changed by a double tap, the user may draw over a fault), reporting through the app's
 * TestCallBack under the name set by setTestName. The dead pixel test shows the primary colours
 * as well as white and black. The app asks no verdict after these tests (only the LCD and dimming
 * tests get one), so going through the last colour passes (code 0, "PASS"); a user who sees a
 * fault fails the test by going back. The library's timeout (code 3) is reported as "TIMEOUT".
 */
public class DeadPixelTest extends ScreenDiscolourTest {

    public enum ScreenTest {
        DEADPIXEL,
        SCREEN_DISCOLOR,
        SCREEN_BURN,
    }

    private static final int[] DEAD_PIXEL_COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};

    private String testName;

    public DeadPixelTest(ScreenTest test) {
        super(test == ScreenTest.SCREEN_BURN ? ScreenDiscolourTest.ScreenTest.SCREEN_BURN
                        : ScreenDiscolourTest.ScreenTest.SCREEN_DISCOLOR,
                test == ScreenTest.DEADPIXEL ? DEAD_PIXEL_COLORS : new int[]{Color.WHITE, Color.BLACK},
                Color.RED);
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public void setOnTestCompleteListener(final TestCallBack testCallBack) {
        setOnTestCompleteListener(new TestListener() {
            @Override
            public void onTestStart() {
            }

            @Override
            public void onTestEnd(TestResultDiag testResultDiag) {
                if (testResultDiag.getResultCode() == TestResultDiag.RESULT_TESTFINISHED) {
                    testResultDiag.setResultCode(TestResultDiag.RESULT_PASS);
                    testResultDiag.setResultDescription("PASS");
                } else if (testResultDiag.getResultCode() == TestResultDiag.RESULT_ERROR_TIME_OUT) {
                    testResultDiag.setResultDescription("TIMEOUT");
                }
                if (testCallBack != null) {
                    testCallBack.onTestEnd(testName, testResultDiag);
                }
            }
        });
    }
}
