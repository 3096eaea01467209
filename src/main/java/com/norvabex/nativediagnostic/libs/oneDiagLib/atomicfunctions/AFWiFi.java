/*
 * Queries and changes the Wi-Fi radio state, the current connection, a vendor network-restriction
 * setting and the Wi-Fi hotspot. The constructor fetches the WifiManager once, and the methods
 * that use it check it for null. On Oreo and later, hotspot changes go through HotSpotService, and
 * switching off also calls non-public methods by reflection. Older releases use a reflected
 * setWifiApEnabled call instead. Afterwards the caller blocks while AFHotspot is polled for the
 * new state.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

public class AFWiFi {

    private static final String TAG = "AFWiFi";

    private WifiManager wifiManager = null;

    /**
     * Values written by toggleNetworkRestrictionMode; getNetworkRestrictionModeStatus treats any
     * value above 0 as on.
     */
    public static final int NETWORK_RESTRICTION_OFF = 0;
    public static final int NETWORK_RESTRICTION_ON = 1;

    public AFWiFi() {
        wifiManager = (WifiManager) APPIDiag.getAppContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isFeatureAvailable() {
        boolean wifiFeatureFound = false;
        try {
            PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
            wifiFeatureFound = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return wifiFeatureFound;
    }

    public boolean getState() {
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    /**
     * Returns the boolean that WifiManager reports for the request, or false with no manager; the
     * radio itself may change state later.
     */
    public boolean setState(boolean state) {
        boolean wifiSetState = false;
        if (wifiManager != null) {
            wifiSetState = wifiManager.setWifiEnabled(state);
        }

        return wifiSetState;
    }

    /**
     * Reads a vendor-specific System setting with default 0, so a device without the key reports
     * off.
     */
    public boolean getNetworkRestrictionModeStatus() {
        int response = Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(), "toddler_mode_switch", 0);
        return response > 0;
    }

    public void toggleNetworkRestrictionMode(int restrictionMode) {
        Settings.System.putInt(APPIDiag.getAppContext().getContentResolver(), "toddler_mode_switch", restrictionMode);
    }

    public boolean disconnect() {
        if (wifiManager != null) {
            return wifiManager.disconnect();
        }
        return false;
    }

    public boolean isWiFiHotSpotOn() {
        AFHotspot afWiFiHotspot = new AFHotspot();
        return afWiFiHotspot.getState();
    }

    /**
     * Records the hotspot state first, issues the change, then waits for that state to differ. On
     * Oreo and later, switching on starts HotSpotService, which holds a local-only hotspot.
     * Switching off stops the service and also calls stopTethering by reflection. Failures in
     * these steps are printed or logged, never thrown.
     */
    public void toggleWiFiHotSpotStatus(Boolean hotspotStatus) {

        boolean currentHotspotStatus = this.isWiFiHotSpotOn();

        if (AppUtils.VersionUtils.hasOreo()) {
            if (hotspotStatus) {
                Intent intent = new Intent(APPIDiag.getAppContext(), HotSpotService.class);
                APPIDiag.getAppContext().startService(intent);
            } else {

                Intent intent = new Intent(APPIDiag.getAppContext(), HotSpotService.class);
                APPIDiag.getAppContext().stopService(intent);

                // For this manufacturer the connectivity object comes from
                // AppUtils.getSystemServiceInterface. One of its models needs the two-argument
                // stopTethering form, which also takes a package name.
                if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
                    Object object = AppUtils.getSystemServiceInterface(Context.CONNECTIVITY_SERVICE);
                    Class objectClass = object.getClass();
                    String model = Build.MODEL;
                    if (model.equalsIgnoreCase("L-03K")) {
                        Class[] objectParam = new Class[]{int.class, String.class};
                        try {
                            Method method = objectClass.getDeclaredMethod("stopTethering", objectParam);
                            method.setAccessible(true);
                            method.invoke(object, 0, "org.pervacio.pvadiag");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Class[] objectParam = new Class[]{int.class};
                        try {
                            Method method = objectClass.getDeclaredMethod("stopTethering", objectParam);
                            method.setAccessible(true);
                            method.invoke(object, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Elsewhere stopTethering(int) is looked up on the ConnectivityManager's
                    // runtime class and called with the same argument 0.
                    try {

                        ConnectivityManager systemService = (ConnectivityManager)
                                APPIDiag.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                        Class<?> systemServiceClass = systemService.getClass();
                        Class[] methodParameters = new Class[]{int.class};
                        Method method = systemServiceClass.getDeclaredMethod("stopTethering", methodParameters);
                        method.setAccessible(true);
                        method.invoke(systemService, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Before Oreo, setWifiApEnabled is called with the stored access point configuration
            // when enabling and with null when disabling. Success is judged by the polling below.
            try {
                Method method = wifiManager.getClass().getDeclaredMethod("setWifiApEnabled",
                        WifiConfiguration.class, boolean.class);

                method.setAccessible(true);

                WifiConfiguration config = null;
                if (hotspotStatus) {
                    config = getWifiApConfiguration(wifiManager);
                }
                Boolean isSuccess = (Boolean) method.invoke(wifiManager, config, hotspotStatus);

            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
            }
        }

        // Polls every 500 ms up to 120 times, so the call can block for about 60 seconds. It
        // returns early at the first reading that differs from the state recorded at the start.
        // Example: asking to turn on a hotspot that is already on never sees a change and waits
        // all 120 polls. An interrupted sleep ends the loop.
        int apRetryCount = 0;
        boolean currentAPStatus = currentHotspotStatus;
        while (apRetryCount < 120) // Wait up to 60 seconds for the WiFi Hotspot state to change
        {
            try {
                Thread.sleep(500); // Wait 500 milliseconds before checking again.

                try {
                    currentAPStatus = this.isWiFiHotSpotOn();
                } catch (Exception e) {
                    AppUtils.printLog(TAG, "Exception : ", e, 6);
                }

                AppUtils.printLog(TAG, "New setting : " + currentAPStatus, null, 4);

                if (currentAPStatus != currentHotspotStatus) {
                    break;
                }
                apRetryCount++;
            } catch (Exception e) {
                AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
                break;
            }
        }
    }

    /**
     * Fetches the current access point configuration through a non-public WifiManager method. Any
     * reflection failure returns null, which setWifiApEnabled then receives.
     */
    private static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
        Method method = null;
        try {
            method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return null;
    }

    /**
     * True only when an active network exists, is connected and is of Wi-Fi type; mobile data or
     * no network gives false.
     */
    public boolean isConnected() {
        boolean isDeviceConnectedToWifi = false;

        ConnectivityManager cm = (ConnectivityManager) APPIDiag.getAppContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) {
            return isDeviceConnectedToWifi;
        }
        if (!networkInfo.isConnected()) {
            return isDeviceConnectedToWifi;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isDeviceConnectedToWifi = true;
        }

        return isDeviceConnectedToWifi;
    }


    /**
     * Empty string when there is no manager or SSID; the platform returns a UTF-8 SSID wrapped in
     * double quotes.
     */
    public String getConnctedSSIDName() {
        String SSID = "";
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                SSID = wifiInfo.getSSID();
            }
        }
        return SSID;
    }
}
