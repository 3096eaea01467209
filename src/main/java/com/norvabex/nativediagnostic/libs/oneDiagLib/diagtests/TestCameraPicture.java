/*
 * Forwards each call unchanged to one picture test that CameraUtil provides when the object is
 * built. The save flag, the listener, the camera state and the order of calls the camera needs all
 * belong to that delegate. This class adds no checks or state of its own.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.view.ViewGroup;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.CameraUtil;

/**
 * Camera picture test used by the camera automation: runs the picture test CameraUtil provides.
 */
public class TestCameraPicture implements ITestCameraPicture {
    /**
     * Obtained once per instance at construction, and every method below uses this same field, so
     * the camera that startCamera opens is the one that capture and stopCamera act on.
     */
    private final ITestCameraPicture cameraPicture = CameraUtil.getTestCameraPicture();

    @Override
    public void setSaveToFile(boolean saveToFile) {
        cameraPicture.setSaveToFile(saveToFile);
    }

    @Override
    public void setTestListener(TestListener testListener) {
        cameraPicture.setTestListener(testListener);
    }

    @Override
    public void startCamera(String facing, int camNum, ViewGroup previewLayout) {
        cameraPicture.startCamera(facing, camNum, previewLayout);
    }

    @Override
    public void startCamera(String facing, int camNum, ViewGroup previewLayout, String testName, boolean flashOn) {
        cameraPicture.startCamera(facing, camNum, previewLayout, testName, flashOn);
    }

    @Override
    public void capture() {
        cameraPicture.capture();
    }

    @Override
    public void stopCamera() {
        cameraPicture.stopCamera();
    }

    @Override
    public void shutdownExecutor() {
        cameraPicture.shutdownExecutor();
    }
}
