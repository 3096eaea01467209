/*
 * Wraps android.util.Log with one shared tag and a static switch: debug and exception log only
 * while it is on, error always logs at debug level, and enableLogs sets it for every caller. Also
 * holds a standalone palindrome check.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import android.util.Log;

public class LogUtil {

	/**
	 * Starts true, so logging stays on until enableLogs(false) is called.
	 */
	private static boolean LOGGING_ENABLED = true;
	private static String TAG = "batterydiaglib";

	private LogUtil() {

	}

	public static void debug(final String string) {
		if (LOGGING_ENABLED) {
			Log.d(TAG, string);
		}
	}

	public static void error(final String string) {
		Log.d(TAG, string);
	}

	public static void exception(final Exception e) {
		if (LOGGING_ENABLED) {
			try {
				// The message can be null; any exception raised while logging is swallowed so the
				// call never throws.
				Log.e(TAG, e.getMessage());
			} catch (final Exception ex) {
				// ignore exception while logging;
			}
		}
	}

	public static void enableLogs(final boolean enableLogs) {
		LOGGING_ENABLED = enableLogs;
	}

    /**
     * Compares characters from both ends moving inward, so "abba" checks a/a then b/b and returns
     * true. An empty string skips the loop and returns true, and a null argument throws.
     */
    public static boolean isPalindrome(String s) {
        int i1 = 0;
        int i2 = s.length() - 1;

        while (i1 <= i2) {
            if (s.charAt(i1++) != s.charAt(i2--)) {
                return false;
            }
        }

        return true;
    }
}
