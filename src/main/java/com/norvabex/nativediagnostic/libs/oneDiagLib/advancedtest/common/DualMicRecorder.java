/*
 * Captures 16-bit mono PCM at 44100 Hz from two sources, MIC and CAMCORDER, each on its own
 * urgent-audio thread, and hands every filled buffer to that source's Callback. start() and stop()
 * control the primary reader, while secondMicStart() and secondMicStop() control the second. The
 * second reader runs only while the primary thread is alive, so start() must precede
 * secondMicStart(), and ending the primary also ends the second. Each callback must be set before
 * its recorder starts, because the read loops call it without a null check.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio.Callback;

public class DualMicRecorder {

    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int audioSourceSecond = MediaRecorder.AudioSource.CAMCORDER;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    private Thread thread;
    private Thread secondThread;
    private Callback callback;
    private Callback secondMicCallback;

    public DualMicRecorder() {
    }

    public DualMicRecorder(Callback callback) {
        this.callback = callback;
    }

    public DualMicRecorder(Callback callback, Callback secondMicCallback) {
        this.callback = callback;
        this.secondMicCallback = secondMicCallback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getSecondMicCallback() {
        return secondMicCallback;
    }

    public void setSecondMicCallback(Callback secondMicCallback) {
        this.secondMicCallback = secondMicCallback;
    }

    /**
     * start recorder
     */
    public void start() {
        // Repeated calls do nothing while a thread is held. A failed initialisation returns
        // without clearing this field, so stop() must be called before start() can try again.
        if (thread != null)
            return;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
                // Uses the platform minimum buffer for these settings. The lint suppression does
                // not grant anything, so the record-audio permission must already be held for the
                // recorder to initialise.
                @SuppressLint("MissingPermission") AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioEncoding, minBufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.release();
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.i("DualMicRecorder", "Started.");
                byte[] buffer = new byte[minBufferSize];
                audioRecord.startRecording();
                // The loop ends when stop() has cleared or replaced the thread field, when this
                // thread is interrupted, or when read returns zero or an error code.
                while (thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()
                        && audioRecord.read(buffer, 0, minBufferSize) > 0) {
                    // The same array is refilled on every pass, so the callback must use or copy
                    // the bytes before it returns.
                    callback.onBufferAvailable(buffer);
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }, DualMicRecorder.class.getName());

        thread.start();
    }
    /**
     * start second mic recorder
     */
    public void secondMicStart() {
        if (secondThread != null)
            return;

        secondThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);

                // A zero or negative size means the settings are unsupported or the query failed,
                // so no recorder is built.
                if (minBufferSize <= 0) {
                    Log.e("DualMicRecorder", "Invalid minBufferSize: " + minBufferSize);
                    Thread.currentThread().interrupt();
                    return;
                }
                @SuppressLint("MissingPermission") AudioRecord audioRecord = new AudioRecord(audioSourceSecond, sampleRate, channelConfig, audioEncoding, minBufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.release();
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.i("DualMicRecorder", "Started.");
                byte[] buffer = new byte[minBufferSize];
                audioRecord.startRecording();
                // keeps recording only while the first recorder thread is alive
                while (thread != null && thread.isAlive() && !Thread.currentThread().isInterrupted()
                        && audioRecord.read(buffer, 0, minBufferSize) > 0) {
                    secondMicCallback.onBufferAvailable(buffer);
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }, DualMicRecorder.class.getName());

        secondThread.start();
    }

    /**
     * Stop recorder
     */
    public void stop() {
        // Both the interrupt and the cleared field end the read loop. The reader thread stops and
        // releases its AudioRecord itself once its current read returns.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
    /**
     * Stop second mic recorder
     */
    public void secondMicStop() {
        // Ends only the second reader. The primary recorder keeps running.
        if (secondThread != null) {
            secondThread.interrupt();
            secondThread = null;
        }
    }
}
