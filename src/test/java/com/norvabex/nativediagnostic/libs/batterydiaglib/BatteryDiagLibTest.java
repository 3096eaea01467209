/*
 * Exercises the battery diagnostics library in four ways: the quick state-of-health grade read
 * from sysfs charge nodes, the drain test driven by sticky battery broadcasts and the main looper
 * clock, the state-of-health arithmetic on hand-built samples, and loading a JSON deep-dive config
 * with a golden profile. ShadowSysfs redirects kernel file reads into a TemporaryFolder. root is
 * static and shared, so each test that reads sysfs points it at its own folder first. The expected
 * numbers are traced in the comments beside each assertion.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvabex.nativediagnostic.libs.batterydiaglib.api.BatteryConfig;
import com.norvabex.nativediagnostic.libs.batterydiaglib.api.BatteryTest;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ProfileManager;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.DrainTestComputeEngine;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.DrainTestEngine;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.TestListener;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.TestProgress;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.TestState;
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryStat;
import com.norvabex.nativediagnostic.libs.batterydiaglib.util.BatteryUtil;
import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo;
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig;
import com.norvabex.nativediagnostic.models.battery.BatteryTestResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * instrumentedPackages makes Robolectric instrument the util package, which is what lets
 * ShadowSysfs replace CommonUtil's file read there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSysfs.class,
        instrumentedPackages = "com.norvabex.nativediagnostic.libs.batterydiaglib.util")
public class BatteryDiagLibTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * File(parent, child) appends an absolute child path under the parent, so "/sys/..." lands
     * inside the temp folder. mkdirs creates the node's directories, and the value is written with
     * a trailing newline.
     */
    private void sysfs(String path, String value) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (value + "\n").getBytes());
    }

    @Test
    public void quickTestGradesStateOfHealthFromChargeFullAndDesign() throws Exception {
        // root is set before any read, because a stale root from another test would point at a
        // deleted folder.
        ShadowSysfs.root = tmp.getRoot();
        // a device with only the battery node (no bms): 3000 of 4000 mAh left = 75 %
        sysfs("/sys/class/power_supply/battery/charge_full", "3000");
        sysfs("/sys/class/power_supply/battery/charge_full_design", "4000");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(BatteryTest.Companion.getInstance().isQuickTestPossible(activity));
        BatteryTestResult result = BatteryTest.Companion.getInstance().getQuickTestResult(activity);

        assertEquals(75, result.getBatterySoh());
        assertEquals(0, result.getResultCode()); // 75 is NORMAL (50..79)

        // a design node reading 0: the configured design capacity (the power profile's 1000 mAh) is used
        sysfs("/sys/class/power_supply/battery/charge_full", "900");
        sysfs("/sys/class/power_supply/battery/charge_full_design", "0");
        // 900 of the 1000 mAh design gives 90.
        assertEquals(90, BatteryTest.Companion.getInstance().getQuickTestResult(activity).getBatterySoh());
    }

    /**
     * The broadcast is sticky, so code that registers later still gets the latest level. Scale 100
     * makes the level a percentage directly.
     */
    private static void level(int soc) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, soc).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void drainTestSamplesWhileTheRangeDrainsThenReportsStateOfHealth() {
        ShadowSysfs.root = tmp.getRoot();
        // Negative current means discharge. Its 400 mA size is used in the expected capacity
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -400_000); // µA
        // The one-element arrays are mutable holders, because the anonymous listener can only
        // capture effectively final locals.
        List<Integer> remaining = new ArrayList<>();
        ActivityResultInfo[] end = new ActivityResultInfo[1];
        TestState[] state = new TestState[1];
        TestListener listener = new TestListener() {
            @Override
            public void onStateChanged(TestState testState, ActivityResultInfo activityResultInfo) {
                state[0] = testState;
                end[0] = activityResultInfo;
            }

            @Override
            public void onProgress(TestProgress testProgress) {
                remaining.add(testProgress.getRemainingSoCToDrain());
            }

            @Override
            public void onError(Exception exc) {
                // Rethrowing makes any engine error fail the test instead of being lost.
                throw new AssertionError(exc);
            }
        };
        DrainTestEngine engine = new DrainTestEngine(new BatteryDiagConfig.BatteryDiagConfigBuilder(false).build(), listener);
        level(20); // below the minimum of 25
        // FAILED is asserted without idling the looper, so the level check happens inside start
        // itself.
        engine.start();
        assertEquals(TestState.FAILED, state[0]);
        assertEquals("Current battery level is lower than threshold", end[0].getResultReason());

        level(80);
        // The same engine is started again after its failed start.
        engine.start();
        for (int soc = 79; soc >= 75; soc--) { // one percent a minute, 5 % by default
            // Each minute of looper time passes before the level drops. Level 79 is set at 60 s,
            // and level 75 at 300 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            level(soc);
        }
        // The extra half second lets pending work after the last drop run. It ends the run at
        // 300.5 s, which is 240.5 s after level 79 was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(TestState.COMPLETED, state[0]);
        // LinkedHashSet drops repeated progress values and keeps their first-seen order. The check
        // is therefore on the distinct countdown 5 to 0, not on how often progress fired.
        assertEquals(Arrays.asList(5, 4, 3, 2, 1, 0), new ArrayList<>(new LinkedHashSet<>(remaining)));
        // 240.5 s below the start level at 400 mA for 4 %, scaled to 100 %
        double fullMah = 240.5 * 400 / 3600 * 100 / 4;
        int design = BatteryUtil.getBatteryCapacity(RuntimeEnvironment.getApplication());
        // Both sides are truncated to long, so only the whole state-of-health percent has to
        // agree.
        assertEquals((long) (100 * fullMah / design), (long) end[0].getSoh());
        // The completed run must also leave a profile file at the reported path.
        assertTrue(new File(end[0].getProfilePath()).isFile());
    }

    @Test
    public void drainTestComputesStateOfHealthFromCurrentSamples() throws Exception {
        ShadowSysfs.root = tmp.getRoot();
        level(80);
        BatteryDiagConfig config = new BatteryDiagConfig.BatteryDiagConfigBuilder(false).build();
        ProfileManager profileManager = new ProfileManager();
        // The profile must be initialised before its design capacity is read. The positive check
        // guards the division in the expected value.
        profileManager.initializeProfile(RuntimeEnvironment.getApplication(), config);
        int design = profileManager.getBatteryDesignCapacity();
        assertTrue(design > 0);

        // 80 % down to 73 %, 450 mA drawn; samples one minute apart
        long[] socs = {80, 80, 79, 78, 77, 76, 75, 74, 73};
        for (int i = 0; i < socs.length; i++) {
            BatteryStat stat = new BatteryStat();
            stat.socLevel = socs[i];
            stat.currentNow = -450_000; // µA
            // Timestamps run 0, 60 000, … 480 000 ms, one per sample.
            stat.timestamp = 60_000L * i;
            profileManager.addBatteryStat(stat);
        }
        ActivityResultInfo result = DrainTestComputeEngine.INSTANCE.computeSohResult(config, profileManager);

        // 7 one-minute steps below the start level at 450 mA = 52.5 mAh for 6 %, scaled to 100 %
        double fullMah = 7 * 60_000.0 * 450_000 / 3.6e9 * 100 / 6;
        assertEquals((long) (100 * fullMah / design), (long) result.getSoh());
    }

    @Test
    public void deepDiveConfigAndGoldenProfileAreReadFromJson() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON mixes quoted values, one padded as " 85 ", with bare numbers, so the config
        // must accept both forms. The padded threshold must still read as 85.
        String json = "{\"batteryConfig\":{\"sohThreshold\":\" 85 \",\"avgSohThreshold\":70,"
                + "\"deepdiveConfig\":{\"percentDrop\":\"3\",\"minBatteryLevel\":\"40\"},"
                + "\"gldProfile\":{\"batstats\":["
                + "{\"battery\":\"100\",\"time\":\"1000\",\"voltage\":\"4300\",\"current\":\"-400\",\"temperature\":\"300\"},"
                + "{\"battery\":99,\"time\":61000,\"voltage\":4280,\"current\":-410,\"temperature\":305},"
                + "{\"battery\":98,\"time\":125000,\"voltage\":4260,\"current\":-420,\"temperature\":310}]}}}";

        // Afterwards the values are read back from the shared BatteryConfig instance, not from a
        // return value.
        BatteryTest.Companion.getInstance().performDeepDiveTest(activity, json);

        BatteryConfig config = BatteryConfig.Companion.getBatteryConfig();
        assertEquals(85, config.getSohThreshold());
        assertEquals(70, config.getAvgSohThreshold());
        assertEquals(3, config.getPercentDrop());
        assertEquals(40, config.getMinBatteryLevel());
        // 125 000 − 1000 ms between the stats at 100 % and 98 % gives 124 000.
        assertEquals(124000, config.getGoldenProfileTime(100, 98));
        // a range reaching below the recorded levels still gives a readable profile
        String profile = config.getTestProfile(100, 97).substring("testProfile: ".length());
        assertEquals(3, new Gson().fromJson(profile, JsonObject.class).getAsJsonArray("batstats").size());
    }
}
