/*
 * Runs an automated video recording test and grades the recording with CameraAccuracy.
 * startVideoRecording delegates to TestVideo, which reports back through onTestEnd. A successful
 * recording is passed to detectCameraAccuracy two seconds later, and the accuracy callback stops
 * the camera and sends the final TestCameraResult to mTestFinishListener. A failed recording is
 * forwarded at once and shown as a toast. The duration set here is also pushed into TestVideo.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.CameraAccuracyResultCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestVideo;

public class AutoTestCameraVideo implements TestListener {
    private static final String TAG = "AutoTestCameraVideo";

    private int camNum = -1;

    //attribute to identify whether camera is back/front
    private String cameraFace;

    //attribute to set duration for which video will be recorded
    private long videoDuration = 5000;

    private TestVideo testVideo;

    private CameraAccuracy cameraAccuracy;
    TestListener mTestFinishListener;

    public AutoTestCameraVideo() {
        testVideo = new TestVideo();
        //setting this class as video test listener
        testVideo.setTestListener(this);
        cameraAccuracy = new CameraAccuracy();
        cameraAccuracy
                .setCameraAccuracyResultCallback(new CameraAccuracyResultCallback() {
                    @Override
                    public void onAccuracyDetectionCompleted(TestResultDiag testResultDiag) {

                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(testResultDiag.getResultCode());

                        if(testCameraResult.getResultCode() == 0) {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult PASS ");
                            testCameraResult.setResultDescription("Camera Working");
                        }else {
                            Log.d(TAG, "enter onAccuracyDetectionCompleted  testCameraResult FAIL ");
                            testCameraResult.setResultDescription("Camera Not Working");
                        }

                        if (testVideo != null) {
                            testVideo.stopCamera();
                        }

                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.d(TAG, "enter onError error = " + error + " message = " + message);
                        TestCameraResult testCameraResult = new TestCameraResult();
                        testCameraResult.setResultCode(error);
                        testCameraResult.setResultDescription("Camera Not Working");

                        if (testVideo != null) {
                            testVideo.stopCamera();
                        }

                        if (mTestFinishListener != null) {
                            mTestFinishListener.onTestEnd(testCameraResult);
                        }
                    }
                });
    }

    public void setTestFinishListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;

        //keep a copy and pass it to TestVideo as well
        testVideo.setVideoDuration(videoDuration);
    }

    @Override
    public void onTestStart() {

    }

    /**
     * Handler() and Toast both use the current thread's looper, so this must be called on a thread
     * that has one, such as the main thread.
     */
    @Override
    public void onTestEnd(TestResultDiag testResultDiag) {

        TestCameraResult testCameraResult = (TestCameraResult) testResultDiag;

        int resultCode = testCameraResult.getResultCode();
        Log.d(TAG, "enter onTestEnd video recording completed");
        Log.d(TAG, "enter onTestEnd resultCode =" + resultCode);
        Log.d(TAG,"enter onTestEnd File Path =" + testCameraResult.getPath());

        if (resultCode == 0) {
            // Declared final so the delayed runnable can capture it.
            final String filePath = testCameraResult.getPath();
            Log.d(TAG, "onTestEnd filePath " + filePath);
            Toast.makeText(APPIDiag.getAppContext(), "Recording Completed and Processing Video ...", Toast.LENGTH_LONG).show();
            // Detection starts 2000 ms after the toast; the result reaches the listener only
            // through the accuracy callback, not from here.
            Runnable detectCameraAccuracyRunnable = new Runnable() {
                @Override
                public void run() {
                    cameraAccuracy.detectCameraAccuracy(APPIDiag.getAppContext(),filePath);
                }
            };
            Handler handler = new Handler();
            // 2 seconds delay
            handler.postDelayed(detectCameraAccuracyRunnable, 2000);


        }else{
            // A failed recording is reported first, and then its description is shown as a toast;
            // any exception from either step is caught and printed.
            try {
                if (mTestFinishListener != null) {
                    mTestFinishListener.onTestEnd(testCameraResult);
                }

                Log.d(TAG, "testCameraResult.getResultDescription() " + testCameraResult.getResultDescription());
                Toast.makeText(APPIDiag.getAppContext(), testCameraResult.getResultDescription(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }




    /**
     * Writes the same field as setTestFinishListener; the last call wins.
     */
    public void setTestListener(TestListener listener) {
        mTestFinishListener = listener;
    }

    /**
     * Stops the TestVideo camera directly, outside the callback flow.
     */
    public void stopCamera() {
        testVideo.stopCamera();
    }

    /**
     * Set the listener before this, since results arrive through onTestEnd and are dropped while
     * mTestFinishListener is null.
     */
    public void startVideoRecording() {
        Log.d(TAG, "enter startVideoRecording");
        testVideo.startVideoRecording();
    }

    /**
     * Does nothing; this class never gives TestVideo a save-to-file setting.
     */
    public void setSaveToFile(boolean enable) {
        //no-op
    }
}
