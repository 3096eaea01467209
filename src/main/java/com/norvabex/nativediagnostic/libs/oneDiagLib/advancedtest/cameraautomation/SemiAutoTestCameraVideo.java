/*
 * Runs a semi-automatic camera video test. startVideoRecording hands off to a TestVideo, which
 * reports back through onTestEnd. When a recording succeeds, its file path goes to DetectObjects
 * three seconds later for face or hand detection. The detector's callback, set in the constructor,
 * turns its verdict into a TestCameraResult for the finish listener. A failed recording goes to
 * that listener directly, and both setters write the one listener field.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.DetectObjects;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.ObjectDetectionCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.ObjectDetectionResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestVideo;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.CameraUtil;

public class SemiAutoTestCameraVideo implements TestListener {

    private static final String TAG = "AutoTestCameraVideo";
    private int camNum = -1;
    private TestVideo testVideo;
    /**
     * Receives the final result: either a recording failure or the detection verdict. When it is
     * null, every result is silently dropped.
     */
    TestListener mTestFinishListener;
    // TestVideo records with the rear camera
    private String cameraFace = CameraUtil.FACING_REAR;
    /**
     * Judges the recorded video; its callback is where successful recordings finally report.
     */
    private DetectObjects detectObjects;

    public SemiAutoTestCameraVideo() {
        testVideo = new TestVideo();
        // Registers this object so that TestVideo's outcome arrives in onTestEnd below.
        testVideo.setTestListener(this);
        detectObjects = new DetectObjects();
        detectObjects.setObjectDetectionCallbackListener(new ObjectDetectionCallback() {
            @Override
            public void onObjectDetectionCompleted(ObjectDetectionResult result) {
                TestResultDiag testResult = new TestCameraResult();
                // Code 0 marks the object as found and 1 as not found. The description appends to
                // the object class, so a class "X" gives "X Not Detected".
                if (result.isResult()) {
                    testResult.setResultCode(0);
                    String message = result.getObjectClass() + " Detected";
                    testResult.setResultDescription(message);
                } else {
                    testResult.setResultCode(1);
                    String message = result.getObjectClass() + " Not Detected";
                    testResult.setResultDescription(message);
                }
                if (mTestFinishListener != null) {
                    mTestFinishListener.onTestEnd(testResult);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The recording could not be judged (no detector, unreadable video)
                TestResultDiag testResult = new TestCameraResult();
                testResult.setResultCode(TestResultDiag.RESULT_ERROR_UNKNOWN);
                testResult.setResultDescription(errorMessage);
                if (mTestFinishListener != null) {
                    mTestFinishListener.onTestEnd(testResult);
                }
            }
        });
    }


    /**
     * Writes the same field as setTestListener, so whichever setter is called last decides who
     * gets the result.
     */
    public void setTestFinishListener(TestListener testFinishListener) {
        mTestFinishListener = testFinishListener;
    }

    /**
     * Nothing is needed when recording starts; only the end result is acted on.
     */
    @Override
    public void onTestStart() {

    }

    @Override
    public void onTestEnd(TestResultDiag testResultDiag) {
        // The cast expects TestVideo to report a TestCameraResult; any other type throws
        // ClassCastException here.
        TestCameraResult testCameraResult = (TestCameraResult) testResultDiag;
        int resultCode = testCameraResult.getResultCode();
        Log.d(TAG, "resultCode =" + resultCode);
        Log.d(TAG, "File Path =" + testCameraResult.getPath());
        // Code 0 means a video was recorded and has a path. Any other code is a failure, which is
        // passed on unchanged.
        if (resultCode == 0) {
            String filePath = testCameraResult.getPath();
            Log.d(TAG, "onTestEnd filePath " + filePath);
            // Run object detection on the recorded video after a short delay
            Runnable runnable = new Runnable() {
                public void run() {
                    // The face value picks the target: "front" asks for FACE and "rear" for HAND.
                    // Any other value posts no detection, so no result is reported.
                    if (cameraFace.equals("front")) {
                        Log.d(TAG, "Calling detectFaces.detectFacesFromVideo");
                        detectObjects.detectObjects(APPIDiag.getAppContext(), filePath, "FACE");
                    } else if (cameraFace.equals("rear")) {
                        Log.d(TAG, "Calling detectHand.detectHandFromVideo");
                        detectObjects.detectObjects(APPIDiag.getAppContext(), filePath, "HAND");
                    }
                }
            };
            // A Handler built without a Looper argument binds to the calling thread's Looper, so
            // the runnable runs on that thread 3000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 3000);
        } else {
            // The failure reaches the listener first, then a long toast shows its description.
            // Exceptions from either step are caught and printed.
            try {
                if (mTestFinishListener != null)
                    mTestFinishListener.onTestEnd(testCameraResult);

                Log.d(TAG, "testCameraResult.getResultDescription() " + testCameraResult.getResultDescription());
                Toast.makeText(APPIDiag.getAppContext(), testCameraResult.getResultDescription(), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs in both branches immediately, so the camera is stopped before the delayed detection
        // starts.
        testVideo.stopCamera();
    }

    public void setTestListener(TestListener listener) {
        mTestFinishListener = listener;
    }


    /**
     * Stops the camera without waiting for a result; onTestEnd also does this by itself.
     */
    public void stopCamera() {
        testVideo.stopCamera();
    }

    public void setSaveToFile(boolean saveToFile) {
    }

    /**
     * Starts the test; the outcome arrives later through onTestEnd, not as a return value.
     */
    public void startVideoRecording() {
        Log.d(TAG, "enter startVideoRecording");
        testVideo.startVideoRecording();
    }
}
