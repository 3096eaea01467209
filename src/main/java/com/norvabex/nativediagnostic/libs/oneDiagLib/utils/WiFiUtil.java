package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Joins a Wi-Fi network found in a scan. The connection itself is reported later by the system's
 * connectivity broadcast.
 */
public class WiFiUtil {
    private static final String TAG = "WiFiUtil";

    /**
     * Adds the scanned network (WPA/WPA2 with the password, else open) and asks to connect to it.
     * For an open network, older saved open networks beyond numOpenNetworksKept are forgotten
     * first. Returns whether the connection was started.
     */
    public static boolean connectToNewNetwork(Context context, WifiManager wifiManager, ScanResult scanResult,
                                              String password, int numOpenNetworksKept) {
        if (wifiManager == null || scanResult == null) {
            return false;
        }
        try {
            boolean secured = scanResult.capabilities != null
                    && (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("PSK"));
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + scanResult.SSID + "\"";
            if (secured) {
                config.preSharedKey = "\"" + password + "\"";
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                forgetOldOpenNetworks(wifiManager, numOpenNetworksKept - 1);
            }
            int networkId = wifiManager.addNetwork(config);
            if (networkId == -1) {
                return false;
            }
            return wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, Log.ERROR);
            return false;
        }
    }

    private static void forgetOldOpenNetworks(WifiManager wifiManager, int keep) {
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured == null) {
            return;
        }
        int open = 0;
        for (int i = configured.size() - 1; i >= 0; i--) {
            WifiConfiguration saved = configured.get(i);
            if (saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && ++open > keep) {
                wifiManager.removeNetwork(saved.networkId);
            }
        }
    }
}
