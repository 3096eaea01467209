/*
 * Tests the one-diag battery tests, fed battery state through sticky ACTION_BATTERY_CHANGED
 * broadcasts. The cases are a deep-dive drain compared with an XML golden profile, its receiver
 * being removed on stop, quick battery health, and USB charging detection. battery(level) uses
 * scale 100, so the level is a percentage. Because the broadcasts are sticky, an object created
 * later still sees the last state. ListeningContext serves as both the Context and the listener
 * the deep-dive test reports to.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.VideoView;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDeepDive;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDeviceCharging;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestQuickBattery;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BatteryTestsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The deep-dive test wants a Context that is also its TestListener. */
    static class ListeningContext extends ContextWrapper implements TestListener {
        /**
         * Holds the last result reported; it stays null until onTestEnd is called.
         */
        TestResultDiag result;

        ListeningContext(Application base) {
            super(base);
        }

        @Override
        public void onTestStart() {
        }

        @Override
        public void onTestEnd(TestResultDiag testResultDiag) {
            result = testResultDiag;
        }
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void deepDiveDrainAgainstGoldenProfilePasses() throws Exception {
        StringBuilder stats = new StringBuilder();
        // (81 − level) × 100 gives time 100 ms at 80 %, 200 ms at 79 %, and up to 1100 ms at 70 %.
        for (int level = 80; level >= 70; level--) {
            // the reference phone needed 100 ms per percent
            stats.append("<stat><voltage>3900</voltage><battery>").append(level)
                    .append("</battery><temperature>300</temperature><time>").append((81 - level) * 100).append("</time></stat>");
        }
        File golden = tmp.newFile("golden.xml");
        Files.write(golden.toPath(), ("<profile><asset_info><platform>Android</platform><manufacturer>m</manufacturer>"
                + "<model>x</model><androidversion>15</androidversion><apilevel>35</apilevel><osversion>15</osversion>"
                + "<buildnumber>b</buildnumber><unique_id>42</unique_id><serialnumber>s</serialnumber></asset_info>"
                + "<battery_info><technology>Li-ion</technology></battery_info><test><name>drain</name>"
                + "<displayname>Drain</displayname><reporttime>0</reporttime><draintestdone>true</draintestdone></test>"
                + stats + "</profile>").getBytes());
        // The sticky level of 80 must exist before the test is built, since it is the starting
        // level.
        app.sendStickyBroadcast(battery(80));
        ListeningContext context = new ListeningContext(app);

        // Construction alone starts the test; nothing else is called before the levels fall.
        new TestDeepDive(context, 5, new VideoView(app), golden.getAbsolutePath());
        for (int level = 79; level >= 74; level--) {
            // 110 ms of wall time per percent, against the golden profile's 100 ms.
            Thread.sleep(110);
            app.sendStickyBroadcast(battery(level));
            // Idling delivers the broadcast to the registered receiver on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(context.result);
        // 79 % to 74 %: this phone drained at least as slowly as the reference (average level 76.5)
        assertEquals(TestResultDiag.RESULT_PASS, context.result.getResultCode());
    }

    @Test
    public void deepDiveLeftBeforeTheDropStopsListeningToTheBattery() {
        app.sendStickyBroadcast(battery(80));
        TestDeepDive test = new TestDeepDive(new ListeningContext(app), 5, new VideoView(app), "golden.xml");
        // battery(70) only serves as an intent that matches the battery-changed receiver. There is
        // one such receiver after construction and none after stopTest.
        assertEquals(1, shadowOf(app).getReceiversForIntent(battery(70)).size());
        test.stopTest();
        assertEquals(0, shadowOf(app).getReceiversForIntent(battery(70)).size());
    }

    @Test
    public void quickBatteryHealthFromBatteryBroadcast() {
        // Level 60 is not the issue here; the overheat health extra alone must fail the test and
        // set this description.
        app.sendStickyBroadcast(battery(60).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        TestResultDiag result = new TestQuickBattery().quickBatteryTest();

        assertEquals(TestResultDiag.RESULT_FAIL, result.getResultCode());
        assertEquals("BATTERY HEALTH OVERHEAT", result.getResultDescription());
    }

    @Test
    public void usbChargingTestPassesWhenPluggedIntoUsbAndCharging() {
        // A discharging state must not end the test, so no result may appear after idling.
        app.sendStickyBroadcast(battery(60).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        TestResultDiag[] result = new TestResultDiag[1];
        TestDeviceCharging charging = new TestDeviceCharging();
        charging.setOnTestCompletedListener(new TestListener() {
            @Override
            public void onTestStart() {
            }

            @Override
            public void onTestEnd(TestResultDiag testResultDiag) {
                result[0] = testResultDiag;
            }
        });
        charging.USBChargingManualTest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, result[0]);

        // Charging while plugged into USB must produce a pass, both in the listener and in
        // getDeviceChargingStatus.
        app.sendStickyBroadcast(battery(61).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TestResultDiag.RESULT_PASS, result[0].getResultCode());
        assertEquals(TestResultDiag.RESULT_PASS, charging.getDeviceChargingStatus().getResultCode());
    }
}
