/*
 * Runs a background thread with its own message loop and exposes a Handler bound to it. Subclasses
 * get onLooperPrepared on that thread before looping starts, and onLooperDestroyed on it once
 * quitLooper is processed.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Right now one looper with one handler is provided.
 */
public abstract class LooperGenerator {
    /**
     * Null until the new thread has prepared its looper, and null again after quitting; volatile
     * so other threads see both changes.
     */
    protected volatile Handler threadHandler;

    public void prepareLooper(String threadName) {
        Thread thread = new Thread(threadName) {
            @Override
            public void run() {
                Looper.prepare();
                threadHandler = new Handler();
                onLooperPrepared();
                Looper.loop();
            }
        };
        thread.start();
    }

    public void quitLooper() {
        if (threadHandler != null) {
            // Posting makes the quit run on the looper thread after messages already queued, so
            // Looper.myLooper there is the loop to stop.
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    onLooperDestroyed();
                    threadHandler = null;
                }
            });
        }
    }


    public abstract void onLooperPrepared();

    public abstract void onLooperDestroyed();
}
