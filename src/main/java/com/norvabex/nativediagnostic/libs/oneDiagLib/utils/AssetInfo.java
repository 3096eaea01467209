/*
 * Reports a device firmware version string. It picks a vendor-specific system property according
 * to Build.MANUFACTURER and falls back to Build.DISPLAY when that property is empty. Properties
 * are read reflectively through android.os.SystemProperties.get. A failed lookup is logged and
 * gives an empty string, which callers treat as absent. Samsung devices get extra trimming on
 * Verizon builds and a baseband suffix on Galaxy Nexus.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class AssetInfo {

    /**
     * Read once at class load, so every call compares against the same manufacturer value.
     */
    private static final String MAKE = Build.MANUFACTURER;
    private static final String TAG = "AssetInfo";


    /**
     * Returns the firmware version of the device.
     *
     * @return the firmware version as a string.
     */
    public static String getFirmwareVersion() {
       String  version = Build.DISPLAY;

        // When the Samsung property is non-empty this branch returns early. When it is empty,
        // version resets to Build.DISPLAY and falls through, but none of the later manufacturer
        // checks can match "samsung".
        if (MAKE.equalsIgnoreCase("samsung")) {
            version = getProp("ro.build.hidden_ver");
            if (TextUtils.isEmpty(version)) {
                version = Build.DISPLAY;
            } else {
                if ("Verizon".equalsIgnoreCase(Build.BRAND)) {
                    if (version.contains("_")) {
                        String[] aCode = version.split("_");
                        // Trims only an exact two-part value such as "ABCDEFGHIJ_XYZ" (10
                        // characters, then 3) down to "ABCDEFGHIJ". Any other shape is kept whole.
                        if (aCode.length == 2 && aCode[0].length() >= 10 && aCode[1].length() == 3) {
                            version = aCode[0];
                        }
                    } else if (Build.DISPLAY.contains(".")) {
                        // String.split takes a regex, so the dot is escaped to split on a literal
                        // period.
                        String[] aCode = Build.DISPLAY.split("\\.");
                        // Example: with Build.DISPLAY "XX.ABCDEFGHIJK" and a property starting
                        // with "ABCDEFGHIJK", the result becomes "ABCDEFGHIJK".
                        if (aCode.length == 2 && aCode[1].length() >= 10 && version.startsWith(aCode[1])) {
                            version = aCode[1];
                        }
                    }
                }
                if ("Galaxy Nexus".equalsIgnoreCase(Build.MODEL)) {
                    // getBaseBand may return "", in which case the result ends with a bare
                    // underscore.
                    return version + "_" + getBaseBand();
                }
                return version;
            }
        }

        // These checks are separate ifs rather than an else chain, but MAKE can equal at most one
        // of the names.
        if ("HTC".equalsIgnoreCase(MAKE)) {
            String htcver = getProp("ro.product.version");
            if (TextUtils.isEmpty(htcver)) {
                version = Build.DISPLAY;
            } else {
                version = htcver;
            }
        }
        if ("LGE".equalsIgnoreCase(MAKE)) {
            version = getProp("ro.lge.swversion");
            if (TextUtils.isEmpty(version)) {
                version = Build.DISPLAY;
            }
        }


        if ("TCT".equalsIgnoreCase(MAKE)) {
            version = getProp("ro.def.philips.software.svn");
            if (TextUtils.isEmpty(version)) {
                version = Build.DISPLAY;
            }
        }
        return version;
    }

    private static String getBaseBand() {
        String basebandVersion = Build.RADIO;
        // Build.RADIO can be empty or the literal "unknown", so the system property is tried in
        // that case.
        if (TextUtils.isEmpty(basebandVersion) || basebandVersion.equalsIgnoreCase("unknown")) {
            basebandVersion = getProp("gsm.version.baseband");
        }
        // Normalises null or "unknown" to "", so callers never receive null.
        return (basebandVersion == null || basebandVersion.equalsIgnoreCase("unknown")) ? "" : basebandVersion;
    }



    private static String getProp(String key) {
        String value = "";
        try {
           Class c = Class.forName("android.os.SystemProperties");

            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is not used.
            value = (String) get.invoke(c, key);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception", e, Log.ERROR);
        }
        return value;
    }
}
