package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.view.ViewGroup;

/**
 * A camera picture test: preview in a layout, one capture, result as a TestCameraResult.
 */
public interface ITestCameraPicture {
    void setSaveToFile(boolean saveToFile);

    void setTestListener(TestListener testListener);

    void startCamera(String facing, int camNum, ViewGroup previewLayout);

    void startCamera(String facing, int camNum, ViewGroup previewLayout, String testName, boolean flashOn);

    void capture();

    void stopCamera();

    void shutdownExecutor();
}
