/*
 * The WifiManager is fetched once in the constructor and shared by the state and Wi-Fi calls,
 * while changing the hotspot is handed to a new AFWiFi on each call. Reflection errors and other
 * exceptions are logged at level 6 and reported as false.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

/**
 * Wi-Fi hotspot state (the hidden WifiManager.isWifiApEnabled) and the Wi-Fi switch the hotspot
 * depends on.
 */
public class AFHotspot {
    private static final String TAG = "AFHotspot";

    /**
     * Can be null if the service is missing; isWiFiOn and toggleWiFiStatus check for that.
     */
    protected WifiManager wifiManager;

    public AFHotspot() {
        wifiManager = (WifiManager) APPIDiag.getAppContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isFeatureAvailable() {
        try {
            return APPIDiag.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean getState() {
        try {
            // getDeclaredMethod looks only at the runtime class itself; if it lacks the method,
            // NoSuchMethodException is caught and the state reads false, and a null wifiManager
            // ends the same way.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean isWiFiOn() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean toggleWiFiStatus(boolean state) {
        // Returns setWifiEnabled's own answer, and false when there is no manager.
        return wifiManager != null && wifiManager.setWifiEnabled(state);
    }

    /** Same switch as AFWiFi's; blocks until the hotspot state changes (at most 60 s). */
    public void toggleWiFiHotSpotStatus(boolean hotspotStatus) {
        new AFWiFi().toggleWiFiHotSpotStatus(hotspotStatus);
    }
}
