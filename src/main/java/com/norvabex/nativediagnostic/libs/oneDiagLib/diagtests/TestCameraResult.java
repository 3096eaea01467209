package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/**
 * Result of a camera picture or video test: the base result plus the path of the captured file.
 */
public class TestCameraResult extends TestResultDiag
{
    /**
     * The camera preview could not be started, so nothing was captured.
     */
    public static final int RESULT_EXCEPTION_IN_PREVIEW = 257;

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
