/*
 * Runs the flash, picture and video tests the way a user would, through ManualListHarness. Each
 * case opens the manual list with a single test, taps Start on row 0, then moves the main looper's
 * clock forward and reads the verdict from the session's result map. The flash cases register a
 * shadow camera "0" that has a flash, and they count the torch's off-to-on changes. The picture
 * cases hand synthetic JPEG snapshots straight to the CameraView's listeners. The video cases put
 * a result screen in place of the recording screen and wire it to the same test callback, so the
 * answers reach the list.
 */
package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvabex.nativediagnostic.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flash, camera picture and camera video tests, started from the manual list.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTestsTest {

    /**
     * Closes every activity this class opened through the harness, so none of them are still alive
     * when the next test starts.
     */
    @After
    public void closeActivities() {
        ManualListHarness.closeAll();
    }
    /**
     * These are the four answer buttons in count order: the button for n blinks is at index n - 1.
     * For example, 3 blinks selects DIGITS[2], which is R.id.three.
     */
    private static final int[] DIGITS = {R.id.one, R.id.two, R.id.three, R.id.four};

    /**
     * Registers camera id "0" with the given lens direction and a flash, then returns its shadow.
     * The shadow is what the blink counter reads torch state from.
     */
    private static ShadowCameraManager cameraWithFlash(int facing) {
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        ShadowCameraManager shadow = shadowOf(cameraManager);
        shadow.addCamera("0", characteristics);
        return shadow;
    }

    /** Starts the flash test from the list and counts the torch blinks the user sees. */
    private static int watchFlash(ManualListHarness harness, ShadowCameraManager camera) {
        // The list holds only the one test, so row 0 is the test under check.
        harness.start(0);
        return countBlinks(camera);
    }

    /** The torch blinks of the next 12 s. */
    private static int countBlinks(ShadowCameraManager camera) {
        // Samples the torch every 500 ms and counts each off-to-on change, not each sample that
        // reads "on". For example, the samples on, on, off, on count as 2 blinks.
        int blinks = 0;
        boolean wasOn = false;
        // 24 samples of 500 ms each give a 12 s window.
        for (int i = 0; i < 24; i++) {
            ManualListHarness.idleFor(500);
            boolean on = camera.getTorchMode("0");
            if (on && !wasOn) {
                blinks++;
            }
            wasOn = on;
        }
        return blinks;
    }

    @Test
    public void flashPassesOnTheBlinkCountAndFailsOnAnother() throws Exception {
        ShadowCameraManager camera = cameraWithFlash(CameraCharacteristics.LENS_FACING_BACK);

        ManualListHarness harness = ManualListHarness.open("CameraFlashTest");
        int blinks = watchFlash(harness, camera);
        // Taps the button that matches the counted blinks; it must be visible before the click
        // counts as the user's answer.
        View right = harness.row(0).findViewById(DIGITS[blinks - 1]);
        assertTrue(right.isShown());
        right.performClick();
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("CameraFlashTest"));

        // A second run starts from a fresh list, which open() resets.
        harness = ManualListHarness.open("CameraFlashTest");
        blinks = watchFlash(harness, camera);
        // blinks % 4 never lands on index blinks - 1 for counts 1 to 4. For example, 3 selects
        // index 3 (R.id.four) and 4 selects index 0 (R.id.one), so this is always a wrong answer.
        harness.row(0).findViewById(DIGITS[blinks % 4]).performClick();
        ManualListHarness.idle();
        assertEquals("FAIL", ManualListHarness.result("CameraFlashTest"));
    }

    @Test
    public void frontFlashTimeoutRetryBlinksAgain() throws Exception {
        ShadowCameraManager camera = cameraWithFlash(CameraCharacteristics.LENS_FACING_FRONT);
        ManualListHarness harness = ManualListHarness.open("FrontFlashTest");
        assertTrue(watchFlash(harness, camera) > 0);
        // The 12 s of blink counting plus these 19 s put the clock at 31 s after Start.
        ManualListHarness.idleFor(19000); // the row's 30 s run out
        // R.id.btnOKe is the dialog's yes button. Tapping it retries the test, and the torch must
        // start blinking again.
        ManualListHarness.tapDialog(R.id.btnOKe);
        assertTrue(countBlinks(camera) > 0);
    }

    /** The camera hands the snapshot it took to the screen's listeners, as CameraView does. */
    @SuppressWarnings("unchecked")
    private static void deliverPicture(CameraView cameraView, int color) throws Exception {
        // Builds a 64x48 image filled with one colour and encodes it as JPEG at quality 90. The
        // colour alone decides how bright the snapshot looks to the test.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The constructors of PictureResult.Stub and PictureResult are reached through reflection
        // and made accessible before use.
        Constructor<PictureResult.Stub> stubConstructor = PictureResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        PictureResult.Stub stub = stubConstructor.newInstance();
        stub.isSnapshot = true;
        stub.data = jpeg.toByteArray();
        stub.size = new Size(64, 48);
        stub.format = PictureFormat.JPEG;
        Constructor<PictureResult> resultConstructor = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        resultConstructor.setAccessible(true);
        PictureResult result = resultConstructor.newInstance(stub);
        // The listeners sit in CameraView's private mListeners list. The loop walks a copy, so a
        // listener that changes the list during onPictureTaken does not disturb the iteration.
        Field field = CameraView.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        for (CameraListener listener : new ArrayList<>((List<CameraListener>) field.get(cameraView))) {
            listener.onPictureTaken(result);
        }
    }

    /**
     * Starts the row, checks that the picture test screen opened, and returns its CameraView,
     * whose id is previewView.
     */
    private static CameraView startPictureTest(ManualListHarness harness) {
        harness.start(0);
        Fragment fragment = harness.current();
        assertTrue(fragment instanceof CameraPictureTestFragment);
        return fragment.getView().findViewById(R.id.previewView);
    }

    @Test
    public void rearPicturePassesOnALitPictureAndTimesOutOnADarkOne() throws Exception {
        CameraView cameraView = startPictureTest(ManualListHarness.open("RearCameraPictureTest"));
        // With 10 s left the torch goes on and a snapshot is taken.
        ManualListHarness.idleFor(20500);
        // A bright warm colour, which counts as a lit picture.
        deliverPicture(cameraView, Color.rgb(200, 170, 150));
        // Gives the screen 1.5 s to judge the picture and record the result.
        ManualListHarness.idleFor(1500);
        assertEquals("PASS", ManualListHarness.result("RearCameraPictureTest"));

        cameraView = startPictureTest(ManualListHarness.open("RearCameraPictureTest"));
        ManualListHarness.idleFor(20500);
        // A near-black colour, which is judged too dark.
        deliverPicture(cameraView, Color.rgb(10, 10, 12));
        // Too dark: a second snapshot with 5 s left, dark again.
        ManualListHarness.idleFor(5000);
        deliverPicture(cameraView, Color.rgb(10, 10, 12));
        // 20.5 s + 5 s + 5 s puts the clock at 30.5 s, past the 30 s limit, so the test records
        // TIMEOUT instead of a verdict.
        ManualListHarness.idleFor(5000);
        assertEquals("TIMEOUT", ManualListHarness.result("RearCameraPictureTest"));
    }

    @Test
    public void pictureTestAsksForTheCameraWhenOnlySettingsWriteIsAllowed() throws Exception {
        // open() granted CAMERA, and the canWrite check confirms that writing system settings is
        // allowed too.
        ManualListHarness harness = ManualListHarness.open("RearCameraPictureTest");
        assertTrue(Settings.System.canWrite(harness.activity));
        // Only the camera permission is now withheld. Starting the row must then ask for it
        // instead of opening the picture screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        harness.start(0);
        assertFalse(harness.current() instanceof CameraPictureTestFragment);
        assertTrue(Arrays.asList(shadowOf(harness.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    /** The recording screen hands its clip to the result screen, as it does after recording. */
    private static CameraResultFragment showRecordedClip(ManualListHarness harness, File clip) {
        // Starts the row and checks that the recording screen opened. It then shows a
        // CameraResultFragment for the clip, using the recording screen's callback from its
        // session view model so that answers reach the list.
        harness.start(0);
        Fragment recording = harness.current();
        assertTrue(recording instanceof com.norvabex.nativediagnostic.Main.CameraVideoTestFragment);
        // newInstance is called on a throwaway fragment; its return value is the fragment that
        // gets shown.
        CameraResultFragment result = new CameraResultFragment().newInstance("RearCameraVideoTest", clip.getPath());
        result.setTestCallBack(((com.norvabex.nativediagnostic.Main.BaseFragment) recording).sessionViewModel.getTestCallBack().getValue());
        harness.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, result).commit();
        ManualListHarness.idle();
        return result;
    }

    @Test
    public void videoPassesOnYesFailsOnNoAndRecordsAgainOnRetest() throws Exception {
        // The clip sits in a "clips" folder in the cache directory. Only its path is used; the
        // file itself is never written.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clips");
        folder.mkdirs();
        File clip = new File(folder, "VID_1.mp4");

        CameraResultFragment result = showRecordedClip(ManualListHarness.open("RearCameraVideoTest"), clip);
        // accept_tv is the yes answer and records PASS.
        result.getView().findViewById(R.id.accept_tv).performClick();
        ManualListHarness.idle();
        assertEquals("PASS", ManualListHarness.result("RearCameraVideoTest"));
        // The capture folder goes with the answer.
        assertFalse(folder.exists());

        // The PASS answer deleted the folder, but the same clip path is passed again.
        ManualListHarness harness = ManualListHarness.open("RearCameraVideoTest");
        result = showRecordedClip(harness, clip);
        // Retest records the clip again.
        result.getView().findViewById(R.id.retest_tv).performClick();
        // Allows 1.5 s for the recording screen to come back.
        ManualListHarness.idleFor(1500);
        assertTrue(harness.current() instanceof com.norvabex.nativediagnostic.Main.CameraVideoTestFragment);
        // A retest records nothing; the result stays null until the user answers again.
        assertEquals(null, ManualListHarness.result("RearCameraVideoTest"));

        result = showRecordedClip(ManualListHarness.open("RearCameraVideoTest"), clip);
        // cancel_tv is the no answer and records FAIL.
        result.getView().findViewById(R.id.cancel_tv).performClick();
        ManualListHarness.idle();
        assertEquals("FAIL", ManualListHarness.result("RearCameraVideoTest"));
    }
}
