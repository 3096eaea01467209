/*
 * Runs the accelerometer, ambient light, proximity and fingerprint checks by feeding readings into
 * Robolectric's shadow SensorManager. The helpers sensors, addSensor and send all go through the
 * application's SensorManager. Each test adds its sensor before starting the list, and send later
 * delivers events to whatever listener the screen registered. Each case shows that readings short
 * of the goal leave the result null and that the deciding reading turns it to "PASS". Further
 * cases cover rotation, cancelling and the fingerprint callback.
 */
package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Accelerometer, ambient light, proximity and fingerprint tests, started from the manual list.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTestsTest {

    @After
    public void closeActivities() {
        ManualListHarness.closeAll();
    }

    /**
     * Looks the manager up on each call. Within one test the application hands back the same
     * service, so the sensor added by addSensor is the one send reaches.
     */
    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * ShadowSensor.newInstance builds a Sensor of the given type and adds it to the manager's
     * list. The returned object is later passed to send to address events to it.
     */
    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /**
     * Builds one event with the given values and hands it to the listeners registered with the
     * manager. A light event carries one value in lux, and an accelerometer event carries x, y and
     * z.
     */
    private static void send(Sensor sensor, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void accelerometerPassesWhenTurnedToLandscape() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        ManualListHarness harness = ManualListHarness.open("AccelerometerTest");
        harness.start(0);
        assertTrue(harness.current() instanceof AccelerometerTestFragment);

        send(accelerometer, 0.3f, 9.7f, 0.5f); // upright: gravity along y
        ManualListHarness.idleFor(1500);
        assertNull(ManualListHarness.result("AccelerometerTest"));
        send(accelerometer, 0.3f, 0.1f, 9.8f); // lying flat: gravity along z
        ManualListHarness.idleFor(1500);
        // Gravity along y and then along z both leave the result null. Only the x-axis reading
        // below turns it to PASS.
        assertNull(ManualListHarness.result("AccelerometerTest"));

        send(accelerometer, 9.6f, 0.4f, 0.5f); // on its side: gravity along x
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("AccelerometerTest"));
    }

    @Test
    public void accelerometerTestStaysOnScreenWhenThePhoneTurns() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        ManualListHarness harness = ManualListHarness.open("AccelerometerTest");
        harness.start(0);
        // Switching to the land qualifier and passing the new configuration to the controller
        // simulates turning the phone. assertSame then shows the same activity object survived, so
        // the fragment keeps listening.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        harness.controller.configurationChange(landscape);
        assertSame(harness.activity, harness.controller.get());
        assertTrue(harness.current() instanceof AccelerometerTestFragment);

        // The sideways reading after rotation still passes, so the listener survived the
        // configuration change.
        send(accelerometer, 9.6f, 0.4f, 0.5f);
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("AccelerometerTest"));
    }

    @Test
    public void accelerometerCancelledThenTurnedSidewaysKeepsItsFail() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        ManualListHarness harness = ManualListHarness.open("AccelerometerTest");
        harness.start(0);
        // Cancel opens a confirmation dialog. Tapping its OK button records FAIL at once, with no
        // idling needed.
        harness.current().getView().findViewById(R.id.btn_mCancel).performClick();
        ManualListHarness.tapDialog(R.id.btnOKe);
        assertEquals("FAIL", ManualListHarness.result("AccelerometerTest"));

        send(accelerometer, 9.6f, 0.4f, 0.5f); // the closed screen no longer listens
        assertEquals("FAIL", ManualListHarness.result("AccelerometerTest"));
    }

    @Test
    public void lightSensorPassesOnAChangeOfTwentyFiveLux() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        ManualListHarness harness = ManualListHarness.open("LightSensorTest");
        harness.start(0);
        assertTrue(harness.current() instanceof AmbientTestFragment);
        // Before any reading arrives, the instruction shows the in-progress description.
        TextView instruction = harness.current().getView().findViewById(R.id.txtTestDec);
        assertEquals(harness.activity.getString(R.string.ambient_inprogress_desc), instruction.getText().toString());

        // 100 then 120 lux is a change of 20, short of 25, so three seconds later the result is
        // still empty.
        send(light, 100f);
        send(light, 120f);
        ManualListHarness.idleFor(3000);
        assertNull(ManualListHarness.result("LightSensorTest"));

        // 126 lux is 26 above the first reading of 100, the first change of at least 25, so the
        // check passes. The step from 120 is only 6.
        send(light, 126f);
        ManualListHarness.idleFor(3000);
        assertEquals("PASS", ManualListHarness.result("LightSensorTest"));
        // The sensor's change is what the list reads to drop the test from a later list.
        assertTrue(GlobalConfig.getInstance().getValueUpdated());
    }

    @Test
    public void proximityPassesWhenCovered() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 5 means nothing is near and 0 means covered.
        shadowOf(proximity).setMaximumRange(5f);
        ManualListHarness harness = ManualListHarness.open("ProximityTest");
        harness.start(0);
        assertTrue(harness.current() instanceof ProximityTestFragment);
        // The sensor ignores the first second after it is registered.
        Thread.sleep(1000);

        send(proximity, 5f); // nothing near
        ManualListHarness.idleFor(1500);
        assertNull(ManualListHarness.result("ProximityTest"));

        // A distance of 0, well under the maximum of 5, is the covered reading that passes.
        send(proximity, 0f);
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("ProximityTest"));
    }

    @Test
    public void fingerprintPassesOnATouch() throws Exception {
        // Feature flag, detected hardware and one enrolled fingerprint are all set, so the screen
        // can start authenticating.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        // The list holds two checks with fingerprint first, so start(0) opens the fingerprint
        // screen.
        ManualListHarness harness = ManualListHarness.open("FingerPrintSensorTest", "ProximityTest");
        harness.start(0);
        assertTrue(harness.current() instanceof FingerprintTestFragment);

        // Five seconds without a touch still leave the result empty, so the screen waits at least
        // that long.
        ManualListHarness.idleFor(5000);
        assertNull(ManualListHarness.result("FingerPrintSensorTest"));
        // The shadow reports success to the pending authentication callback, so the screen must
        // already have started authenticating.
        shadowFingerprints.authenticationSucceeds();
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("FingerPrintSensorTest"));
    }
}
