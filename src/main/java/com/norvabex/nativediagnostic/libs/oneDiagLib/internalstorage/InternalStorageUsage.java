/*
 * Each call of getInternalStorageUsage starts a new thread that runs one of two paths: the
 * installed-apps pass, or the storage pass followed by the duplicate pass. The duplicate pass
 * reuses the file list the storage pass collected. Each pass builds its XML in memory, writes it
 * under a fixed file name in the output directory, and ends with a broadcast carrying a success
 * flag and the file path, sent whether or not the pass succeeded. pathToSave is read each time an
 * output file is named, and the lists and duplicate groups found are handed to the
 * TestAppStorageResolutions singleton.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestAppStorageResolutions;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.LollipopUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans the installed apps or the files of the shared storage on a worker thread, writes the
 * findings as XML files under pathToSave (the app's files directory when unset) and reports them
 * with the broadcasts TestAppStorageResolutions listens for.
 */
public class InternalStorageUsage {
    private static final String TAG = "InternalStorageUsage";
    /**
     * Extensions are matched in lower case after the last dot; a name that fits none of the three
     * lists counts as other.
     */
    private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    /**
     * 86,400,000 ms; a long, so multiplying a day count by it does not overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Read when each output file is named, so it must be set before getInternalStorageUsage to
     * affect that run.
     */
    private String pathToSave;

    public void setPathToSave(String pathToSave) {
        this.pathToSave = pathToSave;
    }

    /**
     * installedAppsPass true lists the installed apps (system and/or non-system ones) and sends
     * "getInstalledAppsCallback"; false scans the shared storage and sends "getStorageAppsCallback",
     * then "getDuplicateFilesCallback".
     */
    public void getInternalStorageUsage(final Context context, final boolean installedAppsPass,
                                        final boolean showSystemApps, final boolean showNonSystemApps) {
        // Every call starts its own thread; results come back only through broadcasts and the
        // singleton.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (installedAppsPass) {
                    writeInstalledApps(context, showSystemApps, showNonSystemApps);
                } else {
                    writeStorageDetails(context);
                }
            }
        }, TAG).start();
    }

    private File outputFile(Context context, String name) {
        // mkdirs creates any missing parents; when pathToSave is null the app's files directory is
        // used.
        File dir = pathToSave != null ? new File(pathToSave) : context.getFilesDir();
        dir.mkdirs();
        return new File(dir, name);
    }

    private void writeInstalledApps(Context context, boolean showSystemApps, boolean showNonSystemApps) {
        File file = outputFile(context, "installedapps.xml");
        boolean done = false;
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> apps = new ArrayList<>();
            for (PackageInfo p : pm.getInstalledPackages(0)) {
                // A package without applicationInfo counts as non-system.
                boolean system = p.applicationInfo != null
                        && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // With both flags false no app is kept, and the XML holds an empty apps element.
                if (system ? showSystemApps : showNonSystemApps) {
                    apps.add(p);
                }
            }
            // The total is broadcast before the slow per-app work so that a receiver can show
            // progress against it.
            sendBroadcast(context, new Intent(TestAppStorageResolutions.GET_INSTALLEDAPPS_BROADCAST_COMMAND)
                    .putExtra("TotalAppsCount", apps.size()));
            HashMap<String, Long> lastUsed = null;
            try {
                // Usage stats are optional: if they fail, lastUsed stays null and every app is
                // written as unused, with no lastused element.
                lastUsed = new LollipopUtils().getRecentlyUsedAppsFromLongTime(context);
            } catch (Exception e) {
                AppUtils.printLog(TAG, "usage stats unavailable", e, Log.WARN);
            }
            // For example a limit of 30 days sets unusedSince to now minus 2,592,000,000 ms; an
            // app last used before that counts as unused.
            long unusedSince = System.currentTimeMillis()
                    - TestAppStorageResolutions.getInstance().getLastUsedDaysLimit() * DAY_MS;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
            int processed = 0;
            for (PackageInfo p : apps) {
                ApplicationInfo a = p.applicationInfo;
                // Only the length of the base APK at sourceDir counts; the size is 0 when there is
                // no application info.
                long size = a != null && a.sourceDir != null ? new File(a.sourceDir).length() : 0;
                Long used = lastUsed != null ? lastUsed.get(p.packageName) : null;
                xml.append("\t<application>\n")
                        .append("\t\t<appname>").append(AppUtils.utf8(a != null ? String.valueOf(a.loadLabel(pm)) : p.packageName)).append("</appname>\n")
                        .append("\t\t<packagename>").append(AppUtils.utf8(p.packageName)).append("</packagename>\n")
                        .append("\t\t<version>").append(AppUtils.utf8(p.versionName)).append("</version>\n")
                        .append("\t\t<size>").append(size).append("</size>\n")
                        .append("\t\t<installedtime>").append(p.firstInstallTime).append("</installedtime>\n")
                        .append("\t\t<lastupdatetime>").append(p.lastUpdateTime).append("</lastupdatetime>\n");
                if (used != null) {
                    xml.append("\t\t<lastused>").append(used).append("</lastused>\n");
                }
                // unused is true when there is no usage record or when the last use is older than
                // unusedSince.
                xml.append("\t\t<unused>").append(used == null || used < unusedSince).append("</unused>\n")
                        .append("\t</application>\n");
                processed++;
                // One progress broadcast per app, with the running count going from 1 up to the
                // total.
                sendBroadcast(context, new Intent(TestAppStorageResolutions.GET_INSTALLEDAPPS_BROADCAST_COMMAND)
                        .putExtra("AppsProcessedCount", processed));
            }
            xml.append("</apps>\n");
            write(file, xml.toString());
            done = true;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "installed apps scan failed", e, Log.ERROR);
        }
        // Sent on success and failure alike; the path is sent even when the file was not written.
        sendBroadcast(context, new Intent(TestAppStorageResolutions.GET_INSTALLEDAPPS_BROADCAST_COMMAND)
                .putExtra("getInstalledAppResult", done)
                .putExtra("filepath", file.getAbsolutePath()));
    }

    private void writeStorageDetails(Context context) {
        File file = outputFile(context, "storagedetails.xml");
        ArrayList<FileData> music = new ArrayList<>();
        ArrayList<FileData> video = new ArrayList<>();
        ArrayList<FileData> image = new ArrayList<>();
        ArrayList<FileData> other = new ArrayList<>();
        List<File> allFiles = new ArrayList<>();
        boolean done = false;
        try {
            File root = Environment.getExternalStorageDirectory();
            // The walk starts at the shared storage root and visits every directory below it that
            // can be listed.
            collect(root, allFiles);
            long musicSize = 0, videoSize = 0, imageSize = 0, otherSize = 0;
            for (File f : allFiles) {
                // Each file goes into exactly one category list, and its length is added to that
                // category's total.
                FileData data = new FileData(f.getName(), f.getAbsolutePath(), f.length(), f.lastModified(), f.canWrite());
                // For example Song.MP3 gives mp3 (music), archive.tar.gz gives gz (other), and a
                // name with no dot gives an empty string (other).
                String ext = extension(f.getName());
                if (MUSIC.contains(ext)) {
                    music.add(data);
                    musicSize += f.length();
                } else if (VIDEO.contains(ext)) {
                    video.add(data);
                    videoSize += f.length();
                } else if (IMAGE.contains(ext)) {
                    image.add(data);
                    imageSize += f.length();
                } else {
                    other.add(data);
                    otherSize += f.length();
                }
            }
            String dataPath = Environment.getDataDirectory().getAbsolutePath();
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<storage>\n"
                    + "\t<totalinternal>" + AppUtils.getMemorySize(dataPath, true) + "</totalinternal>\n"
                    + "\t<freeinternal>" + AppUtils.getMemorySize(dataPath, false) + "</freeinternal>\n"
                    + category("music", music.size(), musicSize)
                    + category("video", video.size(), videoSize)
                    + category("image", image.size(), imageSize)
                    + category("other", other.size(), otherSize)
                    + "</storage>\n";
            write(file, xml);
            // The four lists are handed to the singleton only when its isReturnList is true.
            if (TestAppStorageResolutions.getInstance().isReturnList()) {
                TestAppStorageResolutions.getInstance().setFileMusicList(music);
                TestAppStorageResolutions.getInstance().setFileVideoList(video);
                TestAppStorageResolutions.getInstance().setFileImageList(image);
                TestAppStorageResolutions.getInstance().setFileOtherList(other);
            }
            done = true;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "storage scan failed", e, Log.ERROR);
        }
        // Sent before the duplicate pass starts, so the storage result arrives first.
        sendBroadcast(context, new Intent(TestAppStorageResolutions.GET_STORAGEDETAILS_BROADCAST_COMMAND)
                .putExtra("getStorageDettailsResult", done)
                .putExtra("filepath", file.getAbsolutePath()));
        // Runs even when the storage pass failed, using whatever files were collected before the
        // failure.
        writeDuplicateFiles(context, allFiles);
    }

    /**
     * Files of the same length and the same MD5 checksum form one group; groups are numbered from 1.
     */
    private void writeDuplicateFiles(Context context, List<File> files) {
        File file = outputFile(context, "duplicatefiles.xml");
        boolean done = false;
        try {
            // Grouping by length first means only files that share their size with another file
            // are hashed.
            Map<Long, List<File>> bySize = new HashMap<>();
            for (File f : files) {
                List<File> same = bySize.get(f.length());
                if (same == null) {
                    same = new ArrayList<>();
                    bySize.put(f.length(), same);
                }
                same.add(f);
            }
            Map<Integer, List<FileVO>> groups = new HashMap<>();
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<duplicates>\n");
            for (List<File> same : bySize.values()) {
                // A size held by one file cannot have a duplicate, and empty files are skipped
                // rather than reported as copies of each other.
                if (same.size() < 2 || same.get(0).length() == 0) {
                    continue;
                }
                Map<String, List<FileVO>> byChecksum = new HashMap<>();
                for (File f : same) {
                    byte[] checksum = md5(f);
                    // Arrays compare by identity as map keys, so the checksum is turned into a
                    // string to group equal digests.
                    String key = Arrays.toString(checksum);
                    List<FileVO> group = byChecksum.get(key);
                    if (group == null) {
                        group = new ArrayList<>();
                        byChecksum.put(key, group);
                    }
                    group.add(new FileVO(f.getName(), f.getAbsolutePath(), f.length(), checksum, f.lastModified(), f.canWrite()));
                }
                for (List<FileVO> group : byChecksum.values()) {
                    // Files of equal size whose checksums differ are dropped here.
                    if (group.size() < 2) {
                        continue;
                    }
                    // Ids run 1, 2, 3 in the order groups are found; that order follows HashMap
                    // iteration, so ids can differ between runs.
                    int groupId = groups.size() + 1;
                    xml.append("\t<group id=\"").append(groupId).append("\">\n");
                    for (FileVO vo : group) {
                        vo.setGroupId(groupId);
                        xml.append("\t\t<file>").append(AppUtils.utf8(vo.getFilePath())).append("</file>\n");
                    }
                    xml.append("\t</group>\n");
                    groups.put(groupId, group);
                }
            }
            xml.append("</duplicates>\n");
            write(file, xml.toString());
            // The singleton's map is replaced on every successful run, with an empty map when
            // nothing is duplicated.
            TestAppStorageResolutions.getInstance().setDuplicateFilesMap(groups);
            done = true;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "duplicate files scan failed", e, Log.ERROR);
        }
        sendBroadcast(context, new Intent(TestAppStorageResolutions.GET_DUPLICATEFILES_BROADCAST_COMMAND)
                .putExtra("GetDuplicateFilesProcessDone", done)
                .putExtra("filepath", file.getAbsolutePath()));
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles gives null for a directory that cannot be read; that branch is skipped rather
        // than failing the scan.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * For example music, 3 and 1024 give one tab-indented music element holding a count of 3 and a
     * size of 1024, ending with a newline.
     */
    private static String category(String name, int count, long size) {
        return "\t<" + name + "><count>" + count + "</count><size>" + size + "</size></" + name + ">\n";
    }

    /**
     * Reads the file in 8 KB chunks, so large files are hashed without being loaded whole.
     */
    private static byte[] md5(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encodes as UTF-8 to match the encoding the XML header declares.
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static void sendBroadcast(Context context, Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
