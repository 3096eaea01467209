/*
 * Only messages posted to audioHandler reach startPlay, pausePlay and resumePlay on the worker
 * thread. stopPlay is called straight from onTestEnd on whichever thread calls it. onPrePlayStart
 * and onPostPlayStop form a pair around one play. onTestEnd tears down the worker thread and
 * leaves audioHandler null.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

/**
 * Base of the Audio players of an Audio test. Playback requests are queued to a worker thread
 * (messages 9 start, 16 pause, 17 resume) where the subclass plays; player events reach the
 * {@link AudioPlayTestListener} on the main thread.
 *
 * @see AudioPlayerEx
 */
public abstract class AudioPlayer {

    /**
     * Held in mediaPlayerStatus; in this class only onTestEnd sets it (to STOPPED), and every
     * other change is up to subclasses.
     */
    public enum MediaPlayerStatus {
        INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, RELEASED
    }

    private static final int MSG_START = 9;
    private static final int MSG_PAUSE = 16;
    private static final int MSG_RESUME = 17;

    private final Context context;
    private final AudioPlayInfo audioPlayInfo;
    private final AudioPlayTestListener listener;
    /**
     * Every listener call is posted here, so listeners run on the main thread whatever thread
     * raised the event.
     */
    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to null by onTestEnd, so a second onTestEnd skips quitting the thread.
     */
    private HandlerThread audioThread;
    /**
     * Defaults to false, so onPostPlayStop without an earlier onPrePlayStart turns the loudspeaker
     * off.
     */
    private boolean speakerWasOn;
    /**
     * Null after onTestEnd, so code that posts to it must check for null first.
     */
    protected Handler audioHandler;
    protected MediaPlayerStatus mediaPlayerStatus;

    public AudioPlayer(Context context, AudioPlayInfo audioPlayInfo, AudioPlayTestListener listener) {
        this.context = context;
        this.audioPlayInfo = audioPlayInfo;
        this.listener = listener;
        audioThread = new HandlerThread("AudioPlayerThread");
        audioThread.start();
        audioHandler = new Handler(audioThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other message code falls through and is ignored.
                switch (msg.what) {
                    case MSG_START:
                        startPlay();
                        break;
                    case MSG_PAUSE:
                        pausePlay();
                        break;
                    case MSG_RESUME:
                        resumePlay();
                        break;
                }
            }
        };
    }

    public AudioPlayInfo getAudioPlayInfo() {
        return audioPlayInfo;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Volumes are kept within 0.0 to 1.0.
     */
    public Pair<Float, Float> adjustVolume(float leftVolume, float rightVolume) {
        // Each side is clamped separately, for example (1.4, -0.2) becomes (1.0, 0.0); a NaN
        // passes through, because Math.min and Math.max return NaN for it.
        return new Pair<>(Math.max(0f, Math.min(1f, leftVolume)), Math.max(0f, Math.min(1f, rightVolume)));
    }

    /**
     * Sends a player event to the listener: 2 initialized, 3 started (arg1 duration), 4 paused,
     * 5 resumed.
     */
    protected void dispatchPlayStatusEvent(final int event, final int arg1, final int arg2, final Object obj) {
        // With no listener, the event is dropped before anything is posted.
        if (listener == null) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                // Codes other than 2 to 5 are dropped without a call.
                switch (event) {
                    case 2:
                        listener.onInitialized(AudioPlayer.this);
                        break;
                    case 3:
                        listener.onPlayStarted(AudioPlayer.this, arg1);
                        break;
                    case 4:
                        listener.onPlayPaused(AudioPlayer.this);
                        break;
                    case 5:
                        listener.onPlayResumed(AudioPlayer.this);
                        break;
                }
            }
        });
    }

    /**
     * Stops playback, ends the worker thread and reports the result.
     */
    protected void onTestEnd(int resultCode, String resultDescription) {
        // stopPlay runs here, on the caller's thread, before the worker quits, so it cannot rely
        // on the audio queue.
        stopPlay();
        mediaPlayerStatus = MediaPlayerStatus.STOPPED;
        audioHandler = null;
        if (audioThread != null) {
            // quitSafely still handles messages already due, drops later-dated ones, then ends the
            // thread.
            audioThread.quitSafely();
            audioThread = null;
        }
        final TestResultDiag result = new TestResultDiag();
        result.setResultCode(resultCode);
        result.setResultDescription(resultDescription);
        if (listener != null) {
            // Both calls share one posted runnable, so onPlayStopped always comes just before
            // onTestEnd.
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayStopped(AudioPlayer.this);
                    listener.onTestEnd(result);
                }
            });
        }
    }

    /**
     * Routes the sound to the loudspeaker when the play info asks for it.
     */
    protected void onPrePlayStart() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioPlayInfo.enableSpeaker) {
            // Recorded only when enableSpeaker is set, matching the same check in onPostPlayStop
            // that restores it.
            speakerWasOn = audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Puts the loudspeaker back as it was before the play.
     */
    protected void onPostPlayStop() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioPlayInfo.enableSpeaker) {
            audioManager.setSpeakerphoneOn(speakerWasOn);
        }
    }

    public abstract boolean start();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void setVolume(float leftVolume, float rightVolume);

    protected abstract void startPlay();

    protected abstract void pausePlay();

    protected abstract void resumePlay();

    protected abstract void stopPlay();
}
