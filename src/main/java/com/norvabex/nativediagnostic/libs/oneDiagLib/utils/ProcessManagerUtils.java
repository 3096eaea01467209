/*
 * Builds lists of running processes as RunningAppProcessInfo records in two independent ways.
 * getRunningApplicationList scans the numeric directories under /proc. For each one it reads the
 * cgroup file to get a uid and a foreground or cached importance, and the cmdline file to get the
 * name, shifting line positions for a set of device models. getRunningAppListDump instead runs the
 * dumpsys activity command, parses its process lines, and looks up each uid through the package
 * manager. In both, IOExceptions are logged and the list gathered so far is still returned.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessManagerUtils {
    private static final String TAG = ProcessManagerUtils.class.getCanonicalName();

    public static List<ActivityManager.RunningAppProcessInfo> getRunningApplicationList() {

        File[] files = new File("/proc").listFiles();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = new ArrayList<>();

        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            int pid;
            try {
                // Only directories named by a number are processes; entries such as self or sys
                // fail to parse and are skipped.
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                String t = read(String.format("/proc/%d/cgroup", pid));
                String[] lines = t.split("\n");
                boolean resultOK = false;
                int correctSize = 0;
                // The listed models are expected to have three cgroup lines and all others two; a
                // file with any other line count is ignored.
                if (Build.MODEL.equalsIgnoreCase("XT1033") || Build.MODEL.equalsIgnoreCase("E6853") || Build.MODEL.equalsIgnoreCase("SO-02G")
                        || Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase("SO-02H") || Build.MODEL.equalsIgnoreCase("SH-01H"))
                    correctSize = 3;
                else
                    correctSize = 2;
                if (lines.length == correctSize) {
                    resultOK = true;
                }
                if (resultOK) {
                    String line = lines[0];
                    String correctLine = lines[1];

                    // For these models the uid-bearing line is the third; elsewhere it is the
                    // second.
                    if (Build.MODEL.equalsIgnoreCase("XT1033") || Build.MODEL.equalsIgnoreCase("E6853") || Build.MODEL.equalsIgnoreCase("D6603")
                            || Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase("SO-02H") || Build.MODEL.equalsIgnoreCase("SH-01H")
                            || Build.MODEL.equalsIgnoreCase("SO-02G"))

                        correctLine = lines[2];

                    // Lines that do not end with the pid are skipped, so only per-process cgroup
                    // entries are used.
                    if (!correctLine.endsWith(Integer.toString(pid)))
                        continue;

                    String[] strArr = correctLine.split(":");
                    // Example: "2:cpuacct:/uid_10050/pid_1234" ends with pid 1234, its third colon
                    // field is "/uid_10050/pid_1234", the second slash segment is "uid_10050", and
                    // stripping the prefix gives uid 10050.
                    String strUid = strArr[2].split("/")[1].replace("uid_", "");
                    int uid = Integer.parseInt(strUid);
                    // When the checked line lacks bg_non_interactive, the process is marked
                    // IMPORTANCE_FOREGROUND below, otherwise IMPORTANCE_CACHED; for the one model
                    // tested next, the second line is checked instead of the first.
                    boolean isBackground = !line.contains("bg_non_interactive");
                    if ("Nexus 6".equalsIgnoreCase(Build.MODEL))
                        isBackground = !lines[1].contains("bg_non_interactive");
                    t = read(String.format("/proc/%d/cmdline", pid));
                    // trim drops leading and trailing characters at or below space, which includes
                    // the NUL terminators that cmdline contains.
                    String packageName = t.trim();
                    ActivityManager.RunningAppProcessInfo running = new ActivityManager
                            .RunningAppProcessInfo(packageName, pid, null);
                    if (isBackground) {
                        running.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    } else {
                        running.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                    }
                    running.uid = uid;
                    runningProcesses.add(running);
                }
            } catch (IOException e) {
                AppUtils.printLog(TAG, "getRunningApplicationList IOException ", e, Log.ERROR);
                e.printStackTrace();
                continue;
            }
        }

        return runningProcesses;
    }

    /**
     * Returns the file's lines joined with '\n' and no trailing newline; an empty file gives the
     * text "null", because the first readLine result is appended without a check.
     */
    private static String read(String path) throws IOException {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            output.append(reader.readLine());
            for (String line = ""; (line = reader.readLine()) != null; ) {
                output.append('\n').append(line);
            }
        } finally {
            reader.close();
        }
        return output.toString();
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppListDump() {

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses
                = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        List<String> activityNameList = new ArrayList<String>();
        Process p = null;
        BufferedReader r = null;

        try {
            p = Runtime.getRuntime().exec("dumpsys activity");
            InputStream is = p.getInputStream();
            r = new BufferedReader(new InputStreamReader(is));
            String s = "";

            while ((s = r.readLine()) != null) {

                // Only lines containing "Proc #" are parsed; the rest of the output is ignored.
                if (s.contains("Proc #")) {

                    Pattern pattern = Pattern.compile("\\w+([0-9]+)\\w+");
                    Matcher matcher = pattern.matcher(s);

                    if (matcher.find()) {
                        // The whole first match is parsed as the pid, so it must be all digits and
                        // at least three characters long; otherwise parseInt throws
                        // NumberFormatException, which is not caught here.
                        int pid = Integer.parseInt(matcher.group());
                        int first = matcher.end() + 1;
                        int last = s.lastIndexOf('/');
                        int appUidStartingIndex = s.lastIndexOf("(") + 1;
                        int appUidEndingIndex = s.lastIndexOf(")");
                        // The name runs from one character past the match to the last '/', and any
                        // suffix after ':' is dropped, so "com.example:remote" becomes
                        // "com.example".
                        String activityName = s.substring(first, last);
                        if (activityName.contains(":"))
                            activityName = activityName.split(":")[0];
                        String appUid = s.substring(appUidStartingIndex, appUidEndingIndex);
                        // Fixed columns 20 to 26 of the line are checked for F or T to choose
                        // foreground importance; any other content gives cached.
                        String suid = s.substring(20, 27);

                        // Entries whose parenthesized text contains "empty" are dropped, and only
                        // the first line for each name is kept, so each package yields at most one
                        // record.
                        if (!appUid.contains("empty") && !activityNameList.contains(activityName)) {
                            activityNameList.add(activityName);
                            android.app.ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo(activityName.trim(), pid, null);
                            if (suid.contains("F") || suid.contains("T")) {
                                running.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                            } else {
                                running.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;

                            }
                            try {
                                PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
                                // The uid comes from the installed package with that name; names
                                // that are not installed packages get -1.
                                running.uid = packageManager.getApplicationInfo(activityName.trim(), 0).uid;
                            } catch (PackageManager.NameNotFoundException e) {
                                AppUtils.printLog(TAG, "NameNotFoundException getRunningAppListDump ", e, Log.ERROR);
                                running.uid = -1;
                                e.printStackTrace();
                            }
                            running.pid = pid;
                            runningAppProcesses.add(running);
                        }
                    }
                }
            }

        } catch (IOException e) {
            AppUtils.printLog(TAG, "IOException  getRunningAppListDump", e, Log.ERROR);
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                p.destroy();
            }
        }

        return runningAppProcesses;
    }
}
