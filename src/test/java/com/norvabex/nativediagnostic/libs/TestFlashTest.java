/*
 * Checks that asking a flash test for the front flash reports FrontFlashTest as not equipped when
 * the only camera faces back. addCamera registers one camera, id "0", with Robolectric's
 * camera-manager shadow. It gives that camera the requested lens facing and an available flash
 * before the test object is built.
 */
package com.norvabex.nativediagnostic.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TestFlash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class TestFlashTest {

    /** The rear flash blinking is tested from the list (Tests/manualtests/CameraTestsTest). */
    private static ShadowCameraManager addCamera(int facing) {
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Flash is marked available, so the one thing this camera lacks for the front test is a
        // front-facing lens.
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        ShadowCameraManager shadowManager = shadowOf(cameraManager);
        shadowManager.addCamera("0", characteristics);
        return shadowManager;
    }

    @Test
    public void frontFlashTestWithoutFrontFlashIsNotEquipped() {
        // The returned shadow is not needed here; only the registration matters.
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        DisplayViewsTest.Recorder recorder = new DisplayViewsTest.Recorder();
        TestFlash flash = new TestFlash(recorder);
        // init runs first, then front mode is chosen, then turnOnFlash. No looper is idled
        // afterwards, so the result must already be reported when turnOnFlash returns.
        flash.init();
        flash.setFrontFlashTest(true);
        flash.turnOnFlash();

        // The Recorder from DisplayViewsTest is reused because this listener is also given a test
        // name along with the result.
        assertEquals("FrontFlashTest", recorder.name);
        assertEquals(TestResultDiag.RESULT_FEATURE_NOT_EQUIPPED, recorder.result.getResultCode());
    }
}
