/*
 * Callbacks for audio playback: initialization, start with a stream id, stop, pause and resume,
 * each naming the AudioPlayer concerned.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;

public interface AudioPlayTestListener extends TestListener {
    void onInitialized(AudioPlayer audioPlayer);
    void onPlayStarted(AudioPlayer audioPlayer, int streamId);
    void onPlayStopped(AudioPlayer audioPlayer);
    void onPlayPaused(AudioPlayer audioPlayer);
    void onPlayResumed(AudioPlayer audioPlayer);
}
