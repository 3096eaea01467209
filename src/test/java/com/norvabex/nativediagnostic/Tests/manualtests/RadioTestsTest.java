/*
 * Runs the Bluetooth, Wi-Fi and NFC checks under Robolectric. Each case opens a manual list
 * through ManualListHarness and starts its first entry. It then changes the shadowed radio state
 * the way a user or the system would. ManualListHarness.result stays null while a check is still
 * waiting, and then reads "PASS" or "FAIL". The closeAll teardown runs after every case, so one
 * case's activities are gone before the next builds its own list.
 */
package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Bluetooth, Wi-Fi and NFC tests, started from the manual list.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTestsTest {

    @After
    public void closeActivities() {
        ManualListHarness.closeAll();
    }

    @Test
    public void bluetoothPassesWhenTheAdapterTurnsOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so starting the check asks the user to turn it on instead of
        // finishing straight away.
        shadowOf(adapter).setEnabled(false);
        ManualListHarness harness = ManualListHarness.open("BluetoothToggleTest");
        harness.start(0);
        // The user is asked to turn Bluetooth on.
        Intent request = shadowOf(harness.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The enable request alone decides nothing, so the result stays empty until the adapter
        // reports a new state.
        assertNull(ManualListHarness.result("BluetoothToggleTest"));

        shadowOf(adapter).setEnabled(true);
        // Both the shadow adapter and the STATE_CHANGED broadcast say STATE_ON. The idle that
        // follows lets the broadcast be handled before the result is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("BluetoothToggleTest"));
    }

    @Test
    public void wifiPassesWhenTurnedOnInSettingsAndFailsWhenLeftOff() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so opening the check sends the user to the Wi-Fi settings screen.
        wifi.setWifiEnabled(false);
        ManualListHarness harness = ManualListHarness.open("WifiHardwaretest");
        harness.start(0);
        ShadowActivity.IntentForResult settings = shadowOf(harness.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());

        // Back from the settings with Wi-Fi still off.
        shadowOf(harness.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ManualListHarness.idle();
        assertEquals("FAIL", ManualListHarness.result("WifiHardwaretest"));

        // A second list is opened because the first run already ended in FAIL. Reading the same
        // name afterwards then gives PASS.
        ManualListHarness again = ManualListHarness.open("WifiHardwaretest");
        again.start(0);
        settings = shadowOf(again.activity).getNextStartedActivityForResult();
        wifi.setWifiEnabled(true);
        // Both returns use RESULT_CANCELED, so the verdict comes from the Wi-Fi state read on
        // return and not from the settings screen's result code.
        shadowOf(again.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("WifiHardwaretest"));
    }

    @Test
    public void nfcPassesWhenATagIsRead() throws Exception {
        // The feature flag, hardware presence and an enabled adapter are all set, so the check
        // sees a phone whose NFC is present and on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ManualListHarness harness = ManualListHarness.open("NFCTEST");
        harness.start(0);
        assertTrue(harness.current() instanceof NfcTestFragment);
        // Two seconds with no tag leave the result empty, so the check keeps waiting rather than
        // giving up within that time.
        ManualListHarness.idleFor(2000);
        assertNull(ManualListHarness.result("NFCTEST"));

        // A TAG_DISCOVERED intent delivered to the running activity is how a tag read reaches the
        // check.
        harness.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("NFCTEST"));
    }

    @Test
    public void nfcFailsOnAPhoneWithoutNfc() throws Exception {
        // With the hardware flag cleared, the check ends in FAIL within 1.5 seconds without any
        // user action.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ManualListHarness harness = ManualListHarness.open("NFCTEST");
        harness.start(0);
        ManualListHarness.idleFor(1500);
        assertEquals("FAIL", ManualListHarness.result("NFCTEST"));
    }
}
