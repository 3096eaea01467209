package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.net.Uri;

/**
 * Audio settings for an Audio test whose test case does not carry
 * the Audio Source itself.
 */
public class AudioInfo {

    /**
     * flag for speaker test (true - enable speaker)
     */
    public boolean enableSpeaker;

    /**
     * Denotes the Right Channel volume for Audio
     */
    public float rightVolume = 1.0f;

    /**
     * Denotes the Left Channel volume for Audio
     */
    public float leftVolume = 1.0f;

    /**
     * Source of the Audio to be played
     */
    public Uri audioSource;

}
