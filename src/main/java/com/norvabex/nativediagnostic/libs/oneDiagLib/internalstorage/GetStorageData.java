/*
 * Works out device storage once, at construction, and reports whether internal space is low.
 * getStorageInfo takes vold block-device mounts from /proc/mounts through getMountPoints. It
 * labels them SD or not with getVoldMountPoints, which reads fstab or vold.conf and sysfs type
 * files through getMediaPathType and getFileContents. It then probes common card directories and
 * StorageUtils. Sizes come from StatFs in megabytes through getMemorySize. The resulting
 * StorageStatus is kept, so getInternalStorageStatus always reads that one snapshot.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Scanner;

public class GetStorageData
{
    private static final String TAG = GetStorageData.class.getName();
    private Context context;
    /**
     * Filled once by the constructor, so later changes in storage are not seen.
     */
    private StorageStatus storageStatus;
    public GetStorageData(Context context)
    {
        this.context = context;
        storageStatus = getStorageInfo(Build.MANUFACTURER);
    }

    public boolean getInternalStorageStatus()
    {
        boolean isSpaceAvailable = false;

        // Example: 32000 MB internal total gives 6400.0, so 7000 MB free returns true and 6000 MB
        // free returns false; exactly 6400 also counts as enough.
        double twentyPercentTotalStorage = storageStatus.getInternalTotalStorage() * 0.2;
        AppUtils.printLog(TAG,"Total Memory of 20% " + twentyPercentTotalStorage +" Free Memory "+storageStatus.getInternalFreeStorage(),null, Log.DEBUG);

        if(twentyPercentTotalStorage <= storageStatus.getInternalFreeStorage())
            isSpaceAvailable = true;

        return isSpaceAvailable;
    }
    // Utility routine to get available and total memory information of memory available in the device.
    // Aggregation of Interal Memory, SD Memory will be provided as Total Memory and Free Memory.
    private StorageStatus getStorageInfo(String device)
    {
        LinkedHashMap<String, String> mountPoints = getMountPoints();
        StorageStatus storageData = new StorageStatus();
        // Becomes 1 when any non-SD vold mount point has type fuse in /proc/mounts. dataDir then
        // stays empty and the internal sizes below are skipped, leaving totalSize and memAvailSize
        // at 0.
        int bits = 0;
        //now get all possible mount points from vold.fstab file
        String lastFUSEMountPoint = "";
        String lastSDMountPoint = "";
        String data = "";
        if (mountPoints.size() > 0)
        {
            LinkedHashMap<String, String> voldMountPoints = this.getVoldMountPoints(mountPoints);
            if (voldMountPoints.size() > 0)
            {
                LinkedHashMap<String, String> linkedHashMap = voldMountPoints;
                // Walks in vold file order, so each of lastSDMountPoint and lastFUSEMountPoint
                // ends as the last matching path. Every entry not labelled SD or SDIO, fuse or
                // not, counts as internal.
                for (String path : linkedHashMap.keySet())
                {
                    data = (String)voldMountPoints.get(path);
                    if ("SD".equalsIgnoreCase(data) || "SDIO".equalsIgnoreCase(data))
                    {
                        lastSDMountPoint = path;
                    }
                    else
                    {
                        if ("fuse".equalsIgnoreCase((String)mountPoints.get(path))) bits = 1;
                        lastFUSEMountPoint = path;
                    }
                }
            }
        }
        String dataDir = "";
        if (bits == 0)
        {
            dataDir = Environment.getDataDirectory().getAbsolutePath();
        }

        final String model = Build.MODEL;
        final String osVersion = Build.VERSION.RELEASE;

        // For this one model and release, when no SD path was found and the last internal path is
        // /storage/extSdCard, that path is counted as the card instead.
        if ("SGH-M919".equalsIgnoreCase(model) && "4.3".equalsIgnoreCase(osVersion) && lastSDMountPoint.length() == 0 && lastFUSEMountPoint.equalsIgnoreCase("/storage/extSdCard")) {
            lastSDMountPoint = lastFUSEMountPoint;
            lastFUSEMountPoint = "";
        }

        if (lastSDMountPoint.length() == 0)
        {
            // Probes these names in order, under /storage/ first and under /mnt/ only when the
            // /storage/ entry does not exist; the first writable directory wins.
            String[] secondaryStorage = new String[]{ "ext_card", "external_sd", "external_SD", "ext_sd", "external", "extSdCard", "externalSdCard", "sdcard0", "sdcard1", "sdcard", "sdcard-ext" };

            for (String storageName : secondaryStorage)
            {
                File tfile = new File("/storage/", storageName);
                if (!tfile.exists()) tfile = new File("/mnt/", storageName);

                if (tfile.isDirectory() && tfile.canWrite())
                {
                    lastSDMountPoint = tfile.getAbsolutePath();
                    break;
                }
            }
        }

        // For these manufacturers a fixed path replaces whatever internal path was found above.
        if ("SHARP".equalsIgnoreCase(device)) lastFUSEMountPoint = "/internal_sd";

        if ("Sony".equalsIgnoreCase(device)) lastFUSEMountPoint = "/mnt/int_storage";

        long totalSize = 0;
        long memAvailSize = 0;
        // Get Internal Memory Details
        if (dataDir.length() > 0) {
            // Internal figures add the data directory to lastFUSEMountPoint. A path StatFs cannot
            // read adds 0, because getMemorySize returns 0 on any exception.
            totalSize = getMemorySize(dataDir, true);
            memAvailSize = getMemorySize(dataDir, false);
            totalSize = getMemorySize(lastFUSEMountPoint, true) + totalSize;
            memAvailSize = getMemorySize(lastFUSEMountPoint, false) + memAvailSize;

            storageData.setInternalFreeStorage(memAvailSize);
            storageData.setInternalTotalStorage(totalSize);
        }

        // Get sd-card details
        if (lastSDMountPoint.length() == 0) {
            // Consulted only when neither the vold files nor the directory probe gave a card path.
            StorageUtils mStorageUtils = new StorageUtils();
            lastSDMountPoint = mStorageUtils.getsdcardPath(context);
        }

        long sdTotalSize = 0;
        long sdAvailSize = 0;
        if (lastSDMountPoint.length() > 0) {
            sdTotalSize = getMemorySize(lastSDMountPoint, true);
            sdAvailSize = getMemorySize(lastSDMountPoint, false);
            // The card fields are set only for a nonzero total, yet sdTotalSize and sdAvailSize
            // still feed the sums below.
            if (sdTotalSize > 0) {
                storageData.setSDCardTotalStorage(sdTotalSize);
                storageData.setSDCardFreeStorage(sdAvailSize);
            }
        }

        // The sums are in megabytes, so dividing by 1024 gives whole units of 1024 MB, truncated:
        // 30517 MB internal plus 0 MB card gives 29.
        storageData.TotalStorage = ((totalSize + sdTotalSize) / 1024);
        storageData.FreeStorage = ((memAvailSize + sdAvailSize) / 1024);

        return storageData;
    }

    /**
     * Returns megabytes: all blocks when total is true, otherwise blocks available to
     * applications. Any failure, including a path StatFs rejects, gives 0.
     */
    private long getMemorySize(String path, boolean total) {
        try {
            long availableMemory = 0;
            File memFile = new File(path);
            StatFs statsFs = new StatFs(memFile.getPath());
            // blockSize is a long, so the products below are computed in long and do not overflow
            // int. Example: 4096 * 7812500 = 32000000000 bytes, and dividing by 1048576 gives
            // 30517 MB.
            long blockSize = statsFs.getBlockSize();

            if (total) {
                availableMemory = (blockSize * statsFs.getBlockCount()) / (1024 * 1024);
            } else {
                availableMemory = (blockSize * statsFs.getAvailableBlocks()) / (1024 * 1024);
            }

            return availableMemory;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Maps each vold-backed mount point to its filesystem type, taken from fields 1 and 2 of a
     * /proc/mounts line (device, mount point, type). On an exception it logs and returns what was
     * read so far.
     */
    LinkedHashMap<String, String> getMountPoints() {
        LinkedHashMap<String, String> movableStorageMountPoint = new LinkedHashMap<String, String>();
        try {
            File procMountsFile = new File("/proc/mounts");
            if (procMountsFile.exists()) {
                Scanner mntScanner = new Scanner(procMountsFile);
                while (mntScanner.hasNext()) {
                    String mntLine = mntScanner.nextLine();
                    // Collapsing doubled slashes lets a line such as //dev/block/vold/... match
                    // the prefix test below; lines that already start with the prefix are not
                    // changed.
                    if (!mntLine.startsWith("/dev/block/vold/"))
                        mntLine = mntLine.replaceAll("//", "/");
                    if (mntLine.startsWith("/dev/block/vold/")) {
                        String[] lineSplit = mntLine.split("\\s+");
                        if (lineSplit.length > 2) {
                            String mntPoint = lineSplit[1];
                            String mntType = lineSplit[2];
                            // When a mount point appears on several lines, the first type seen is
                            // kept.
                            if (!movableStorageMountPoint.containsKey(mntPoint)) {
                                movableStorageMountPoint.put(mntPoint, mntType);
                            }
                        }
                    }
                }
                mntScanner.close();
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "!! Exception !!", e, Log.ERROR);
            e.printStackTrace();
        }
        return movableStorageMountPoint;
    }

    /**
     * Maps mount points that also appear in lhmValue, the getMountPoints result, to a card type
     * label such as SD or SDIO, or an empty string when unknown. Only the first fstab file that
     * exists is read, and vold.conf is tried only when none of the three exists.
     */
    LinkedHashMap<String, String> getVoldMountPoints(LinkedHashMap<String, String> lhmValue) {
        LinkedHashMap<String, String> lhmVolRef = new LinkedHashMap<String, String>();
        try {
            //try to read mount points from vold.fstab files. there may be 3 possible vold file names
            //and we need to test all of them
            File voldFile = new File("/system/etc/internal_sd.fstab");
            if (!voldFile.exists()) voldFile = new File("/system/etc/vold.fstab.nand");
            if (!voldFile.exists()) voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                Scanner voldScanner = new Scanner(voldFile);
                while (voldScanner.hasNext()) {
                    String voldLine = voldScanner.nextLine();
                    if (voldLine.startsWith("dev_mount")) {
                        String[] lineSplit = voldLine.split("\\s+");
                        // A dev_mount line holds label, mount point, partition, then sysfs paths,
                        // so at least five fields are needed; any suffix after ':' in the mount
                        // point is dropped.
                        if (lineSplit.length > 4) {

                            String volumeLabel = "";
                            String mountPointName = lineSplit[2];
                            if (mountPointName.contains(":"))
                                mountPointName = mountPointName.substring(0, mountPointName.indexOf(":"));

                            // A mount point not listed in /proc/mounts has its symlinks resolved,
                            // and the canonical path is tried instead.
                            if (!lhmValue.containsKey(mountPointName)) {
                                try {
                                    File voldCanPath = new File(mountPointName);
                                    if (!voldCanPath.getAbsolutePath().equals(voldCanPath.getCanonicalPath()))
                                        mountPointName = voldCanPath.getCanonicalPath();
                                } catch (Exception e) {
                                    AppUtils.printLog(TAG, "** Exception **", e, Log.ERROR);
                                }
                            }

                            if (lhmValue.containsKey(mountPointName)) {
                                //now read volume label.. starts with 4th element till end.. in vold file,
                                //(e.g. "dev_mount sdcard /mnt/sdcard auto /devices/sdio_adhoc/mmc_host/mmc0")
                                for (int i = 4; i < lineSplit.length; i++) {
                                    // Only sysfs paths containing mmc_host are examined, and the
                                    // first one that yields a nonempty type ends the scan.
                                    if (lineSplit[i].contains("mmc_host")) {
                                        //as we are reading from /sys folder path (/sys/devices/sdio_adhoc/mmc_host), we need to take full path with /sys
                                        volumeLabel = getMediaPathType("/sys/" + lineSplit[i]);
                                        if (volumeLabel != null && volumeLabel.length() > 0)
                                            break;
                                    }
                                }
                                // For a repeated mount point, a stored SD label is never replaced,
                                // and any other stored label is replaced only by a nonempty one.
                                if (lhmVolRef.containsKey(mountPointName)) {
                                    if (!"SD".equalsIgnoreCase(lhmVolRef.get(mountPointName)) && volumeLabel.length() > 0)
                                        lhmVolRef.put(mountPointName, volumeLabel);
                                } else {
                                    lhmVolRef.put(mountPointName, volumeLabel);
                                }
                            }
                        }
                    }
                }
                voldScanner.close();
            } else {
                //try to read mount points from the vold.conf file
                voldFile = new File("/system/etc/vold.conf");
                // Reads vold.conf as blocks: a line starting with volume_ and ending with { opens
                // a volume, media_path and mount_point lines inside it record values, and a line
                // ending with } closes it.
                if (voldFile.exists()) {
                    Scanner voldScanner = new Scanner(voldFile);
                    boolean isVolume = false;
                    String mountPointName = "";
                    String volumeLabel = "";
                    while (voldScanner.hasNext()) {
                        String voldLine = voldScanner.nextLine();
                        voldLine = voldLine.trim();
                        if (isVolume) {
                            if (voldLine.endsWith("}")) {
                                isVolume = false;
                                // A volume is stored only when both values were seen and the mount
                                // point is in /proc/mounts, with no canonical-path retry here.
                                // Both values reset at each closing line, so one volume's data
                                // cannot carry into the next.
                                if (mountPointName.length() > 0 && volumeLabel.length() > 0)
                                    if (lhmValue.containsKey(mountPointName)) {
                                        //as we are reading from /sys folder path (/sys/devices/sdio_adhoc/mmc_host), we need to take full path with /sys
                                        String volMediaPth = getMediaPathType("/sys/" + volumeLabel);
                                        if(volMediaPth == null || volMediaPth.length() <= 0) volMediaPth = "";
                                        lhmVolRef.put(mountPointName, volMediaPth);
                                    }
                                mountPointName = "";
                                volumeLabel = "";
                                continue;
                            }

                            //first check from media_path start tag and remember media_path value for future update
                            //and check for mount_point start tag, remember the mount point value to check
                            //and put into our final map.
                            if (voldLine.startsWith("media_path") || voldLine.startsWith("mount_point")) {
                                String[] lineSplit = voldLine.split("\\s+");
                                if (lineSplit.length > 1) {
                                    if (lineSplit[0].equals("media_path"))
                                        volumeLabel = lineSplit[1];
                                    else
                                        mountPointName = lineSplit[1];
                                }
                            }
                        } else if (voldLine.startsWith("volume_") && voldLine.endsWith("{")) {
                            isVolume = true;
                        }
                    }
                    voldScanner.close();
                }
            }
        } catch (Exception e) {

            AppUtils.printLog(TAG, "getVoldMountPoints Exception", e, Log.ERROR);
            e.printStackTrace();
        }
        return lhmVolRef;
    }

    String getMediaPathType(String path) {
        String medPathType = "";
        try {
            //when the path ends with mmc_host and holds exactly one mmc entry,
            //descend into that entry
            if(path.endsWith("mmc_host")) {
                File mediaFile = new File(path);
                if (mediaFile.exists() && mediaFile.isDirectory()) {
                    File[] mPaths = mediaFile.listFiles();
                    int mFileCount = 0;
                    String mmcTxt = "";
                    if(mPaths != null) {
                        for(int i = 0; i < mPaths.length; i++) {
                            String mPathName = mPaths[i].getName();
                            if(mPaths[i].isDirectory() && mPathName.startsWith("mmc")) {
                                mFileCount++;
                                mmcTxt = mPathName;
                            }
                        }
                    }

                    // With zero or several mmc directories the path is left as it is, and the
                    // second step lists mmc_host itself.
                    if(mFileCount == 1)
                        path += "/"+mmcTxt;
                }
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, " getMediaPathType Exception", e, Log.ERROR);
        }
        try {
            File mMediaFile = new File(path);
            // A path that does not exist is cut back to its parent once.
            if (!mMediaFile.exists()) {
                int val = path.lastIndexOf('/');
                if (val >= 0)
                    path = path.substring(0, val);
                mMediaFile = new File(path);
            }
            if (mMediaFile.isDirectory()) {
                File[] mPaths = mMediaFile.listFiles();
                for (int i = 0; i < mPaths.length; i++) {
                    if (mPaths[i].getName().startsWith("mmc")) {
                        String path1 = path + "/" + mPaths[i].getName() + "/type";
                        File txtFile = new File(path1);
                        if (txtFile.exists()) {
                            StringBuilder contents = getFileContents(txtFile);
                            medPathType = contents.toString().trim();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, " getMediaPathType Exception", e, Log.ERROR);
            e.printStackTrace();
        }
        return medPathType;
    }

    /**
     * Returns every line followed by a newline. On a read error it logs and returns the lines read
     * so far, which may be none.
     */
    StringBuilder getFileContents(File fileHanlder) {
        StringBuilder strResult = new StringBuilder();
        try {
            // Open the file to readfrom
            BufferedReader readbuffer = new BufferedReader(new FileReader(fileHanlder));
            // Read everything fromthe buffer and write in output
            String strLine;
            while ((strLine = readbuffer.readLine()) != null) {
                strResult.append(strLine + "\n");
            }
            // Close this stream
            readbuffer.close();
        } catch (Exception e) {
            AppUtils.printLog(TAG, " getFileContents Exception", e, Log.ERROR);
            e.printStackTrace();
        }
        return strResult;
    }
}
