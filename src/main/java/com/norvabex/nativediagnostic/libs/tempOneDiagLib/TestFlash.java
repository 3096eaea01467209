/*
 * Drives one camera's torch as a blink sequence. init fetches the CameraManager and the setters
 * choose front or rear flash and a random count. turnOnFlash finds a matching camera, stores the
 * count and starts a chain of blinkOn/blinkOff runnables on the main looper. blinkOff counts each
 * blink and either schedules the next one or reports the end to the TestCallBack under the front
 * or rear test name. turnOffFlash, onPause and release cancel any pending step and switch the
 * torch off.
 */
package com.norvabex.nativediagnostic.libs.tempOneDiagLib;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.norvabex.nativediagnostic.callBack.TestCallBack;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.logging.DLog;

import java.util.Random;

/**
 * Flash test: the torch of the rear (or, for the front flash test, the front) camera blinks a
 * random number of times, 1 to 4. The count is stored as the test's additional info and code 8
 * is reported, so the user can enter the count they saw. Without the advance test the torch
 * blinks once. A device without that flash reports code 2.
 */
public class TestFlash {
    private static final String TAG = "TestFlash";
    private static final int MAX_BLINKS = 4;
    private static final long ON_MILLIS = 1000;
    private static final long OFF_MILLIS = 1000;

    private TestCallBack testListener;
    private CameraManager cameraManager;
    private String cameraId;
    private boolean isFrontFlashTest;
    private boolean isFlashAdvanceTest;
    private int blinkCount;
    private int blinksDone;
    /**
     * Bound to the main looper, so every blink step and report runs on the main thread, and
     * removeCallbacksAndMessages(null) cancels the whole sequence at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private final Runnable blinkOn = new Runnable() {
        @Override
        public void run() {
            setTorch(true);
            handler.postDelayed(blinkOff, ON_MILLIS);
        }
    };

    private final Runnable blinkOff = new Runnable() {
        @Override
        public void run() {
            setTorch(false);
            // Counted after each off step. For example, with blinkCount 3 the torch lights three
            // times, 1 s on and 1 s off, and the report follows the third off.
            blinksDone++;
            if (blinksDone < blinkCount) {
                handler.postDelayed(blinkOn, OFF_MILLIS);
            } else {
                report(TestResultDiag.RESULT_TESTFINISHED, null);
            }
        }
    };

    public TestFlash(TestCallBack testListener) {
        this.testListener = testListener;
    }

    public void init() {
        // Must run before turnOnFlash; without it cameraManager stays null and the test reports
        // the flash as not equipped.
        cameraManager = (CameraManager) APPIDiag.getAppContext().getSystemService(Context.CAMERA_SERVICE);
    }

    public void setFrontFlashTest(boolean frontFlashTest) {
        isFrontFlashTest = frontFlashTest;
    }

    public void setFlashAdvanceTest(boolean flashAdvanceTest) {
        isFlashAdvanceTest = flashAdvanceTest;
    }

    public void setTestListener(TestCallBack testListener) {
        this.testListener = testListener;
    }

    /**
     * Starts the blinking.
     */
    public void turnOnFlash() {
        cameraId = findFlashCamera();
        if (cameraId == null) {
            report(TestResultDiag.RESULT_FEATURE_NOT_EQUIPPED, "FEATURE_NOT_EQUIPPED");
            return;
        }
        // nextInt(4) gives 0 to 3, so the count ranges from 1 to 4.
        blinkCount = isFlashAdvanceTest ? 1 + random.nextInt(MAX_BLINKS) : 1;
        blinksDone = 0;
        TestResultDiag.setTestAdditionalInfo(String.valueOf(blinkCount));
        // Drops any steps left from an earlier call, so a restart can't run two blink chains side
        // by side.
        handler.removeCallbacksAndMessages(null);
        handler.post(blinkOn);
    }

    public void turnOffFlash() {
        // Cancels pending steps before switching off, since a queued blinkOn would light the torch
        // again; no result is reported on this path.
        handler.removeCallbacksAndMessages(null);
        setTorch(false);
    }

    /**
     * Stops the blinking; turnOnFlash starts a new count.
     */
    public void onPause() {
        turnOffFlash();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        setTorch(false);
        // With cameraId null, later setTorch calls do nothing until turnOnFlash finds a camera
        // again.
        cameraId = null;
    }

    private String getTestName() {
        return isFrontFlashTest ? "FrontFlashTest" : "CameraFlashTest";
    }

    private String findFlashCamera() {
        if (cameraManager == null) {
            return null;
        }
        int facing = isFrontFlashTest ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Boolean.TRUE.equals treats a missing FLASH_INFO_AVAILABLE as no flash; the first
                // matching camera in list order is used.
                if (lensFacing != null && lensFacing == facing && Boolean.TRUE.equals(hasFlash)) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            DLog.e(TAG, e.getMessage());
        }
        return null;
    }

    private void setTorch(boolean on) {
        if (cameraManager == null || cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException | IllegalArgumentException e) {
            DLog.e(TAG, e.getMessage());
        }
    }

    private void report(int resultCode, String description) {
        TestResultDiag result = new TestResultDiag();
        result.setResultCode(resultCode);
        result.setResultDescription(description);
        if (testListener != null) {
            testListener.onTestEnd(getTestName(), result);
        }
    }
}
