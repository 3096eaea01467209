/*
 * Reads an Android device's battery state in two ways. One is the sticky ACTION_BATTERY_CHANGED
 * broadcast together with BatteryManager; the other is the sysfs power-supply files read through
 * the inherited readFirstLineOfFile and returnLongFromString helpers. getBatteryStatFromApi and
 * getBatteryStatFromFilesystem each fill a BatteryStat with level, voltage, current, temperature
 * and a timestamp, using -1 where current cannot be read. The static currentFiles list is shared
 * mutable state: getCurrentNow cuts it down to the first path that gives a usable reading, so
 * every later call reads only that path.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryStat;

import java.util.ArrayList;

/**
 * Extends CommonUtil so the sysfs readers can call readFirstLineOfFile and returnLongFromString
 * without qualifying them.
 */
public class BatteryUtil extends CommonUtil {
    public static final String SYS_CLASS_POWER_SUPPLY_PATH = "/sys/class/power_supply/";
    public static final String DEFAULT_BATTERY_FILES_PATH = "/sys/class/power_supply/battery/";
    public static final String DEFAULT_BATTERY_BMS_FILES_PATH = "/sys/class/power_supply/bms/";

    private static final String BATTERY_TECHNOLOGY = "Li-ion";
    /**
     * Candidate current files, probed in this order by getCurrentNow; after the first usable
     * reading the list holds only that one path.
     */
    private static ArrayList<String> currentFiles;
    /**
     * Candidate voltage files; getVoltageNow returns the first one whose first non-blank line is
     * non-empty.
     */
    private static ArrayList<String> voltageFiles;
    static {
        currentFiles = new ArrayList<>();
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "current_now");
        currentFiles.add("/sys/class/power_supply/Battery/current_now");
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "batt_current_ua_now");
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "batt_chg_current");
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "batt_current_now");
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "batt_current");
        currentFiles.add(DEFAULT_BATTERY_FILES_PATH + "batt_current_adc");
        currentFiles.add(DEFAULT_BATTERY_BMS_FILES_PATH + "current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "ac/device/FG_Battery_CurrentConsumption");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "ab8500_fg/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "android-battery/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "battery/BatteryAverageCurrent");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "battery/charger_current");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "sec-fuelgauge/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "fuelgauge/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "max77843-fuelgauge/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "max77833-fuelgauge/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "max77854-fuelgauge/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "bq27425_battery/charge_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "bq27520/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "bq27541-bat/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "bq27541_battery/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "bq27x41/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "cw2015_battery/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "da9052-bat/current_avg");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "dollar_cove_battery/current_now");
        currentFiles.add(SYS_CLASS_POWER_SUPPLY_PATH + "ds2784-fuelgauge/current_now");
        currentFiles.add("/sys/devices/platform/battery/power_supply/battery/BatteryAverageCurrent");
        currentFiles.add("/sys/devices/platform/cpcap_battery/power_supply/usb/current_now");
        currentFiles.add("/sys/devices/platform/ds2784-battery/getcurrent");
        currentFiles.add("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/battery/current_now");
        currentFiles.add("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/ds2746-battery/current_now");
        currentFiles.add("/sys/devices/platform/msm-battery/power_supply/battery/chg_current_adc");
        currentFiles.add("/sys/devices/platform/msm-charger/power_supply/battery_gauge/current_now");
        currentFiles.add("/sys/devices/platform/mt6320-battery/power_supply/battery/BatteryAverageCurrent");
        currentFiles.add("/sys/devices/platform/mt6329-battery/FG_Battery_CurrentConsumption");
        currentFiles.add("/sys/devices/platform/tegra-i2c.4/i2c-4/4-0040/current1_input");
        currentFiles.add("/sys/EcControl/BatCurrent");

        voltageFiles = new ArrayList<>();
        voltageFiles.add(BatteryUtil.DEFAULT_BATTERY_FILES_PATH
                .concat("voltage_now"));
        voltageFiles.add(BatteryUtil.DEFAULT_BATTERY_FILES_PATH
                .concat("batt_vol"));
    }


    /**
     * Method to provide the battery capacity from the internal power profile
     *
     * @param context
     */
    public static int getBatteryCapacity(Context context) {
        // Stays 0 if either reflective step fails, so callers see 0 rather than an exception.
        int batteryCapacity = 0;
        Object mPowerProfile = null;
        Class PowerProfileClass = null;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
        try {
            // If the class lookup or construction fails, mPowerProfile stays null and the second
            // block fails too, so the method still returns 0.
            PowerProfileClass = Class.forName(POWER_PROFILE_CLASS);
            mPowerProfile = PowerProfileClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // getAveragePower returns a boxed Double, which is unboxed and then truncated toward
            // zero, e.g. 3299.9 becomes 3299.
            batteryCapacity = (int) (double) Class.forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }


    /**
     * Method to get battery technology type.
     *
     * @param context
     * @return
     */
    public static String getBatteryTechnology(Context context) {
        // Passing a null receiver returns the last sticky battery broadcast without subscribing to
        // later ones; the other intent-based getters use the same call.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        String technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        if (TextUtils.isEmpty(technology)) {
            // Falls back to the "Li-ion" constant when the extra is missing or empty.
            technology = BATTERY_TECHNOLOGY;
        }
        return technology;
    }


    /**
     * Method to get battery power source from battery intent.
     *
     * @param context
     */
    public static String getBatteryPlugged(Context context) {
        // Stays "Battery" when unplugged (0), when the extra is missing (-1), or for any plug type
        // not matched below.
        String batteryPlugged = "Battery";
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            batteryPlugged = "ACCharger";
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            batteryPlugged = "USBPort";
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            batteryPlugged = "Wireless";
        }
        return batteryPlugged;
    }


    /**
     * Checks the battery charging status from Intent
     *
     * @param context
     * @return boolean value if battery is charging or not.
     */
    public static boolean getBatteryCharging(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A FULL status also counts as charging, so a full battery still on its charger returns
        // true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Get battery temperature from intent.
     *
     * @return
     */
    public static double getBatteryTemperature(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree Celsius, so 325 becomes 32.5; a missing extra gives
        // 0.0.
        return 1.0 * (temperature) / 10;
    }

    /**
     * Get battery voltage from intent.
     *
     * @param context
     * @return
     */
    public static int getBatteryVoltage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // Returned as reported by the broadcast, in millivolts; 0 when the extra is missing.
        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        return voltage;
    }

    /**
     * Method to get SOC from intent
     *
     * @return dynamic battery percentage present at the moment
     */
    public static int getCurrentBatteryLevel(Context context) {
        // Set action for intent to get battery status
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // The raw level is returned without dividing by EXTRA_SCALE; -1 means the extra was
        // missing.
        int batteryPercentage = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return batteryPercentage;
    }

    public static BatteryStat getBatteryStatFromApi(Context context) {
        // Set action for intent to get battery status
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // Level, voltage and temperature come from the sticky intent, and current comes from
        // BatteryManager, so the values are not read at the same instant.
        long soc = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        long voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        BatteryManager bm = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE));
        long current = (int) bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        // Kept in tenths of a degree, unlike getBatteryTemperature, which divides by 10.
        long temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // Treats 0, -1 and magnitudes above 2,000,000 microamperes as no reading, e.g. 2,500,000
        // becomes -1 while -1,500,000 is kept; exactly ±2,000,000 is accepted here.
        if (current == 0 || current == -1 || current > 2000000 || current < -2000000) {
            current = -1;
        }
        BatteryStat batteryStat = new BatteryStat();
        batteryStat.socLevel = soc;
        batteryStat.voltageNow = voltage;
        batteryStat.currentNow = current;
        batteryStat.temperature = temperature;
        // Wall-clock milliseconds, marking when the snapshot was taken.
        batteryStat.timestamp = System.currentTimeMillis();
        return batteryStat;
    }

    /**
     * Values are the raw sysfs numbers with no unit conversion, so they can differ in scale from
     * getBatteryStatFromApi; level and temperature are -1 when their file is missing or empty.
     */
    public static BatteryStat getBatteryStatFromFilesystem() {
        BatteryStat batteryStat = new BatteryStat();
        batteryStat.socLevel = getSocLevel();
        batteryStat.voltageNow = getVoltageNow();
        batteryStat.currentNow = getCurrentNow();
        batteryStat.temperature = getTemperature();
        batteryStat.timestamp = System.currentTimeMillis();
        return batteryStat;
    }

    private static long getSocLevel() {
        String socLevel = readFirstLineOfFile(DEFAULT_BATTERY_FILES_PATH
                .concat("capacity"));
        // returnLongFromString gives -1 for null or empty text; non-numeric text throws
        // NumberFormatException back to the caller.
        return returnLongFromString(socLevel);
    }

    private static Long getVoltageNow() {
        for (String file : voltageFiles) {
            String voltage = readFirstLineOfFile(file);
            if (voltage != null && !voltage.isEmpty()) {
                // Unlike getCurrentNow, there is no catch here, so a file with non-numeric content
                // throws instead of moving on to the next path.
                return Long.parseLong(voltage);
            }
        }
        return -1L;
    }

    private static Long getCurrentNow() {
        for (int i = 0; i < currentFiles.size(); i++) {
            try {
                Long currentNow = Long
                        .parseLong(readFirstLineOfFile(currentFiles.get(i)));
                // Zero and -1 are treated as no reading, so probing goes on.
                if (currentNow != 0 && currentNow != -1) {
                    // The bound is inclusive here, so exactly 2,000,000 is skipped, whereas
                    // getBatteryStatFromApi accepts it.
                    if (currentNow >= 2000000 || currentNow <= -2000000) {
                        continue; // Skip this and continue with other files if present.
                    }
                    // Cuts the shared list down to the working path so later calls skip probing;
                    // if that path stops working later, the method returns -1, because the other
                    // paths are gone for the rest of the process.
                    if (currentFiles.size() > 1) {
                        String toRetain = currentFiles.get(i);
                        currentFiles.clear();
                        currentFiles.add(toRetain);
                    }
                    return currentNow;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return -1L;
    }

    private static long getTemperature() {
        String temperature = readFirstLineOfFile(DEFAULT_BATTERY_FILES_PATH
                .concat("temp"));
        // Returned as the file reports it, with no division by 10.
        return returnLongFromString(temperature);
    }

    /**
     * Get the battery health from Android API
     *
     * @param context
     * @return String battery health state
     */
    public static String getBatteryHealthByAndroidAPI(Context context) {
        // Stays as the default for BATTERY_HEALTH_UNKNOWN, a missing extra (-1) and any code not
        // listed, such as unspecified failure.
        String batteryState = "BATTERY HEALTH UNKNOWN";
        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    batteryState = "BATTERY HEALTH DEAD";
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    batteryState = "BATTERY HEALTH GOOD";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    batteryState = "BATTERY HEALTH COLD";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    batteryState = "BATTERY HEALTH OVER VOLTAGE";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    batteryState = "BATTERY HEALTH OVERHEAT";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception, such as a null sticky intent, yields "Unknown", which differs from
            // the default string above.
            batteryState = "Unknown";
        }
        return batteryState;
    }

}
