package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;

/**
 * An Interface for playing Audio for an Audio Test
 *
 * @see AudioPlayInfo
 */
public interface AudioPlayTestListener extends TestListener {

    /**
     * Callback which is invoked when the required resources
     * to play an Audio are initialized
     *
     * @param player AudioPlayer object which called this callback
     */
    void onInitialized(AudioPlayer player);

    /**
     * Callback which is invoked when Audio playback is stopped
     *
     * @param player AudioPlayer object which called this callback
     */
    void onPlayStopped(AudioPlayer player);

    /**
     * Callback which is invoked when an Audio playback is started
     *
     * @param player AudioPlayer object which called this callback
     * @param duration An approximate duration of the Audio before playback is started
     */
    void onPlayStarted(AudioPlayer player, int duration);

    /**
     * Callback which is invoked when Audio playback is paused
     *
     * @param player AudioPlayer object which called this callback
     */
    void onPlayPaused(AudioPlayer player);

    /**
     * Callback which is invoked when Audio playback is resumed
     *
     * @param player AudioPlayer object which called this callback
     */
    void onPlayResumed(AudioPlayer player);

}
