package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.io.File;

/**
 * Files of the speed test, kept in the app's cache directory.
 */
public class FileUtils {
    private static final String UPLOAD_FILE_NAME = "upload.dat";

    public static File getFileInDirectory(String fileName) {
        return new File(APPIDiag.getAppContext().getCacheDir(), fileName);
    }

    public static File getUploadFile() {
        return getFileInDirectory(UPLOAD_FILE_NAME);
    }
}
