package com.norvabex.nativediagnostic.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device facts read from the system services; one instance per process.
 */
public class DeviceInfo {

    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * Name of the network operator the phone is registered on; empty when there is none.
     */
    public String get_carrierName() {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
