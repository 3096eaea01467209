/*
 * Measures upload speed. performAction builds a 10 MB file and streams it as the body of a chunked
 * POST through the inherited readBytes, which times the write and stops at the timeout. It then
 * checks the HTTP status before returning the speed. An I/O failure or a non-200 status becomes a
 * TaskException, which startAction turns into an error event.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import android.os.Handler;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file of random bytes to mUrl; the speed of the bytes sent before the timeout is the
 * task result.
 */
public class UploadTask extends AbstractTask {
    private static final String TAG = "UploadTask";
    /**
     * This is 10,000,000 bytes in decimal megabytes, and a short timeout may send only part of it.
     */
    private static final int UPLOAD_FILE_SIZE = 10 * 1000 * 1000;
    private final String mUrl;

    public UploadTask(String url, long timeoutMillis, MeasuringUnits measuringUnits, IConnectionTypeChecker connectionChecker, Handler handler) {
        super(timeoutMillis, measuringUnits, connectionChecker, handler);
        this.mUrl = url;
    }

    @Override
    double performAction() throws TaskException {
        HttpURLConnection urlConnection = null;
        RandomAccessFile uploadFile = null;
        try {
            uploadFile = RandomGen.generateRandomFile(UPLOAD_FILE_SIZE);
            // The FileInputStream below shares this descriptor and its file position, so the
            // position is set back to the start before reading.
            uploadFile.seek(0);
            urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // Chunked mode sends the body as it is written; without it HttpURLConnection holds the
            // whole body in memory before sending.
            urlConnection.setChunkedStreamingMode(RandomGen.UPLOAD_FILE_WRITE_CHUNK);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            double speed = readBytes(new FileInputStream(uploadFile.getFD()), urlConnection.getOutputStream());
            uploadFile.close();
            // Reading the status completes the request, so the measured speed covers only the
            // write and not the wait for this response.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String errorMessage = "Server returned HTTP "
                        + urlConnection.getResponseCode() + " "
                        + urlConnection.getResponseMessage();
                AppUtils.printLog(TAG, errorMessage, null, 4);
                throw new TaskException(errorMessage);
            }
            return speed;
        } catch (IOException e) {
            AppUtils.printLog(TAG, e.getMessage(), e, 6);
            throw new TaskException(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Covers exits that fail before the close after readBytes; closing a RandomAccessFile
            // a second time does nothing.
            if (uploadFile != null) {
                try {
                    uploadFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
