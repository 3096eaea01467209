/*
 * Snapshots the battery sysfs attributes by scanning each directory under /sys/class/power_supply.
 * Every regular file there whose name lacks "uevent" becomes a FileInfo holding its absolute path
 * and its first line, read by CommonUtil.readFirstLineOfFile.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import com.norvabex.nativediagnostic.libs.batterydiaglib.model.FileInfo;

import java.io.File;
import java.util.ArrayList;

public class FileIteratorUtil {

	private FileIteratorUtil() {

	}

	public static ArrayList<FileInfo> iterateBatteryFiles() {

		final ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		File[] dirs = null;
		try {
			dirs = new File("/sys/class/power_supply/").listFiles();
		}catch(Exception x)
		{ }

		// listFiles returns null when the directory cannot be listed; then only the battery and
		// bms subdirectories are tried, and any that do not exist fail isDirectory and are
		// skipped.
		if (dirs == null) {
			dirs = new File[] { new File("/sys/class/power_supply/battery/"), new File("/sys/class/power_supply/bms/") };
		}

		for (final File battDir : dirs) {
			if (battDir.isDirectory()) {
				final File[] bFiles = battDir.listFiles();
				// A directory that cannot be listed contributes no entries.
				if (bFiles != null) {
					for (final File file : bFiles) {
						if (!file.isDirectory()
								&& !file.getName().toLowerCase().contains("uevent")) {
							final FileInfo info = new FileInfo();
							info.fileName = file.getAbsolutePath();
							info.fileValue = CommonUtil.readFirstLineOfFile(file.getAbsolutePath());
							files.add(info);
						}

					}
				}
			}
		}
		return files;
	}
}
