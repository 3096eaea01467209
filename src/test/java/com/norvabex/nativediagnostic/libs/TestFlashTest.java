package com.norvabex.nativediagnostic.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TestFlash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TestFlashTest {

    private static ShadowCameraManager addCamera(int facing) {
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        ShadowCameraManager shadowManager = shadowOf(cameraManager);
        shadowManager.addCamera("0", characteristics);
        return shadowManager;
    }

    @Test
    public void rearFlashBlinksTheCountItTellsTheUser() {
        ShadowCameraManager camera = addCamera(CameraCharacteristics.LENS_FACING_BACK);
        DisplayViewsTest.Recorder recorder = new DisplayViewsTest.Recorder();
        TestFlash flash = new TestFlash(recorder);
        flash.init();
        flash.setFrontFlashTest(false);
        flash.setFlashAdvanceTest(true);
        flash.turnOnFlash();

        // Count the torch switching on, sampling every half second.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int blinks = 0;
        boolean wasOn = false;
        for (int i = 0; i < 40 && recorder.result == null; i++) {
            looper.idleFor(Duration.ofMillis(500));
            boolean on = camera.getTorchMode("0");
            if (on && !wasOn) {
                blinks++;
            }
            wasOn = on;
        }

        assertEquals("CameraFlashTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_TESTFINISHED, recorder.result.getResultCode());
        assertEquals(String.valueOf(blinks), TestResultDiag.getTestAdditionalInfo());
        assertFalse(camera.getTorchMode("0"));
    }

    @Test
    public void frontFlashTestWithoutFrontFlashIsNotEquipped() {
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        DisplayViewsTest.Recorder recorder = new DisplayViewsTest.Recorder();
        TestFlash flash = new TestFlash(recorder);
        flash.init();
        flash.setFrontFlashTest(true);
        flash.turnOnFlash();

        assertEquals("FrontFlashTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_FEATURE_NOT_EQUIPPED, recorder.result.getResultCode());
    }
}
