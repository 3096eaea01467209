package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.content.Context;
import android.os.storage.StorageManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;
import java.util.Scanner;

public class StorageUtils {

	private static final String TAG = "StorageUtils";

	/*
	 * This method is to return the Mount Path for external SD Card
	 */
	public static String getsdcardPath(Context context) {
		try {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// getVolumeList is not public on StorageManager, so it is looked up and called by
			// reflection. Any failure lands in the catch and yields "".
			Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumeList");

			Object[] results = (Object[]) getVolumes.invoke(storageManager);

			for (Object result : results) {
				// Each volume's toString() text is read. It must report Removable=true
				// and mention no USB in any case; "" is returned if no volume matches.
				String temp = result.toString();

				if (temp.contains("Removable") && temp.contains("Removable=true") && !temp.contains("Usb") && !temp.contains("usb")
						&& !temp.contains("USB")) {
					return parseKeyInPairs(temp, "mPath");
				}
			}
		} catch (Exception ex) {
			AppUtils.printLog(TAG, "Exception :",ex, Log.ERROR);
		}
		return "";
	}

	/**
	 * Returns the value of "key=value" found in args, or "exception" if the key is missing.
	 */
	public static String parseKeyInPairs(String args, String key) {
		try {
			int startIndex = args.indexOf(key + "=");
			if (startIndex >= 0) {
				// Scanner.next() stops at whitespace, so the value runs up to the first space.
				// Example: "mPath=/a/b, x=1" gives "mPath=/a/b,", and the trailing comma is
				// stripped to "/a/b".
				Scanner scanner = new Scanner(args.substring(startIndex));
				String temp =  scanner.next();
				String value = temp.substring(temp.indexOf('=') + 1);
				if (value.endsWith(","))
					value = value.substring(0, value.length() - 1);
				return value;
			}
		} catch (Exception ex) {
			AppUtils.printLog(TAG, "Exception :",ex, Log.ERROR);
		}
		return "exception";
	}

}
