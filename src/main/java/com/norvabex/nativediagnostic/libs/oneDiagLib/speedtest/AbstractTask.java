package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One timed transfer. The task events go to the SpeedTest handler as Message.arg1 codes: 1 start,
 * 2 progress (bytes so far in arg2), 3 finish (speed in obj), 4 error (text in obj).
 */
public abstract class AbstractTask {
    private static final int BUFFER_SIZE = 8192;
    final long mTimeoutMillis;
    final MeasuringUnits mMeasuringUnit;
    final IConnectionTypeChecker mConnectionChecker;
    private final Handler mHandler;

    AbstractTask(long timeoutMillis, MeasuringUnits measuringUnits, IConnectionTypeChecker connectionChecker, Handler handler) {
        mTimeoutMillis = timeoutMillis;
        mMeasuringUnit = measuringUnits;
        mConnectionChecker = connectionChecker;
        mHandler = handler;
    }

    /**
     * Runs the transfer on the calling thread; the speed measured by performAction is the result.
     */
    public void startAction() {
        onStart();
        if (mConnectionChecker != null && mConnectionChecker.check() == null) {
            onError("No network connection");
            return;
        }
        try {
            onFinish(performAction());
        } catch (TaskException e) {
            onError(e.getMessage());
        }
    }

    void onStart() {
        send(1, 0, null);
    }

    void onProgress(long byteReaded) {
        send(2, (int) Math.min(byteReaded, Integer.MAX_VALUE), null);
    }

    void onFinish(double digit) {
        send(3, 0, digit);
    }

    void onError(String message) {
        send(4, 0, message);
    }

    abstract double performAction() throws TaskException;

    /**
     * Copies in to out until the end of in or the timeout, then closes both. Returns the speed of
     * the copied bytes in mMeasuringUnit.
     */
    double readBytes(InputStream in, OutputStream out) throws IOException {
        long start = System.currentTimeMillis();
        long total = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            while (System.currentTimeMillis() - start < mTimeoutMillis && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                onProgress(total);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
            out.close();
        }
        long duration = Math.max(1, System.currentTimeMillis() - start);
        return mMeasuringUnit.convertBytes(total, duration);
    }

    private void send(int what, int progress, Object obj) {
        if (mHandler == null) {
            return;
        }
        Message message = mHandler.obtainMessage();
        message.arg1 = what;
        message.arg2 = progress;
        message.obj = obj;
        mHandler.sendMessage(message);
    }
}
