/*
 * Callback for a camera flash check: either a finished TestResultDiag, or an error status id with
 * a message.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

public interface CameraFlashResultCallback {

    void onPorcessingCompleted(TestResultDiag testResultDiag);
    void onError(int statusId, String statusErrorMessage);
}
