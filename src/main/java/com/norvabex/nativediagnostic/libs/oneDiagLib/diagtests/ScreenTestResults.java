package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * Result of a screen drawing test: the base result plus the path of the saved drawing, if any.
 */
public class ScreenTestResults extends TestResultDiag
{
    private String path;

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
}
