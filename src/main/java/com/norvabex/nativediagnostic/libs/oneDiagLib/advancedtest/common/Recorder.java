package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio.Callback;

/**
 * Records 16-bit mono PCM at 44100 Hz from the main microphone on its own thread and passes each
 * raw buffer to the callback (the single-mic form of DualMicRecorder).
 */
public class Recorder {

    private final int audioSource = MediaRecorder.AudioSource.MIC;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int sampleRate = 44100;
    private final Callback callback;
    private Thread thread;

    public Recorder(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        if (thread != null)
            return;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
                @SuppressLint("MissingPermission") AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioEncoding, minBufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.i("Recorder", "Started.");
                byte[] buffer = new byte[minBufferSize];
                audioRecord.startRecording();
                Thread self = Thread.currentThread();
                while (thread == self && !self.isInterrupted()
                        && audioRecord.read(buffer, 0, minBufferSize) > 0) {
                    callback.onBufferAvailable(buffer);
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }, Recorder.class.getName());

        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
