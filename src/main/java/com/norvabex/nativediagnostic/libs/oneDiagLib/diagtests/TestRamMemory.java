/*
 * Collects device RAM figures and a per-process memory report for a diagnostic test.
 * getTotalRamMemory and getAvailableRamMemory read /proc/meminfo through parseRAMDataLine, and the
 * available figure is then compared with the ActivityManager estimate. getRamDetails writes both
 * totals, plus one entry per qualifying running app process with its PSS, label, icon and install
 * time, to an XML file under /data/local/tmp. It reports progress through the TestListener
 * callbacks and returns the file path. getAppsMemory sums PSS over the same process list, and
 * killProcess asks the system to kill background processes for a list of package names.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.PackageInfoHelper;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.ProcessManagerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

public class TestRamMemory {

    private static final String TAG = "TestRamMemory";
    /**
     * Created once per object and reused by every getRamDetails call on it. Each call overwrites
     * the code before handing this same instance to onTestEnd.
     */
    private TestResultDiag mTestResult = null;

    public TestRamMemory()
    {
        mTestResult = new TestResultDiag();
    }

    /**
     * Scans every line of /proc/meminfo and keeps the last MemTotal value that parses, in kB.
     * Returns -1 if no such line parses or if opening or reading the file throws.
     */
    public long getTotalRamMemory(){
        final String FILE_MEM_INFO = "/proc/meminfo";
        long mem = -1;
        RandomAccessFile reader  = null;
        try{
            reader = new RandomAccessFile(FILE_MEM_INFO, "r");
            String load = null;
            while((load=reader.readLine())!=null) {
                String line = load;
                line = line.trim();
                if(line.startsWith("MemTotal:")){
                    // A line such as "MemTotal:  3848036 kB" yields 3848036. A line that does not
                    // parse gives -1 and is ignored by the check below.
                    long memval = parseRAMDataLine(line, "MemTotal:");
                    if(memval >= 0){
                        mem = memval;
                    }
                }
            }
            reader.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return mem;
    }

    /**
     * Returns the larger of MemFree from /proc/meminfo and ActivityManager's availMem, both in kB.
     * Returns -1 if there is no app context, or if closing the reader fails.
     */
    public long getAvailableRamMemory(){
        final String FILE_MEM_INFO = "/proc/meminfo";
        long availableRam = -1;
        long mem = -1;
        RandomAccessFile reader  = null;
        try{
            reader = new RandomAccessFile(FILE_MEM_INFO, "r");
            String load = null;
            while((load=reader.readLine())!=null){

                String line = load;
                line = line.trim();
                if(line.startsWith("MemFree:")){
                    long memval = parseRAMDataLine(line, "MemFree:");
                    if(memval >= 0){
                        mem = memval;
                    }
                }
            }
        }catch (Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e, Log.ERROR);
        }
        finally {

            try {

                // A failure to close returns -1 straight from the finally block, so the
                // ActivityManager step below never runs.
                if (reader != null) {
                    reader.close();
                }

            } catch (Exception e) {e.printStackTrace(); return availableRam;}
        }
        try{
            // Without an app context the MemFree value read above is discarded and -1 is returned.
            if(APPIDiag.getAppContext()!=null){
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) APPIDiag.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(memoryInfo);
                // availMem is in bytes, so dividing by 1024 gives kB; 524288000 bytes becomes
                // 512000 kB.
                long availableMemory = memoryInfo.availMem / 1024;

                // With MemFree at 200000 kB and availMem at 512000 kB, the result is 512000. When
                // the two are equal, MemFree is used.
                if(mem < availableMemory){
                    availableRam = availableMemory;
                }else{
                    availableRam = mem;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return availableRam;
    }

    /**
     * Builds the RAM report file and returns its absolute path, or "" if the file does not exist
     * afterwards. The listener always gets onTestStart first and then onTestEnd, with code 0 when
     * the XML completes and 1 when writing fails.
     */
    public String getRamDetails(TestListener testListener)
    {
        String ramDetails = "";

        testListener.onTestStart();

        final String FILE_RAM_DETAILS = "/data/local/tmp/pva/ramdetails.xml";
        File file = new File(FILE_RAM_DETAILS);
        try
        {
            // Deletes any old report. The FileOutputStream opened below creates or truncates the
            // file in either case, so the report always starts empty.
            if(file.exists())
            {
                file.delete();
            }
            else
            {
                file.createNewFile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Read before the stream opens. The available figure is read inline while the aggregate
        // block is written, so both come from roughly the same moment.
        long totalRam = getTotalRamMemory();

        FileOutputStream opstream = null;
        try{
            opstream = new FileOutputStream(FILE_RAM_DETAILS);
            String xmlheader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
            opstream.write(xmlheader.getBytes());
            opstream.write("<root>\n".getBytes());

            opstream.write("<aggregate>\n".getBytes());
            opstream.write( ("\t<totalram>" + totalRam + "</totalram>").getBytes());
            opstream.write("<!-- in kB -->\n".getBytes());
            opstream.write( ("\t<availableram>"+ getAvailableRamMemory()+"</availableram>").getBytes());
            opstream.write("<!-- in kB -->\n".getBytes());
            opstream.write("</aggregate>\n".getBytes());

            opstream.write("\t<processes>\n".getBytes());

            // Uses APPIDiag.getAppContext() without a null check. If that call throws here, the
            // outer catch records result code 1.
            final ActivityManager am = (ActivityManager) APPIDiag.getAppContext().getSystemService(APPIDiag.getAppContext().ACTIVITY_SERVICE);

            try{
                List<ActivityManager.RunningAppProcessInfo> activityRunningAppProcessesList = am.getRunningAppProcesses();
                // Switches to the ProcessManagerUtils dump when hasLollipop() is true or the
                // system returns null, so the rest of the method works on whichever list results.
                if(AppUtils.VersionUtils.hasLollipop() || activityRunningAppProcessesList==null) { //special handling for lollipop
                    activityRunningAppProcessesList = ProcessManagerUtils.getRunningAppListDump();
                }

                // importance values 100, 125, 200 and 325 count as foreground

                Map<Integer, String> runningProcesses = new TreeMap<>();
                // All three maps are keyed by pid. As TreeMaps they are walked in ascending pid
                // order, and a pid listed twice keeps the values of its last entry.
                Map<Integer, String> runningProcType = new TreeMap<>();
                Map<Integer, Integer> runningProcUids = new TreeMap<>();

                if(activityRunningAppProcessesList!=null && activityRunningAppProcessesList.size()>0){

                    Iterator iterator = activityRunningAppProcessesList.iterator();
                    while(iterator.hasNext()){

                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
                        int pid = runningAppProcessInfo.pid;
                        String procType = "background";
                        // Any importance value outside these four is labelled background.
                        if(runningAppProcessInfo.importance == 100 || runningAppProcessInfo.importance == 200 || runningAppProcessInfo.importance == 125 || runningAppProcessInfo.importance == 325){
                            procType = "foreground";
                        }
                        runningProcType.put(pid, procType);

                        runningProcesses.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                        runningProcUids.put(runningAppProcessInfo.pid, runningAppProcessInfo.uid);
                    }
                }

                Set<Integer> set = runningProcesses.keySet();
                Iterator iterator = set.iterator();

                // Queries memory one pid at a time, so each returned MemoryInfo belongs to the pid
                // in pids[0].
                while(iterator.hasNext()){
                    Integer pid = (Integer)iterator.next();
                    int pids[] = new int[1];
                    pids[0] = pid.intValue();
                    Debug.MemoryInfo[] memoryInfoList = am.getProcessMemoryInfo(pids);

                    for(Debug.MemoryInfo memoryInfo : memoryInfoList) {
                        AppUtils.printLog(TAG, String.format("** MEMINFO in pid : %d : [%s]\n", pids[0], runningProcesses.get(pids[0])), null, Log.DEBUG);
                        String packagename = runningProcesses.get(pids[0]);
                        String appname = "";
                        String processtype = "background";
                        String apptype = "user";
                        String installedtime = "";

                        PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
                        try {
                            // If the process name is not an installed package, the label falls
                            // back to the process name itself.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
                            appname = (String) packageManager.getApplicationLabel(applicationInfo);
                        } catch (final Exception e) {
                            appname = packagename;
                        }

                        if(isSystemApp(packagename)){
                            apptype = "system";

                        }else{
                            apptype = "user";
                        }
                        try{
                            // installedtime is filled only when the package lookup succeeds. A
                            // process name that is not a package leaves it empty, and the check
                            // further down then skips that process.
                            PackageInfo pInfo = packageManager.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
                            long t = pInfo.firstInstallTime;
                            installedtime = ""+t;
                        }catch (final PackageManager.NameNotFoundException e) {
                            AppUtils.printLog("TestRamMemory", "Exception in getting packageinfo", e, Log.ERROR);
                        }
                        // Total PSS in kB. It is written as usedram for this process.
                        int totalpss = memoryInfo.getTotalPss();

                        // An entry is written only when three checks pass: the process is not the
                        // hard-coded excluded package, its install time was found, and its uid is
                        // at least 10000.
                        if(!packagename.equalsIgnoreCase("org.pervacio.pvadiag")){//ignore pvaDiag process
                            if (! TextUtils.isEmpty(installedtime)) {
                                if(!runningProcUids.isEmpty() && runningProcUids.size()>0 && runningProcUids.get(pids[0]) >= 10000 ){ //uid >= 10000: application processes only

                                    opstream.write("\t<process>\n".getBytes());
                                    opstream.write(("\t\t<appname>" + AppUtils.utf8(appname) + "</appname>\n").getBytes());
                                    opstream.write(("\t\t<packagename>" + AppUtils.utf8(packagename) + "</packagename>\n").getBytes());
                                    Drawable icon = null;
                                    String encoded = "";
                                    try {
                                        // An icon failure still writes the entry, with an empty
                                        // appicon element.
                                        icon = APPIDiag.getAppContext().getPackageManager().getApplicationIcon(packagename);
                                        encoded = AppUtils.encodeIcon(icon);
                                    } catch (Exception e) {
                                        encoded = "";
                                        e.printStackTrace();
                                    }
                                    opstream.write(("\t\t<appicon>" + AppUtils.utf8(encoded) + "</appicon>\n").getBytes());
                                    opstream.write(("\t\t<processname>" + AppUtils.utf8(packagename) + "</processname>\n").getBytes());
                                    opstream.write(("\t\t<usedram>" + AppUtils.utf8("" + totalpss) + "</usedram>\n").getBytes());
                                    opstream.write(("\t\t<installedtime>" + AppUtils.utf8(installedtime) + "</installedtime>\n").getBytes());
                                    // Looks up the foreground or background label stored for this
                                    // pid while the process list was scanned.
                                    processtype = runningProcType.get(pids[0]);
                                    // process types:foreground/background/
                                    opstream.write(("\t\t<type>" + AppUtils.utf8(""+processtype) + "</type>").getBytes());
                                    opstream.write("<!-- process types:foreground/background/ -->\n".getBytes());
                                    opstream.write(("\t\t<apptype>" + AppUtils.utf8(""+apptype) + "</apptype>").getBytes());
                                    opstream.write("<!-- process apptypes:system/user/ -->\n".getBytes());
                                    opstream.write("\t</process>\n".getBytes());
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                // An exception inside the process listing stops further entries. The closing tags
                // below are still written, and the test still ends with code 0.
                e.printStackTrace();
            }
            opstream.write("\t</processes>\n".getBytes());

            //closing
            opstream.write("</root>\n".getBytes());
            opstream.close();
            try {
                // Runs chmod only when hasOreo() is false. Its failure is logged and does not
                // change the result.
                if(!AppUtils.VersionUtils.hasOreo()){
                    String permissionsCmd = "chmod 644 " + "/data/local/tmp/pva/ramdetails.xml";
                    Runtime.getRuntime().exec(permissionsCmd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 0 equals TestResultDiag.RESULT_PASS.
            mTestResult.setResultCode(0);
            testListener.onTestEnd(mTestResult);


        }catch(Exception e){

            // Closes the partly written stream before reporting code 1, which equals RESULT_FAIL,
            // with a fixed description.
            if(opstream != null){
                try { opstream.close(); } catch (Exception ce) { ce.printStackTrace(); }
            }
            mTestResult.setResultCode(1);
            mTestResult.setResultDescription("Test stopped due to exception raised.");

            testListener.onTestEnd(mTestResult);
        }

        // The path is returned whenever the file exists, even after a failure, so a caller may
        // receive a partial report.
        if(file.exists()){
            ramDetails = file.getAbsolutePath();
        }
        return ramDetails;
    }

    /**
     * Returns the second whitespace-separated token of the line as a long when the line starts
     * with startKey. Returns -1 when the key does not match, the token is missing or the token is
     * not a number.
     */
    private long parseRAMDataLine(String line, String startKey)
    {
        try{
            if(line.startsWith(startKey)){
                Scanner sc = new Scanner(line);
                sc.next(); // skip the key
                return Long.parseLong(sc.next());
            }
        }catch(Exception e){

        }
        return -1;
    }

    /**
     * Sums total PSS in kB over the same running-process list that getRamDetails uses, skipping
     * the excluded package. Any exception makes the whole result -1.
     */
    private long getAppsMemory(){
        long totalram = 0;
        try{
            final ActivityManager am = (ActivityManager) APPIDiag.getAppContext().getSystemService(APPIDiag.getAppContext().ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> activityRunningAppProcessesList = am.getRunningAppProcesses();
            if(AppUtils.VersionUtils.hasLollipop() || activityRunningAppProcessesList==null) { //special handling for lollipop
                activityRunningAppProcessesList = ProcessManagerUtils.getRunningAppListDump();
            }

            // importance values 100, 125, 200 and 325 count as foreground

            Map<Integer, String> runningProcesses = new TreeMap<>();
            Map<Integer, String> runningProcType = new TreeMap<>();
            if(activityRunningAppProcessesList!=null && activityRunningAppProcessesList.size()>0){

                Iterator iterator = activityRunningAppProcessesList.iterator();
                while(iterator.hasNext()){

                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
                    int pid = runningAppProcessInfo.pid;
                    String procType = "background";
                    if(runningAppProcessInfo.importance == 100 || runningAppProcessInfo.importance == 200 || runningAppProcessInfo.importance == 125 || runningAppProcessInfo.importance == 325){
                        procType = "foreground";
                    }
                    runningProcType.put(pid, procType);

                    runningProcesses.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                }
            }

            Set<Integer> set = runningProcesses.keySet();
            Iterator iterator = set.iterator();

            while(iterator.hasNext()){
                Integer pid = (Integer)iterator.next();
                int pids[] = new int[1];
                pids[0] = pid.intValue();
                Debug.MemoryInfo[] memoryInfoList = am.getProcessMemoryInfo(pids);

                for(Debug.MemoryInfo memoryInfo : memoryInfoList){
                    String packagename = runningProcesses.get(pids[0]);
                    int totalpss = memoryInfo.getTotalPss();

                    // Unlike getRamDetails, this sum has no uid or install-time filter, so every
                    // listed process except the excluded package is counted.
                    if(!packagename.equalsIgnoreCase("org.pervacio.pvadiag")) {//ignore pvaDiag process
                        totalram = totalram + totalpss;
                    }
                }
            }

        }catch (Exception e){
            AppUtils.printLog(TAG,"Exception in getAppMemory",e,Log.ERROR);
            return -1;
        }
        return totalram;
    }

    /**
     * Delegates to PackageInfoHelper and treats any exception as a user app.
     */
    private boolean isSystemApp(String packageName){
        try{
            return PackageInfoHelper.getInstance(APPIDiag.getAppContext()).isSystemApp(packageName);
        }catch (Exception e){
            return false;
        }
    }


    /**
     * Calls killBackgroundProcesses once per package name, in list order. Returns true when every
     * call completes, which includes an empty list. The first exception returns false, and calls
     * already made are not undone.
     */
    public boolean killProcess(ArrayList<String> processList) {

        try {
            ActivityManager am = (ActivityManager) APPIDiag.getAppContext().getSystemService(APPIDiag.getAppContext().ACTIVITY_SERVICE);
            for (int processListPosition=0;processListPosition<processList.size();processListPosition++) {
                 am.killBackgroundProcesses(processList.get(processListPosition).toString());
            }
            return true;

        } catch (Exception e) {

            return false;
        }
    }
}
