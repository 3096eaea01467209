package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Creates a Loopback using {@link AudioTrack} and {@link AudioRecord} to
 * record a sound and immediately playback it through an output device such as
 * speaker or headset
 */
public class AudioLoopback {

    private static final String TAG = AudioLoopback.class.getName();
    /**
     * Message codes for AudioHandler, which does the work on the loopback thread, and
     * EventHandler, which delivers listener callbacks. QUIT_LOOPER is shared by both handlers.
     */
    private static final int RELEASE_RESOURCES = 0xDEAD;
    private static final int INITIALIZE_RESOURCES = 0xFEED;
    private static final int START_LOOPBACK = 0xADE;
    private static final int EVENT_INITIALIZED = 0x2;
    private static final int EVENT_LOOPBACK_START = 0x3;
    private static final int EVENT_LOOPBACK_STOP = 0x4;
    private static final int EVENT_DESTROYED = 0x5;
    private static final int STOP_LOOPBACK = 0xBAD;
    private static final int QUIT_LOOPER = -1;
    /**
     * Fallback recording rates, tried in this order. The first rate that yields an initialized
     * AudioRecord is used for both recording and playback.
     */
    private static final int[] SAMPLING_RATES = new int[]
            {8000, 11025, 22050, 44100};
    private final Context context;
    private AudioLoopbackTestListener audioLoopbackTestListener;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    /**
     * Overwritten by getAudioRecord with the rate that worked, so the AudioTrack always runs at
     * the recording rate.
     */
    private int samplingRate = SAMPLING_RATES[1];
    private int audioRecordBuffer;
    private int audioTrackBuffer;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler acousticEchoCanceler;
    private boolean isInitialized;
    private EventHandler eventHandler;
    private AudioHandler audioHandler;
    /**
     * Volatile because it is cleared from the caller's thread to end the copy loop, which runs on
     * the loopback thread.
     */
    private volatile boolean isLoopbackInProgress;
    /**
     * -1 means no original AudioManager setting has been saved yet. initialSpeaker holds 1 or 0
     * once saved.
     */
    private int initialAMMode;
    private int initialSpeaker;
    private int initialStreamVolume;
    private AudioManager audioManager;

    public AudioLoopback(Context context, AudioLoopbackTestListener listener) {
        initialAMMode = -1;
        initialSpeaker = -1;
        initialStreamVolume = -1;
        this.context = context;
        audioLoopbackTestListener = listener;
        audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Initialize the AudioLoopback by starting a Thread for Audio Handler and
     * initializing the required resources like the AudioTrack, AudioRecord
     *
     * @param handler A Handler obtained on which the callback should be posted.
     *                If it is null, the callbacks are posted on the
     *                AudioLoopback thread
     * @see AudioLoopback#startLoopback(boolean)
     * Should be used only after initialize(Handler) is called
     * @see AudioLoopback#stopLoopback()
     * To stop a Loopback test which was started with startLoopback(boolean)
     * @see AudioLoopback#release()
     * To stop the Loopback test and release the resources AudioLoopback
     */
    public void initialize(Handler handler) {
        // With a caller Handler, listener callbacks run on its looper. Otherwise they run on the
        // loopback thread created below.
        if (handler != null) {
            eventHandler = new EventHandler(handler.getLooper());
        }
        new Thread("AudioLoopbackThread") {
            @Override
            public void run() {
                Looper.prepare();
                // audioHandler is assigned only here, on the new thread. Start, stop and release
                // calls made before this point return without effect, so callers should wait for
                // onInitialized.
                audioHandler = new AudioHandler(Looper.myLooper());
                if (eventHandler == null) {
                    eventHandler = new EventHandler(Looper.myLooper());
                }
                // Resource setup runs on this thread once its loop starts, not on the caller's
                // thread.
                AppUtils.sendHandlerMessage(audioHandler, INITIALIZE_RESOURCES,
                        0, 0, null);
                Looper.loop();
            }
        }.start();
    }

    /**
     * Start the Loopback for the Audio recorded in the mic will be played using
     * the audio output device
     *
     * @param enableSpeaker "true" will turn the speakerphone on, "false" will
     *                      turn it off
     * @see AudioLoopback#initialize(Handler)
     * Should be used only after initialize(Handler) is called
     * @see AudioLoopback#stopLoopback()
     * To stop a Loopback test which was started with startLoopback(boolean)
     * @see AudioLoopback#release()
     * To stop the Loopback test and release the resources AudioLoopback
     */
    public void startLoopback(boolean enableSpeaker) {
        if (audioHandler == null) {
            return;
        }
        AppUtils.sendHandlerMessage(audioHandler, START_LOOPBACK,
                (enableSpeaker ? 1 : 0), 0, null);
    }

    /**
     * Stop a Loopback test which was started with startLoopback(boolean)
     *
     * @see AudioLoopback#initialize(Handler)
     * Should be used only after initialize(Handler) is called
     * @see AudioLoopback#startLoopback(boolean)
     * To start a Loopback test using AudioLoopback
     * @see AudioLoopback#release()
     * To stop the Loopback test and release the resources AudioLoopback
     */
    public void stopLoopback() {
        if (audioHandler == null) {
            return;
        }
        // Cleared here rather than on the loopback thread. That thread is blocked in the copy loop
        // and would never reach STOP_LOOPBACK while the flag stays true.
        AppUtils.sendHandlerMessage(audioHandler, STOP_LOOPBACK, 0, 0, null);
        isLoopbackInProgress = false;
    }

    /**
     * Stop all Loopback tests and releases the resources used with AudioLoopback
     *
     * @see AudioLoopback#initialize(Handler)
     * Should be used only after initialize(Handler) is called
     * @see AudioLoopback#startLoopback(boolean)
     * To start a Loopback test again after resources are released successfully
     */
    public void release() {
        if (audioHandler == null) {
            return;
        }
        // As in stopLoopback, the flag must drop first so the queued release can be handled.
        AppUtils.sendHandlerMessage(audioHandler, RELEASE_RESOURCES, 0, 0, null);
        isLoopbackInProgress = false;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    private AudioLoopbackTestListener getAudioLoopbackTestListener() {
        return audioLoopbackTestListener;
    }

    private void init() {
        // Must run first because it chooses samplingRate, which the AudioTrack below reuses.
        initAudioRecord();
        if (audioRecord == null) {
            return;
        }
        audioTrackBuffer = AudioTrack.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                audioTrackBuffer, AudioTrack.MODE_STREAM);

        // Both effects are bound to the recording session. They are held in fields only so that
        // _release() can free them.
        if (AppUtils.VersionUtils.hasJellybean()) {
            int sessionId = audioRecord.getAudioSessionId();
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
            }

            if (AcousticEchoCanceler.isAvailable()) {
                acousticEchoCanceler = AcousticEchoCanceler.create(sessionId);
            }
        }
        isInitialized = true;
        AppUtils.sendHandlerMessage(eventHandler, EVENT_INITIALIZED, 0, 0, null);
    }

    private void initAudioRecord() {
        // Prefer the device's native output sample rate, then fall back to the known rates
        if (AppUtils.VersionUtils.hasJellybeanMR1()) {
            String rateText = audioManager.getProperty(
                    AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (!TextUtils.isEmpty(rateText)) {
                int rate = Integer.parseInt(rateText);
                AudioRecord audioRecord = getAudioRecord(rate);
                if (audioRecord != null) {
                    this.audioRecord = audioRecord;
                    return;
                }
            }
        }

        // Reached when the native rate is unavailable, empty or rejected.
        for (int rate : SAMPLING_RATES) {
            AudioRecord audioRecord = getAudioRecord(rate);
            if (audioRecord != null) {
                this.audioRecord = audioRecord;
                return;
            }
        }
    }

    private AudioRecord getAudioRecord(int samplingRate) {
        try {
            int recordBufferMin = AudioRecord.getMinBufferSize(samplingRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported parameters, so only a
            // positive size is tried.
            if (recordBufferMin > 0) {
                AudioRecord audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        samplingRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, recordBufferMin);
                // An unsupported rate can leave the record uninitialized without throwing. The
                // state is therefore checked before the rate and buffer size are adopted.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    this.samplingRate = samplingRate;
                    audioRecordBuffer = recordBufferMin;
                    return audioRecord;
                }
                audioRecord.release();
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "An exception occurred while" +
                    " initializing AudioRecord", e, Log.ERROR);
        }
        return null;
    }

    private void initAMAttributes() {
        // Only the first capture is kept, so a second start does not save the test's own settings
        // as the originals.
        if (initialAMMode == -1) {
            initialAMMode = audioManager.getMode();
        }
        if (initialSpeaker == -1) {
            initialSpeaker = audioManager.isSpeakerphoneOn() ? 1 : 0;
        }
        if (initialStreamVolume == -1) {
            initialStreamVolume = audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC);
        }
    }

    @SuppressWarnings("all")
    private void resetAMAttributes() {
        // Each value is restored once and then reset to -1. The next start then captures fresh
        // originals, and a repeated reset changes nothing.
        if (initialAMMode != -1) {
            audioManager.setMode(initialAMMode);
            initialAMMode = -1;
        }
        if (initialSpeaker != -1) {
            audioManager.setSpeakerphoneOn(initialSpeaker == 1);
            initialSpeaker = -1;
        }
        if (initialStreamVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    initialStreamVolume, 0);
            initialStreamVolume = -1;
        }
    }

    private void _startLoopback(boolean enableSpeaker) {
        // Sent before the copy loop, because this thread stays busy until the loopback is stopped.
        AppUtils.sendHandlerMessage(eventHandler, EVENT_LOOPBACK_START, 0,
                0, null);
        initAMAttributes();
        // The AudioTrack plays on STREAM_MUSIC, so that stream is raised to its maximum for the
        // test.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(enableSpeaker);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // A stop or release already queued means the loop must not run.
        isLoopbackInProgress = !audioHandler.hasMessages(STOP_LOOPBACK)
                && !audioHandler.hasMessages(RELEASE_RESOURCES);
        if (audioRecord.getRecordingState() !=
                AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }

        // Blocks this thread, copying mic input to the output until stopped
        byte[] audioBuffer = new byte[audioRecordBuffer];
        while (isLoopbackInProgress) {
            // Only the count returned by read is written, which may be less than the buffer size.
            int read = audioRecord.read(audioBuffer, 0, audioRecordBuffer);
            audioTrack.write(audioBuffer, 0, read);
        }
    }

    private void _stopLoopback() {
        // Settings are restored first. Record and track stay allocated, so startLoopback can run
        // again without a new initialize.
        resetAMAttributes();
        isLoopbackInProgress = false;
        if (audioRecord.getRecordingState() !=
                AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.stop();
        }

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            // Pause and flush drop the queued audio, so stop does not play out what is left in the
            // buffer.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        }
        AppUtils.sendHandlerMessage(eventHandler, EVENT_LOOPBACK_STOP, 0,
                0, null);
    }

    @SuppressWarnings("all")
    private void _release() {
        // After this, audioHandler becomes null, so startLoopback does nothing until initialize is
        // called again.
        isLoopbackInProgress = false;
        isInitialized = false;
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() !=
                    AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (audioTrack != null) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }

        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (acousticEchoCanceler != null) {
            acousticEchoCanceler.release();
            acousticEchoCanceler = null;
        }

        resetAMAttributes();
        // Queued before the quit message. The listener therefore still gets onDestroyed when both
        // handlers share the loopback looper.
        AppUtils.sendHandlerMessage(eventHandler, EVENT_DESTROYED,
                0, 0, null);
        quitHandlers();
    }

    private void quitHandlers() {
        // Only the looper of AudioLoopbackThread is ever quit, never a caller's looper. One quit
        // is enough when both handlers share that looper.
        if (eventHandler != null && eventHandler.isQuitAllowed()) {
            AppUtils.sendHandlerMessage(eventHandler, QUIT_LOOPER, 0, 0, null);
        } else if (audioHandler != null) {
            AppUtils.sendHandlerMessage(audioHandler, QUIT_LOOPER, 0, 0, null);
        }
        eventHandler = null;
        audioHandler = null;
    }

    /**
     * An Interface for Callback for AudioLoopback
     *
     * @see AudioLoopback
     */
    public interface AudioLoopbackTestListener {

        /**
         * Callback when AudioLoopback is initialized using
         * {@link AudioLoopback#initialize(Handler)}
         * and all the required resources are initialized
         *
         * @param audioLoopback AudioLoopback object which called this callback
         */
        void onInitialized(AudioLoopback audioLoopback);

        /**
         * Callback when a Loopback is started using
         * {@link AudioLoopback#startLoopback(boolean)}
         *
         * @param audioLoopback AudioLoopback object which called this callback
         */
        void onLoopbackStart(AudioLoopback audioLoopback);

        /**
         * Callback when a Loopback is stopped using
         * {@link AudioLoopback#stopLoopback()}
         *
         * @param audioLoopback AudioLoopback object which called this callback
         */
        void onLoopbackStopped(AudioLoopback audioLoopback);

        /**
         * Callback when {@link AudioLoopback#release()} is success
         */
        void onDestroyed();

    }

    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUIT_LOOPER:
                    if (isQuitAllowed()) {
                        removeCallbacksAndMessages(null);
                        Looper looper = Looper.myLooper();
                        if (looper != null) {
                            looper.quit();
                        }
                    }
                    break;
                case EVENT_INITIALIZED:
                    if (getAudioLoopbackTestListener() != null) {
                        getAudioLoopbackTestListener().onInitialized(
                                AudioLoopback.this);
                    }
                    break;
                case EVENT_LOOPBACK_START:
                    if (getAudioLoopbackTestListener() != null) {
                        getAudioLoopbackTestListener().onLoopbackStart(
                                AudioLoopback.this);
                    }
                    break;
                case EVENT_LOOPBACK_STOP:
                    if (getAudioLoopbackTestListener() != null) {
                        getAudioLoopbackTestListener().onLoopbackStopped(
                                AudioLoopback.this);
                    }
                    break;
                case EVENT_DESTROYED:
                    if (getAudioLoopbackTestListener() != null) {
                        getAudioLoopbackTestListener().onDestroyed();
                    }
                    break;
            }
        }

        /**
         * Identifies the loopback thread by its name, so a looper passed in through initialize is
         * never quit.
         */
        public boolean isQuitAllowed() {
            if (getLooper() == null) {
                return false;
            }
            return getLooper().getThread().getName().equals(
                    "AudioLoopbackThread");
        }

    }

    /**
     * Runs on AudioLoopbackThread and serializes all resource work. START_LOOPBACK holds the
     * thread until isLoopbackInProgress is cleared.
     */
    private class AudioHandler extends Handler {

        public AudioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INITIALIZE_RESOURCES:
                    init();
                    break;
                case START_LOOPBACK:
                    // arg1 carries enableSpeaker as 1 or 0.
                    _startLoopback(msg.arg1 == 1);
                    break;
                case STOP_LOOPBACK:
                    _stopLoopback();
                    break;
                case RELEASE_RESOURCES:
                    _release();
                    break;
                case QUIT_LOOPER:
                    removeCallbacksAndMessages(null);
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
            }
        }
    }
}
