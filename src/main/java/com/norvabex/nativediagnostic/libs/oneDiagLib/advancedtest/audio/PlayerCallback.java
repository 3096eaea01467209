/*
 * Player events: initialized, started, stopped, completed for a file path, or an error code with a
 * message.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio;

public interface PlayerCallback {
    void onInitialized();
    void onPlayCompleted(String filePath);
    void onPlayStarted();
    void onPlayStopped();


    void onError(int errorCode, String message);
}
