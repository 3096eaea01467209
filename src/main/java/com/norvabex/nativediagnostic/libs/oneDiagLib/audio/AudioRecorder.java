/*
 * Runs one audio recording test on a dedicated looper thread, where every MediaRecorder call is
 * made. The public start, stop and endRecording calls only post messages to the worker's
 * AudioHandler, and they return false until initialize has run the worker far enough to create it.
 * Progress events and the final TestResultDiag reach the listener through EventHandler, which runs
 * on the client's looper if one was given, otherwise on the worker's own looper. Timeout, recorder
 * info and error callbacks, setup failures and a user end all finish in onTestEnd, which releases
 * the recorder, posts the result and quits the worker.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.DiagTimer;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ITimerListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.File;

/**
 * A simple wrapper around the {@link MediaRecorder} framework class that takes
 * care of ordering calls to {@link MediaRecorder} properly.
 */
public class AudioRecorder implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, ITimerListener {

    //region Message what
    private static final int DISPATCH_INIT = 1;
    /**
     * DISPATCH_* codes, together with DISPATCH_INIT, are handled by EventHandler and forwarded to
     * the listener; the recording codes below are handled by AudioHandler on the worker thread.
     */
    private static final int DISPATCH_TEST_START_EVENT = 2;
    private static final int DISPATCH_RECORD_START_EVENT = 3;
    private static final int DISPATCH_RECORD_STOP_EVENT = 4;
    private static final int DISPATCH_TEST_END_EVENT = 5;
    private static final int START_RECORDING = 6;
    private static final int STOP_RECORDING = 7;
    private static final int STOP_RECORDING_END_TEST = 8;

    /**
     * Understood by both handlers; each quits only the looper it runs on.
     */
    private static final int QUIT = 0xDEAD;


    /**
     * Result codes placed in the TestResultDiag sent to the listener; other paths report 0 or
     * small literal codes.
     */
    public static final int RESULT_ERROR_AUDIO_SOURCE = 0x11002;
    public static final int RESULT_ERROR_MEDIA_RECORDER_PREPARE = 0x11003;
    public static final int RESULT_ERROR_MEDIA_RECORDER_START = 0x11004;
    public static final int RESULT_ERROR_INSUFFICIENT_STORAGE = 0x11005;
    /**
     * Used for every MediaRecorder onError callback, whatever its error code.
     */
    public static final int RESULT_ERROR_MEDIA_SERVER_DIED = 0x11001;

    private static final String TAG = "AudioRecorder";

    private final AudioRecordInfo audioRecordInfo;
    /**
     * Both handlers are set on the worker thread (or in initialize) and cleared by quitHandlers,
     * so they are null before the worker starts and after the test ends.
     */
    private EventHandler eventHandler;
    private AudioHandler audioHandler;
    private MediaRecorder mediaRecorder;
    private AudioRecordTestListener testListener;
    private DiagTimer diagTimer;
    /**
     * Written only on the worker thread; start() reads it from the caller's thread as a quick
     * pre-check.
     */
    private RecorderState recorderState = RecorderState.IDLE;

    /**
     * Client is responsible to call initialize following this constructor
     */
    public AudioRecorder(AudioRecordInfo audioRecordInfo, AudioRecordTestListener testListener) {
        this.audioRecordInfo = audioRecordInfo;
        this.testListener = testListener;
        diagTimer = new DiagTimer(this);
        // The timeout counts from construction, not from initialize or start; when it expires,
        // timeout() ends the test.
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    public void initialize(Handler clientHandler) {

        // With a client handler, events are delivered on that handler's looper and allowQuit stays
        // false, so the client's looper is never quit.
        if (clientHandler != null) {
            //Client specified a handler
            eventHandler = new EventHandler(clientHandler.getLooper());
        }

        //Start worker thread where MediaRecorder functions will be called
        new Thread("AudioRecordThread") {
            @Override
            public void run() {
                Looper.prepare();
                // The no-argument Handler constructor binds to the looper just prepared on this
                // worker thread.
                audioHandler = new AudioHandler();
                if (eventHandler == null)
                    //client didn't specified event handler so we're creating one
                    eventHandler = new EventHandler(true);
                // audioHandler is already assigned here, so once the listener gets onInitialized,
                // start and the other calls can post work.
                AppUtils.sendHandlerMessage(eventHandler, DISPATCH_INIT, 0, 0, null);
                // Blocks here processing messages until a QUIT message quits this looper.
                Looper.loop();
            }
        }.start();
    }

    /**
     * The timer fires on the main thread, so the test is ended on the worker thread, where every
     * MediaRecorder call is made.
     */
    @Override
    public void timeout() {
        // Reads the field once, because quitHandlers can null it between a check and the post.
        AudioHandler handler = audioHandler;
        if (handler != null) {
            handler.post(() -> onTestEnd(3, "Time out"));
        } else {
            // If the worker never started or has already quit, the test is ended on the timer's
            // thread.
            onTestEnd(3, "Time out");
        }
    }

    /**
     * Quits the worker thread's looper through the event handler if it is allowed to quit,
     * otherwise through the audio handler
     */
    private void quitHandlers() {
        // When events share the worker's looper, QUIT goes through eventHandler so that it is
        // queued behind the test-end event just sent and the listener still receives the result
        // before the loop stops.
        if (eventHandler != null && eventHandler.isAllowQuit()) {
            AppUtils.sendHandlerMessage(eventHandler, QUIT, 0, 0, null);
        } else {
            // A client looper must keep running, so the worker is quit through its own audio
            // handler instead.
            if (audioHandler != null)
                AppUtils.sendHandlerMessage(audioHandler, QUIT, 0, 0, null);
        }

        // From here on start, stop and endRecording return false.
        eventHandler = null;
        audioHandler = null;
    }

    public boolean start() {
        if(audioHandler==null){
            return  false;
        }
        // Skips queueing a second start while a recorder exists or is being set up; startRecording
        // repeats this check on the worker thread.
        if (mediaRecorder == null &&
                recorderState != RecorderState.STARTED &&
                recorderState != RecorderState.INITIALIZED &&
                recorderState != RecorderState.PREPARED) {
            AppUtils.sendHandlerMessage(audioHandler, START_RECORDING, 0, 0, null);
        }
        // Returns true even when the guard above queued nothing.
        return true;

    }

    public boolean stop() {
        if (audioHandler == null) {
            return false;
        }
        // Only releases the recorder; the test and worker stay alive, and because the state
        // returns to IDLE, a later start() can record again.
        AppUtils.sendHandlerMessage(audioHandler, STOP_RECORDING, 0, 0, null);
        return true;
    }

    public boolean endRecording() {
        if (audioHandler == null) {
            return false;
        }
        // Unlike stop(), this also ends the test with code 0 and quits the worker.
        AppUtils.sendHandlerMessage(audioHandler, STOP_RECORDING_END_TEST, 0, 0, null);
        return true;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // The recorder is created on the worker thread, so its callbacks are expected there; this
        // throws on any other thread.
        checkValidListenerInvocation("AudioRecorder#onInfo()");

        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                //MediaRecorder encountered and unrecoverable error. Stop recording
                onTestEnd(DISPATCH_RECORD_STOP_EVENT,
                        "An unknown error occurred in MediaRecorder");
                break;

            // Reaching either configured limit ends the test with code 0, the same code as a
            // user-ended test.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                onTestEnd(0,
                        "Maximum duration for recording audio reached");
                break;

            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                onTestEnd(0, "Recorder maximum file size reached");
                break;
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        checkValidListenerInvocation("AudioRecorder#onError()");

        // The specific what and extra values appear only in the description text.
        onTestEnd(RESULT_ERROR_MEDIA_SERVER_DIED, "Error occurred in MediaRecorder."
                + " Error code = " + what + ", extra = " + extra);
    }

    private void startRecording() {

        // Fails only when less than 1 KiB is free in the app's files directory: for 1023 free
        // bytes, formatSize gives 0.
        if (!getAvailableAppsMemorySize()) {
            onTestEnd(RESULT_ERROR_INSUFFICIENT_STORAGE,"Insufficient storage");
            return;
        }
        if (mediaRecorder == null &&
                recorderState != RecorderState.STARTED &&
                recorderState != RecorderState.INITIALIZED &&
                recorderState != RecorderState.PREPARED) {

            //Notify listener that we've received start test request
            //It's this time we're initializing audio recorder
            AppUtils.sendHandlerMessage(eventHandler, DISPATCH_TEST_START_EVENT, 0, 0, null);
            mediaRecorder = new MediaRecorder();

            //Set audio source
            try {
                // micNumber 0 or 1 selects the main MIC source; 2 selects VOICE_RECOGNITION or
                // VOICE_COMMUNICATION for two specific manufacturers and CAMCORDER otherwise.
                if (audioRecordInfo.micNumber == 1 || audioRecordInfo.micNumber == 0) {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    Log.d(TAG, "AudioRecorder Src AudioSource.MIC");
                } else if (audioRecordInfo.micNumber == 2) {

                    if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                        Log.d(TAG, "AudioRecorder Src AudioSource.VOICE_RECOGNITION");
                    } else if (Build.MANUFACTURER.equalsIgnoreCase("BlackBerry")) {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        Log.d(TAG, "AudioRecorder Src AudioSource.VOICE_COMMUNICATION");
                    } else {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                        Log.d(TAG, "AudioRecorder Src AudioSource.CAMCORDER");
                    }
                }

            } catch (Exception e) {
                AppUtils.printLog(TAG,
                        "Exception while setting Mic Audio source for MediaRecorder", e,
                        Log.ERROR);
                onTestEnd(RESULT_ERROR_AUDIO_SOURCE,
                        "Exception while setting Mic Audio source for MediaRecorder");
                return;
            }


            //Other parameters
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(audioRecordInfo.filePath);
            mediaRecorder.setMaxDuration(audioRecordInfo.maxDuration);
            // Skipped when the size is -1, the value for no size limit.
            if (audioRecordInfo.maxFileSize != -1) {
                mediaRecorder.setMaxFileSize(audioRecordInfo.maxFileSize);
            }

            //Set listeners
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);

            recorderState = RecorderState.INITIALIZED;

            // Hook for subclasses to adjust the recorder before prepare(); it does nothing by
            // default.
            onPrePrepare();

            //Prepare media recorder.
            try {
                mediaRecorder.prepare();
                recorderState = RecorderState.PREPARED;
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception while preparing Media Recorder", e, Log.ERROR);
                // onTestEnd calls stopRecording, which releases this half-built recorder without
                // calling stop(), because the state is not STARTED.
                onTestEnd(RESULT_ERROR_MEDIA_RECORDER_PREPARE,
                        "Exception while preparing Media Recorder");
                return;
            }

            //Start capturing audio data
            onPreStartRecord();
            try {
                mediaRecorder.start();
                recorderState = RecorderState.STARTED;
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception while starting Media Recorder", e, Log.ERROR);
                onTestEnd(RESULT_ERROR_MEDIA_RECORDER_START,
                        "Exception while starting Media Recorder");
            }
        }
    }

    private boolean checkExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            long size = AppUtils.getMemorySize(Environment.getExternalStorageDirectory()
                    .getAbsolutePath(), false);
            if (size > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long size = formatSize(availableBlocks * blockSize);
        if (size > 0) {
            return true;
        }
        return false;
    }

    private boolean getAvailableAppsMemorySize() {
        File path = APPIDiag.getAppContext().getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long size = formatSize(availableBlocks * blockSize);
        if (size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Converts bytes to whole KiB and drops any remainder.
     */
    private long formatSize(long size) {
        return size / 1024;
    }

    protected void onPrePrepare() {
        //To be overridden by subclass if needed
    }

    protected void onPreStartRecord() {
        //Notify client about audio recorder starts capturing audio
        AppUtils.sendHandlerMessage(eventHandler, DISPATCH_RECORD_START_EVENT, 0, 0, null);
    }

    private void stopRecording() {
        // A repeated stop, or one with no recorder, does nothing and sends no stop event.
        if (mediaRecorder == null) return;

        // stop() is called only after a successful start; from any other state it would throw.
        if (recorderState == RecorderState.STARTED) {
            try {

                mediaRecorder.stop();

            } catch (RuntimeException ise) {
                // Also thrown when the recorder got no audio data yet, for a stop right after the
                // start.
                AppUtils.printLog(TAG, "Exception while stopping ", ise, Log.ERROR);
            }
            recorderState = RecorderState.STOPPED;

        }

        // Reset and release run for every state, including a recorder whose prepare or start
        // failed.
        try {
            mediaRecorder.reset();
            mediaRecorder.release();
            recorderState = RecorderState.RELEASED;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception while resetting ", e, Log.ERROR);
        } finally {
            // Cleared even if release throws, so that a new recording can start.
            mediaRecorder = null;
            recorderState = RecorderState.IDLE;
        }
        //Notify client
        AppUtils.sendHandlerMessage(eventHandler, DISPATCH_RECORD_STOP_EVENT, 0, 0, null);
    }

    private boolean isListenerSet() {
        return testListener != null;
    }

    /**
     * The order matters: the recorder is released first, then the result is queued, and only then
     * is QUIT queued, so the listener receives the result.
     */
    protected void onTestEnd(int resultCode, String resultDescription) {
        stopRecording();
        TestResultDiag testResult = new TestResultDiag();
        testResult.setResultCode(resultCode);
        testResult.setResultDescription(resultDescription);
        //Client is interested in audio test end
        AppUtils.sendHandlerMessage(eventHandler,
                DISPATCH_TEST_END_EVENT, 0, 0, testResult);
        quitHandlers();
    }

    private static void checkValidListenerInvocation(String operation) {
        // Compares against the thread name given in initialize.
        if (!Thread.currentThread().getName().equals("AudioRecordThread")) {
            throw new RuntimeException("Not allowed to call " + operation);
        }
    }

    /**
     * stopRecording passes through STOPPED and RELEASED but always leaves the state at IDLE.
     */
    private enum RecorderState {
        IDLE, INITIALIZED, PREPARED, STARTED, STOPPED, RELEASED, UNKNOWN
    }

    /**
     * Handler for notifying client about events occurred
     */
    private class EventHandler extends Handler {
        /**
         * True only when the handler was built on the worker's own looper; a client's looper is
         * never quit.
         */
        private boolean allowQuit;

        public EventHandler(Looper looper) {
            super(looper);
        }

        /**
         * The looper-less Handler constructor binds to the current thread's looper; this
         * constructor is only called on the worker thread after Looper.prepare().
         */
        public EventHandler(boolean allowQuit) {
            this.allowQuit = allowQuit;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISPATCH_TEST_END_EVENT:
                    if (isListenerSet()) {
                        // The TestResultDiag built in onTestEnd.
                        TestResultDiag testResult = (TestResultDiag) msg.obj;
                        testListener.onTestEnd(testResult);
                    }
                    break;

                case DISPATCH_INIT:
                    if (isListenerSet()) {
                        testListener.onInitialized(AudioRecorder.this);
                    }
                    break;

                case DISPATCH_RECORD_START_EVENT:
                    if (isListenerSet()) {
                        testListener.onStartRecord(AudioRecorder.this);
                    }
                    break;

                case DISPATCH_RECORD_STOP_EVENT:
                    if (isListenerSet()) {
                        testListener.onStopRecord(AudioRecorder.this);
                    }
                    break;

                case DISPATCH_TEST_START_EVENT:
                    if (isListenerSet()) {
                        testListener.onTestStart();
                    }
                    break;

                case QUIT:
                    // On a client looper this is ignored; quitHandlers then sends QUIT to the
                    // audio handler instead.
                    if (allowQuit) {
                        Looper looper = Looper.myLooper();
                        if (looper != null) looper.quit();
                    }
                    break;
            }
        }

        public boolean isAllowQuit() {
            return allowQuit;
        }
    }

    /**
     * Created on the worker thread; every message it handles, and every runnable posted to it,
     * runs there.
     */
    private class AudioHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_RECORDING:
                    startRecording();
                    break;

                case STOP_RECORDING:
                    stopRecording();
                    break;

                case STOP_RECORDING_END_TEST:
                    // A test ended by the user is reported with code 0.
                    onTestEnd(0, "User stopped recording");
                    break;

                case QUIT:
                    // Looper.quit discards any messages still queued on the worker.
                    Looper loop = Looper.myLooper();
                    if (loop != null) loop.quit();
                    break;
            }
        }
    }
}
