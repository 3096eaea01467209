package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSdcard;

/**
 * This class is used to perform Sdcard insertion test
 **/
public class SdCardInsertionTest extends AFSdcard {
    /**
     * This method is used to perform the initial test for Sdcard insertion test
     *
     * @return TestSdCardResult instance for the Sdcard insertion test operation performed
     */
    public TestSdCardResult performSdCardInsertionTest() {

        // Result code 0 when a card is present, otherwise 512 with a description, matching the
        // other SD card tests.
        TestSdCardResult testSdCardResult = new TestSdCardResult();

        //check whether SD card is inserted or not
        if (isSdCardInserted()) {
            //if SD card is inserted set the result code with success code
            testSdCardResult.setResultCode(0);
            return testSdCardResult;
        } else {
            //if SD card is not inserted set the result code with failure code
            testSdCardResult.setResultCode(512);
            //set result description
            testSdCardResult.setResultDescription("sdcard not inserted");

            return testSdCardResult;
        }

    }

}
