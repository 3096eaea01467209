/*
 * Plays test tones with a MediaPlayer. start() first stops any tone already playing, then builds a
 * new player and stores it only once it has actually started. stopPlay() releases the stored
 * player and reports the stop. Callback order: onInitialized from the constructor, onPlayStarted
 * once playback begins, onPlayCompleted with the tone's name, and onError when a tone cannot start
 * or fails while playing. After a tone completes, its player stays held until the next start() or
 * stopPlay().
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.norvabex.nativediagnostic.libs.oneDiagLib.audio.AudioPlayInfo;

/**
 * Plays one test tone at a time with a MediaPlayer, through the loudspeaker when the play info
 * enables it and through the receiver otherwise. The end of a tone is reported with the name it
 * was started with.
 */
public class AudioPlayer {
    private final Context context;
    private final PlayerCallback playerCallback;
    private MediaPlayer mediaPlayer;

    public AudioPlayer(Context context, AudioPlayInfo audioPlayInfo, PlayerCallback playerCallback) {
        this.context = context;
        this.playerCallback = playerCallback;
        // Called synchronously, before the constructor returns.
        playerCallback.onInitialized();
    }

    public void start(final String freqName, AudioPlayInfo audioPlayInfo) {
        // Any current tone is released and reported through onPlayStopped before the new one is
        // created.
        stopPlay();
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(audioPlayInfo.enableSpeaker ? AudioAttributes.USAGE_MEDIA
                        : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setVolume(audioPlayInfo.leftVolume, audioPlayInfo.rightVolume);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playerCallback.onPlayCompleted(freqName);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Releases the stored player. Returning true marks the error as handled, so
                // MediaPlayer does not also call the completion listener.
                stopPlay();
                playerCallback.onError(what, "Unable to play " + freqName + ", extra = " + extra);
                return true;
            }
        });
        try {
            player.setDataSource(context, audioPlayInfo.audioSource);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // The failed player was never stored, so it is released here and mediaPlayer stays
            // null; no onPlayStarted follows.
            player.release();
            playerCallback.onError(-1, "Unable to play " + freqName + ": " + e.getMessage());
            return;
        }
        mediaPlayer = player;
        playerCallback.onPlayStarted();
    }

    public void stopPlay() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared first, so isPlaying() and a repeated stopPlay() see no player.
            // stop() throws IllegalStateException in some player states; that is ignored so
            // release() still runs.
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException ignore) {
            }
            player.release();
            playerCallback.onPlayStopped();
        }
    }

    public boolean isPlaying() {
        // Also false after a tone completes, because the held player is no longer playing.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
