package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.CameraUtil;

/**
 * Camera video test used by the camera automation: records with the rear camera, without a
 * preview, through the video test CameraUtil provides.
 */
public class TestVideo implements ITestCameraVideo {
    private final ITestCameraVideo cameraVideo = CameraUtil.getTestCameraVideo(null, null);

    @Override
    public void setTestListener(TestListener testListener) {
        cameraVideo.setTestListener(testListener);
    }

    @Override
    public void setVideoDuration(long videoDuration) {
        cameraVideo.setVideoDuration(videoDuration);
    }

    @Override
    public void startVideoRecording() {
        cameraVideo.startVideoRecording();
    }

    @Override
    public void stopCamera() {
        cameraVideo.stopCamera();
    }
}
