/*
 * Holds a file's name, path, size in bytes, last-modified time and deletable flag. The constructor
 * and fields are package-private, so code outside this package can only read the values through
 * the getters.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

public class FileData {
    String fileName;
    String filePath;
    long fileSizeInBytes;
    long lastModifiedTime;
    boolean deletable;

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }


    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public boolean isDeletable() {
        return deletable;
    }

    FileData(String fileName, String mPath, long fileSizeInBytes, long lastModifiedTime, boolean isDeletable) {
        this.fileName = fileName;
        this.filePath = mPath;
        this.fileSizeInBytes = fileSizeInBytes;
        this.lastModifiedTime = lastModifiedTime;
        this.deletable = isDeletable;
    }

    @Override
    public String toString() {
        // Shows the path when set, otherwise Object's default class-and-hash text.
        return this.filePath != null ? this.filePath : super.toString();
    }
}
