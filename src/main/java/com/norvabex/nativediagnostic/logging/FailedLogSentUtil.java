/*
 * Decides whether any recorded diagnostic test failed and, only if one did, uploads a log file and
 * reports its link through a callback. Both query methods gather tests the same way: the general,
 * auto and manual result maps from the NorvaBexTestDiag singleton are merged with putAll. On a
 * duplicate key, the manual entry therefore overrides the auto one, which overrides the general
 * one. getLogFileLink calls getFailedTests first and hands the upload to FileUploader. When the
 * upload fails, the log text is kept through PreferenceUtilDiag.
 */
package com.norvabex.nativediagnostic.logging;

import android.content.Context;

import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag;
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo;
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag;
import com.norvabex.nativediagnostic.util.ResultComparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks and collects test outcomes from the three result maps held by NorvaBexTestDiag.
 */
public class FailedLogSentUtil {

    private static String TAG = "FailedLogSentUtil";

    /**
     * Returns true when at least one merged test has testResult exactly "FAIL". Because "FAIL" is
     * the receiver of equals, a null testResult counts as not failed. Empty maps give false.
     * Example: results PASS, FAIL and null leave one entry in the filtered list, so the result is
     * true.
     */
    public static Boolean getFailedTests() {
        ArrayList<TestInfo> testInfoArrayList = new ArrayList<>();
        ArrayList<TestInfo> sortedArrayList = new ArrayList<>();
        HashMap<String, TestInfo> allTest;
        allTest = NorvaBexTestDiag.getInstance().getTestResult();
        allTest.putAll(NorvaBexTestDiag.getInstance().getAutoTestResult());
        allTest.putAll(NorvaBexTestDiag.getInstance().getManualTestResult());
        // Iterate the hashmap and add the object to ArrayList
        for (Map.Entry<String, TestInfo> entry : allTest.entrySet()) {
            TestInfo testInfo = entry.getValue();
            sortedArrayList.add(testInfo);
        }

        Collections.sort(sortedArrayList, new ResultComparator());
        for (TestInfo value : sortedArrayList) {
            if ("FAIL".equals(value.testResult)) {
                testInfoArrayList.add(value);
            }
        }
        if (testInfoArrayList.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Receives the outcome of getLogFileLink: the uploaded file's link on success, otherwise a
     * fixed placeholder message.
     */
    public interface LogFileCallback {
        void onLogFileAvailable(String link);
        void onLogFileError(String message);
    }
    /**
     * Uploads only when getFailedTests is true; otherwise it reports the placeholder at once. The
     * upload is asynchronous, so onLogFileAvailable, or the error from onUploadFailure, arrives
     * later, after this method has returned.
     */
    public static void getLogFileLink(Context context, LogFileCallback callback) {
        if (getFailedTests()) {
            try {
                FileUploader fileUploader = new FileUploader();
                File logFile = DLog.logToFile("Log", "0", "Testing");
                fileUploader.uploadFile(context, logFile, new FileUploader.UploadCallback() {
                    @Override
                    public void onUploadSuccess(String link) {
                        DLog.d(TAG,link);
                        callback.onLogFileAvailable(link);
                    }

                    @Override
                    public void onUploadFailure(String error) {
                        // The log that could not be sent is kept; the next Home start sends it
                        // (LogDataManager).
                        try {
                            // Reads the whole file as UTF-8 text in one call, so memory use grows
                            // with the log size. If reading fails, nothing is stored and the error
                            // callback below still runs.
                            PreferenceUtilDiag.setLogData(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            DLog.d(TAG, "Log not kept: " + e.getMessage());
                        }
                        callback.onLogFileError("Logs will be displayed here");
                    }
                });
            } catch (Exception e) {
                // Catches anything thrown while creating the uploader, writing the log or starting
                // the upload, and turns it into the same placeholder error the callback paths use.
                DLog.d(TAG, "Upload Error");
                callback.onLogFileError("Logs will be displayed here");
            }
        } else {
            callback.onLogFileError("Logs will be displayed here");
        }
    }

    /**
     * Returns every merged test's result keyed by test name, not only the failed ones. Two tests
     * with the same name keep whichever is iterated last. Example: tests a=PASS and b=FAIL give
     * the map {a=PASS, b=FAIL}.
     */
    public static HashMap<String, String> getFailedTestResults() {
        ArrayList<TestInfo> sortedArrayList = new ArrayList<>();
        HashMap<String, String> failedTests;
        failedTests = new HashMap<>();
        HashMap<String, TestInfo> allTest;
        allTest = NorvaBexTestDiag.getInstance().getTestResult();
        allTest.putAll(NorvaBexTestDiag.getInstance().getAutoTestResult());
        allTest.putAll(NorvaBexTestDiag.getInstance().getManualTestResult());
        // Iterate the hashmap and add the object to ArrayList
        for (Map.Entry<String, TestInfo> entry : allTest.entrySet()) {
            TestInfo testInfo = entry.getValue();
            failedTests.put(testInfo.name, testInfo.testResult);
            sortedArrayList.add(testInfo);
        }
        Collections.sort(sortedArrayList, new ResultComparator());
        return failedTests;
    }

}
