package com.norvabex.nativediagnostic.libs.tempOneDiagLib;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio helpers of the manual audio tests.
 */
public class AudioPlayer {

    /**
     * True while wired earphones or a wired headset are plugged in.
     */
    public static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }
}
