/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast. Each method calls
 * registerReceiver with a null receiver, which hands back the last sticky intent without keeping a
 * registration, then pulls one extra from it. Nothing is cached between calls, so every call
 * re-reads the current broadcast. Integer getters return -1 when the extra is missing. Status and
 * power source map BatteryManager constants to fixed strings. Capacity instead uses the caller's
 * Context and reflection on the internal PowerProfile class.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

public class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    /**
     * Gets the current battery level.
     *
     * @return The current battery level.
     */
    public static int getCurrentBatteryLevel() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);
        // The level is relative to EXTRA_SCALE, which is not read here, so it is a percentage only
        // when the scale is 100.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    /**
     * Gets the battery technology.
     *
     * @return The battery technology.
     */
    public static String getBatteryTechnology() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);
        return batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    }

    /**
     * Gets the current battery temperature.
     *
     * @return The current battery temperature.
     */
    public static int getCurrentBatteryTemperature() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);
        // The value is in tenths of a degree Celsius, so 315 means 31.5 °C.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    }

    /**
     * Gets the current battery voltage.
     *
     * @return The current battery voltage.
     */
    public static int getCurrentBatteryVoltage() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);
        // The value is in millivolts, so 4200 means 4.2 V.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }

    /**
     * Gets the current battery power source.
     *
     * @return The current battery power source.
     */
    public static String getBatteryPowerSource() {
        String powerSource = "None";
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);

        // Unplugged (0), a missing extra (-1) and any other plug type match no case and leave
        // "None".
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                powerSource = "ACCharger";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                powerSource = "USBPORT";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                powerSource = "Wireless";
                break;
        }
        return powerSource;
    }

    /**
     * Gets the current battery charging status.
     *
     * @return The current battery charging status.
     */
    public static String getBatteryChargingStatus() {
        String batteryChargingStatus = "";
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, intentFilter);

        // Status codes outside the five handled constants, including -1 for a missing extra,
        // return an empty string.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                batteryChargingStatus = "Unknown";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryChargingStatus = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryChargingStatus = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryChargingStatus = "Not Charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryChargingStatus = "Battery Full";
                break;
        }
        return batteryChargingStatus;
    }

    /**
     * Gets the battery capacity.
     *
     * @param context The context of the application.
     * @return The battery capacity.
     */
    public static double getBatteryCapacity(Context context) {

        double batteryCapacity = 0;
        try {

            // PowerProfile is not public API, so it is built reflectively with the Context-taking
            // constructor.
            Object mPowerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context});
            // getBatteryCapacity returns a boxed Double, here the design capacity in mAh. A lookup
            // or invocation failure is caught below, leaving 0.
            batteryCapacity = (Double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity", new Class[0]).invoke(mPowerProfile, new Object[0]);
        } catch (Exception e) {
            AppUtils.printLog("BatteryUtils", "Exception : ", e, Log.ERROR);
        }
        // Returns 0 when reflection failed, so callers cannot tell a failure from a zero reading.
        return batteryCapacity;
    }

}
