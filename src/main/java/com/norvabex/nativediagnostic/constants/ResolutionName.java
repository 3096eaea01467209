package com.norvabex.nativediagnostic.constants;

/**
 * Names of the settings checks that have a resolution screen (the "test_name" the resolution
 * screens are opened with).
 */
public interface ResolutionName {
    String BLUETOOTH_OFF = "BluetoothOffTest";
    String BLUETOOTH_ON = "BluetoothOnTest";
    String WIFI = "WifiHardwaretest";
    String WLAN_ON = "WLANOnTest";
    String GPS_OFF = "GPSOffTest";
    String GPS_ON = "GPSOnTest";
    String NFC_OFF = "NFCOffTest";
    String NFC_ON = "NFCOnTest";
    String SCREEN_TIMEOUT = "ScreenTimeoutTest";
    String BRIGHTNESS = "ScreenBrightnesTest";
    String LIVE_WALLPAPER = "LiveWallpaperTest";
}
