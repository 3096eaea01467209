package com.norvabex.nativediagnostic.Main;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.logging.DLog;
import com.norvabex.nativediagnostic.logging.TestLog;
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis;
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails;
import com.norvabex.nativediagnostic.models.diagnostics.PDDiagLogging;
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo;
import com.norvabex.nativediagnostic.util.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The results of the running diagnostics session: the automatic and manual test results by test
 * id, the check that was chosen (the session category) and the session status.
 */
public class NorvaBexTestDiag {
    private static final String TAG = "NorvaBexTestDiag";
    private static NorvaBexTestDiag instance;

    private final HashMap<String, TestInfo> testResult = new HashMap<>();
    private final HashMap<String, TestInfo> autoTestResult = new HashMap<>();
    private final HashMap<String, TestInfo> manualTestResult = new HashMap<>();
    private StatusUtil sessionStatus;
    private String selectedCategory;

    public static synchronized NorvaBexTestDiag getInstance() {
        if (instance == null) {
            instance = new NorvaBexTestDiag();
        }
        return instance;
    }

    public HashMap<String, TestInfo> getTestResult() {
        return testResult;
    }

    public HashMap<String, TestInfo> getAutoTestResult() {
        return autoTestResult;
    }

    public HashMap<String, TestInfo> getManualTestResult() {
        return manualTestResult;
    }

    public StatusUtil getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(StatusUtil sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    /**
     * Publishes the session as GlobalConfig.logData (its id and the result of every test, a
     * manual result in place of the auto one of the same test; the result screen and the history
     * read it) and logs its status.
     */
    public void updateSession() {
        HashMap<String, PDCommandDetails> commands = new HashMap<>();
        addCommands(commands, autoTestResult, "AutoTests");
        addCommands(commands, manualTestResult, "ManualTests");
        GlobalConfig.logData = new PDDiagLogging(GlobalConfig.getInstance().get_sessionId(), new ArrayList<>(commands.values()));
        String status = sessionStatus == null ? "none" : sessionStatus.status + " (" + sessionStatus.getCode() + ")";
        DLog.d(TAG, "Session " + selectedCategory + " status: " + status);
        TestLog.d("Session status: " + status + " " + TestAnalysis.TestStatusFlags.INSTANCE.getCombinedStatus());
    }

    private static void addCommands(Map<String, PDCommandDetails> commands, Map<String, TestInfo> results, String category) {
        for (TestInfo test : results.values()) {
            commands.put(test.name, new PDCommandDetails(test.name, test.testResult, category));
        }
    }
}
