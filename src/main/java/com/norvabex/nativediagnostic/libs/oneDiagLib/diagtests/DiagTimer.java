package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.os.Handler;
import android.os.Looper;

/** One-shot timeout of a test: tells its listener once when the time runs out on the main thread. */
public class DiagTimer {
    public static int MANUALTEST_TIMEOUT = 30000;

    private final ITimerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            listener.timeout();
        }
    };

    public DiagTimer(ITimerListener listener) {
        this.listener = listener;
    }

    public void startTimer(int timeoutMillis) {
        handler.removeCallbacks(expiry);
        handler.postDelayed(expiry, timeoutMillis);
    }

    public void restartTimer(int timeoutMillis) {
        startTimer(timeoutMillis);
    }

    public void stopTimer() {
        handler.removeCallbacks(expiry);
    }
}
