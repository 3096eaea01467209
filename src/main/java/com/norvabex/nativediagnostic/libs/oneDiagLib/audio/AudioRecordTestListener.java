package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;

/**
 * Callbacks run on the client handler's thread if one was given to initialize, else on the worker
 * thread.
 */
public interface AudioRecordTestListener extends TestListener {
    /**
     * Called when audio recorder gets initialized
     */
    void onInitialized(AudioRecorder audioRecorder);

    /**
     * Called when audio recording start
     */
    void onStartRecord(AudioRecorder audioRecorder);

    /**
     * Called when audio recording stops
     */
    void onStopRecord(AudioRecorder audioRecorder);
}
