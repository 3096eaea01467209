/*
 * Runs an automated single-photo camera test and grades the picture with CameraAccuracy.
 * startCamera opens the camera on the TestCameraPicture created in the constructor and schedules
 * one capture three seconds later. The picture result returns through onTestEnd, which releases
 * the camera, then either passes the saved file to detectCameraAccuracy or forwards the failure.
 * The accuracy callback builds the final TestCameraResult, including the file path, for
 * mTestFinishListener. filePath and isStartPreViewFailed are shared between onTestEnd, the
 * callback and the delayed capture.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.CameraAccuracyResultCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraPicture;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

public class AutoTestCameraPicture implements TestListener {
    private static final String TAG = "AutoTestCameraPicture";

    private int camNum = -1;
    private String filePath = null;
    /**
     * Set in onTestEnd when the result code is 257; the delayed capture checks it and skips
     * capturing when it is true.
     */
    private boolean isStartPreViewFailed = false;
    CameraAccuracy cameraAccuracy;
    private TestCameraPicture testCameraPicture;
    String facing;
    TestListener mTestFinishListener;

    public AutoTestCameraPicture() {
        testCameraPicture = new TestCameraPicture();
        testCameraPicture.setSaveToFile(true);
        testCameraPicture.setTestListener(this);
        cameraAccuracy = new CameraAccuracy();
        // Both callbacks attach the path stored by onTestEnd. Only code 0 from detection is
        // reported as working, and errors carry the not-working description together with the
        // error code.
        cameraAccuracy
                .setCameraAccuracyResultCallback(new CameraAccuracyResultCallback() {
                    @Override
                    public void onAccuracyDetectionCompleted(TestResultDiag testResultDiag) {
                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(testResultDiag.getResultCode());
                        testCameraResult.setPath(filePath);

                        if(testCameraResult.getResultCode() == 0) {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult PASS ");
                            testCameraResult.setResultDescription("Camera Working");
                        }else {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult FAIL ");
                            testCameraResult.setResultDescription("Camera Not Working");
                        }

                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.d(TAG, "enter onAccuracyDetection onError " + error + " " + message);
                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(error);
                        testCameraResult.setPath(filePath);
                        testCameraResult.setResultDescription("Camera Not Working");
                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }
                });
    }

    public void setTestFinishListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    @Override
    public void onTestStart() {

    }


    /**
     * The path is stored in the field before the camera is stopped, so the accuracy callback can
     * attach it to its result.
     */
    @Override
    public void onTestEnd(TestResultDiag testResultDiag) {
        TestCameraResult testCameraResult = (TestCameraResult) testResultDiag;
        int resultCode = testCameraResult.getResultCode();
        Log.d(TAG, "onTestEnd resultCode =" + resultCode);
        Log.d(TAG,"onTestEnd File Path =" + testCameraResult.getPath());
        filePath = testCameraResult.getPath();
        Log.d(TAG, "onTestEnd calling testCameraPicture.stopCamera()");
        // The camera and its executor are released on every result, success or failure, before any
        // grading or reporting.
        testCameraPicture.stopCamera();
        testCameraPicture.shutdownExecutor();
        Log.d(TAG, "onTestEnd after calling testCameraPicture.stopCamera()");

        if (resultCode == 0) {
            String filePath = testCameraResult.getPath();
            Log.d(TAG, "filePath " + filePath);
            // On success nothing is forwarded here; the listener hears only from the accuracy
            // callback.
            cameraAccuracy.detectCameraAccuracy(APPIDiag.getAppContext(),filePath);

        } else {
            //check for TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW
            if(resultCode == 257){
                isStartPreViewFailed =true;
                Log.d(TAG, "onTestEnd TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW case isStartPreViewFailed "+isStartPreViewFailed);
            }
            // Exceptions from the listener are caught and printed, so they do not propagate back
            // to the caller of onTestEnd.
            try {
                if (mTestFinishListener != null) {
                    mTestFinishListener.onTestEnd(testCameraResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The capture is posted on a Handler bound to the calling thread's looper, so this must run on
     * a thread that has one. If onTestEnd reports a preview failure within those 3000 ms, the
     * capture is skipped and only that failure is reported.
     */
    public void startCamera(String facing, ViewGroup frameLayout) {
        this.facing = facing;
        Log.d(TAG, "camera facing " + facing);
        testCameraPicture.startCamera(facing, camNum, frameLayout);
        Log.d(TAG, "Capture calling");
        Runnable captureRunnable = new Runnable() {
            @Override
            public void run() {
                if(!isStartPreViewFailed){
                    Log.d(TAG, "isStartPreViewFailed is false and calling capture");
                    capture();
                }else{
                    Log.d(TAG, "isStartPreViewFailed is true and skipping capture");
                }
            }
        };
        Handler handler = new Handler();
        // 3 seconds delay
        handler.postDelayed(captureRunnable, 3000);
    }

    public void capture() {
        testCameraPicture.capture();
    }



    /**
     * Writes the same field as setTestFinishListener; the last call wins.
     */
    public void setTestListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    /**
     * Does nothing: the constructor already enables saving to file.
     */
    public void setSaveToFile(boolean enable) {
        //no-op
    }
}
