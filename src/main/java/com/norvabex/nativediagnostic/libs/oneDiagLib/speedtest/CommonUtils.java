package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Connection checks for the speed test.
 */
public class CommonUtils {

    /**
     * The checker answers the current connection type ("WIFI" or "MOBILE_DATA") when the device is
     * connected through the type asked for (NONE accepts either), and null otherwise.
     */
    public static IConnectionTypeChecker getConnectionChecker(final SpeedTest.NetworkType networkType, final Context context) {
        return new IConnectionTypeChecker() {
            @Override
            public String check() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps == null) {
                    return null;
                }
                String current = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ? SpeedTest.NetworkType.WIFI.name()
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ? SpeedTest.NetworkType.MOBILE_DATA.name() : null;
                if (current == null || (networkType != SpeedTest.NetworkType.NONE && !networkType.name().equals(current))) {
                    return null;
                }
                return current;
            }
        };
    }
}
