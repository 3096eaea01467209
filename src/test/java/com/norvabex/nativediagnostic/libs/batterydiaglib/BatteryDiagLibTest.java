package com.norvabex.nativediagnostic.libs.batterydiaglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvabex.nativediagnostic.libs.batterydiaglib.api.BatteryConfig;
import com.norvabex.nativediagnostic.libs.batterydiaglib.api.BatteryTest;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ProfileManager;
import com.norvabex.nativediagnostic.libs.batterydiaglib.core.test.DrainTestComputeEngine;
import com.norvabex.nativediagnostic.libs.batterydiaglib.model.BatteryStat;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSysfs.class,
        instrumentedPackages = "com.norvabex.nativediagnostic.libs.batterydiaglib.util")
public class BatteryDiagLibTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void sysfs(String path, String value) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (value + "\n").getBytes());
    }

    @Test
    public void quickTestGradesStateOfHealthFromChargeFullAndDesign() throws Exception {
        ShadowSysfs.root = tmp.getRoot();
        // a device with only the battery node (no bms): 3000 of 4000 mAh left = 75 %
        sysfs("/sys/class/power_supply/battery/charge_full", "3000");
        sysfs("/sys/class/power_supply/battery/charge_full_design", "4000");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(BatteryTest.Companion.getInstance().isQuickTestPossible(activity));
        BatteryTestResult result = BatteryTest.Companion.getInstance().getQuickTestResult(activity);

        assertEquals(75, result.getBatterySoh());
        assertEquals(0, result.getResultCode()); // 75 is NORMAL (50..79)
    }

    @Test
    public void drainTestComputesStateOfHealthFromCurrentSamples() throws Exception {
        ShadowSysfs.root = tmp.getRoot();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        BatteryDiagConfig config = new BatteryDiagConfig.BatteryDiagConfigBuilder(false).build();
        ProfileManager profileManager = new ProfileManager();
        profileManager.initializeProfile(RuntimeEnvironment.getApplication(), config);
        int design = profileManager.getBatteryDesignCapacity();
        assertTrue(design > 0);

        // 80 % down to 75 %, 450 mA drawn; samples one minute apart
        long[] socs = {80, 80, 79, 78, 77, 76, 75};
        for (int i = 0; i < socs.length; i++) {
            BatteryStat stat = new BatteryStat();
            stat.socLevel = socs[i];
            stat.currentNow = -450_000; // µA
            stat.timestamp = 60_000L * i;
            profileManager.addBatteryStat(stat);
        }
        ActivityResultInfo result = DrainTestComputeEngine.INSTANCE.computeSohResult(config, profileManager);

        // 5 one-minute steps below the start level at 450 mA = 37.5 mAh for 4 %, scaled to 100 %
        double fullMah = 5 * 60_000.0 * 450_000 / 3.6e9 * (100 / 4);
        assertEquals((long) (100 * fullMah / design), (long) result.getSoh());
    }

    @Test
    public void deepDiveConfigAndGoldenProfileAreReadFromJson() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String json = "{\"batteryConfig\":{\"sohThreshold\":\" 85 \",\"avgSohThreshold\":70,"
                + "\"deepdiveConfig\":{\"percentDrop\":\"3\",\"minBatteryLevel\":\"40\"},"
                + "\"gldProfile\":{\"batstats\":["
                + "{\"battery\":\"100\",\"time\":\"1000\",\"voltage\":\"4300\",\"current\":\"-400\",\"temperature\":\"300\"},"
                + "{\"battery\":99,\"time\":61000,\"voltage\":4280,\"current\":-410,\"temperature\":305},"
                + "{\"battery\":98,\"time\":125000,\"voltage\":4260,\"current\":-420,\"temperature\":310}]}}}";

        BatteryTest.Companion.getInstance().performDeepDiveTest(activity, json);

        BatteryConfig config = BatteryConfig.Companion.getBatteryConfig();
        assertEquals(85, config.getSohThreshold());
        assertEquals(70, config.getAvgSohThreshold());
        assertEquals(3, config.getPercentDrop());
        assertEquals(40, config.getMinBatteryLevel());
        assertEquals(124000, config.getGoldenProfileTime(100, 98));
        // a range reaching below the recorded levels still gives a readable profile
        String profile = config.getTestProfile(100, 97).substring("testProfile: ".length());
        assertEquals(3, new Gson().fromJson(profile, JsonObject.class).getAsJsonArray("batstats").size());
    }
}
