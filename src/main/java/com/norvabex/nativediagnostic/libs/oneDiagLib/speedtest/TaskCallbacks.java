/*
 * Receives task events from SpeedTest's Handler, on its thread: start, progress, final value and
 * error message.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

public interface TaskCallbacks {
    void onTaskStart();

    void onTaskProgress(long progress);

    void onFinish(float value);

    void onError(String message);
}
