/*
 * Checks a removable SD card by writing a fixed test string to a small file, reading it back,
 * comparing it, and deleting it, and reports total and free space. There are two routes. One uses
 * plain java.io File access under the path from getSdcardPath. The other uses DocumentFile access
 * through a directory the caller passes in, and triggerStorageAccessFramework launches the system
 * request for that access. On each route, write must come before read and delete, because both
 * look up the file the write step created. The write, read and delete methods catch every
 * exception, log it and return false.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class AFSdcard {
    public static String TAG = "org.pervacio.onediag";
    /**
     * Both routes use this name, so the read and delete steps find whatever the write step
     * created.
     */
    private static final String TEST_FILE_NAME = "onediag.txt";
    /**
     * Compared only after trimming, so the trailing newline that println adds in the DocumentFile
     * route still matches.
     */
    private static final String TEST_FILE_CONTENT = "TestFileContent";

    public boolean isSdCardInserted() {
        return AppUtils.isSDCardPresent();
    }

    public boolean isSdCardFeatureAvailable() {
        return false;
    }

    /**
     * Truncates any existing file and writes the string with no newline; true only if the writer
     * closes without an exception.
     */
    public boolean writeFileIntoSdCard() {

        try {
            String sdCardPath = getSdcardPath();
            File file = new File(sdCardPath + "/" + TEST_FILE_NAME);

            if (!file.exists()) {
                file.createNewFile();
            }
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(TEST_FILE_CONTENT);
            }
            AppUtils.printLog(TAG, "written data to " + file.getPath(), null, 4);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.printLog(TAG, "Exception", e, 6);
            return false;
        }
    }

    /**
     * Appends '\n' after each line and then trims, so the file passes when it holds exactly the
     * test string, with or without a trailing newline. Any extra line or other text gives false,
     * and a missing file throws and gives false.
     */
    public boolean readFileFromSdCard() {

        try {
            String sdCardPath = getSdcardPath();
            File file = new File(sdCardPath + "/" + TEST_FILE_NAME);
            String line;
            StringBuilder text = new StringBuilder();

            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                while ((line = bufferedReader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            AppUtils.printLog(TAG, "Read data from " + file.getPath() + ":" + text.toString(), null, 4);
            if (text.toString().trim().equals(TEST_FILE_CONTENT)) {
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.printLog(TAG, "Exception ", e, 6);
            return false;
        }
    }

    /**
     * The result of delete is ignored and success means the file is gone afterwards, so a file
     * that never existed also yields true.
     */
    public boolean deleteFileFromSdCard() {

        String sdCardPath = null;
        try {
            sdCardPath = getSdcardPath();
            File file = new File(sdCardPath + "/" + TEST_FILE_NAME);
            file.delete();
            AppUtils.printLog(TAG, "Deleted file " + file.getPath(), null, 4);

            if (!file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.printLog(TAG, "Exception:", e, 6);
            return false;
        }
        return false;

    }

    /**
     * If createFile returns null or the stream cannot be opened, the resulting exception makes the
     * method return false.
     */
    public boolean writeIntoSdCardForN(DocumentFile sdCardFile, Context context) {

        try {

            DocumentFile newFile = sdCardFile.createFile("text/*", TEST_FILE_NAME);
            OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
            PrintWriter writer = new PrintWriter(out);
            writer.println(TEST_FILE_CONTENT);
            writer.flush();
            writer.close();
            return true;

        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception: writeIntoSdCardForN", e, 6);
            e.printStackTrace();

            return false;
        }
    }

    /**
     * findFile returns null when no child has the test name, so newFile.getUri() throws and the
     * method returns false. Each line read is also logged on its own.
     */
    public boolean readFromSdCardForN(DocumentFile sdCardFile, Context context) {

        try {
            DocumentFile newFile = sdCardFile.findFile(TEST_FILE_NAME);
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.getContentResolver().openInputStream(newFile.getUri());
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    Log.e(TAG, "line " + line);
                    text.append(line).append('\n');
                }
            }
            AppUtils.printLog(TAG, "line readFromSdCardForN" + text.toString(), null, 3);
            if (text.toString().trim().equals(TEST_FILE_CONTENT)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception: readFromSdCardForN", e, 6);

        }
        return false;
    }

    /**
     * Success means the document no longer exists; a missing file makes findFile return null, and
     * the exception gives false, unlike the File route.
     */
    public boolean deleteFileSdCardForN(DocumentFile sdCardFile) {

        try {
            DocumentFile newFile = sdCardFile.findFile(TEST_FILE_NAME);
            newFile.delete();

            if (!newFile.exists()) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception: deleteFileSdCardForN", e, 6);
            e.printStackTrace();
        }
        return false;

    }

    public String getSdcardPath() {
        AppUtils appUtils = new AppUtils();
        return appUtils.getSDCardPath();
    }

    /**
     * AppUtils.getMemorySize receives true here for the total figure and false in the next method
     * for the available one, both on the card path.
     */
    public long getSdCardToatalSize() {
        long totalMemory = AppUtils.getMemorySize(getSdcardPath(), true);
        return totalMemory;

    }

    public long getSdCardAvailableSize() {

        long availableMemory = AppUtils.getMemorySize(getSdcardPath(), false);
        return availableMemory;
    }

    /**
     * The expanded-storage path comes from a separate AppUtils lookup and feeds the two size
     * queries below with the same true/false switch.
     */
    public String getExpandedStoragePath() {

        String expandedSdcardPath = AppUtils.getExtendedMemoryPath();
        return expandedSdcardPath;
    }

    public long getExpandedStorageTotalSize() {
        long liveMemory = AppUtils.getMemorySize(getExpandedStoragePath(), true);
        return liveMemory;
    }

    public long getExpandedStorageAvailableSize() {
        long liveMemory = AppUtils.getMemorySize(getExpandedStoragePath(), false);
        return liveMemory;
    }

    /**
     * Requests access to the SD card volume; a null directory argument to createAccessIntent asks
     * for the volume root. The result arrives in the activity's onActivityResult under request
     * code 42. If no volume holds the path, getStorageVolume returns null and the resulting
     * exception is only logged.
     */
    public void triggerStorageAccessFramework(Activity activity, Context context) {
        try {
            String SDCard = AppUtils.getSDCardPath();
            StorageManager storageManager;
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            StorageVolume volume = storageManager.getStorageVolume(new File(SDCard));

            Intent intent = volume.createAccessIntent(null);
            activity.startActivityForResult(intent, 42);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception: triggerStorageAccessFramework ", e, 6);
        }
    }

}
