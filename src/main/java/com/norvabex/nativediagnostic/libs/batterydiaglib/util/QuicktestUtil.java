/*
 * Gathers battery health readings for a quick test. getQuickTestData reads the first line of a
 * series of kernel power-supply files, mostly under the battery and bms directories plus a few
 * fixed driver paths. It turns each line into a number with the inherited returnLongFromString and
 * stores it in a new QuicktestInfo. setQuickTestPossible then inspects the filled object and sets
 * isQuicktestPossible, so the flag means something only after every field has been read. Nothing
 * is cached, and each call rereads every file.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import com.norvabex.nativediagnostic.libs.batterydiaglib.model.QuicktestInfo;

public class QuicktestUtil extends BatteryUtil {

    //Quicktest file names and paths
    private static final String FILE_FG_ASOC = "fg_asoc";
    /**
     * The bare names are joined to a directory in getQuickTestData, while the constants that start
     * with a slash are opened as they stand.
     */
    private static final String FILE_FG_CYCLE = "fg_cycle";
    private static final String FILE_FG_FULLCAPNOM = "fg_fullcapnom";
    private static final String FILE_FG_CAPACITY = "fg_capacity";
    private static final String FILE_CHARGE_FULL = "charge_full";
    private static final String FILE_CHARGE_FULL_DESIGN = "charge_full_design";
    private static final String FILE_AGE = "age";
    private static final String FILE_CYCLE_COUNT = "cycle_count";
    private static final String FILE_BATTERY_CONDITION = "battery_condition";
    private static final String FILE_FJ_BATT_AGE = "/sys/module/fj_battery_func/parameters/battery_age";
    private static final String FILE_FJ_BATT_AGE2 = "/sys/module/fj_charger_api/parameters/batt_age";
    private static final String FILE_FJ_BATT_AGE_NEW = "/sys/class/power_supply/fj-battery/age";
    private static final String FILE_SH_BATT = "/durable/shbatt";
    private static final String FILE_COUL_AGE = "/sys/bus/platform/drivers/hisi_smartstar_coul/age_level";

    /**
     * Fields are filled in a fixed order, and the possibility check runs last, after every read.
     * Readings kept as long land in long fields; the rest go through an int cast, which keeps only
     * the low 32 bits of the parsed long.
     */
    public static QuicktestInfo getQuickTestData() {
        QuicktestInfo quickTestItem = new QuicktestInfo();
        quickTestItem.fgAsoc = returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_FG_ASOC));
        quickTestItem.fgCycle = returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_FG_CYCLE));
        quickTestItem.fgFullCapNom = returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_FG_FULLCAPNOM));
        // Unlike its neighbours, fgCapacity keeps the raw first line as text instead of a parsed
        // number.
        quickTestItem.fgCapacity = readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_FG_CAPACITY);
        // The same file name is read from both the bms and the battery directories into separate
        // fields, so each source can be checked on its own.
        quickTestItem.bmsChargeFull =
                returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/bms/" + FILE_CHARGE_FULL));
        quickTestItem.batteryChargeFull =
                returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_CHARGE_FULL));
        quickTestItem.bmsChargeFullDesign =
                returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/bms/" + FILE_CHARGE_FULL_DESIGN));
        quickTestItem.batteryChargeFullDesign =
                returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_CHARGE_FULL_DESIGN));
        quickTestItem.batteryAge = returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_AGE));
        quickTestItem.setBatteryAge2(returnLongFromString(readFirstLineOfFile(FILE_FJ_BATT_AGE_NEW)));
        quickTestItem.setFJBatteryAge((int)returnLongFromString(readFirstLineOfFile(FILE_FJ_BATT_AGE)));
        quickTestItem.fjBatteryAge2 = (int)returnLongFromString(readFirstLineOfFile(FILE_FJ_BATT_AGE2));
        quickTestItem.batteryCondition =
                (int) returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_BATTERY_CONDITION));
        quickTestItem.bmsBatteryCondition =
                (int) returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/bms/" + FILE_BATTERY_CONDITION));
        quickTestItem.durableShBatt =
                (int) returnLongFromString(readFirstLineOfFile(FILE_SH_BATT));
        quickTestItem.cycleCount =
                (int) returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/battery/" + FILE_CYCLE_COUNT));
        quickTestItem.hwCoulAge = (int) returnLongFromString(readFirstLineOfFile(FILE_COUL_AGE));
        quickTestItem.bmsCycleCount =
                (int) returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/bms/" + FILE_CYCLE_COUNT));
        quickTestItem.batteryCycleCount =
                (int) returnLongFromString(readFirstLineOfFile("/sys/class/power_supply/Battery/" + FILE_CYCLE_COUNT));
        setQuickTestPossible(quickTestItem);
        return quickTestItem;
    }

    /**
     * Sets the flag to true when any one reading passes its test. Some fields need a value above
     * zero, others need only zero or more. With every reading at 0, for example, batteryCondition
     * >= 0 already holds and the flag becomes true. fgCycle, fgCapacity, the two design-capacity
     * fields and the value passed to setBatteryAge2 take no part in the decision.
     */
    private static void setQuickTestPossible(QuicktestInfo quickTestItem) {
        if (quickTestItem.fgAsoc > 0 || quickTestItem.fgFullCapNom > 0 || quickTestItem
                .bmsChargeFull > 0 || quickTestItem.batteryChargeFull > 0
                || quickTestItem.batteryAge > 0 || quickTestItem.getFjBatteryAgeNew() > 0
                || quickTestItem.batteryCondition >= 0 || quickTestItem.bmsBatteryCondition
                >= 0 || quickTestItem.durableShBatt >= 0 || quickTestItem.getFjBatteryAge() >= 0
                || quickTestItem.fjBatteryAge2 >= 0 || quickTestItem.hwCoulAge > 0
                || quickTestItem.cycleCount > 0 || quickTestItem.bmsCycleCount >= 0
                || quickTestItem.batteryCycleCount >= 0) {
            quickTestItem.isQuicktestPossible = true;
        } else {
            quickTestItem.isQuicktestPossible = false;
        }
    }

}
