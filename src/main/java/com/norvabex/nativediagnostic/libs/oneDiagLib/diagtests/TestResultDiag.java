/*
 * Holds the outcome of one diagnostic test as a name, an integer result code and a description,
 * and defines the shared result-code constants used by the test classes. The additional-info
 * string is static, so it is shared across all results rather than stored per instance.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

@SuppressWarnings("unused")
public class TestResultDiag
{
    public static final String MANUALTEST_ENDS = "manualTestEnds";
    public static final int RESULT_PASS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_FEATURE_NOT_EQUIPPED = 2;
    public static final int RESULT_ERROR_TIME_OUT = 3;
    public static final int RESULT_ERROR_UNKNOWN = 4;
    public static final int RESULT_TRIPPLE_TOUCH_PERFORMED = 5;
    public static final int RESULT_PERMISSION_NOT_GRANTED = 6;
    public static final int RESULT_SETTING_VALUE_CHANGED = 7;
    public static final int RESULT_TESTFINISHED = 8;
    public static final int RESULT_CANBEIMPROVED = 9;
    /**
     * The codes run 0 to 9, then jump to 16 and 17. Subclasses add their own codes, such as 512 in
     * TestSdCardResult.
     */
    public static final int RESULT_TEST_STATUS = 16;
    public static final int RESULT_PAUSED = 17;

    private String testName;
    /**
     * A result that is never given a code keeps the default 0, which equals RESULT_PASS.
     */
    private int resultCode;
    private String resultDescription;
    /**
     * Static, so a value set while handling one test is still returned for every later result
     * until it is overwritten.
     */
    private static String testAdditionalInfo ;

    public String getTestName()
    {
        return testName;
    }
    public void setTestName(String testName)
    {
        this.testName = testName;
    }
    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public int getResultCode(){ return resultCode; }
    public void setResultDescription(String resultDescription)
    {
        this.resultDescription = resultDescription;
    }
    public String getResultDescription(){return this.resultDescription;}

    public static String getTestAdditionalInfo() {
        return testAdditionalInfo;
    }

    public static void setTestAdditionalInfo(String testAdditionalInfo) {
        TestResultDiag.testAdditionalInfo = testAdditionalInfo;
    }

    /**
     * Includes code, description and name but not the static additional info.
     */
    @Override
    public String toString() {
        return "TestResult{"+
                "resultCode="+resultCode+", "+
                "resultDescription='"+resultDescription+"\', "+
                "testName='"+testName+'\''+
                '}';
    }
}
