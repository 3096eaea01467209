/*
 * Runs a shell command and returns its standard output as text, one newline-terminated line per
 * output line, stopping before the first line that contains "Per-PID".
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DumpSysExec {

    private static final String TAG = DumpSysExec.class.getName();

    /**
     * Set to the wall-clock time right after each dumpIT0 call starts its process; it is static,
     * so it holds the value from the latest call.
     */
    public static long currentTimeInMillis;

    public static String dumpIT0(String command) {
        StringBuffer output = new StringBuffer();

        Process p = null;
        BufferedReader reader = null;
        try {
            p = Runtime.getRuntime().exec(command);
            currentTimeInMillis = System.currentTimeMillis();
            reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {

                // The matching line and everything after it are not appended.
                if (line.contains("Per-PID")) {
                    break;
                }
                output.append(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
            // On an IOException the text read so far is returned, possibly empty; the reader and
            // process are still closed in finally.
            AppUtils.printLog(TAG, "IOException", e, Log.ERROR);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (IOException ignored) {
                }
                p.destroy();
            }
        }
        return output.toString();
    }
}
