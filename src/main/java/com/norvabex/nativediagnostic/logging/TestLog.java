/*
 * Appends timestamped lines to a fixed text file in the app's external files directory, and reads
 * or deletes files there by name. Writes go through one shared single-thread executor, so they run
 * off the caller's thread and land in the order submitted. retrieveLogsLocally and deleteLogs run
 * directly on the caller's thread, so they are not ordered against writes still queued.
 */
package com.norvabex.nativediagnostic.logging;

import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestLog {
    private static final String TAG = "TestLog";
    /**
     * One worker thread serializes appends, so no two writes from this class overlap within the
     * file.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final String LOG_FILE_NAME = "Test_analysis_logs.txt";

    public static String getLogFileName() {
        return LOG_FILE_NAME;
    }

    /**
     * The argument is written as the message, under the fixed tag "TestAnalysis" at level DEBUG.
     */
    public static void d(String tag) {
        logToFile("TestAnalysis", "DEBUG", tag);
    }

    public static void logToFile(String tag, String logLevel, String message) {
        executor.execute(() -> {
            // The context and the file location are resolved when the task runs, not when
            // logToFile is called.
            File logFile = new File(APPIDiag.getAppContext().getExternalFilesDir(null), LOG_FILE_NAME);
            try {
                // For tag X, level DEBUG and message m this yields "Timestamp:  <time> Tag:   X
                // Level: DEBUG   m" followed by a newline.
                String logMessage = String.format(Locale.US,
                        "Timestamp:  %s Tag:   %s Level: %s   %s", getCurrentTimeStamp(), tag, logLevel, message) + "\n";
                // Append mode creates the file if it is missing, and try-with-resources closes the
                // stream after each line.
                try (FileOutputStream stream = new FileOutputStream(logFile, true)) {
                    stream.write(logMessage.getBytes());
                }
            } catch (IOException e) {
                // On failure the line is dropped and the error goes to Logcat under the caller's
                // tag.
                Log.e(tag, "Error writing to log file OruLogs: " + e.getMessage());
            }
        });
    }

    private static String getCallingMethodName() {
        return "";
    }

    private static String getCurrentTimeStamp() {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(new Date());
    }

    /**
     * Reads the named file line by line, normalizing line endings to "\n" and adding one after the
     * last line. A missing file and a read error both give "".
     */
    public static String retrieveLogsLocally(String LogFileName) {
        StringBuilder builder = new StringBuilder();
        try {
            File logFile = new File(APPIDiag.getAppContext().getExternalFilesDir(null), LogFileName);
            if (logFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }
            } else {
                Log.d("TestLog", "Log file not found LOGS...");
            }
        } catch (IOException e) {
            Log.d("TestLog", "Error retrieving logs locally");
            return "";
        }
        return builder.toString();
    }

    /**
     * Deletes the named file if present; failures and exceptions are only logged. A write still
     * queued on the executor afterwards creates the file again.
     */
    public static void deleteLogs(String LogFileName){
        try
        {
            File logFile = new File(APPIDiag.getAppContext().getExternalFilesDir(null), LogFileName);
            if (logFile.exists()) {
                boolean isDeleted = logFile.delete();
                if (isDeleted) {
                    Log.e("TestLogDeleteLogsLocally", "Log file deleted successfully "+LogFileName);
                } else {
                    Log.e("TestLogDeleteLogsLocally", "Error deleting log file "+LogFileName);
                }
            } else {
                Log.e("TestLogDeleteLogsLocally", "File not Exits");
            }
        }
        catch (Exception e){
            Log.e("TestLogDeleteLogsLocally", "Error deleting log "+e.getMessage());
        }
    }
}
