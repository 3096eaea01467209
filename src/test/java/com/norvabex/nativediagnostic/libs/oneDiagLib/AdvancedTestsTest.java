/*
 * Runs the advanced speaker and vibration tests against synthetic microphone input.
 * microphonesHear installs an AudioRecord source that writes a sine wave. recordThenAdvance
 * alternates a real sleep, which gives the recorder threads time to read, with idling the main
 * looper, which moves the player's and vibrator's simulated clock. The listener keeps both the
 * latest result and every result, so a test can check how many were reported. tearDown clears the
 * source after each test.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio.AdvancedAudioTest;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.vibrate.AdvancedVibratorTest;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedTestsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestResultDiag result;
    /**
     * Counts every report, so a second end report for the same test would show up here.
     */
    private final List<TestResultDiag> results = new ArrayList<>();
    private final TestListener listener = new TestListener() {
        @Override
        public void onTestStart() {
        }

        @Override
        public void onTestEnd(TestResultDiag testResultDiag) {
            result = testResultDiag;
            results.add(testResultDiag);
        }
    };

    /** Every microphone hears a sine of the given frequency (16-bit PCM, 44.1 kHz), read at about real pace. */
    private static void microphonesHear(double hz) {
        // The provider applies to each AudioRecord created after this call.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample index lives across reads, so the sine continues from one buffer into the
            // next with no phase jump.
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // The bound i + 1 < offset + size writes whole 16-bit samples only. Each sample is
                // stored little-endian, low byte first.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // Amplitude 12000 fits in a short. At 44 100 samples a second, 5000 Hz gives
                    // about 8.8 samples per cycle, and hz 0 gives silence, since every sample is
                    // 0.
                    short s = (short) (12000 * Math.sin(2 * Math.PI * hz * sample / 44100));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // A 20 ms pause per read keeps the threads reading at about real pace.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // The full requested size is reported as read.
                return size;
            }
        });
    }

    /** Real time for the recorder threads, then the player's / vibrator's clock. */
    private static void recordThenAdvance(long millis) throws InterruptedException {
        // 400 ms of wall time for the recording threads comes before the looper clock jumps ahead.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speakerToneIsHeardByBothMicrophones() throws Exception {
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.soundtest_5000hz);
        // MediaInfo(3000, 0) gives the tone resource a 3000 ms duration and no preparation delay
        // in the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        microphonesHear(5000);
        AdvancedAudioTest test = new AdvancedAudioTest("SpeakerTest", app, new ArrayList<>(Arrays.asList("5000")), 1);
        test.setTestFinishListener(listener);

        test.startTest();
        // At most three rounds of 3 s; the loop stops as soon as a result arrives.
        for (int i = 0; i < 3 && result == null; i++) {
            recordThenAdvance(3000);
        }

        assertNotNull(result);
        assertEquals(TestResultDiag.RESULT_PASS, result.getResultCode());
        assertEquals("PASS", test.getResultMap().get("5000"));
        // The additional info is read statically from TestResultDiag, not from the result object.
        assertEquals("Mic1Test:PASS,Mic2Test:PASS", TestResultDiag.getTestAdditionalInfo());
    }

    @Test
    public void vibrationHumIsHeardInBothPasses() throws Exception {
        microphonesHear(200);
        AdvancedVibratorTest test = new AdvancedVibratorTest(app, "VibrationTest");
        test.setTestFinishListener(listener);

        test.startTest();
        for (int i = 0; i < 3 && result == null; i++) {
            recordThenAdvance(2000);
        }

        assertNotNull(result);
        assertEquals(TestResultDiag.RESULT_PASS, result.getResultCode());
        assertTrue(result.getResultDescription(), result.getResultDescription().startsWith("200:"));
    }

    @Test
    public void silenceFailsTheVibrationTestOnceAfterItsRetries() throws Exception {
        microphonesHear(0);
        AdvancedVibratorTest test = new AdvancedVibratorTest(app, "VibrationTest");
        test.setTestFinishListener(listener);

        test.startTest();
        for (int i = 0; i < 8 && result == null; i++) { // two passes and three retries
            recordThenAdvance(2000);
        }
        // One more round after the loop catches any second report, so a size of 1 shows the
        // failure was sent only once.
        recordThenAdvance(2000);

        assertEquals(1, results.size());
        assertEquals(TestResultDiag.RESULT_FAIL, result.getResultCode());
    }
}
