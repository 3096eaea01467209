package com.norvabex.nativediagnostic;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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

    /** Back to the default picture; the system tells of the change. */
    @Implementation
    protected void clear() {
        liveWallpaper = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    }
}
