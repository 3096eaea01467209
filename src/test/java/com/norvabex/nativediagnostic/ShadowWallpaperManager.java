package com.norvabex.nativediagnostic;

import android.app.WallpaperInfo;
import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * The device's wallpaper, in place of Robolectric's WallpaperManager shadow, which cannot load on
 * SDK 35 (it refers to android.app.wallpaper.WallpaperDescription). Set for all tests in
 * robolectric.properties.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    /** The live wallpaper set, null for a picture. */
    public WallpaperInfo liveWallpaper;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return liveWallpaper;
    }

    /**
     * Back to the default picture; the system tells of the change. Refused, as on a phone, to an
     * app whose manifest lacks SET_WALLPAPER.
     */
    @Implementation
    protected void clear() throws PackageManager.NameNotFoundException {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        String[] requested = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(app, PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested == null || !Arrays.asList(requested).contains(Manifest.permission.SET_WALLPAPER)) {
            throw new SecurityException(app + " does not hold " + Manifest.permission.SET_WALLPAPER);
        }
        liveWallpaper = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    }
}
