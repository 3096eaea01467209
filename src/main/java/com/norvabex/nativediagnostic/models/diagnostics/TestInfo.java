package com.norvabex.nativediagnostic.models.diagnostics;

/**
 * One test of a session and its outcome: the test id, the name shown for it, the result text
 * ("PASS", "FAIL", "SKIPPED", "OPTIMIZED", ...) and when it ran (ISO-8601 UTC).
 */
public class TestInfo {
    public String name;
    public String displayName;
    public String testResult;
    public String testStartTime;
    public String testEndTime;
    /** Orders results before the display name when lists of results are sorted. */
    public int respectiveResultSortingIndex;

    public TestInfo(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
