package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSdcard;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.File;

/**
 * This class is used to perform Sdcard read write test
 **/
public class SdCardReadWriteTest extends AFSdcard {

    // Name of the directory in which we perform write operations
    private final String sdCardFolderName = "sdcardRWTest";

    /**
     * This method is used to perform the initial test for SdCard read write
     *
     * @return TestSdCardResult instance for the handler operation performed
     */
    public TestSdCardResult performSdCardReadWriteTest() {

        // 512 means no card; the read write steps are not tried.
        TestSdCardResult testSdCardResult = new TestSdCardResult();

        //check whether SD card is inserted or not
        if (!isSdCardInserted()) {

            //if SD card is not inserted then set result code with failure code
            testSdCardResult.setResultCode(512);
            testSdCardResult.setResultDescription("sdcard not inserted");

            return testSdCardResult;

        }

        //sd card is inserted

        //write file into SD card
        boolean writeRet = writeFileIntoSdCard();

        //read file from SD card

        boolean readRet = false;
        // A read follows only a successful write, and the delete follows any successful write so
        // the test file is not left behind.
        if (writeRet) {
            readRet = readFileFromSdCard();
        }

        //delete file from SD card
        boolean deleteRet = false;

        if (writeRet) {
            deleteRet = deleteFileFromSdCard();
        }

        // Any failed step gives code 1 with a single description, whichever step failed.
        if (writeRet && readRet && deleteRet) {
            //if write,read and delete is success then set result code with success code
            testSdCardResult.setResultCode(0);
        } else {
            //set result code with failure code
            testSdCardResult.setResultCode(1);
            testSdCardResult.setResultDescription("Unable to perform read write delete operations");
        }

        return testSdCardResult;

    }

    /**
     * This method is used to read and write into the SD card through a document tree uri
     *
     * @param strSdCardFolderPath sd card folder path
     * @param activityContext     the context
     * @return TestSdCardResult instance for the operation performed
     */
    public TestSdCardResult performSdCardReadWriteTestForN(String strSdCardFolderPath, Context activityContext) {
        TestSdCardResult testSdCardResult = new TestSdCardResult();

        // An empty or null folder path means no folder was granted; result code 1, and no file
        // work is tried.
        if (TextUtils.isEmpty(strSdCardFolderPath)) {
            testSdCardResult.setResultCode(1);
            testSdCardResult.setResultDescription("Permission to write in sdcard is denied");
        } else {

            DocumentFile documentFile = null;
            try {
                Uri uri = Uri.parse(strSdCardFolderPath);

                // When the subfolder can be made through the File API, the tree URI points at it;
                // otherwise the given folder is used directly.
                if (new File(strSdCardFolderPath, sdCardFolderName).mkdir())

                    uri = Uri.parse(strSdCardFolderPath + "/" + sdCardFolderName);


                documentFile = DocumentFile.fromTreeUri(activityContext, uri);


                boolean writeRet = writeIntoSdCardForN(documentFile, activityContext);

                boolean readRet = false;
                if (writeRet) {
                    readRet = readFromSdCardForN(documentFile, activityContext);
                }

                //delete file from SD card
                boolean deleteRet = false;
                // The delete follows any successful write, so the test file is not left behind.
                if (writeRet) {
                    deleteRet = deleteFileSdCardForN(documentFile);
                }

                if (writeRet && readRet && deleteRet) {
                    //if write,read and delete is success then set result code with success code
                    testSdCardResult.setResultCode(0);
                    testSdCardResult.setResultDescription("Successful!!");
                } else {
                    //set result code with failure code
                    testSdCardResult.setResultCode(1);
                    testSdCardResult.setResultDescription("Unable to perform read write delete operations");
                }

            } catch (Exception e) {

                // Any exception becomes code 1 with its message appended to the description.
                testSdCardResult.setResultCode(1);
                testSdCardResult.setResultDescription("Exception while performing SDCardRW test" +
                        e.getMessage());

                AppUtils.printLog(TAG, "Exception: DocumentFile ", e, Log.ERROR);
            }

        }
        return testSdCardResult;
    }

}
