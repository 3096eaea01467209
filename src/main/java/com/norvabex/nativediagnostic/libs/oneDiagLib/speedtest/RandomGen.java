/*
 * Produces random bytes for upload tests, either as an in-memory array or as an open file. Both
 * methods fill the data in chunks of UPLOAD_FILE_WRITE_CHUNK bytes, then one shorter chunk for the
 * remainder. Each call creates its own Random.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class RandomGen {

    public static final int UPLOAD_FILE_WRITE_CHUNK = 64000;

    public static byte[] generateRandomArray(int size) {
        byte[] finalArray = new byte[size];
        // Example: size 150000 gives two full chunks of 64000 and a remainder of 22000, copied at
        // offset 128000.
        int arrayCount = size / UPLOAD_FILE_WRITE_CHUNK;
        int remaining = size % UPLOAD_FILE_WRITE_CHUNK;
        Random r = new Random();
        for (int count = 0; count < arrayCount; count++) {
            byte[] buff = new byte[UPLOAD_FILE_WRITE_CHUNK];
            r.nextBytes(buff);
            System.arraycopy(buff, 0, finalArray, count * UPLOAD_FILE_WRITE_CHUNK, UPLOAD_FILE_WRITE_CHUNK);
        }
        if (remaining > 0) {
            byte[] remainArray = new byte[remaining];
            r.nextBytes(remainArray);
            System.arraycopy(remainArray, 0, finalArray, arrayCount * UPLOAD_FILE_WRITE_CHUNK, remaining);
        }
        return finalArray;
    }

    /**
     * The returned file is still open, with its pointer at the end of the written data, and the
     * caller must close it. On failure the file is closed before the exception propagates, but it
     * stays on disk.
     */
    public static RandomAccessFile generateRandomFile(int size) throws IOException {
        Random r = new Random();
        //create empty file
        File file = FileUtils.getUploadFile();
        file.createNewFile();
        //write random bytes
        RandomAccessFile randomAccessFile = new RandomAccessFile(file.getAbsolutePath(), "rw");
        try {
            // The length is set first, and the writes then fill that range from offset 0.
            randomAccessFile.setLength(size);
            int arrayCount = size / UPLOAD_FILE_WRITE_CHUNK;
            int remaining = size % UPLOAD_FILE_WRITE_CHUNK;
            // A single buffer is reused for every full chunk, whereas generateRandomArray
            // allocates a new one per chunk.
            byte buff[] = new byte[UPLOAD_FILE_WRITE_CHUNK];
            for (int count = 0; count < arrayCount; count++) {
                r.nextBytes(buff);
                randomAccessFile.write(buff);
            }
            if (remaining > 0) {
                byte[] remainArray = new byte[remaining];
                r.nextBytes(remainArray);
                randomAccessFile.write(remainArray);
            }
        } catch (IOException | RuntimeException e) {
            try {
                randomAccessFile.close();
            } catch (IOException closeException) {
                // A close failure is attached to the original exception, so the caller still sees
                // the write error first.
                e.addSuppressed(closeException);
            }
            throw e;
        }

        return randomAccessFile;
    }
}
