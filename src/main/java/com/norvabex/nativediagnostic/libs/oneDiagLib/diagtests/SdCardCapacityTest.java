package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSdcard;

/**
 * This class is used to get the SD card capacity of the device
 **/
public class SdCardCapacityTest extends AFSdcard {

    /**
     * This method is used to perform the initial test for SdCardCapacity
     *
     * @return TestSdCardResult instance for the SdCardCapacity operation performed
     */
    public TestSdCardResult performSdCardCapacityTest() {
        // With no card, returns code 512 and no sizes; otherwise no result code is set here and
        // both sizes are filled.
        TestSdCardResult testSdCardResult = new TestSdCardResult();

        //check whether SD card is inserted or not
        if (!isSdCardInserted()) {
            //set result code is sd card is not inserted
            testSdCardResult.setResultCode(512);
            //set result description
            testSdCardResult.setResultDescription("sdcard not inserted");
            return testSdCardResult;
        }

        //get available size
        testSdCardResult.setSdcardAvailableSpace(getSdCardAvailableSize());
        //get total size
        testSdCardResult.setSdcardTotalSpace(getSdCardToatalSize());
        return testSdCardResult;
    }

}
