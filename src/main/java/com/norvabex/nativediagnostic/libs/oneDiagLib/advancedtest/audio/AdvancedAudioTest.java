/*
 * Runs a tone-based audio check: AudioPlayer plays one of four stored test tones (2000, 5000, 8000
 * or 12000 Hz) while DualMicRecorder, which is given the two buffer callbacks, records from one or
 * two microphones. Each callback passes its buffer to its own AudioCalculator and stores every
 * reading that falls within frequencyDelta of the playing tone in a per-tone, per-mic bucket. When
 * the player reports completion, playerCallback counts the filled bucket entries and marks each
 * tone PASS or FAIL per mic and for both mics combined. It then starts the next queued tone,
 * restarts with another tone, or sends a TestResultDiag to the TestListener. audioTest steps
 * through the single-tone order 5000, 12000, 8000, 2000 using freqFailCount, and failRetryCount
 * allows at most three full restarts.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.AudioCalculator;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.DualMicRecorder;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.Recorder;
import com.norvabex.nativediagnostic.libs.oneDiagLib.audio.AudioPlayInfo;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;
import com.norvabex.nativediagnostic.logging.TestLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Holds one test run at a time: the fields below are shared mutable state written by the recorder
 * callbacks and the player callback and reset by startTest, so a second run must not overlap the
 * first.
 */
public class AdvancedAudioTest {

    private static final String TAG = "AdvancedAudioTest";
    /**
     * Static, so every instance of this class shares these running sums and sample counters, and
     * resetting them in one instance also resets them for all others. avgFrequency is a plain
     * running sum of in-band readings and is never divided by the count.
     */
    static long avgFrequency = 0;
    static long avgFrequencySecondMic = 0;
    /**
     * Index of the next free slot in the primary-mic bucket for the tone now playing; start and
     * startTest set it back to zero before each tone.
     */
    static int sampleCount = 0;
    static int sampleCountSecondMic = 0;
    private static final int THRESHOLD_SAMPLES_COUNT = 10;
    /**
     * Static and public FIFO of tone names still to be played in the current pass;
     * initFrequencyQueue appends to it, startTest and onPlayCompleted take from its head, and
     * audioTest clears it in all branches except the first.
     */
    public static Queue<String> frequencyQueue = new LinkedList<>();
    private TestListener mTestFinishListener;
    private DualMicRecorder dualMicRecorder;
    private AudioPlayer audioPlayer;
    private AudioCalculator audioCalculatorSecondMic;

    private AudioCalculator audioCalculator;

    /**
     * Overwritten with each in-band reading, so after a tone it holds the last accepted frequency,
     * not the largest.
     */
    double maxFrequencyValue = 0;

    double maxFrequencyValueSecondMic = 0;
    /**
     * Half-width of the acceptance band in Hz, with open bounds: while 5000 plays, 4950 and 5099
     * are stored but 4900 and 5100 are dropped.
     */
    double frequencyDelta = 100;
    double actualFrequency = 0;
    double maxAmplitude = 0;

    /**
     * Per-mic verdicts keyed by tone name ("2000", "5000", "8000", "12000"); after a pass ends,
     * all four keys are present, and tones that were not played read FAIL because their counts
     * stay zero.
     */
    Map<String, String> resultMap = new HashMap<>();
    Map<String, String> resultMapSecondMic = new HashMap<>();

    /**
     * PASS for a tone when either mic detected it; its entries form the result description sent to
     * the listener.
     */
    Map<String, String> resultMapPrimaryAndSecondMicCombined = new HashMap<>();

    /**
     * Maps tone names to raw resource ids; it is never cleared by the init methods, so entries
     * pile up until audioTest clears it.
     */
    Map<String, Integer> frequencyFilesMap = new HashMap<>();

    List<String> frequencyNamesList = new ArrayList<>();  // List of frequency names like "2000", "5000", etc.

    Context context;
    private static boolean enableDualMic = true;
    private String testName;
    /**
     * Minimum number of tones that must pass on at least one mic for a pass result, compared
     * against primaryorsecondaryMicRecordedPasCount.
     */
    private int passFreqConsiderCount = 1;

    private Recorder recorder;  // instance of Recorder

    int passCount = 0;
    int passCountSecondMic = 0;
    /**
     * Number of tones that passed on either mic. startTest does not reset it, so it keeps growing
     * across restarts within the same instance.
     */
    int primaryorsecondaryMicRecordedPasCount = 0;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One bucket of 200 slots per tone for the primary mic; nonzero slots are in-band readings,
     * and zero means an empty slot, which is what the log methods count on.
     */
    private int[] detectedFreq2000 = new int[200];
    private int[] detectedFreq5000 = new int[200];
    private int[] detectedFreq8000 = new int[200];
    private int[] detectedFreq12000 = new int[200];

    /**
     * Number of nonzero slots found for each tone; logFrequencyDataPrimaryMic adds to these and
     * only startTest resets them, so they are totals for the current pass.
     */
    private int detectedFreq2000Count = 0;
    private int detectedFreq5000Count = 0;
    private int detectedFreq8000Count = 0;
    private int detectedFreq12000Count = 0;

    private int[] detectedFreq2000Sec = new int[200];
    private int[] detectedFreq5000Sec = new int[200];
    private int[] detectedFreq8000Sec = new int[200];
    private int[] detectedFreq12000Sec = new int[200];

    private int detectedFreq2000SecCount = 0;
    private int detectedFreq5000SecCount = 0;
    private int detectedFreq8000SecCount = 0;
    private int detectedFreq12000SecCount = 0;

    /**
     * Set when a tone reaches 10 in-band samples on that mic; read when building the combined map
     * and reset by startTest.
     */
    private boolean detectedFreq2000Detected = false;
    private boolean detectedFreq5000Detected = false;
    private boolean detectedFreq8000Detected = false;
    private boolean detectedFreq12000Detected = false;

    private boolean detectedFreq2000SecDetected = false;
    private boolean detectedFreq5000SecDetected = false;
    private boolean detectedFreq8000SecDetected = false;
    private boolean detectedFreq12000SecDetected = false;

    /**
     * Position in the single-tone sequence driven by audioTest: 1 means 5000 has been started, 2
     * means 12000, 3 means 8000 and 4 means 2000. It returns to 0 on a final verdict or before a
     * full restart.
     */
    int freqFailCount =  0;

    /**
     * Number of full restarts of the tone sequence; each restart path checks that it is below 3
     * before incrementing it.
     */
    int failRetryCount = 0;

    /**
     * Second-mic status text ("Mic2Test:PASS", "Mic2Test:FAIL" or "Mic2Test:NOT_TESTED"). A PASS
     * set in an earlier round stays PASS, because the FAIL assignment is skipped when the current
     * text is already PASS.
     */
    String additionalInfo2 ="";

    /**
     * First-mic status text, kept across rounds in the same way as additionalInfo2; just before
     * reporting, the second-mic text is appended to it with a comma.
     */
    String additionalInfo ="";

    /**
     * Receives primary-mic buffers and reads amplitude and frequency from audioCalculator, which
     * must be set up before any buffer arrives, as both constructors do.
     */
    private Callback callback = new Callback() {
        @Override
        public void onBufferAvailable(byte[] buffer) {
            audioCalculator.setBytes(buffer);

            int amplitude = audioCalculator.getAmplitude();
            double frequency = audioCalculator.getFrequency();

            String amplitudeStr = String.valueOf(amplitude);
            String frequencyStr = String.valueOf(frequency);

            // Logic for primary mic
            if (frequency < actualFrequency + frequencyDelta && frequency > actualFrequency - frequencyDelta) {
                // Reached only for readings inside the open band around actualFrequency. Example:
                // while 8000 plays, a reading of 8042.7 is stored as 8042 in detectedFreq8000.
                maxFrequencyValue = frequency;
                avgFrequency += frequency;

                // Store detected frequencies in the bucket of the frequency being played
                if (sampleCount < detectedFreq2000.length) {
                    // Only the bucket of the tone now playing is written; the bound check keeps
                    // the index below 200.
                    if (actualFrequency == 2000) {
                        detectedFreq2000[sampleCount] = (int) frequency;
                    }
                }

                if (sampleCount < detectedFreq5000.length) {
                    if (actualFrequency == 5000) {
                        detectedFreq5000[sampleCount] = (int) frequency;
                    }
                }

                if (sampleCount < detectedFreq8000.length) {
                    if (actualFrequency == 8000) {
                        detectedFreq8000[sampleCount] = (int) frequency;
                    }
                }

                if (sampleCount < detectedFreq12000.length) {
                    if (actualFrequency == 12000) {
                        detectedFreq12000[sampleCount] = (int) frequency;
                    }
                }

                // Increments for every in-band reading, even after the bucket is full, so later
                // readings are counted in the log but not stored.
                sampleCount++;
                Log.d(TAG + " " + testName, "primarymic onBufferAvailable hz " + frequencyStr + " amp " + amplitudeStr
                        + " avgFrequency " + avgFrequency + " sampleCount " + sampleCount + " , actualFrequency  " + actualFrequency);
            } else {
                Log.d(TAG + " " + testName, "primarymic onBufferAvailable else case hz " + frequencyStr + " amp " + amplitudeStr
                        +" , actualFrequency  " + actualFrequency);
            }
        }
    };


    /**
     * Same band test as the primary callback but on audioCalculatorSecondMic. Here the counter
     * stops growing once the 200-slot bucket is full.
     */
    private Callback secondMicCallback = new Callback() {
        @Override
        public void onBufferAvailable(byte[] buffer) {
            Log.d(TAG + " " + testName, "secondarymic onBufferAvailable buffer " + buffer + " actualFrequency " + actualFrequency);

            // The buffer is handed to this mic's own calculator, so readings from the two mics
            // never mix.
            audioCalculatorSecondMic.setBytes(buffer);

            int amplitude = audioCalculatorSecondMic.getAmplitude();
            double frequency = audioCalculatorSecondMic.getFrequency();

            String amplitudeStr = String.valueOf(amplitude);
            String frequencyStr = String.valueOf(frequency);

            // Logic for second mic
            if (frequency < actualFrequency + frequencyDelta && frequency > actualFrequency - frequencyDelta) {
                // Overwritten with each accepted reading, so it ends as the last in-band
                // second-mic value.
                maxFrequencyValueSecondMic = frequency;
                avgFrequencySecondMic += frequency;

                // Store detected frequencies in the bucket of the frequency being played
                if (sampleCountSecondMic < detectedFreq2000Sec.length) {
                    if (actualFrequency == 2000) {
                        detectedFreq2000Sec[sampleCountSecondMic] = (int) frequency;
                    } else if (actualFrequency == 5000) {
                        detectedFreq5000Sec[sampleCountSecondMic] = (int) frequency;
                    } else if (actualFrequency == 8000) {
                        detectedFreq8000Sec[sampleCountSecondMic] = (int) frequency;
                    } else if (actualFrequency == 12000) {
                        detectedFreq12000Sec[sampleCountSecondMic] = (int) frequency;
                    }
                    // Incremented whenever a slot is available, even when actualFrequency matches
                    // none of the four tones and nothing is stored.
                    sampleCountSecondMic++;
                } else {
                    // After 200 accepted readings, further in-band readings for this tone are
                    // dropped with a warning.
                    Log.w(TAG, "Sample count exceeded array size. Skipping assignment.");
                }

                Log.d(TAG + " " + testName, "secondarymic onBufferAvailable hz " + frequencyStr + " amp " + amplitudeStr
                        + " avgFrequencySecondMic " + avgFrequencySecondMic + " sampleCountSecondMic " + sampleCountSecondMic
                        + " , actualFrequency  " + actualFrequency);
            } else {
                Log.d(TAG + " " + testName, "secondarymic onBufferAvailable else case hz " + frequencyStr + " amp " + amplitudeStr
                        +" , actualFrequency  " + actualFrequency);
            }
        }
    };

    /**
     * Only onPlayCompleted has a body; it drives the whole flow after a tone ends, moving to the
     * next tone, a restart or the final report.
     */
    private PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onPlayStarted() {

        }

        // Runs once per finished tone. It counts that tone's buckets, stops playback and
        // recording, and then either plays the next queued tone or, when the queue is empty,
        // evaluates the pass and decides among reporting, retrying with another tone, or
        // restarting.
        @Override
        public void onPlayCompleted(String frequencyName) {
            String resultString = "";
            Log.d(TAG + " " + testName, "enter onPlayCompleted() frequencyName : " + frequencyName + " , avgFrequency : "
                    + avgFrequency + " ," + frequencyName);
            // Adds the nonzero bucket entries of the finished tone to the per-tone counts that the
            // verdicts below read; this has to happen before any verdict is built.
            logFrequencyDataPrimaryMic(testName, frequencyName);
            logFrequencyDataSecMic(testName, frequencyName);

            // Player and recorders are stopped before anything new starts, so the next tone opens
            // them afresh.
            audioPlayer.stopPlay();
            if(enableDualMic) {
                dualMicRecorder.secondMicStop();
                dualMicRecorder.stop();
            }else{
                dualMicRecorder.stop();
            }

            // If there are more frequencies in the queue, take the next one and start the process again
            if (!frequencyQueue.isEmpty()) {
                // Multi-tone passes continue here: the head of the queue is played via start,
                // which resets the per-tone sample counters but leaves the other tones' buckets
                // and counts intact.
                String nextFrequency = frequencyQueue.remove();

                try {
                    // Blocks the calling thread for 100 ms between stopping the recorders and
                    // starting the next tone; an interrupt only prints the stack trace and
                    // playback still continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                start(nextFrequency);

            }else{
                Log.d(TAG + " " + testName, "enter " + "AdvancedSpeakerTest" + " onPlayCompleted() detectedFreq2000Count " + detectedFreq2000Count + " detectedFreq5000Count " + detectedFreq5000Count
                + " detectedFreq8000Count " + detectedFreq8000Count + " detectedFreq12000Count " + detectedFreq12000Count);
                // A tone passes on the primary mic with at least 10 in-band samples. Example: 37
                // nonzero slots give PASS, while 9 give FAIL, as does a tone that was not played,
                // since its count is 0.
                if(detectedFreq2000Count >= 10){
                    resultMap.put("2000", "PASS");
                    detectedFreq2000Detected = true;
                }else{
                    resultMap.put("2000", "FAIL");
                }

                if(detectedFreq5000Count >= 10){
                    resultMap.put("5000", "PASS");
                    detectedFreq5000Detected = true;
                }else{
                    resultMap.put("5000", "FAIL");
                }

                if(detectedFreq8000Count >= 10){
                    resultMap.put("8000", "PASS");
                    detectedFreq8000Detected = true;
                }else{
                    resultMap.put("8000", "FAIL");
                }

                if(detectedFreq12000Count >= 10){
                    resultMap.put("12000", "PASS");
                    detectedFreq12000Detected = true;
                }else{
                    resultMap.put("12000", "FAIL");
                }

                // Second-mic verdicts are built only in dual-mic mode; otherwise
                // resultMapSecondMic stays empty and its loop below adds nothing.
                if (enableDualMic) {

                    Log.d(TAG + " " + testName, "enter " + "AdvancedSpeakerTest" + " onPlayCompleted() detectedFreq2000SecCount " + detectedFreq2000SecCount + " detectedFreq5000SecCount " + detectedFreq5000SecCount
                            + " detectedFreq8000SecCount " + detectedFreq8000SecCount + " detectedFreq12000SecCount " + detectedFreq12000SecCount);
                    if(detectedFreq2000SecCount >= 10){
                        resultMapSecondMic.put("2000", "PASS");
                        detectedFreq2000SecDetected = true;
                    }else{
                        resultMapSecondMic.put("2000", "FAIL");
                    }

                    if(detectedFreq5000SecCount >= 10){
                        resultMapSecondMic.put("5000", "PASS");
                        detectedFreq5000SecDetected = true;
                    }else{
                        resultMapSecondMic.put("5000", "FAIL");
                    }

                    if(detectedFreq8000SecCount >= 10){
                        resultMapSecondMic.put("8000", "PASS");
                        detectedFreq8000SecDetected = true;
                    }else{
                        resultMapSecondMic.put("8000", "FAIL");
                    }

                    if(detectedFreq12000SecCount >= 10){
                        resultMapSecondMic.put("12000", "PASS");
                        detectedFreq12000SecDetected = true;
                    }else{
                        resultMapSecondMic.put("12000", "FAIL");
                    }

                }

                // A tone counts toward the combined total when either mic detected it. Example:
                // 12000 detected only on the second mic still gives PASS here and adds 1 to
                // primaryorsecondaryMicRecordedPasCount.
                if(detectedFreq2000Detected || detectedFreq2000SecDetected){
                    primaryorsecondaryMicRecordedPasCount++;
                    resultMapPrimaryAndSecondMicCombined.put("2000", "PASS");
                }else{
                    resultMapPrimaryAndSecondMicCombined.put("2000", "FAIL");
                }

                if(detectedFreq5000Detected || detectedFreq5000SecDetected){
                    primaryorsecondaryMicRecordedPasCount++;
                    resultMapPrimaryAndSecondMicCombined.put("5000", "PASS");
                }else{
                    resultMapPrimaryAndSecondMicCombined.put("5000", "FAIL");
                }

                if(detectedFreq8000Detected || detectedFreq8000SecDetected){
                    primaryorsecondaryMicRecordedPasCount++;
                    resultMapPrimaryAndSecondMicCombined.put("8000", "PASS");
                }else{
                    resultMapPrimaryAndSecondMicCombined.put("8000", "FAIL");
                }

                if(detectedFreq12000Detected || detectedFreq12000SecDetected){
                    primaryorsecondaryMicRecordedPasCount++;
                    resultMapPrimaryAndSecondMicCombined.put("12000", "PASS");
                }else{
                    resultMapPrimaryAndSecondMicCombined.put("12000", "FAIL");
                }

                Log.d(TAG + " " + testName, "enter onPlayCompleted() primaryorsecondaryMicRecordedPasCount " + primaryorsecondaryMicRecordedPasCount);

                // All verdict handling, including retries, sits inside this check, so with no
                // listener set a pass ends after the maps are filled.
                if (mTestFinishListener != null) {
                    int i = 0;
                    // Builds the "key:value" list, separated by commas, in HashMap iteration order
                    // with no trailing comma, and counts the primary-mic PASS entries into
                    // passCount. The string itself is only logged.
                    for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                        if(i < resultMap.size() - 1)
                            resultString += entry.getKey() + ":" + entry.getValue() + ",";
                        else
                            resultString += entry.getKey() + ":" + entry.getValue();

                        Log.d(TAG + " " + testName, "enter onPlayCompleted() primarymic resultString " + resultString);
                        if(entry.getValue().equalsIgnoreCase("PASS")){
                            passCount++;
                            Log.d(TAG + " " + testName, "enter onPlayCompleted() primarymic case passCount : " + passCount);
                        }
                        i++;
                    }

                    String resultStringSecondMic = "";

                    String resultStringCombined = "";
                    i = 0;
                    // The combined map's string, e.g. "5000:PASS,12000:FAIL,8000:FAIL,2000:FAIL"
                    // in whatever order the HashMap yields, becomes the result description.
                    for (Map.Entry<String, String> entry : resultMapPrimaryAndSecondMicCombined.entrySet()) {
                        if(i < resultMapPrimaryAndSecondMicCombined.size() - 1)
                            resultStringCombined += entry.getKey() + ":" + entry.getValue() + ",";
                        else
                            resultStringCombined += entry.getKey() + ":" + entry.getValue();
                        Log.d(TAG + " " + testName, "resultStringCombined " + resultStringCombined );
                        i++;
                    }


                    // passCountSecondMic is filled only here, so in single-mic mode it stays at
                    // the 0 set by startTest.
                    if (enableDualMic) {
                        int j = 0;
                        for (Map.Entry<String, String> entry : resultMapSecondMic.entrySet()) {
                            if(j < resultMapSecondMic.size() - 1)
                                resultStringSecondMic += entry.getKey() + ":" + entry.getValue() + ",";
                            else
                                resultStringSecondMic += entry.getKey() + ":" + entry.getValue();
                            Log.d(TAG + " " + testName, "enter onPlayCompleted() secondarymic case resultStringSecondMic " + resultStringSecondMic);
                            if(entry.getValue().equalsIgnoreCase("PASS")){
                                passCountSecondMic++;
                                Log.d(TAG + " " + testName, "enter onPlayCompleted() secondarymic case passCountSecondMic : " + passCountSecondMic);

                            }
                            j++;
                        }
                    }

                    // Notify caller of the test finish
                    TestResultDiag result = new TestResultDiag();

                    // The description is set before the branch below is chosen, so any result sent
                    // from this pass carries the combined verdict string.
                    result.setResultDescription(resultStringCombined);
                    Log.d(TAG + " " + testName, " enter primarypassCount " + passCount + " , passCountSecondMic " + passCountSecondMic);
                    // Both mics heard at least one tone this pass. Otherwise the else branch
                    // handles the pass as a mic failure and may move to the next single tone.
                    if(passCount != 0 && passCountSecondMic != 0){

                        // Reports when enough tones passed, or after three restarts even if they
                        // did not. Example: with passFreqConsiderCount 1 and 5000 passing on both
                        // mics, the total is 1, so the result code is 0.
                        if (primaryorsecondaryMicRecordedPasCount >= passFreqConsiderCount || failRetryCount >= 3) {
                            // 0 means enough tones passed; 1 is used only when this branch was
                            // reached through the retry limit.
                            result.setResultCode(primaryorsecondaryMicRecordedPasCount >= passFreqConsiderCount ? 0 : 1);
                            result.setTestName(testName);
                            // Resets the single-tone sequence so that any later audioTest call
                            // starts again from 5000.
                            freqFailCount = 0;

                            // Both pass counts are nonzero on this path, so in dual-mic mode both
                            // status texts become PASS.
                            if (enableDualMic) {

                                if (passCount > 0) {
                                    additionalInfo = "Mic1Test:PASS";
                                }  else {
                                    if (!additionalInfo.equalsIgnoreCase("Mic1Test:PASS"))
                                        additionalInfo = "Mic1Test:FAIL";
                                }

                                if (passCountSecondMic > 0) {
                                    additionalInfo2 = "Mic2Test:PASS";
                                } else {
                                    if (!additionalInfo2.equalsIgnoreCase("Mic2Test:PASS"))
                                        additionalInfo2 = "Mic2Test:FAIL";
                                }
                            } else {
                                additionalInfo2 = "Mic2Test:NOT_TESTED";
                            }

                            Log.d(TAG + " " + testName, "enter onPlayCompleted() primarymic case result.setResultDescription(resultString) " + additionalInfo);
                            // When restarts remain and the verdict or either mic status is
                            // failing, a new sequence is started from 5000 and the listener is set
                            // again. Execution then continues, and the current result is still
                            // sent below.
                            if(failRetryCount < 3) {
                                if(primaryorsecondaryMicRecordedPasCount < passFreqConsiderCount ||
                                        additionalInfo.equalsIgnoreCase("Mic1Test:FAIL") ||
                                        additionalInfo2.equalsIgnoreCase("Mic2Test:FAIL")) {
                                    failRetryCount++;
                                    frequencyNamesList.clear();
                                    audioTest();
                                    setTestFinishListener(mTestFinishListener);
                                }
                            }
                            // Joins the two status texts, e.g. "Mic1Test:PASS,Mic2Test:PASS", and
                            // stores them through the static setter on TestResultDiag before the
                            // listener is called.
                            additionalInfo += "," + additionalInfo2;
                            TestResultDiag.setTestAdditionalInfo(additionalInfo);

                            // Sends this pass's result; the listener gets one call from this
                            // branch per evaluated pass.
                            mTestFinishListener.onTestEnd(result);
                        } else {
                            // Too few tones have passed so far; restart the sequence.
                            failRetryCount++;
                            // No result is sent on this path: the counters are reset and audioTest
                            // starts the 5000 tone again.
                            freqFailCount = 0;
                            frequencyNamesList.clear();
                            audioTest();
                        }
                    }else{

                        // At least one mic had no passing tone this pass; the status texts are
                        // updated, keeping any earlier PASS.
                        Log.d(TAG + " " + testName, " enter primarypassCount " + passCount + " , passCountSecondMic " + passCountSecondMic);

                        // A mic that passed in an earlier round stays PASS. Example: round one
                        // passes only mic 1 and round two passes only mic 2, so both texts read
                        // PASS and the check below reports success.
                        if(passCount > 0){
                            additionalInfo = "Mic1Test:PASS";
                        }else{
                            if(!additionalInfo.equalsIgnoreCase("Mic1Test:PASS"))
                                additionalInfo = "Mic1Test:FAIL";
                        }

                        if(passCountSecondMic > 0){
                            additionalInfo2 = "Mic2Test:PASS";
                        }else{
                            if(!additionalInfo2.equalsIgnoreCase("Mic2Test:PASS"))
                                additionalInfo2 = "Mic2Test:FAIL";
                        }

                        Log.d(TAG + " " + testName, " enter additionalInfo " + additionalInfo + " , additionalInfo2 " + additionalInfo2);

                        // Success across rounds: both mics have passed at some point, so code 0 is
                        // sent and the method returns without trying further tones.
                        if(additionalInfo.equalsIgnoreCase("Mic1Test:PASS") && additionalInfo2.equalsIgnoreCase("Mic2Test:PASS")){
                            result.setResultCode(0);
                            result.setTestName(testName);
                            additionalInfo += "," + additionalInfo2;
                            TestResultDiag.setTestAdditionalInfo(additionalInfo);
                            mTestFinishListener.onTestEnd(result);
                            return;
                        }

                        // Reached only when the two status texts are not both PASS; the steps
                        // below move to the next tone or give up.
                        Log.d("AdvancedSpeakerTest", "enter onPlayCompleted() primarymic case resultString Test PASS Succesfully " );

                        // Retry with the next single frequency until all of them have been tried
                        if(freqFailCount == 1){
                            // For steps 1 to 3, audioTest switches to the next tone in the order
                            // 5000, 12000, 8000, 2000, because one pass count is zero here and its
                            // condition therefore holds.
                            frequencyNamesList.clear();
                            audioTest();
                        }else if(freqFailCount == 2){
                            frequencyNamesList.clear();
                            audioTest();
                        }else if(freqFailCount == 3){
                            frequencyNamesList.clear();
                            audioTest();
                        }else if(freqFailCount == 4){

                            // All four single tones have been tried without both mics passing, so
                            // the verdict is failure (code 1).
                            result.setResultCode(1);
                            result.setTestName(testName);

                            if (enableDualMic) {

                                if (passCount > 0) {
                                    additionalInfo = "Mic1Test:PASS";
                                }  else {
                                    if (!additionalInfo.equalsIgnoreCase("Mic1Test:PASS"))
                                        additionalInfo = "Mic1Test:FAIL";
                                }

                                if (passCountSecondMic > 0) {
                                    additionalInfo2 = "Mic2Test:PASS";
                                } else {
                                    if (!additionalInfo2.equalsIgnoreCase("Mic2Test:PASS"))
                                        additionalInfo2 = "Mic2Test:FAIL";
                                }
                            } else {
                                additionalInfo2 = "Mic2Test:NOT_TESTED";
                            }

                            // Sequence position reset, so that a restart below begins again with
                            // 5000.
                            freqFailCount = 0;

                            // The failure result below is sent only when no restart begins
                            // here.
                            if(failRetryCount < 3) {
                                // A restart starts the single-tone order again from 5000 and
                                // returns before any result is sent; after three restarts, the
                                // failure is reported instead.
                                failRetryCount++;
                                frequencyNamesList.clear();
                                audioTest();
                                setTestFinishListener(mTestFinishListener);
                                return;
                            }

                            // Built in a local string, so additionalInfo itself keeps only the
                            // first-mic text.
                            String combinedInfo = additionalInfo + "," + additionalInfo2;

                            Log.d(TAG + " " + testName, "enter onPlayCompleted() primarymic case result.setResultDescription(resultString) " + combinedInfo);

                            TestResultDiag.setTestAdditionalInfo(combinedInfo);

                            mTestFinishListener.onTestEnd(result);


                        }
                    }
                }
            }

        }

        @Override
        public void onPlayStopped() {

        }

        @Override
        public void onError(int errorCode, String errorMessage) {

        }
    };

    /**
     * Starts with an empty frequencyNamesList, so the two init calls add nothing; tones are chosen
     * later by audioTest or setFrequencyNamesList. passFreqConsiderCount is 1.
     */
    public AdvancedAudioTest(Context context, String testName) {
        this.context = context;
        if(enableDualMic) {
            // Dual-mic mode gives the recorder both callbacks and creates one calculator per mic;
            // the single-mic branch creates only the primary calculator.
            dualMicRecorder = new DualMicRecorder(callback, secondMicCallback);
            audioCalculatorSecondMic = new AudioCalculator();
            audioCalculator = new AudioCalculator();
        }else{
            dualMicRecorder = new DualMicRecorder(callback);
            audioCalculator = new AudioCalculator();
        }
        // Speaker routing is fixed here from testName through getAudioInfo; startTest and start
        // build a fresh info with the same rule for each tone.
        audioPlayer = new AudioPlayer(context, getAudioInfo(testName), playerCallback);
        initFrequencyFilesMap();
        initFrequencyQueue();
        // With the default of 1, a single tone passing on either mic satisfies the count check in
        // onPlayCompleted.
        passFreqConsiderCount = 1;
        this.testName = testName;
    }

    /**
     * Takes the tone names up front, so the init calls fill frequencyFilesMap and append those
     * names to the shared queue right away.
     */
    public AdvancedAudioTest(String testName, Context context, List<String> frequencyNamesList, int passFreqConsiderCount) {
        this.context = context;
        // The caller's list is kept, not copied, so the clear and add calls in audioTest also
        // change the list the caller holds.
        this.frequencyNamesList = frequencyNamesList;
        if(enableDualMic) {
            dualMicRecorder = new DualMicRecorder(callback, secondMicCallback);
            audioCalculatorSecondMic = new AudioCalculator();
            audioCalculator = new AudioCalculator();
        }else{
            dualMicRecorder = new DualMicRecorder(callback);
            audioCalculator = new AudioCalculator();
        }
        audioPlayer = new AudioPlayer(context, getAudioInfo(testName), playerCallback);
        initFrequencyFilesMap();
        initFrequencyQueue();
        this.testName = testName;
        this.passFreqConsiderCount = passFreqConsiderCount;
    }

    /**
     * Stops the player and, while a tone is playing, the recorders as well.
     */
    public void stopTestPlay() {
        // Does nothing unless a tone is playing, so calling it between tones or after the end
        // leaves the recorders as they are.
        if(audioPlayer != null){
            if(audioPlayer.isPlaying()) {
                audioPlayer.stopPlay();
                if(enableDualMic) {
                    dualMicRecorder.secondMicStop();
                }
                dualMicRecorder.stop();
            }
        }
    }

    /**
     * enableSpeaker is true only for "SpeakerTest", ignoring case; "ReceiverTest" and every other
     * name give false. The returned object is new on each call.
     */
    private AudioPlayInfo getAudioInfo(String testName){
        AudioPlayInfo audioPlayInfo = new AudioPlayInfo();
        if(testName.equalsIgnoreCase("SpeakerTest")) {
            audioPlayInfo.enableSpeaker = true;
        }else if(testName.equalsIgnoreCase("ReceiverTest")){
            audioPlayInfo.enableSpeaker = false;
        }else {
            audioPlayInfo.enableSpeaker = false;
        }
        return audioPlayInfo;
    }

    /**
     * onPlayCompleted checks this listener for null before sending any result, so it must be set
     * before the pass ends to receive one.
     */
    public void setTestFinishListener(TestListener mTestFinishListener) {
        this.mTestFinishListener = mTestFinishListener;
    }


    // Getter for frequencyNamesList
    public List<String> getFrequencyNamesList() {
        return frequencyNamesList;
    }

    // Getter for passFreqConsiderCount
    public int getPassFreqConsiderCount() {
        return passFreqConsiderCount;
    }

    // Setter for passFreqConsiderCount
    public void setPassFreqConsiderCount(int passFreqConsiderCount) {
        this.passFreqConsiderCount = passFreqConsiderCount;
    }

    /**
     * Replaces the list and adds matching map entries and queue names; existing map entries and
     * queued names are kept.
     */
    public void setFrequencyNamesList(List<String> frequencyNamesList) {
        this.frequencyNamesList = frequencyNamesList;
        initFrequencyFilesMap();
        initFrequencyQueue();
    }

    /**
     * Adds entries for known tone names only; other strings are ignored, and duplicates just
     * replace the same key.
     */
    private void initFrequencyFilesMap() {
        // Use the keys from frequencyNamesList to set up frequencyFilesMap
        for (String frequencyName : frequencyNamesList) {
            // String switch: a null entry in the list would throw here.
            switch (frequencyName) {
                case "2000":
                    frequencyFilesMap.put("2000", R.raw.soundtest_2000hz);
                    break;
                case "5000":
                    frequencyFilesMap.put("5000", R.raw.soundtest_5000hz);
                    break;
                case "8000":
                    frequencyFilesMap.put("8000", R.raw.soundtest_8000hz);
                    break;
                case "12000":
                    frequencyFilesMap.put("12000", R.raw.soundtest_12000hz);
                    break;
            }
        }
    }

    /**
     * Appends each map key not already in the queue, without clearing the queue first. HashMap
     * order, not list order, decides the play order.
     */
    private void initFrequencyQueue() {
        // Use the keys from frequencyFilesMap to initialize the frequencyQueue
        for (Map.Entry<String, Integer> entry : frequencyFilesMap.entrySet()) {
            String frequencyName = entry.getKey();
            // Skips names already queued, so calling this twice with the same map does not queue a
            // tone twice.
            if (frequencyQueue.contains(frequencyName)) {
                continue;
            }
            frequencyQueue.add(frequencyName);
            Log.d(TAG + " " + testName, "enter initFrequencyQueue key " + frequencyName);
            TestLog.d(TAG + " " + testName + " enter initFrequencyQueue key " + frequencyName);
        }
    }

    /**
     * Begins one pass. It rebuilds the map and queue from frequencyNamesList, clears all per-pass
     * counters, buckets, flags and maps, then plays the queue head and starts recording. Later
     * queued tones are started from onPlayCompleted.
     */
    public void startTest() {
        // The queue is appended to, not rebuilt, so names left from an earlier call are still
        // ahead of any new ones.
        initFrequencyFilesMap();
        initFrequencyQueue();

        // primaryorsecondaryMicRecordedPasCount, failRetryCount and freqFailCount are not reset
        // here; they carry over between passes.
        passCount = 0;
        passCountSecondMic = 0;

        avgFrequency = 0;
        avgFrequencySecondMic = 0;
        maxAmplitude = 0;
        maxFrequencyValue = 0;
        resultMap.clear();

        sampleCount = 0;
        sampleCountSecondMic = 0;

        Arrays.fill(detectedFreq2000, 0);
        Arrays.fill(detectedFreq5000, 0);
        Arrays.fill(detectedFreq8000, 0);
        Arrays.fill(detectedFreq12000, 0);
        Arrays.fill(detectedFreq2000Sec, 0);
        Arrays.fill(detectedFreq5000Sec, 0);
        Arrays.fill(detectedFreq8000Sec, 0);
        Arrays.fill(detectedFreq12000Sec, 0);

        detectedFreq2000Count = 0;
        detectedFreq5000Count = 0;
        detectedFreq8000Count = 0;
        detectedFreq12000Count = 0;

        // Reset the counts for secondary mic
        detectedFreq2000SecCount = 0;
        detectedFreq5000SecCount = 0;
        detectedFreq8000SecCount = 0;
        detectedFreq12000SecCount = 0;

        // Resetting the detection status for primary mic
        detectedFreq2000Detected = false;
        detectedFreq5000Detected = false;
        detectedFreq8000Detected = false;
        detectedFreq12000Detected = false;

        // Reset the detection status for secondary mic
        detectedFreq2000SecDetected = false;
        detectedFreq5000SecDetected = false;
        detectedFreq8000SecDetected = false;
        detectedFreq12000SecDetected = false;

        resultMap.clear();
        resultMapSecondMic.clear();
        resultMapPrimaryAndSecondMicCombined.clear();
        // Check if there are frequencies in the queue to test
        if (!frequencyQueue.isEmpty()) {
            // The head is taken before parsing, so a name that is not a number throws
            // NumberFormatException after it has already left the queue.
            String frequencyName = frequencyQueue.remove();

            Log.d(TAG + " " + testName, "enter startTest() player and recorder started with frequencyName: " + frequencyName);
            TestLog.d(TAG + " " + testName + "enter startTest() player and recorder started with frequencyName: " + frequencyName );

            // Parse the frequency from the frequencyName
            actualFrequency = Integer.parseInt(frequencyName);

            // Get the corresponding file from the frequencyFilesMap using frequencyName
            Integer fileId = frequencyFilesMap.get(frequencyName);
            // A queued name without a map entry ends the pass here with nothing playing or
            // recording, so no completion callback follows.
            if (fileId == null) {
                Log.e(TAG, "No file found for frequencyName: " + frequencyName);
                return;
            }

            // Convert the file ID to a URI
            Uri audioFileUri = resourceToUri(context, fileId);
            // resourceToUri builds the URI from the package name, so this null branch is a guard
            // before playback starts.
            if (audioFileUri == null) {
                Log.e(TAG, "Failed to resolve URI for file: " + fileId);
                return;
            }

            // Get audio info and set the URI
            AudioPlayInfo audioInfo = getAudioInfo(testName);
            // A fresh AudioPlayInfo gets the tone's URI for each start; the one passed to the
            // constructor is not reused.
            audioInfo.audioSource = audioFileUri; // Set the URI as the audio source

            // Start the audio player with the frequency name and audio info
            audioPlayer.start(frequencyName, audioInfo);

            // In dual-mic mode the second mic starts before the primary; start does them in the
            // opposite order.
            if(enableDualMic) {
                // Start recording for both microphones
                dualMicRecorder.secondMicStart();
                dualMicRecorder.start();
            }else{
                dualMicRecorder.start();
            }
        } else {
            Log.d(TAG + " " + testName, "frequencyQueue is empty");
            return;
        }
    }


    /**
     * Chooses which single tone to play next from freqFailCount, and is called both to begin the
     * test and from onPlayCompleted to step or restart. Each branch that starts a tone also
     * advances freqFailCount.
     */
    public void audioTest(){
        Log.d(TAG + " " + testName, "failRetryCount: " + failRetryCount);
        Log.d(TAG + " " + testName, "freqFailCount: " + freqFailCount);
        TestLog.d(TAG + " " + testName + " failRetryCount: " + failRetryCount);
        TestLog.d(TAG + " " + testName + " freqFailCount: " + freqFailCount);
        // First step: plays 5000 Hz. Unlike the later steps, it leaves frequencyQueue as it is, so
        // any names already queued stay ahead of "5000".
        if(freqFailCount == 0){

            // Clearing the map and list before adding "5000" leaves it as the only tone startTest
            // maps and queues from the list.
            frequencyFilesMap.clear();
            frequencyNamesList.clear();
            frequencyNamesList.add("5000");

            freqFailCount++;

            startTest();
        } else if (freqFailCount == 1) {
            // Moves on to 12000 if 5000 failed on the primary mic or either mic had no passing
            // tone. When the condition is false, nothing is started. resultMap must already hold
            // "5000", as it does after onPlayCompleted.
            if(resultMap.get("5000").equalsIgnoreCase("FAIL") || passCount == 0 || passCountSecondMic == 0) {
                frequencyQueue.clear();
                frequencyFilesMap.clear();
                frequencyNamesList.clear();
                frequencyNamesList.add("12000");
                freqFailCount++;
                startTest();
            }
        } else if (freqFailCount == 2) {
            // Same step for 12000 failing, moving on to 8000.
            if(resultMap.get("12000").equalsIgnoreCase("FAIL") || passCount == 0 || passCountSecondMic == 0){
                frequencyQueue.clear();
                frequencyNamesList.clear();
                frequencyFilesMap.clear();
                frequencyNamesList.add("8000");
                freqFailCount++;
                startTest();
            }
        } else if (freqFailCount == 3) {
            // Last step: if 8000 failed, 2000 is played and freqFailCount reaches 4, which
            // onPlayCompleted treats as the end of the sequence.
            if(resultMap.get("8000").equalsIgnoreCase("FAIL") || passCount == 0 || passCountSecondMic == 0){
                frequencyQueue.clear();
                frequencyNamesList.clear();
                frequencyFilesMap.clear();
                frequencyNamesList.add("2000");
                freqFailCount++;
                startTest();
            }
        }
    }


    /**
     * Plays one further tone of a multi-tone pass. It resets only the per-tone accumulators;
     * buckets, counts and result maps carry on from startTest.
     */
    private void start(String freqName) {

        // Zeroing sampleCount and sampleCountSecondMic makes the new tone's bucket fill from slot
        // 0.
        avgFrequency = 0;
        avgFrequencySecondMic = 0;
        maxAmplitude = 0;
        maxFrequencyValue = 0;
        sampleCount = 0;
        sampleCountSecondMic = 0;

        Log.d(TAG + " " + testName, "enter startTest() player and recorder started with freqName: " + freqName);
        AudioPlayInfo audioPlayInfo = getAudioInfo(testName);
        // An unknown name is only logged: playback still starts, without an audio source set, and
        // actualFrequency still moves to the new value.
        Integer frequencyFileId = frequencyFilesMap.get(freqName);

        if (frequencyFileId != null) {
            // Convert the resource ID to a URI
            Uri fileUri = resourceToUri(context, frequencyFileId);
            audioPlayInfo.audioSource = fileUri;
        } else {
            Log.e(TAG, "Frequency file not found for: " + freqName);
        }

        // Set before the player and recorders start, so the first buffers are already compared
        // with the new tone's band.
        actualFrequency = Integer.parseInt(freqName);
        audioPlayer.start(freqName, audioPlayInfo);

        // Primary then second mic here; startTest uses the opposite order.
        if (enableDualMic) {
            // Start recording for both microphones
            dualMicRecorder.start();
            dualMicRecorder.secondMicStart();
        }else{
            dualMicRecorder.start();
        }
    }

    // Method to convert a rawResourceId to a URI
    public Uri resourceToUri(Context context, int rawResourceId) {
        if(context.getPackageName() != null)
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResourceId);
        if(context.getPackageName() == null)
            return Uri.parse("android.resource://org.pervacio.wirelessapp/" + rawResourceId);

        return null;
    }

    /**
     * Returns the live map, so the caller sees later changes and any changes made by the caller
     * affect the verdict logic.
     */
    public Map<String, String> getResultMap() {
        return resultMap;
    }

    /**
     * The replaced map is the one onPlayCompleted fills and audioTest reads by tone key.
     */
    public void setResultMap(Map<String, String> resultMap) {
        this.resultMap = resultMap;
    }

    /**
     * Despite the log-style name, this adds the number of nonzero slots in the finished tone's
     * primary bucket to that tone's count, which the PASS/FAIL checks read. An unknown name
     * changes nothing.
     */
    private void logFrequencyDataPrimaryMic(String testName, String frequencyName) {
        Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic =====>  " + testName + " frequencyName " + frequencyName);

        // Count and log the detected samples in the bucket of the given frequency
        switch(frequencyName) {
            case "2000":
                for (int i = 0; i < detectedFreq2000.length; i++) {
                    // A zero slot is treated as empty, which works because an accepted reading is
                    // always near the tone frequency and so is well above zero.
                    if(detectedFreq2000[i] > 0) {
                        detectedFreq2000Count++;
                        Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 2000 bucket freq " + detectedFreq2000[i]);
                    }
                }
                Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 2000 bucket freq detectedFreq2000Count " + detectedFreq2000Count);
                break;

            case "5000":
                for (int i = 0; i < detectedFreq5000.length; i++) {
                    if(detectedFreq5000[i] > 0) {
                        detectedFreq5000Count++;
                        Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 5000 bucket freq " + detectedFreq5000[i]);
                    }
                }
                Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 5000 bucket freq detectedFreq5000Count " + detectedFreq5000Count);
                break;

            case "8000":
                for (int i = 0; i < detectedFreq8000.length; i++) {
                    if(detectedFreq8000[i] > 0) {
                        detectedFreq8000Count++;
                        Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 8000 bucket freq " + detectedFreq8000[i]);
                    }
                }
                Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 8000 bucket freq detectedFreq8000Count " + detectedFreq8000Count);
                break;

            case "12000":
                for (int i = 0; i < detectedFreq12000.length; i++) {
                    if(detectedFreq12000[i] > 0) {
                        detectedFreq12000Count++;
                        Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 12000 bucket freq " + detectedFreq12000[i]);
                    }
                }
                Log.d(TAG, testName + "enter logFrequencyDataPrimaryMic  " + testName + " 12000 bucket freq detectedFreq12000Count " + detectedFreq12000Count);
                break;
        }
    }

    /**
     * Second-mic counterpart of logFrequencyDataPrimaryMic: it adds the nonzero slots of the
     * finished tone's second-mic bucket to its count.
     */
    private void logFrequencyDataSecMic(String testName, String frequencyName) {
        Log.d("RobinTest", "enter logFrequencyDataSecMic =====>  " + testName + " frequencyName " + frequencyName);

        // Count and log the detected samples in the bucket of the given frequency
        switch(frequencyName) {
            case "2000":
                for (int i = 0; i < detectedFreq2000Sec.length; i++) {
                    // Slots hold only readings taken while this tone played, because the
                    // second-mic callback writes to the bucket that matches actualFrequency.
                    if(detectedFreq2000Sec[i] > 0) {
                        detectedFreq2000SecCount++;
                        Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 2000 bucket freq " + detectedFreq2000Sec[i]);
                    }
                }
                Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 2000 bucket freq detectedFreq2000SecCount " + detectedFreq2000SecCount);
                break;

            case "5000":
                for (int i = 0; i < detectedFreq5000Sec.length; i++) {
                    if(detectedFreq5000Sec[i] > 0) {
                        detectedFreq5000SecCount++;
                        Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 5000 bucket freq " + detectedFreq5000Sec[i]);
                    }
                }
                Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 5000 bucket freq detectedFreq5000SecCount " + detectedFreq5000SecCount);
                break;

            case "8000":
                for (int i = 0; i < detectedFreq8000Sec.length; i++) {
                    if(detectedFreq8000Sec[i] > 0) {
                        detectedFreq8000SecCount++;
                        Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 8000 bucket freq " + detectedFreq8000Sec[i]);
                    }
                }
                Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 8000 bucket freq detectedFreq8000SecCount " + detectedFreq8000SecCount);
                break;

            case "12000":
                for (int i = 0; i < detectedFreq12000Sec.length; i++) {
                    if(detectedFreq12000Sec[i] > 0) {
                        detectedFreq12000SecCount++;
                        Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 12000 bucket freq " + detectedFreq12000Sec[i]);
                    }
                }
                Log.d("RobinTest", "enter logFrequencyDataSecMic  " + testName + " 12000 bucket freq detectedFreq12000SecCount " + detectedFreq12000SecCount);
                break;
        }
    }


}
