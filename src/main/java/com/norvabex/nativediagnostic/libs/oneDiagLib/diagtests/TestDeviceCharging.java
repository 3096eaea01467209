/*
 * Runs charging diagnostics from the Android battery broadcast ACTION_BATTERY_CHANGED.
 * getDeviceChargingStatus reads the current battery state once and returns a result at once.
 * USBChargingManualTest and WallChargingTest each set testType, register a ChargingStateReceiver
 * and start a DiagTimer. The receiver then reports a pass to testListener once the expected power
 * source is charging, or timeout() reports code 3 first. removeTestListener tears down the
 * listener, the timer and the receiver.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class TestDeviceCharging implements ITimerListener {


    /**
     * Taken from APPIDiag in the constructor and used to register and unregister the charging
     * receiver.
     */
    Context context = null;
    public DiagTimer diagTimer;
    private String testType;
    public TestListener testListener;
    /**
     * Each start call replaces this reference, so only the most recently registered receiver can
     * be unregistered through it.
     */
    ChargingStateReceiver chargingStateReceiver;

    private static final String TEST_USB_CHARGING = "usb";
    private static final String TEST_WALL_CHARGING = "wall";
    private static final String TAG = "TestDeviceCharging";

    /**
     * Set listener for test results
     */
    public void setOnTestCompletedListener(TestListener testListener)
    {
        this.testListener = testListener;
    }

    public TestDeviceCharging()
    {
        context = APPIDiag.getAppContext();
    }

    public TestResultDiag getDeviceChargingStatus()
    {
        boolean isChargerConencted = false;

        Intent batteryStatusIntent = null;

        final IntentFilter batteryStatusIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so this is a one-time snapshot.
        batteryStatusIntent = APPIDiag.getAppContext().registerReceiver(null, batteryStatusIntentFilter);

        int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Defaults to 0, so a missing extra counts as unplugged; the other extras default to -1,
        // which matches no status and no level check.
        int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        // Counts as charging when a charger is plugged in and status is CHARGING or FULL, or
        // scale is 100 and level equals it (e.g. 100/100).
        boolean currentBatteryStatus = plugged != 0 && (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL || (scale == 100 && level == scale));

        // The flag holds the negation of the charging state.
        isChargerConencted = (!currentBatteryStatus);
        TestResultDiag testResultDiag = new TestResultDiag();
        // Example: plugged=2 and status CHARGING make currentBatteryStatus true, so the flag is
        // false and the result is code 0, "Test Pass".
        testResultDiag.setResultCode(isChargerConencted == false ? 0 : 1);
        testResultDiag.setResultDescription(isChargerConencted == false ? "Test Pass" : "Test Fail");

        return testResultDiag;
    }

    /**
     * To start usb charging test
     */
    public void USBChargingManualTest()
    {
        // testType is set before registering because the receiver switches on it as soon as a
        // broadcast arrives.
        testType = TEST_USB_CHARGING;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        chargingStateReceiver = new ChargingStateReceiver();
        // Registering for the sticky battery action delivers the current battery intent promptly,
        // so a device already charging from USB can pass almost at once.
        context.registerReceiver(chargingStateReceiver, intentFilter);

        diagTimer = new DiagTimer(this);
        // When the timer expires it calls timeout() through ITimerListener.
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    /**
     * To start wall charging test
     */
    public void WallChargingTest()
    {
        // Same flow as the USB test, but the receiver expects a plugged value of 1.
        testType = TEST_WALL_CHARGING;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        chargingStateReceiver = new ChargingStateReceiver();
        context.registerReceiver(chargingStateReceiver, intentFilter);

        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }


    public class ChargingStateReceiver extends BroadcastReceiver {
        /**
         * Recomputed on every broadcast from that broadcast's extras alone.
         */
        boolean isChargingPass = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) { // intent is always not null, otherwise onReceive() won't be triggered.
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Unlike getDeviceChargingStatus, this check ignores plugged; the power-source
                // test in the switch covers it.
                boolean currentBatteryStatus = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL || (scale == 100 && level == scale);
                switch (testType) {
                    case TEST_USB_CHARGING:
                        // 2 is BatteryManager.BATTERY_PLUGGED_USB. Example: plugged=1 with status
                        // CHARGING gives false, and the receiver keeps waiting.
                        isChargingPass = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0x2 && currentBatteryStatus) ? true : false;
                        break;
                    case TEST_WALL_CHARGING:
                        // 1 is BatteryManager.BATTERY_PLUGGED_AC.
                        isChargingPass = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0x1 && currentBatteryStatus)
                                ? true
                                : false;
                        break;
                }
                if (isChargingPass)
                {
                    if(diagTimer!=null)
                    {
                        // The timer is stopped before reporting, so timeout() cannot also deliver
                        // code 3 after a pass.
                        diagTimer.stopTimer();
                    }
                    TestResultDiag testResultDiag = new TestResultDiag();
                    testResultDiag.setResultCode(0);
                    testResultDiag.setResultDescription("Test Pass");
                    if(testListener!=null)
                    testListener.onTestEnd(testResultDiag);
                    // This uses the context passed to onReceive, not the outer field; later
                    // battery broadcasts then no longer reach this receiver.
                    if(chargingStateReceiver != null)
                    context.unregisterReceiver(chargingStateReceiver);

                }
            }
        }
    }

    @Override
    public void timeout() {
        // Code 3 is reported with no description, and the receiver stays registered until
        // removeTestListener runs.
        TestResultDiag testResultDiag = new TestResultDiag();
        testResultDiag.setResultCode(3);
        if(testListener !=null) {
            testListener.onTestEnd(testResultDiag);
        }
    }

    public void removeTestListener()
    {
        // The listener is cleared first, so nothing reaches the caller during teardown.
        testListener = null;
        if(diagTimer!=null)
        {
            diagTimer.stopTimer();
        }
        // After a pass the receiver is already unregistered, and unregistering again throws
        // IllegalArgumentException; the catch logs it.
        try
        {
            if(chargingStateReceiver!=null)
                context.unregisterReceiver(chargingStateReceiver);
        }
        catch (Exception e)
        {
            AppUtils.printLog(TAG,"Exception",e,Log.ERROR);
        }
    }
}
