/*
 * Reports a camera accuracy check's outcome: either a finished TestResultDiag or an error code and
 * message.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

public interface CameraAccuracyResultCallback {

    void onAccuracyDetectionCompleted(TestResultDiag result);
    void onError(int errorCode, String errorMessage);
}
