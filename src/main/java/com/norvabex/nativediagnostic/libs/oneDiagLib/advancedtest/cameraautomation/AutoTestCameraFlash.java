/*
 * Runs an automated camera flash test as a two-shot sequence: one photo with the flash off, then
 * one with it on, after which the pair goes to CameraFlashUtil for comparison. startCamera posts
 * the first message to imageCaptureHandler. Each message starts a fresh TestCameraPicture and
 * schedules a capture. Each successful picture comes back through onTestEnd, which stores the file
 * path and posts the next message. The analysis result, or the first failure, becomes a
 * TestCameraResult for mTestFinishListener. The flashOn field is shared between the handler and
 * onTestEnd and decides which path a result is stored under.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.CameraFlashResultCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraPicture;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

public class AutoTestCameraFlash implements TestListener {
    private static final String TAG = "AutoTestCameraFlash";
    private static final String TEST_NAME = "CAMERA_FLASH_TEST";
    /**
     * Both paths start empty and are overwritten only by successful captures; the analysis step
     * requires both to be non-empty.
     */
    private String flashOffFilePath = "";
    private String flashOnFilePath = "";
    //Indicates whether device Flash is on/off
    private boolean flashOn = false;
    //Indicates whether Image Capturing is in progress or completed
    private boolean captureCompleted = false;
    private int camNum = -1;
    CameraFlashUtil cameraFlashUtil;
    private TestCameraPicture testCameraPicture;

    //attribute to identify whether camera is back/front
    String facing;
    ViewGroup frameLayout;

    //Handler to sync between flash on/off and Capturing picture
    Handler imageCaptureHandler;
    TestListener mTestFinishListener;
    /**
     * Set on the first failed capture so later failures in the same run are ignored; startCamera
     * clears it.
     */
    private boolean failureReported;

    /**
     * Message to capture an image with flash off
     */
    static final int MSG_CAPTURE_FLASH_OFF = 100;

    /**
     * Message to capture an image with flash on
     */
    static final int MSG_CAPTURE_FLASH_ON = 101;

    /**
     * Message indicating Image Capturing is completed both with Flash On & Off, and Image analyzer can be called
     */
    static final int MSG_CAPTURE_PROCESS_IMAGE = 102;

    public AutoTestCameraFlash() {
        testCameraPicture = new TestCameraPicture();
        testCameraPicture.setSaveToFile(true);
        testCameraPicture.setTestListener(this);
        cameraFlashUtil = new CameraFlashUtil();
        // The analyzer callback maps result code 0 to a working flash and any other code to not
        // working, passing the code through unchanged.
        cameraFlashUtil
                .setCameraFlashResultCallback(new CameraFlashResultCallback() {
                    @Override
                    public void onPorcessingCompleted(TestResultDiag testResultDiag) {
                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(testResultDiag.getResultCode());

                        if(testCameraResult.getResultCode() == 0) {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult PASS ");
                            testCameraResult.setResultDescription("Camera Flash Working");
                        }else {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult FAIL ");
                            testCameraResult.setResultDescription("Camera Flash Not Working");
                        }

                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }

                    // Analyzer errors are forwarded with their own code and message as the test
                    // result.
                    @Override
                    public void onError(int error, String message) {
                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(error);
                        testCameraResult.setResultDescription(message);
                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }
                });

        // Built with the no-argument constructor, the handler uses the looper of the thread that
        // creates this object, so the messages run on that thread in the order they are posted.
        imageCaptureHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    //start image capture with flash off
                    case MSG_CAPTURE_FLASH_OFF:
                        flashOn = false;
                        startCaptureWithDelay();
                        break;

                    //start Image Capture with flash on
                    case MSG_CAPTURE_FLASH_ON:
                        flashOn = true;
                        startCaptureWithDelay();
                        break;

                    //Images have been captured with flash both on and off, invoke Image Analyzer
                    case MSG_CAPTURE_PROCESS_IMAGE:
                        // If either path is still empty, nothing is analyzed and this step reports
                        // no result.
                        if(!(flashOnFilePath.isEmpty()) && !(flashOffFilePath.isEmpty())) {
                            cameraFlashUtil.calculateImageAttributes(flashOnFilePath, flashOffFilePath);
                        }
                }
            }
        };
    }

    /**
     * Writes the same field as setTestListener; whichever is called last receives the final
     * result.
     */
    public void setTestFinishListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    @Override
    public void onTestStart() {

    }

    @Override
    public void onTestEnd(TestResultDiag testResultDiag) {
        // The cast assumes every result delivered here is a TestCameraResult, which getPath needs.
        TestCameraResult testCameraResult = (TestCameraResult) testResultDiag;
        int resultCode = testCameraResult.getResultCode();
        Log.d(TAG, "resultCode =" + resultCode);
        Log.d(TAG,"File Path =" + testCameraResult.getPath());
        Log.d(TAG, "enter onTestEnd flashOn " + flashOn + " testCameraResult.getPath() " + testCameraResult.getPath());
        // With a nonzero result no further message is sent, so the off-then-on sequence stops
        // here and only its first failure reaches the listener.
        if (resultCode == 0) {
            String filePath = testCameraResult.getPath();
            Log.d(TAG, "filePath " + filePath);
            // The camera is stopped before the next message is posted, so each shot's camera is
            // stopped before the next shot is started.
            testCameraPicture.stopCamera();
            if (!flashOn) {
                //store the nonflash file path
                flashOffFilePath = filePath;
                //capture flash on message
                imageCaptureHandler.sendEmptyMessage(MSG_CAPTURE_FLASH_ON);
            } else {
                //store the flash file path
                flashOnFilePath = filePath;
                //Send Message indicating Image Capturing is completed, Image analyzer can be called
                imageCaptureHandler.sendEmptyMessage(MSG_CAPTURE_PROCESS_IMAGE);
            }
        } else {
            if (failureReported) return;
            failureReported = true;
            testCameraPicture.stopCamera();
            if (mTestFinishListener != null) {
                mTestFinishListener.onTestEnd(testCameraResult);
            }
        }
    }

    /**
     * The layout and facing are stored here and reused for both shots, and the sequence always
     * starts with the flash off. Set a listener first, or the outcome is dropped.
     */
    public void startCamera(String facing, ViewGroup frameLayout) {
        this.facing = facing;
        failureReported = false;
        Log.d(TAG, "camera facing " + facing);
        this.frameLayout = frameLayout;
        imageCaptureHandler.sendEmptyMessage(MSG_CAPTURE_FLASH_OFF);
    }

    /**
     * Each shot replaces testCameraPicture with a new instance configured like the one from the
     * constructor, then opens the camera with the current flashOn value. The capture is posted to
     * the main looper 1000 ms later, so the picture is taken one second after the camera is
     * started.
     */
    private void startCaptureWithDelay() {
        testCameraPicture = new TestCameraPicture();
        testCameraPicture.setSaveToFile(true);
        testCameraPicture.setTestListener(this);
        testCameraPicture.startCamera(facing, camNum, frameLayout, TEST_NAME, flashOn);
        Log.d(TAG, "Capture calling flashOn " + flashOn);
        Runnable captureRunnable = new Runnable() {
            @Override
            public void run() {
                capture();
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(captureRunnable, 1000);
    }

    public void capture() {
        testCameraPicture.capture();
    }

    public void setTestListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    /**
     * Does nothing: the internal TestCameraPicture is always set to save to file.
     */
    public void setSaveToFile(boolean enable) {
        //no-op
    }
}
