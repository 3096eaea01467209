package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio.Callback;

/**
 * Records 16-bit mono PCM at 44100 Hz from the main microphone on its own thread and passes each
 * raw buffer to the callback: DualMicRecorder's primary recorder.
 */
public class Recorder extends DualMicRecorder {

    public Recorder(Callback callback) {
        super(callback);
    }
}
