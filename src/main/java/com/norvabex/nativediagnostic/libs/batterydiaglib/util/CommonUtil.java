package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class will have all common utilities for the entire application.
 * Note: Add the static util methods only
 *
 */
public class CommonUtil {

    private static String TAG = "CommonUtil";
    public  static final String UNKNOWN                = "unknown"; // Default value for the string

    /**
     * Method to check if the string provided is null or of length 0 then method will
     * return the UNKNOWN string else return the string provided.
     * @param str
     * @return
     */
    public static String unknownIfNullORLenZero(String str){
        return (str==null || str.length()==0)?UNKNOWN:str;
    }

    public static  String runCommand(String cmd) {
        StringBuffer output;
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            char[] buffer = new char[2048];
             int length  = -1;
            output = new StringBuffer();
            // Output is drained before waitFor so the process cannot stall on a full pipe. Only
            // standard output is captured, and the exit code is not checked.
            while ((length =stdInput.read(buffer )) > 0){

                output.append(buffer,0,length);
            }
            stdInput.close();
            p.waitFor();
            return output.toString();

        } catch (IOException | InterruptedException e) {

            // Null on an I/O failure or interruption, as distinct from an empty string for a
            // command that printed nothing.
            return null;
        }
    }

    public static boolean checkFilesystemAccessibility() {
        BufferedReader lnReader = null;
        String file = "/sys/class/power_supply/battery/"
                .concat("capacity");
        try {
            lnReader = new BufferedReader(new FileReader(new File(file)));
            // Success means the file opened and one read did not throw; its contents are not
            // checked.
            lnReader.readLine();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (lnReader != null) {
                try {
                    lnReader.close();
                } catch (IOException e) {
                    //Ignore exception
                }
            }
        }
    }

    /**
     * Method to gets first line of a file located at path
     *
     * @param path of the file to read
     * @return first line of file or null in case of some exception
     */
    public static String readFirstLineOfFile(String path) {
        BufferedReader lnBufferedReader = null;
        String line = null;
        try {
            LogUtil.debug("Reading file " + path);
            final File file = new File(path);
            if (!file.exists()) {
                LogUtil.debug("File " + path + " doesn't exist");
                return null;
            }
            lnBufferedReader = new BufferedReader(new FileReader(file));
            // Skips blank and whitespace-only lines, and the first other line is returned
            // untrimmed. Null means end of file, a missing file or a read error.
            do {
                line = lnBufferedReader.readLine();
                if (line == null) {
                    break;
                }
            } while (line.trim().length() <= 0);
        } catch (Exception e) {
            LogUtil.exception(e);
            return null;
        } finally {
            if (lnBufferedReader != null) {
                try {
                    lnBufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * @param value
     * @return -1 if value is null or empty string
     */
    public static long returnLongFromString(String value) {
        // A non-numeric value, including one with surrounding whitespace, throws
        // NumberFormatException.
        return (value != null && !value.isEmpty()) ? Long.parseLong(value) : -1;
    }

    public static void clearFolder(File folder) {
        try {
            // Removes files at every depth but leaves the directories themselves, including
            // folder. Failed deletions and exceptions are ignored.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        clearFolder(f);
                    } else {
                        f.delete();
                    }
                }
            }

        } catch (Exception e) {

        }
    }

}
