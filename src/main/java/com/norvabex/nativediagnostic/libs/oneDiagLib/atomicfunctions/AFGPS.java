/*
 * Each method fetches APPIDiag's application context on every call: availability asks the package
 * manager, state asks LocationManager, and setState writes the secure location mode. Any exception
 * is logged at level 6 and turned into false.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * GPS (location) on/off state. Switching it needs WRITE_SECURE_SETTINGS; without it setState
 * reports false and nothing changes.
 */
public class AFGPS {
    private static final String TAG = "AFGPS";

    public boolean isFeatureAvailable() {
        try {
            return APPIDiag.getAppContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean getState() {
        LocationManager locationManager = (LocationManager) APPIDiag.getAppContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location switched on in a mode without GPS reads as
        // off.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean setState(boolean state) {
        try {
            // putInt's own boolean is returned. Switching on writes LOCATION_MODE_HIGH_ACCURACY;
            // switching off writes LOCATION_MODE_OFF.
            return Settings.Secure.putInt(APPIDiag.getAppContext().getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    state ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
            return false;
        }
    }
}
