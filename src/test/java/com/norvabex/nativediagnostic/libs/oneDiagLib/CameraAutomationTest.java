/*
 * Exercises the camera picture and video judgments in Robolectric, so real image data reaches the
 * code that decides whether a capture is good. Each helper builds a finished capture result with
 * code 0 and a file path and passes it to the test object's onTestEnd as the camera screen's
 * outcome. It then drains the main looper and returns what the registered listener received.
 * Pictures are solid-colour PNGs written into a temporary folder. Videos exist only as a duration
 * and frames registered with the shadow media retriever against a file path.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation.AutoTestCameraPicture;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation.SemiAutoTestCameraVideo;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestCameraResult;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAutomationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 320x240 picture filled with one colour as a lossless PNG and returns its absolute
     * path, the form the capture result carries.
     */
    private String picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile(name);
        // try-with-resources closes the stream before the path is returned, so the PNG is complete
        // when the judgment reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** What the camera picture test reports after a capture: code 0 and the saved picture. */
    private TestResultDiag judge(String path) {
        // A one-element array lets the anonymous listener store the verdict, since a local
        // captured by an inner class must be effectively final.
        TestResultDiag[] result = new TestResultDiag[1];
        AutoTestCameraPicture auto = new AutoTestCameraPicture();
        auto.setTestFinishListener(new TestListener() {
            @Override
            public void onTestStart() {
            }

            @Override
            public void onTestEnd(TestResultDiag testResultDiag) {
                result[0] = testResultDiag;
            }
        });
        TestCameraResult captured = new TestCameraResult();
        captured.setResultCode(0);
        captured.setPath(path);
        auto.onTestEnd(captured);
        // Draining the main looper runs any work the judgment posted there before result[0] is
        // read; if the listener was never called, the helper returns null and the caller's
        // assertion throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void capturedPictureIsJudgedByItsPixels() throws Exception {
        // A warm mid-tone fill (red 180, green 140, blue 90) is expected to pass with code 0.
        TestResultDiag lit = judge(picture("scene.png", Color.rgb(180, 140, 90)));
        assertEquals(0, lit.getResultCode());
        assertEquals("Camera Working", lit.getResultDescription());

        // An all-black picture, like one from a covered lens, is expected to fail with code 1.
        TestResultDiag dark = judge(picture("covered.png", Color.BLACK));
        assertEquals(1, dark.getResultCode());
        assertEquals("Camera Not Working", dark.getResultDescription());
    }

    /** What the video test reports for a rear camera recording at path. */
    private TestResultDiag judgeRecording(String path) {
        TestResultDiag[] result = new TestResultDiag[1];
        SemiAutoTestCameraVideo semiAuto = new SemiAutoTestCameraVideo();
        semiAuto.setTestFinishListener(new TestListener() {
            @Override
            public void onTestStart() {
            }

            @Override
            public void onTestEnd(TestResultDiag testResultDiag) {
                result[0] = testResultDiag;
            }
        });
        TestCameraResult recorded = new TestCameraResult();
        recorded.setResultCode(0);
        recorded.setPath(path);
        semiAuto.onTestEnd(recorded);
        // Advances the main looper's clock by three seconds so that delayed work after the
        // recording is judged also runs; a plain idle would only run what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return result[0];
    }

    @Test
    public void recordedVideoIsJudgedForTheRearCamerasObject() throws Exception {
        String clip = tmp.newFile("clip.mp4").getAbsolutePath();
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 150, 120));
        // The clip is declared as 2000 ms long. Frames are then registered at 0, 1 and 2 seconds
        // in microseconds, as MediaMetadataRetriever counts time, so 2 s becomes 2,000,000.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        for (long second = 0; second <= 2; second++) {
            ShadowMediaMetadataRetriever.addFrame(clip, second * 1000000, frame);
        }
        // the frames go to the labeler, which here names skin and colour but no hand
        TestResultDiag judged = judgeRecording(clip);
        assertEquals(1, judged.getResultCode());
        assertEquals("HAND Not Detected", judged.getResultDescription());

        String broken = tmp.newFile("broken.mp4").getAbsolutePath();
        // Any attempt to open this path throws, and the test expects RESULT_ERROR_UNKNOWN rather
        // than a pass or a fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not a video"));
        assertEquals(TestResultDiag.RESULT_ERROR_UNKNOWN, judgeRecording(broken).getResultCode());
    }
}
