package com.norvabex.nativediagnostic.logging;

import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to logcat and to the session log file that FailedLogSentUtil
 * uploads; an uncaught exception is kept in the crash file that CrashReportForegroundService sends.
 */
public class DLog {
    private static final String TAG = "DLog";
    public static final String LOG_FILE_NAME = "oru_diag_logs.txt";
    public static final String CRASH_FILE_NAME = "oru_crash_logs.txt";

    public static void d(String tag, Object msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
        append(LOG_FILE_NAME, tag, "DEBUG", String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String tag, Object msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
        append(LOG_FILE_NAME, tag, "ERROR", String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void i(String tag, Object msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
        append(LOG_FILE_NAME, tag, "INFO", String.valueOf(msg));
    }

    /** Adds a line to the session log and returns the log file, for uploading. */
    public static File logToFile(String tag, String logLevel, String message) {
        append(LOG_FILE_NAME, tag, logLevel, message);
        return file(LOG_FILE_NAME);
    }

    /** Keeps an uncaught exception in the crash file, sent on the next start. */
    public static void logCrash(Throwable throwable) {
        append(CRASH_FILE_NAME, "Crash", "FATAL", Log.getStackTraceString(throwable));
    }

    /** The crash file's text ("" when there is none); deleted after reading when asked. */
    public static String getCrashLogs(Boolean deleteAfterRead) {
        File crashFile = file(CRASH_FILE_NAME);
        if (crashFile == null || !crashFile.exists()) {
            return "";
        }
        try {
            String logs = new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8);
            if (Boolean.TRUE.equals(deleteAfterRead)) {
                deleteLogs(CRASH_FILE_NAME);
            }
            return logs;
        } catch (IOException e) {
            Log.e(TAG, "Error reading crash logs: " + e.getMessage());
            return "";
        }
    }

    public static void deleteLogs(String logFileName) {
        File logFile = file(logFileName);
        if (logFile != null && logFile.exists() && !logFile.delete()) {
            Log.e(TAG, "Error deleting log file " + logFileName);
        }
    }

    private static File file(String name) {
        Context context = APPIDiag.getAppContext();
        return context == null ? null : new File(context.getFilesDir(), name);
    }

    private static synchronized void append(String fileName, String tag, String level, String message) {
        File logFile = file(fileName);
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = time + " " + level + " " + tag + ": " + message + "\n";
        try (FileOutputStream stream = new FileOutputStream(logFile, true)) {
            stream.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Error writing log file " + fileName + ": " + e.getMessage());
        }
    }
}
