/*
 * Tests the vibration motor by recording audio while it vibrates, twice, and checking that the two
 * recordings share a dominant frequency. startTest starts vibration and then recording, and the
 * recorder callback stores one truncated frequency per audio buffer in freqBucket or freqBucket2,
 * chosen by iteration. When vibration completes, onVibrateCompleted stops recording and bins pass
 * one, then starts pass two. After pass two it matches the two passes' frequency maps, retries
 * with 20 Hz bins if nothing matched, and reports PASS or FAIL to the TestListener. On FAIL it
 * re-runs the second pass up to three times. iteration, both buckets, both maps, matchingCount and
 * testCompleted are shared between these callbacks.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.vibrate;

import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio.Callback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.AudioCalculator;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.Bucketing;
import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.Recorder;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdvancedVibratorTest {

    Context context;

    private static final String TAG = "AdvancedVibratorTest";
    /**
     * Sizes both bucket arrays; each recorder buffer takes one slot, so one pass holds at most 400
     * buffers.
     */
    private static final int MAX_SAMPLES_COUNT = 400;

    private Recorder recorder;
    private AudioCalculator audioCalculator;

    TestVibration testVibration;

    /**
     * Write index into the current pass's bucket, reset by startTest; actualSampleCount counts the
     * same buffers but is only logged through sampleCount's twin and never read.
     */
    int sampleCount = 0;
    int actualSampleCount = 0;
    int passCount = 0;
    /**
     * Selects which bucket the audio callback fills and which branch onVibrateCompleted runs; it
     * moves from 1 to 2 once and is never set back.
     */
    int iteration = 1;
    /**
     * Hold integer-truncated frequencies from pass one and pass two; onVibrateCompleted replaces
     * each array with the result of Bucketing's rounding.
     */
    int freqBucket[] = new int[MAX_SAMPLES_COUNT];
    int freqBucket2[] = new int[MAX_SAMPLES_COUNT];

    /**
     * Counts bins found in both passes that are at least minFrequencyToDetect (100) and have a
     * value of at least minSampleCount; one such bin (minMatchingCountThreshold) gives PASS.
     */
    int matchingCount = 0;
    int minMatchingCountThreshold = 1;
    int minFrequencyToDetect = 100  ;

    /**
     * Keys present in both passes' maps, each keeping the first pass's value.
     */
    Map<Integer, Integer> commonMatchedFrequencyMapGrouped = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> firstIterationMapInt, secondIterationMapInt;
    private TestListener mTestFinishListener;
    private boolean testCompleted = false;
    private int minSampleCount =1;
    /**
     * Caps the number of restarts after FAIL at three.
     */
    int failRetryCount = 0;
    String testName;
    private String testType;


    public AdvancedVibratorTest(Context context , String testName) {
        // callback and vibratorCallback are field initializers, which run before this body, so
        // both are already set when handed over here.
        this.testVibration = new TestVibration(context , vibratorCallback , true);
        this.recorder = new Recorder(callback);
        this.audioCalculator = new AudioCalculator();
        this.testName = testName;
    }

    public AdvancedVibratorTest(Context context , String testName , boolean hapticFeedbackEnabled) {
        // Same wiring as the two-argument constructor, except that the haptic flag comes from the
        // caller instead of being true.
        this.testVibration = new TestVibration(context , vibratorCallback , hapticFeedbackEnabled);
        this.recorder = new Recorder(callback);
        this.audioCalculator = new AudioCalculator();
        this.testName = testName;
    }




    public void setTestFinishListener(TestListener mTestFinishListener) {
        this.mTestFinishListener = mTestFinishListener;
    }


    /**
     * Resets the per-pass counters and the second bucket, plus the first bucket on the first pass,
     * then starts vibration before recording.
     * iteration is left unchanged, so the caller decides which bucket the next pass fills.
     */
    public void startTest() {
        passCount = 0 ;
        sampleCount = 0 ;
        actualSampleCount = 0;
        if (iteration == 1) {
            Arrays.fill(freqBucket, 0);
        }
        Arrays.fill(freqBucket2, 0);
        testVibration.startVibration();
        this.recorder.start();
        Log.d(TAG, "enter startTest() player and recorder started ");
    }

    private Callback callback = new Callback() {
        @Override
        public void onBufferAvailable(byte[] buffer) {
            // One frequency is kept per buffer; the amplitude is computed only for the log line.
            audioCalculator.setBytes(buffer);
            int amplitude = audioCalculator.getAmplitude();
            double freq = audioCalculator.getFrequency();
            String amp = String.valueOf(amplitude);
            String hz = String.valueOf(freq);
            actualSampleCount ++ ;
            // For any iteration other than 1 or 2 the value is dropped, but sampleCount still
            // advances.
            if(iteration == 1){
                 freqBucket[sampleCount] = (int) freq;
            }
            else if(iteration == 2){
                 freqBucket2[sampleCount] = (int) freq;
            }
            sampleCount++;
            Log.d(TAG, "onBufferAvailable " + iteration + " if case hz  " + hz + " amp " + amp + " sampleCount " + sampleCount);
        }

    };
    private VibratorCallback vibratorCallback = new VibratorCallback() {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onVibrationStarted() {

        }

        @Override
        public void onVibrationStopped() {

        }

        @Override
        public void onVibrateCompleted() {
            // Recording stops first, so no buffer lands in a bucket while it is being binned
            // below.
            recorder.stop();
            Log.d(TAG, "enter AdvancedVibratorTestNew onVibrateCompleted() iteration " + iteration );
            if (iteration == 1) {
                // The rounded array replaces the raw one, so pass one stays in this form for the
                // comparison after pass two and for every retry.
                freqBucket = Bucketing.getListRoundedBy10(freqBucket);
                firstIterationMapInt = Bucketing.getCommonFrequency(freqBucket);
                firstIterationMapInt = Bucketing.sortByValue(firstIterationMapInt);
                try {
                    // Short pause before the second recording pass
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Raising iteration before startTest makes startTest keep freqBucket, clear only
                // freqBucket2, and makes the audio callback write into freqBucket2.
                iteration++;
                startTest();
            } else if (iteration == 2) {
                freqBucket2 = Bucketing.getListRoundedBy10(freqBucket2);
                secondIterationMapInt = Bucketing.getCommonFrequency(freqBucket2);
                secondIterationMapInt = Bucketing.sortByValue(secondIterationMapInt);

                for (Map.Entry<Integer, Integer> entry : firstIterationMapInt.entrySet()) {
                    Log.d(TAG, "--firstIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue());
                }
                for (Map.Entry<Integer, Integer> entry : secondIterationMapInt.entrySet()) {
                    Log.d(TAG, "--secondIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue());
                }

                // Intersection by key. Example: pass one {120:30, 60:8} and pass two {120:12,
                // 240:5} give the common map {120:30}.
                for (Map.Entry<Integer, Integer> entry : firstIterationMapInt.entrySet()) {
                    Log.d(TAG, "***firstIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue() + " ***secondIterationMapInt.get(entry.getKey()) " + String.valueOf(secondIterationMapInt.get(entry.getKey())));
                    if (secondIterationMapInt.containsKey(entry.getKey())) {
                        commonMatchedFrequencyMapGrouped.put(entry.getKey(), entry.getValue());
                    }
                }


                for (Map.Entry<Integer, Integer> entry : commonMatchedFrequencyMapGrouped.entrySet()) {
                    Log.d(TAG, "commonMatchedFrequencyMapGrouped Key " + entry.getKey() + ", value: " + entry.getValue() + " commonMatchedFrequencyMapGrouped size " + commonMatchedFrequencyMapGrouped.size());
                    // In the example above, 120 is at least 100 and 30 is at least 1, so
                    // matchingCount becomes 1; a shared key of 60 would be skipped as below 100.
                    if (entry.getKey() >= minFrequencyToDetect && entry.getValue() >= minSampleCount) {
                        matchingCount++;
                    }
                }
                Log.d(TAG, "Matching count " + matchingCount);
                if (matchingCount < minMatchingCountThreshold) {
                      // Retry the match with coarser (20 Hz) buckets
                      commonMatchedFrequencyMapGrouped.clear();
                      // The map and the count are reset so that only matches found in the coarser
                      // bins decide the result; both stored buckets are re-binned from their
                      // already-rounded values.
                      matchingCount = 0;
                      freqBucket = Bucketing.getListRoundedBy20(freqBucket);
                      firstIterationMapInt = Bucketing.getCommonFrequency(freqBucket);
                      firstIterationMapInt = Bucketing.sortByValue(firstIterationMapInt);
                      freqBucket2 = Bucketing.getListRoundedBy20(freqBucket2);
                      secondIterationMapInt = Bucketing.getCommonFrequency(freqBucket2);
                      secondIterationMapInt = Bucketing.sortByValue(secondIterationMapInt);
                      for (Map.Entry<Integer, Integer> entry : firstIterationMapInt.entrySet()) {
                            Log.d(TAG, "2nd level filter--firstIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue());
                      }
                      for (Map.Entry<Integer, Integer> entry : secondIterationMapInt.entrySet()) {
                            Log.d(TAG, "2nd level filter--secondIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue());
                      }

                      for (Map.Entry<Integer, Integer> entry : firstIterationMapInt.entrySet()) {
                         Log.d(TAG, "2nd level filter firstIterationMapInt Key " + entry.getKey() + ", value: " + entry.getValue() + " secondIterationMapInt.get(entry.getKey()) " + String.valueOf(secondIterationMapInt.get(entry.getKey())));
                         if (secondIterationMapInt.containsKey(entry.getKey())) {
                            commonMatchedFrequencyMapGrouped.put(entry.getKey(), entry.getValue());
                         }
                      }
                      for (Map.Entry<Integer, Integer> entry : commonMatchedFrequencyMapGrouped.entrySet()) {
                         Log.d(TAG, "2nd level filter commonMatchedFrequencyMapGrouped Key " + entry.getKey() + ", value: " + entry.getValue() + " commonMatchedFrequencyMapGrouped size " + commonMatchedFrequencyMapGrouped.size());
                         if (entry.getKey() >= minFrequencyToDetect && entry.getValue() >= minSampleCount) {
                            matchingCount++;
                          }
                        }
                 }
                 Log.d(TAG, "2nd level filter Matching count " + matchingCount);
                 // Only the second-pass branch sets this flag, so after pass one control falls
                 // through the check below without reporting.
                 testCompleted = true;

            }
            // With no listener set, the result is computed but never delivered.
            if (testCompleted && mTestFinishListener != null) {
                String result = "";
                if (matchingCount >= minMatchingCountThreshold) {
                    result = "PASS";
                } else {
                    result = "FAIL";
                }

                TestResultDiag diagTestResult = new TestResultDiag();

                if (result.equalsIgnoreCase("PASS")) {
                    diagTestResult.setResultCode(0);
                    String passString = "";
                    // Builds comma-joined "key:value" pairs with no trailing comma, for example
                    // "120:30,240:5"; the order follows HashMap iteration.
                    if (commonMatchedFrequencyMapGrouped.size() != 0) {
                        int count = 0;
                        for (Map.Entry<Integer, Integer> entry : commonMatchedFrequencyMapGrouped.entrySet()) {
                            if (count < commonMatchedFrequencyMapGrouped.size() - 1) {
                                passString = passString + entry.getKey() + ":" + entry.getValue() + ",";
                            } else {
                                passString = passString + entry.getKey() + ":" + entry.getValue();
                            }
                            count++;
                            Log.d(TAG, "Final Matched Frequency Map  Key " + entry.getKey() + ", value: " + entry.getValue());
                        }
                    }
                    diagTestResult.setTestName(testName);
                    diagTestResult.setResultDescription(passString);
                    mTestFinishListener.onTestEnd(diagTestResult);
                    // Returning here keeps the PASS path out of the failure handling below.
                    return;

                } else if (result.equalsIgnoreCase("FAIL") && (failRetryCount < 3)) {
                    failRetryCount++;
                    startTest();
                    setTestFinishListener(mTestFinishListener);
                    return;

                } else {
                    // Reached on FAIL once three retries are used up, and on any result that is
                    // neither PASS nor FAIL.
                    diagTestResult.setResultCode(1);
                }


                // Same "key:value" format as the PASS description; it stays empty when no bin was
                // common to both passes.
                String failString = "";
                if (commonMatchedFrequencyMapGrouped.size() != 0) {
                    int count = 0;
                    for (Map.Entry<Integer, Integer> entry : commonMatchedFrequencyMapGrouped.entrySet()) {
                        if (count < commonMatchedFrequencyMapGrouped.size() - 1) {
                            failString = failString + entry.getKey() + ":" + entry.getValue() + ",";
                        } else {
                            failString = failString + entry.getKey() + ":" + entry.getValue();
                        }
                        count++;
                        Log.d(TAG, "Final Matched Frequency Map  Key " + entry.getKey() + ", value: " + entry.getValue());
                    }

                } else {
                        Log.d(TAG, "Final Matched Frequency Map is empty");
                }
                diagTestResult.setTestName(testName);
                diagTestResult.setResultDescription(failString);
                mTestFinishListener.onTestEnd(diagTestResult);
            }
        }

        // Errors reported by TestVibration are ignored here and do not produce a result.
        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    };

}
