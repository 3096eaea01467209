/*
 * Classifies battery health from the sticky ACTION_BATTERY_CHANGED broadcast, which
 * registerReceiver returns when given a null receiver. The health value picks the description.
 * Only GOOD, or the value 7 that the code marks as cold, gives result code 0; every other value
 * gives code 1.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestQuickBattery {
    private static final String TAG = "TestQuickBattery";

    public TestResultDiag quickBatteryTest() {
        TestResultDiag testResultDiag = new TestResultDiag();
        testResultDiag.setResultCode(1);
        // Stays as the description for health values with no case below, including -1 when the
        // extra is missing.
        String batteryState = "BATTERY HEALTH UNKNOWN";
        Intent batteryStatus = APPIDiag.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        try {
            // Compute how each battery health level should be interpreted
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    batteryState = "BATTERY HEALTH DEAD";
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    batteryState = "BATTERY HEALTH GOOD";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    batteryState = "BATTERY HEALTH OVERHEAT";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    batteryState = "BATTERY HEALTH OVER VOLTAGE";
                    break;
                case 0x00000007:
                    batteryState = "BATTERY HEALTH COLD";
                    break;
            }
        } catch (Exception e) {
            batteryState = "unknown";
            AppUtils.printLog(TAG, e.toString(), e, Log.ERROR);
        }
        // Example: OVERHEAT gets its own description but still code 1, while 7 gets "BATTERY
        // HEALTH COLD" and code 0.
        if (!((health == BatteryManager.BATTERY_HEALTH_GOOD) || (health == 0x00000007))) { // 0x00000007 is for Battery Health Cold
            testResultDiag.setResultCode(1);
        } else {
            testResultDiag.setResultCode(0);
        }
        testResultDiag.setResultDescription(batteryState);
        return testResultDiag;
    }
}
