/*
 * Plays the source of an AudioPlayInfo through a SoundPool, driving the inherited status field and
 * play-status events. The public start, pause and resume methods only queue messages on the
 * inherited audio handler. startPlay builds the pool and begins an asynchronous load.
 * onLoadComplete, called back by the pool, reads the clip's duration, starts the stream and
 * schedules the end of the test on that same handler. Volume and loop settings are read when
 * playback begins, and stopPlay tears the pool down so that a later startPlay can build a fresh
 * one.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Pair;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Helper class which is used to play an Audio through the HandsFree or Headset.
 * <p>This is extended implementation of {@link AudioPlayer} using a
 * {@link SoundPool} for Audio playback.</p>
 *
 * @see AudioPlayer
 * @see AudioPlayInfo
 * @see AudioPlayTestListener
 */
public class AudioPlayerEx extends AudioPlayer
        implements android.media.SoundPool.OnLoadCompleteListener {

    public static final int RESULT_ERROR_INVALID_AUDIO = 0x10013;
    public static final int RESULT_ERROR_INVALID_AUDIO_SOURCE_URI = 0x10010;
    public static final int RESULT_ERROR_UNABLE_TO_LOAD_AUDIO = 0x10011;
    public static final int RESULT_ERROR_UNABLE_TO_PLAY_AUDIO = 0x10012;
    private SoundPool soundPool;
    /**
     * -1 means no sound is loaded or no stream is playing; stopPlay and the volume and pause
     * checks rely on this sentinel.
     */
    private int soundId = -1;
    private int streamId = -1;
    /**
     * Read only when initSoundPool builds the pool inside startPlay, so setMaxStreams must be
     * called before playback starts.
     */
    private int maxStreams = 2;
    /**
     * Passed to SoundPool.play as its loop argument: 0 plays once, n plays n+1 times, and -1 loops
     * with no scheduled end.
     */
    private int loopCount;
    private int audioDuration;

    /**
     * Normalises the requested channel volumes through the inherited adjustVolume and stores the
     * adjusted pair back into the player's AudioPlayInfo, so that the first play uses them.
     */
    public AudioPlayerEx(Context context, AudioPlayInfo audioInfo,
                         AudioPlayTestListener listener) {
        super(context, audioInfo, listener);
        Pair<Float, Float> pair =
                adjustVolume(audioInfo.leftVolume, audioInfo.rightVolume);
        getAudioPlayInfo().leftVolume = pair.first;
        getAudioPlayInfo().rightVolume = pair.second;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void setMaxStreams(int max) {
        maxStreams = max;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        Pair<Float, Float> pair = adjustVolume(leftVolume, rightVolume);
        leftVolume = pair.first;
        rightVolume = pair.second;

        // A live stream is changed at once; with no stream yet, the stored values are used by the
        // next play call.
        if (soundPool != null && streamId != -1) {
            soundPool.setVolume(streamId, leftVolume, rightVolume);
        }
        getAudioPlayInfo().leftVolume = leftVolume;
        getAudioPlayInfo().rightVolume = rightVolume;
    }

    private void initSoundPool() {
        if (AppUtils.VersionUtils.hasLollipop()) {
            SoundPool.Builder builder = new SoundPool.Builder();
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setAudioAttributes(attributesBuilder.build());
            builder.setMaxStreams(maxStreams);
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
    }

    @Override
    public boolean start() {
        if (audioHandler == null) {
            return false;
        }
        // Returns true as soon as the message is queued, not when audio actually begins.
        AppUtils.sendHandlerMessage(audioHandler, 9, 0, 0, null);
        return true;
    }

    @Override
    public boolean pause() {
        if (soundPool == null || audioHandler == null) {
            return false;
        }
        AppUtils.sendHandlerMessage(audioHandler, 16, 0, 0, null);
        return true;
    }

    @Override
    public boolean resume() {
        if (soundPool == null || audioHandler == null) {
            return false;
        }
        AppUtils.sendHandlerMessage(audioHandler, 17, 0, 0, null);
        return true;
    }

    @Override
    public int getDuration() {
        return audioDuration;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerStatus == MediaPlayerStatus.STARTED;
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        // Drops a load callback that arrives after stopPlay has released the pool and cleared it.
        if (soundPool == null || audioHandler == null) {
            return;
        }
        // SoundPool reports a status of 0 for a successful load; anything else ends the test with
        // a load error.
        if (status != 0) {
            onTestEnd(RESULT_ERROR_UNABLE_TO_LOAD_AUDIO,
                    "An error occurred while loading Audio for SoundPool." +
                            " Audio Source = " + getAudioPlayInfo().audioSource);
            return;
        }
        mediaPlayerStatus = MediaPlayerStatus.PREPARED;
        int duration = AppUtils.getAudioDuration(getAudioPlayInfo().audioSource);
        // The duration becomes the delay for the completion timer, so an unknown length of -1 ends
        // the test instead of starting playback.
        if (duration == -1) {
            onTestEnd(RESULT_ERROR_INVALID_AUDIO,
                    "Unknown duration for Audio : "
                            + (getAudioPlayInfo().audioSource));
            return;
        }
        audioDuration = duration;
        onPrePlayStart();
        dispatchPlayStatusEvent(3, duration, 0, null);
        streamId = soundPool.play(soundId, getAudioPlayInfo().leftVolume,
                getAudioPlayInfo().rightVolume, 1,
                (isJellybeanMR2() ? 0 : loopCount), 1.0f);
        // The status is set to STARTED before the stream id is checked, so a failed play still
        // leaves STARTED until onTestEnd runs.
        mediaPlayerStatus = MediaPlayerStatus.STARTED;

        // SoundPool.play returns 0 when it cannot start a stream.
        if (streamId == 0) {
            onTestEnd(RESULT_ERROR_UNABLE_TO_PLAY_AUDIO,
                    "An error occurred while playing" +
                            " Audio from SoundPool. Audio source  = " +
                            getAudioPlayInfo().audioSource);
            return;
        }
        // Playback has now begun; the test's end is only ever signalled by the timer this call
        // schedules on the audio handler.
        checkAudioPlaybackEnd();
    }

    private void checkAudioPlaybackEnd() {
        if (isJellybeanMR2()) {
            // Loops are replayed manually, one play per audio duration
            audioHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (loopCount == 0) {
                                onTestEnd(0,
                                        "Playing Audio completed");
                            } else {
                                if (soundPool != null) {
                                    soundPool.stop(streamId);
                                    streamId = soundPool.play(soundId,
                                            getAudioPlayInfo().leftVolume,
                                            getAudioPlayInfo().rightVolume, 1, 0, 1.0f);
                                    audioHandler.postDelayed(this, audioDuration);
                                }
                                loopCount--;
                            }
                        }
                    }, audioDuration);
        } else if (loopCount >= 0) {
            // With loopCount 2 and a 3000 ms clip, the clip plays three times and the test ends
            // after 3000 * 3 = 9000 ms; with loopCount -1 nothing is scheduled.
            audioHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTestEnd(0, "Playing Audio completed");
                }
            }, audioDuration * (loopCount + 1));
        }
    }

    @Override
    protected void startPlay() {
        // A non-null pool means playback was already started, so repeated calls do nothing until
        // stopPlay clears the pool.
        if (soundPool != null) {
            return;
        }
        dispatchPlayStatusEvent(2, 0, 0, null);
        initSoundPool();
        mediaPlayerStatus = MediaPlayerStatus.INITIALIZED;
        soundPool.setOnLoadCompleteListener(this);
        Uri uri = getAudioPlayInfo().audioSource;
        // Only file and android.resource URIs can be loaded; a file URI is loaded from its path.
        if (uri.getScheme().equals("file")) {
            String path = uri.getPath();
            mediaPlayerStatus = MediaPlayerStatus.PREPARING;
            soundId = soundPool.load(path, 1);
        } else if (uri.getScheme().equals("android.resource")) {
            // The last path segment must be a numeric resource id; a name there would make
            // parseInt throw.
            int resId = Integer.parseInt(uri.getLastPathSegment());
            mediaPlayerStatus = MediaPlayerStatus.PREPARING;
            soundId = soundPool.load(getContext(), resId, 1);
        } else {
            onTestEnd(RESULT_ERROR_INVALID_AUDIO_SOURCE_URI,
                    "Invalid Audio Source : " + uri);
            return;
        }
        if (soundId == -1) {
            onTestEnd(RESULT_ERROR_UNABLE_TO_LOAD_AUDIO,
                    "An error occurred while loading Audio for SoundPool." +
                            " Audio Source = " + getAudioPlayInfo().audioSource);
        }
    }

    @Override
    protected void pausePlay() {
        // Acts only on a playing stream, so pausing twice or before onLoadComplete has no effect.
        if (soundPool != null && streamId != -1
                && mediaPlayerStatus == MediaPlayerStatus.STARTED) {
            soundPool.pause(streamId);
            onPostPlayStop();
            mediaPlayerStatus = MediaPlayerStatus.PAUSED;
            dispatchPlayStatusEvent(4, 0, 0, null);
        }
    }

    @Override
    protected void resumePlay() {
        // Only a stream paused by pausePlay is resumed; onPrePlayStart runs before the audio
        // becomes audible again.
        if (soundPool != null && streamId != -1
                && mediaPlayerStatus == MediaPlayerStatus.PAUSED) {
            onPrePlayStart();
            soundPool.resume(streamId);
            mediaPlayerStatus = MediaPlayerStatus.STARTED;
            dispatchPlayStatusEvent(5, 0, 0, null);
        }
    }

    @Override
    protected void stopPlay() {
        // Stops the stream, unloads the sample, releases the pool and clears every field, so that
        // startPlay's null check lets a new pool be built.
        if (soundPool != null) {
            if (streamId != -1) {
                soundPool.stop(streamId);
                streamId = -1;
                mediaPlayerStatus = MediaPlayerStatus.STOPPED;
            }
            if (soundId != -1) {
                soundPool.unload(soundId);
                soundId = -1;
            }
            soundPool.release();
            mediaPlayerStatus = MediaPlayerStatus.RELEASED;
            soundPool = null;
        }
        // Runs even when no pool exists, so the base class's post-play step always happens on
        // stop.
        onPostPlayStop();
    }

    /**
     * Returns false, so play receives loopCount directly and the end of the test is one delayed
     * post of duration times plays.
     */
    private static boolean isJellybeanMR2() {
        return false;
    }

}
