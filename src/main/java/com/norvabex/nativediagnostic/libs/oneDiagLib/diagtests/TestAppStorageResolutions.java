/*
 * Drives the app and storage scans of InternalStorageUsage and turns their broadcasts into
 * AppsStorageResult callbacks on one TestListener. getInstalledAppsAndStorageInfo and
 * getInstalledAPPS register the inner BroadcastReceiver, not exported, for the callback actions
 * and then start the scans, while getStorageInfo registers through Receivers instead. The receiver
 * routes each action to a handler that maps the intent extras to result code 0, 1 or 16 and calls
 * onTestEnd. The instance is a lazily created singleton that also holds file lists and a duplicate
 * map, which callers set and read. setTestFinishListener must come before any broadcast arrives,
 * since every handler calls the listener without a null check.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage.FileData;
import com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage.FileVO;
import com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage.InternalStorageUsage;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestAppStorageResolutions  {

    private static final String TAG = "TestAppStorageResolutions";
    private static TestAppStorageResolutions testAppStorageResolutions = null;

    /**
     * Intent actions the inner receiver matches by exact string equality.
     */
    public static final String GET_INSTALLEDAPPS_BROADCAST_COMMAND = "getInstalledAppsCallback";
    public static final String GET_DUPLICATEFILES_BROADCAST_COMMAND = "getDuplicateFilesCallback";
    public static final String GET_STORAGEDETAILS_BROADCAST_COMMAND = "getStorageAppsCallback";
    public IntentFilter intentFilter;
    TestListener testListener;
    TestResultDiag testResult;
    Receivers receivers;
    /**
     * Day limit kept for callers through setLastUsedDaysLimit and getLastUsedDaysLimit; only the
     * getter reads it here.
     */
    private int lastUnusedDaysLimit = 5;
    private ArrayList<FileData> fileMusicList = new ArrayList<>();
    private ArrayList<FileData> fileVideoList = new ArrayList<>();
    private ArrayList<FileData> fileImageList = new ArrayList<>();
    private ArrayList<FileData> fileOtherList = new ArrayList<>();
    private Map<Integer, List<FileVO>> duplicateFilesMap = new HashMap<>();
    /**
     * Set by getStorageInfo(boolean) and read back by isReturnList; the scan itself is not given
     * it here.
     */
    private boolean returnList;
    private String pathToSave;
    /**
     * Actions other than the three constants are ignored.
     */
    public BroadcastReceiver handle_apps_storage_broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (GET_INSTALLEDAPPS_BROADCAST_COMMAND.equals(intent.getAction())) {
                setGetInstalledappsBroadcastCommand(intent);
            } else if (GET_STORAGEDETAILS_BROADCAST_COMMAND.equals(intent.getAction())) {
                setGetStoragedetailsBroadcastCommand(intent);
            } else if (GET_DUPLICATEFILES_BROADCAST_COMMAND.equals(intent.getAction())) {
                setGetDuplicatefilesBroadcastCommand(intent);
            }
        }
    };

    private TestAppStorageResolutions() {
    }

    public boolean isReturnList() {
        return returnList;
    }

    private void setReturnList(boolean returnList) {
        this.returnList = returnList;
    }

    public ArrayList<FileData> getFileMusicList() {
        return fileMusicList;
    }

    public void setFileMusicList(ArrayList<FileData> fileMusicList) {
        this.fileMusicList = fileMusicList;
    }

    public ArrayList<FileData> getFileVideoList() {
        return fileVideoList;
    }

    public void setFileVideoList(ArrayList<FileData> fileVideoList) {
        this.fileVideoList = fileVideoList;
    }

    public ArrayList<FileData> getFileImageList() {
        return fileImageList;
    }

    public void setFileImageList(ArrayList<FileData> fileImageList) {
        this.fileImageList = fileImageList;
    }

    public ArrayList<FileData> getFileOtherList() {
        return fileOtherList;
    }

    public void setFileOtherList(ArrayList<FileData> fileOtherList) {
        this.fileOtherList = fileOtherList;
    }

    public Map<Integer, List<FileVO>> getDuplicateFilesMap() {
        return duplicateFilesMap;
    }

    public void setDuplicateFilesMap(Map<Integer, List<FileVO>> duplicateFilesMap) {
        this.duplicateFilesMap = duplicateFilesMap;
    }

    public static TestAppStorageResolutions getInstance() {
        if (testAppStorageResolutions == null) {
            testAppStorageResolutions = new TestAppStorageResolutions();
        }
        return testAppStorageResolutions;
    }

    public void setLastUsedDaysLimit(int lastUnusedDaysLimit) {
        this.lastUnusedDaysLimit = lastUnusedDaysLimit;
    }

    public int getLastUsedDaysLimit() {
        return lastUnusedDaysLimit;
    }

    /**
     * Records returnList first, then starts the same scan as getStorageInfo().
     */
    public void getStorageInfo(boolean returnList) {
        setReturnList(returnList);
        getStorageInfo();
    }

    /**
     * Registers for all three actions before starting the scans, so that callbacks sent while
     * scanning are received.
     */
    public void getInstalledAppsAndStorageInfo(boolean includeSystemApps, boolean includeInternalApps) {
        intentFilter = new IntentFilter();
        intentFilter.addAction(GET_INSTALLEDAPPS_BROADCAST_COMMAND);
        intentFilter.addAction(GET_STORAGEDETAILS_BROADCAST_COMMAND);
        intentFilter.addAction(GET_DUPLICATEFILES_BROADCAST_COMMAND);
        APPIDiag.getAppContext().registerReceiver(handle_apps_storage_broadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        InternalStorageUsage internalStorageUsage = new InternalStorageUsage();
        // pathToSave is passed only on this path, and it stays null unless setPathToSave ran
        // first.
        internalStorageUsage.setPathToSave(pathToSave);

        // Runs the scan twice, with the second argument true and then false. getInstalledAPPS uses
        // the true pass with only the installed-apps action registered, and getStorageInfo uses
        // the false pass.
        internalStorageUsage.getInternalStorageUsage(APPIDiag.getAppContext(), true, includeSystemApps, includeInternalApps);
        internalStorageUsage.getInternalStorageUsage(APPIDiag.getAppContext(), false, includeSystemApps, includeInternalApps);
    }

    public void setPathToSave(String p_pathToSave) {
        pathToSave = p_pathToSave;
    }

    /**
     * Registers only the installed-apps action and runs only the true pass, with the last two
     * flags true and false; pathToSave is not applied here.
     */
    public void getInstalledAPPS() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(GET_INSTALLEDAPPS_BROADCAST_COMMAND);
        APPIDiag.getAppContext().registerReceiver(handle_apps_storage_broadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        InternalStorageUsage internalStorageUsage = new InternalStorageUsage();

        boolean showSystemApps = true;
        boolean showNonsystemApps = false;
        internalStorageUsage.getInternalStorageUsage(APPIDiag.getAppContext(), true, showSystemApps, showNonsystemApps);
    }

    /**
     * Registers through Receivers under "appStorage" rather than the inner receiver, then runs the
     * false pass with both app flags true.
     */
    public void getStorageInfo() {
        receivers = Receivers.getInstance(APPIDiag.getAppContext());
        receivers.registerReceiver("appStorage");
        InternalStorageUsage internalStorageUsage = new InternalStorageUsage();

        boolean showSystemApps = true;
        boolean showNonsystemApps = true;

        internalStorageUsage.getInternalStorageUsage(APPIDiag.getAppContext(), false, showSystemApps, showNonsystemApps);
    }

    public void setTestFinishListener(TestListener testListener) {
        this.testListener = testListener;
    }

    public void setGetInstalledappsBroadcastCommand(Intent broadCastData) {
        // Each count extra defaults to -1 when absent, and that default is how a final result is
        // told apart from a progress event.
        boolean isInstalledAppsDone = broadCastData.getBooleanExtra("getInstalledAppResult", false);
        AppUtils.printLog(TAG, "#gotApps callback status:" + isInstalledAppsDone, null, Log.INFO);
        String filename = broadCastData.getStringExtra("filepath");
        int totalAppsCount = broadCastData.getIntExtra("TotalAppsCount", -1);
        int appsProcessedCount = broadCastData.getIntExtra("AppsProcessedCount", -1);
        // When both counts are absent the scan is finished: code 0 with the file path on success,
        // code 1 otherwise.
        if (appsProcessedCount == -1 && totalAppsCount == -1) {
            if (isInstalledAppsDone) {
                AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
                nativeDiagResultBean.setResultCode(0);
                nativeDiagResultBean.setResultDescription("File generated successfully");
                nativeDiagResultBean.setInstalledpath(filename);
                testListener.onTestEnd(nativeDiagResultBean);
            } else {
                AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
                nativeDiagResultBean.setResultCode(1);
                nativeDiagResultBean.setResultDescription("Unable to generate file");
                nativeDiagResultBean.setInstalledpath(filename);
                testListener.onTestEnd(nativeDiagResultBean);
            }
        } else {
            // When either count is present this is a progress event with code 16, and
            // TotalAppsCount wins if both are present. For example, TotalAppsCount=40 gives
            // "...Status=Started&AppsTotal=40", while only AppsProcessedCount=12 gives
            // "...Status=InProgress&AppsProcessed=12".
            AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
            nativeDiagResultBean.setResultCode(16);
            if (totalAppsCount > -1)
                nativeDiagResultBean.setResultDescription("&EventName=InstalledApps&Status=Started&AppsTotal=" + totalAppsCount);
            else if (appsProcessedCount > -1)
                nativeDiagResultBean.setResultDescription("&EventName=InstalledApps&Status=InProgress&AppsProcessed=" + appsProcessedCount);

            // Progress events reuse onTestEnd, so the listener is called several times per scan
            // and must read the code to tell progress from the end.
            testListener.onTestEnd(nativeDiagResultBean);
        }
    }

    public void setGetStoragedetailsBroadcastCommand(Intent data) {
        // A missing extra reads as false, which yields code 1; the file path is passed through in
        // both cases, possibly null.
        boolean isStorageDetailsDone = data.getBooleanExtra("getStorageDettailsResult", false);
        AppUtils.printLog(TAG, "#gotStorage callback status:" + isStorageDetailsDone, null, Log.INFO);
        String filename = data.getStringExtra("filepath");
        if (isStorageDetailsDone) {
            AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
            nativeDiagResultBean.setResultCode(0);
            nativeDiagResultBean.setResultDescription("File generated successfully");
            nativeDiagResultBean.setInstalledpath(filename);
            testListener.onTestEnd(nativeDiagResultBean);
        } else {
            AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
            nativeDiagResultBean.setResultCode(1);
            nativeDiagResultBean.setResultDescription("Unable to generate file");
            nativeDiagResultBean.setInstalledpath(filename);
            testListener.onTestEnd(nativeDiagResultBean);
        }
    }

    public void setGetDuplicatefilesBroadcastCommand(Intent data) {
        // Same shape as the storage handler: code 0 when the done flag is true and code 1
        // otherwise, with the extra "filepath" passed on as the installed path.
        boolean isDuplicateFilesDone = data.getBooleanExtra("GetDuplicateFilesProcessDone", false);
        AppUtils.printLog(TAG, "#gotStorage duplicate files callback status:" + isDuplicateFilesDone, null, Log.INFO);
        String duplicateFile = data.getStringExtra("filepath");
        if (isDuplicateFilesDone) {
            AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
            nativeDiagResultBean.setResultCode(0);
            nativeDiagResultBean.setResultDescription("Duplicate files added successfully");
            nativeDiagResultBean.setInstalledpath(duplicateFile);
            testListener.onTestEnd(nativeDiagResultBean);
        } else {
            AppsStorageResult nativeDiagResultBean = new AppsStorageResult();
            nativeDiagResultBean.setResultCode(1);
            nativeDiagResultBean.setResultDescription("Problem while writing duplicate files");
            nativeDiagResultBean.setInstalledpath(duplicateFile);
            testListener.onTestEnd(nativeDiagResultBean);
        }
    }
}
