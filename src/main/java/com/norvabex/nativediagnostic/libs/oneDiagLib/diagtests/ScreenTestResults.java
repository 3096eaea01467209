package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * Result of a screen (discolour / burn-in) test, with the path of the image it saved.
 */
public class ScreenTestResults extends TestResultDiag {
    private String path;

    public void setPath(String path) {
        this.path = path;
    }
}
