package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * A camera video test: records one clip of a set length, result as a TestCameraResult.
 */
public interface ITestCameraVideo {
    void setTestListener(TestListener testListener);

    void setVideoDuration(long videoDuration);

    void startVideoRecording();

    void stopCamera();
}
