/*
 * Reads and writes screen-related system settings and live-wallpaper state through the application
 * context from APPIDiag. The setters write Settings.System values and return false when the write
 * throws, for example when the app may not modify system settings. The brightness getter turns the
 * raw setting into a percentage of a minimum-to-maximum range. That range comes from framework
 * integer resources through the two private helpers, with fixed overrides for some device models.
 * Getters return 0 or false when a lookup fails.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class AFSettings {

    /**
     * Default returned for the model-specific timeout key when that key is not set.
     */
    private static int TIME_OUT_DEFULT_VALUE = 15000;
    String TAG = "org.pervacio.onediag.AFSettings";

    public AFSettings() {

    }

    /**
     * The mode is written as given with no range check; the platform defines 0 as manual and 1 as
     * automatic.
     */
    public boolean setScreenBrightnessAutoMode(int mode) {
        try {

            Settings.System.putInt(
                    APPIDiag.getAppContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    mode);
        } catch (Exception e) {

            AppUtils.printLog(TAG, e.toString(), e, 6);
            return false;
        }

        return true;
    }

    /**
     * getInt without a default throws SettingNotFoundException when the setting is absent; that
     * and any other failure leave the result at 0.
     */
    public int getScreenBrightnessAutoMode() {
        int brightnessMode = 0;
        try {
            brightnessMode = Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
        }
        return brightnessMode;
    }

    /**
     * Writes the raw value in the setting's own units, not the percentage that
     * getScreenBrightnessValue returns.
     */
    public boolean setScreenBrightnessValue(int brightness) {
        try {
            Settings.System.putInt(
                    APPIDiag.getAppContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness);

        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
            return false;
        }
        return true;
    }

    /**
     * Maps the raw setting to a percentage as 100 * (current - min) / (max - min) in float
     * arithmetic. Example: current 128, min 0, max 255 gives about 50.2. With the fixed 30..205
     * range, 117 gives 100 * 87 / 175, about 49.7. A missing setting sends the -1 default into the
     * formula.
     */
    public float getScreenBrightnessValue() {
        float brightnessLevel = 0;
        try {
            int currentBrightnessLevel = Settings.System.getInt(
                    APPIDiag.getAppContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    -1);

            String model = Build.MODEL;
            int brightnessMin = getMinimumScreenBrightnessSetting();
            int brightnessMax = getMaximumScreenBrightnessSetting();
            // For this one model, both ends of the range replace the resource values outright.
            if (model.equalsIgnoreCase("SC-05D")) {
                AppUtils.printLog(TAG, "getScreenBrightnessLevel for SC-05D", null, 3);
                brightnessMax = 205;
                brightnessMin = 30;
            }

            // Model names starting with SH and containing E keep the resource maximum but use 30
            // as the minimum.
            if (model.startsWith("SH") && model.contains("E")) {
                AppUtils.printLog(TAG, "getScreenBrightnessLevel for SH-with E series", null, 3);
                brightnessMin = 30;
            }
            brightnessLevel = ((float) 100 * (currentBrightnessLevel - brightnessMin) / (brightnessMax - brightnessMin));
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
        }
        return brightnessLevel;
    }

    /**
     * One model keeps its timeout under a different key, read with the default above. Elsewhere
     * the standard key is read with no default, so a missing key throws and 0 is returned.
     */
    public int getScreenTimeOutValue() {
        int timeOut = 0;
        try {
            String model = Build.MODEL;
            if (model.equalsIgnoreCase("T-02D")) {
                timeOut = Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(),
                        "lock_screen_off_timeout", TIME_OUT_DEFULT_VALUE);
            } else {
                timeOut = Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT);
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
        }
        return timeOut;
    }

    public boolean setScreenTimeOutValue(int timeOut) {
        try {
            Settings.System.putInt(
                    APPIDiag.getAppContext().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    timeOut);
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
            return false;
        }
        return true;
    }

    /**
     * A non-null WallpaperInfo means a live wallpaper service is set; a static image wallpaper
     * gives null.
     */
    public boolean isLiveWallpaperEnabled() {
        boolean isLiveWallpaperEnabled = false;
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(APPIDiag.getAppContext());
            if (wallpaperManager.getWallpaperInfo() != null) {
                isLiveWallpaperEnabled = true;
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
        }
        return isLiveWallpaperEnabled;
    }

    /**
     * Clears only when a live wallpaper is active, so a static wallpaper is left alone and true is
     * still returned.
     */
    protected boolean disableLiveWallpaper() {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(APPIDiag.getAppContext());
            if (wallpaperManager.getWallpaperInfo() != null) {
                wallpaperManager.clear();
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, e.toString(), e, 6);
            return false;
        }
        return true;
    }

    /**
     * getIdentifier returns 0 for an unknown name, so the dim resource is tried only when the
     * first name is absent, and 0 is used when neither exists.
     */
    private int getMinimumScreenBrightnessSetting() {
        try {
            int screenBrightnessMinIdentifier = 0;
            Resources systemResources = Resources.getSystem();
            screenBrightnessMinIdentifier = systemResources.getIdentifier(
                    "config_screenBrightnessSettingMinimum",
                    "integer", "android");
            if (screenBrightnessMinIdentifier == 0) {
                screenBrightnessMinIdentifier = systemResources.getIdentifier(
                        "config_screenBrightnessDim", "integer", "android");
            }
            int screenBrightnessMin = 0;
            if (screenBrightnessMinIdentifier != 0)
                try {
                    screenBrightnessMin = systemResources.getInteger(screenBrightnessMinIdentifier);
                } catch (Resources.NotFoundException notFoundException) {
                    AppUtils.printLog(TAG, "Exception in #getMinimumScreenBrightnessSetting(Context):" + notFoundException.getMessage(), notFoundException, 6);
                    return 0;
                }
            return screenBrightnessMin;
        } catch (Exception exception) {
            AppUtils.printLog(TAG, "Exception in #getMinimumScreenBrightnessSetting(Context):" + exception.getMessage(), exception, 6);
            return 0;
        }
    }

    /**
     * Falls back to 255 when the resource name is unknown, cannot be read, or any other exception
     * occurs.
     */
    private int getMaximumScreenBrightnessSetting() {
        try {
            int screenBrightnessMaxIdentifier = 0;
            Resources systemResources = Resources.getSystem();
            screenBrightnessMaxIdentifier = systemResources.getIdentifier(
                    "config_screenBrightnessSettingMaximum",
                    "integer", "android");
            int screenBrightnessMax = 255;
            if (screenBrightnessMaxIdentifier != 0)
                try {
                    screenBrightnessMax = systemResources.getInteger(screenBrightnessMaxIdentifier);
                } catch (Resources.NotFoundException notFoundException) {
                    AppUtils.printLog(TAG, "Exception in #getMaximumScreenBrightnessSetting(Context):" + notFoundException.getMessage(), notFoundException, 6);
                    return 255;
                }
            return screenBrightnessMax;
        } catch (Exception exception) {
            AppUtils.printLog(TAG, "Exception in #getMaximumScreenBrightnessSetting(Context):" + exception.getMessage(), exception, 6);
            return 255;
        }
    }
}
