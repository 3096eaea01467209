/*
 * Checks the USB, wall and wireless charging tests by broadcasting fake cable and battery state.
 * Each case starts from an unplugged state and confirms that no result is recorded while waiting.
 * It then changes the state and advances the clock, expecting PASS. Battery state is sent as a
 * sticky ACTION_BATTERY_CHANGED with plugged and status extras. The USB cable is sent as USB_STATE
 * with a boolean "connected" extra.
 */
package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.norvabex.nativediagnostic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * USB, wall charger and wireless charger tests, started from the manual list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingTestsTest {

    /**
     * Closes every activity opened through the harness, so none of them are still alive when the
     * next test starts.
     */
    @After
    public void closeActivities() {
        ManualListHarness.closeAll();
    }
    /**
     * The action name is spelled out as a string, and the "connected" extra carries the cable
     * state.
     */
    private static final String USB_STATE = "android.hardware.usb.action.USB_STATE";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sent sticky, so a receiver registered after this call still gets the latest battery state
     * when it registers.
     */
    private static void battery(int plugged, int status) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void usbPassesWhenTheCableIsConnected() throws Exception {
        // The sticky "not connected" state is set before the list opens, so the test screen sees
        // no cable at start.
        app().sendStickyBroadcast(new Intent(USB_STATE).putExtra("connected", false));
        ManualListHarness harness = ManualListHarness.open("USBManualConnectionTest");
        harness.start(0);
        assertTrue(harness.current() instanceof USBConnectionTestFragment);
        ManualListHarness.idleFor(2000);
        // Two seconds with no cable must leave the result empty.
        assertNull(ManualListHarness.result("USBManualConnectionTest"));

        // A plain broadcast is enough here, because the test screen's receiver is already
        // registered.
        app().sendBroadcast(new Intent(USB_STATE).putExtra("connected", true));
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("USBManualConnectionTest"));
    }

    @Test
    public void wallChargingPassesOnAnAcChargerAndFailsOnTimeout() throws Exception {
        app().sendStickyBroadcast(new Intent(USB_STATE).putExtra("connected", false));
        // Plugged 0 means no power source.
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ManualListHarness harness = ManualListHarness.open("WallChargingTest");
        harness.start(0);
        assertTrue(harness.current() instanceof ChargingManualTestFragment);
        // No charger: after 30 s the test offers Retry or Fail.
        ManualListHarness.idleFor(31000);
        assertNull(ManualListHarness.result("WallChargingTest"));
        // R.id.proceedd is the dialog's no button, which here means Fail.
        ManualListHarness.tapDialog(R.id.proceedd);
        assertEquals("FAIL", ManualListHarness.result("WallChargingTest"));

        ManualListHarness.open("WallChargingTest").start(0);

        // The charger plugs in: sticky battery state on AC and charging, followed by a
        // power-connected broadcast.
        battery(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("WallChargingTest"));
    }

    @Test
    public void wirelessChargingPassesWhenChargingWirelessly() throws Exception {
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ManualListHarness harness = ManualListHarness.open("WirelessChargingTest");
        harness.start(0);
        assertTrue(harness.current() instanceof WirelessChargingTestFragment);
        ManualListHarness.idleFor(2000);
        assertNull(ManualListHarness.result("WirelessChargingTest"));

        // Only the sticky battery state changes to wireless and charging. No power-connected
        // broadcast is sent.
        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_CHARGING);
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("WirelessChargingTest"));
    }
}
