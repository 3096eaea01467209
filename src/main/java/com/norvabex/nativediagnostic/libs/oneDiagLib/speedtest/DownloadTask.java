/*
 * Measures download speed by fetching a URL over HTTP and passing the response stream, plus a
 * stream to a local file named by DOWNLOAD_FILE_NAME, to readBytes from AbstractTask, whose result
 * it returns. Each lifecycle override calls the superclass hook first, then logs. performAction
 * runs in the background. It turns a non-200 status or any IOException into a TaskException and
 * disconnects the connection in every case.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import android.os.Handler;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AbstractTask {
    private static final String TAG = "DownloadTask";
    public static final String DOWNLOAD_FILE_NAME = "100Mo.dat";
    private final String mUrl;

    public DownloadTask(String url, long timeoutMillis, MeasuringUnits measuringUnits, IConnectionTypeChecker connectionChecker, Handler handler) {
        super(timeoutMillis, measuringUnits, connectionChecker, handler);
        this.mUrl = url;
    }

    @Override
    void onStart() {
        super.onStart();
        AppUtils.printLog(TAG, "[Download start] ", null, 3);
    }

    @Override
    void onProgress(long byteReaded) {
        super.onProgress(byteReaded);
        AppUtils.printLog(TAG, "[Download progress] " + byteReaded, null, 3);
    }

    @Override
    void onFinish(double digit) {
        super.onFinish(digit);
        AppUtils.printLog(TAG, "Robin [Download finish]" + digit + " " + mMeasuringUnit.getLabel(), null, 3);
    }

    @Override
    void onError(String message) {
        super.onError(message);
        AppUtils.printLog(TAG, "[Download Error]" + message, null, 3);
    }

    /**
     * Method run in background
     */
    @Override
    double performAction() throws TaskException {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            //check if response is positive
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String errorMessage = "Server returned HTTP "
                        + urlConnection.getResponseCode() + " "
                        + urlConnection.getResponseMessage();
                AppUtils.printLog(TAG, errorMessage, null, 4);
                throw new TaskException(errorMessage);
            }

            // FileOutputStream without append truncates any earlier download of the same name on
            // each run.
            return readBytes(urlConnection.getInputStream(), new FileOutputStream(FileUtils.getFileInDirectory(DOWNLOAD_FILE_NAME)));

        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.printLog(TAG, e.getMessage(), e, 6);
            throw new TaskException(e.getMessage());
        } finally {
            // This runs on success and on failure alike. The null check covers a failure thrown
            // before openConnection returned.
            if (urlConnection != null) {
                // remove connection
                urlConnection.disconnect();
            }
        }
    }

}
