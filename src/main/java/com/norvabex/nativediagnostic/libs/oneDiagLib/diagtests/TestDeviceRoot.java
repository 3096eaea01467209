package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * TestDeviceRoot
 * It contains test methods for testing whether the device is rooted or not
 */

public class TestDeviceRoot {

    private String TAG = "TestDeviceRoot";

    public TestDeviceRoot()
    {

    }

    /**
     * Returns whether device is rooted or not
     */
    public boolean isDeviceRooted()
    {
        // Checks run left to right and stop at the first positive, so the process in
        // adbCommandMethod3 starts only when the build-tag and file checks find nothing.
        if (buildTagMethod1() || installedFilesAndPackagesMethod2() || adbCommandMethod3() || systemPropertyMethod4() || directoryPermissionsMethod5() || rootCloakingMethod6())
            return true;
        else
            return false;
    }


    /**
     * Returns device build tag is "test-key" or not
     */
    private boolean buildTagMethod1()
    {
        String tag;
        // Devices from this manufacturer are never reported as rooted by the build tag check
        if ("SKY DEVICES".equalsIgnoreCase(android.os.Build.MANUFACTURER))
        {
            return false;
        }
        else {

            // Any TAGS string containing "test-keys" counts; a null TAGS counts as not rooted.
            if ((tag = android.os.Build.TAGS) != null && (tag.contains("test-keys"))) {
                AppUtils.printLog(TAG, "Device is Rooted buildTagMethod1" + tag, null, Log.INFO);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns whether any rooted application present or not
     */
    private boolean installedFilesAndPackagesMethod2()
    {
            String[] rootedKeys = {"/system/app/Superuser.apk", "/system/app/ ", "/system/app/superoneclick.apk", "/system/app/superoneclick.apk"
                    , "/system/app/androot.apk", "z4mod-1.apk", "/system/app/cwmmanager.apk", "/sbin/su", "/system/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/system/app/z4root.apk", "/system/app/z4mod-1.apk"};


        // The first existing path ends the loop; array order only decides which path gets logged.
        for (String rootKey : rootedKeys) {
            if(new File(rootKey).exists())
            {
                AppUtils.printLog(TAG,"Device is Rooted installedFilesAndPackagesMethod2"+rootKey,null, Log.INFO);
                return true;
            }
        }

        return false;
    }


    /**
     * Returns whether test command is successful or not
     */
    private boolean adbCommandMethod3()
    {
        Process process = null;
        try {
            // An IOException from start, e.g. when the program cannot be run, yields false rather
            // than root.
            process = new ProcessBuilder().command("which", "su").start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read; which prints one only when it finds su.
            String commandOutput = in.readLine();
            if(commandOutput != null)
            {
                AppUtils.printLog(TAG,"Device is Rooted adbCommandMethod3"+commandOutput,null,Log.INFO);
                return true;
            }
            return false;
        } catch (IOException e) {
            AppUtils.printLog(TAG,"Can not execute adb su commands",null,Log.ERROR);
            return false;
        }
        finally
        {
            // The process is destroyed on every return path, including the early true.
            if(process!=null)
                process.destroy();
        }

    }


    /**
     * Returns whether device has ro.secure and ro.debuggable property
     */
    private boolean systemPropertyMethod4()
    {

            String secureProperty = AppUtils.getSystemProperty("ro.secure");
            String debuggableProperty = AppUtils.getSystemProperty("ro.debuggable");
            // Substring tests: any "0" in ro.secure or any "1" in ro.debuggable counts; a missing
            // property counts as neither.
            if ((secureProperty != null && secureProperty.contains("0")) || (debuggableProperty != null && debuggableProperty.contains("1")))
            {
                AppUtils.printLog(TAG,"Device is Rooted systemPropertyMethod4 "+secureProperty+" "+debuggableProperty,null,Log.INFO);
                return true;
            }
            return false;

    }


    /**
     * Returns device attached folder has write permission or not
     */
    private boolean directoryPermissionsMethod5()
    {
            String dirs[] = {"/etc", "/system/xbin", "/system", "/proc", "/vendor/bin", "/system/bin"};
            for (String dir : dirs) {
                // One writable directory from the list is enough.
                if(new File(dir).canWrite())
                {
                    AppUtils.printLog(TAG,"Device is Rooted directoryPermissionsMethod5"+dir,null, Log.INFO);
                    return true;
                }
            }

            return false;
    }

    /**
     * Returns whether device has root cloaking applications presents or not
     */
    private boolean rootCloakingMethod6()
    {

            String[] cloakingAppsPackages = {"com.devadvance.rootcloak", "de.robv.android.xposed.installer", "com.saurik.substrate",
                    "com.devadvance.rootcloakplus", "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot", "com.formyhm.hideroot"};


        // Each entry is looked up as an installed package; the first hit returns true.
        PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
        for (String cloakingAppsPackage : cloakingAppsPackages) {
            try {
                packageManager.getPackageInfo(cloakingAppsPackage, 0);
                AppUtils.printLog(TAG,"Device is Rooted rootCloakingMethod6"+cloakingAppsPackage,null,Log.INFO);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed: try the next one.
            }
        }

        return false;

    }
}
