/*
 * Adds SD card available and total space to a test result, along with a result code for the case
 * where there is no card.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

@SuppressWarnings("unused")
public class TestSdCardResult extends TestResultDiag
{

    /**
     * 512 lies outside the range of the base result codes, so it cannot collide with them.
     */
    public static final int RESULT_NO_SDCARD = 512;

    private long sdcardAvailableSpace;
    private long sdcardTotalSpace;



    public long getSdcardAvailableSpace()
    {
        return this.sdcardAvailableSpace;
    }

    /**
     * The setters are package-private, so only classes in this package can fill in the space
     * values.
     */
    void setSdcardAvailableSpace(long sdcardAvailableSpace)
    {
        this.sdcardAvailableSpace = sdcardAvailableSpace;
    }
    void setSdcardTotalSpace(long sdcardTotalSpace)
    {
        this.sdcardTotalSpace = sdcardTotalSpace;
    }

    public long getSdcardTotalSpace()
    {
        return this.sdcardTotalSpace;
    }

}
