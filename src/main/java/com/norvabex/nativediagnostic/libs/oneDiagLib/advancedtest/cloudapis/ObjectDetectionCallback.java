/*
 * Delivers a finished object detection verdict, or an error code with message.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis;

public interface ObjectDetectionCallback {
    void onObjectDetectionCompleted(ObjectDetectionResult result);
    void onError(int errorCode, String errorMessage);
}
