package com.norvabex.nativediagnostic.libs.tempOneDiagLib;

import android.content.Context;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

/**
 * The multi-touch view of the display tests: the library's diagtests.MultiTouchTest (two fingers
 * pass, a one-finger triple tap gives code 5, the timer gives code 3), reporting through the app's
 * TestCallBack as "MultiTouchTest"; its timeout is reported as "TIMEOUT", the description the
 * manual list records a timeout by.
 */
public class MultiTouchTest extends com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.MultiTouchTest {

    private static final String TEST_NAME = "MultiTouchTest";

    /**
     * The library view always draws with the application context; the caller passes that same
     * context.
     */
    public MultiTouchTest(Context context) {
        super();
    }

    public void setTestFinishListener(final TestCallBack testCallBack) {
        setTestFinishListener(new TestListener() {
            @Override
            public void onTestStart() {
            }

            @Override
            public void onTestEnd(TestResultDiag testResultDiag) {
                if (testResultDiag.getResultCode() == TestResultDiag.RESULT_ERROR_TIME_OUT) {
                    testResultDiag.setResultDescription("TIMEOUT");
                }
                if (testCallBack != null) {
                    testCallBack.onTestEnd(TEST_NAME, testResultDiag);
                }
            }
        });
    }

    /**
     * Redraws the view when the screen comes back; the touches so far are kept.
     */
    public void resumeTest() {
        invalidate();
    }
}
