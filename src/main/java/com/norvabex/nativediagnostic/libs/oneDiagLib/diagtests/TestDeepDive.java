/*
 * Runs a battery drain diagnostic. The constructor lights the camera flash, forces full screen
 * brightness, routes audio to the speaker with the music stream muted, and loops the given video
 * so the device drains, then listens for battery broadcasts. Each broadcast whose level differs
 * from the starting level is stored with the time since the test began. Once the drop exceeds the
 * configured percentage, the load is stopped and the receiver removed. The first and last stored
 * samples are then compared with the times at the same levels in a golden profile parsed from a
 * file, and pass or fail goes to the TestListener the context must implement.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import android.widget.VideoView;

import com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils.BatteryDrainData;
import com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils.BatteryGoldenProfile;
import com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils.ParseGoldenProfileData;
import com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils.Stats;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.models.battery.BatteryDrainTest;

import java.util.ArrayList;
import java.util.List;

public class TestDeepDive {


    public static final String TAG = "TestDeepDive";
    /**
     * Camera opened by flashLightOn for the two device models matched in turnOnFlashforALLDevices;
     * flashLightOff releases it and resets it to null.
     */
    public Camera cam = null;
    /**
     * Camera opened by flashTurnOn on every other device; flashTurnOff releases it.
     */
    public Camera camera = null;
    /**
     * Set true only after a torch path starts the preview; every failure and turn-off path sets it
     * false.
     */
    public boolean flashon = false;
    public Context mcontext;
    Camera.Parameters parameters = null;
    public static BatteryGoldenProfile batteryGoldenProfile;
    /**
     * Drop in battery points that must be exceeded, not merely reached, before the test ends.
     */
    private int KEY_BATT_TEST_PERCENT;


    /**
     * Baseline for both the stop check and the decision of which broadcasts are stored as samples.
     */
    private int batteryStartLevel;
    /**
     * Static, so every instance shares the last level seen by any receiver.
     */
    private static int batteryCurrentLevel;

    /**
     * Samples in arrival order; only the first and last are used to build the result.
     */
    private ArrayList<BatteryDrainData> battConsumptionList = null;

    /**
     * Wall-clock start, so each sample time is milliseconds since construction.
     */
    private long timebeforetest;
    private long batteryDrainTime;
    private VideoView mvideoView;
    private String goldenprofilefile_path;


    private TestListener testListener;

    public TestDeepDive(Context context, int KEY_BATT_TEST_PERCENT1, VideoView videoView, String goldenfilePath) {

        mcontext = context;

        // The load is switched on before the baseline is read, so the start level is taken with
        // flash, brightness and audio already applied.
        turnOnFlashforALLDevices();
        setMaxBrightness(mcontext);
        setMaxAudioVolume(mcontext);

        //initialize battery drain %
        KEY_BATT_TEST_PERCENT = KEY_BATT_TEST_PERCENT1;
        batteryStartLevel = getBatteryLevel();
        // The context must implement TestListener, otherwise this cast throws ClassCastException
        // after the device settings have already been changed.
        testListener = (TestListener) context;
        AppUtils.printLog(TAG, "batteryStartLevel:" + batteryStartLevel,
                null,
                Log.INFO);
        showToast("batteryStartLevel:" + batteryStartLevel, context);
        battConsumptionList = new ArrayList<BatteryDrainData>();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state to the
        // receiver at once; that first call normally sees the start level and stores nothing.
        registerBatteryReceiver(mcontext);


        //play video in loop once prepared
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the video is prepared and loops until the receiver or
                // stopTest stops it.
                mp.start();
                mp.setLooping(true);
            }
        });

        mvideoView = videoView;

        timebeforetest = System.currentTimeMillis();
        goldenprofilefile_path = goldenfilePath;

    }

    //BatteryChangedReciever class, to accept and handle battery changed event
    private BroadcastReceiver batteryChangedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryIntent) {

            // Raw EXTRA_LEVEL, read as a percentage without dividing by EXTRA_SCALE; -1 if the
            // extra is absent.
            batteryCurrentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);


            long timeaftertest = System.currentTimeMillis();
            // Broadcasts also arrive for voltage or temperature changes, so the same level can be
            // stored several times with later times.
            batteryDrainTime = timeaftertest - timebeforetest;

            saveConsumpProfileData(batteryCurrentLevel, batteryDrainTime);

            showToast("batteryCurrentLevel:" + batteryCurrentLevel, context);
            AppUtils.printLog(TAG, "batteryCurrentLevel" + batteryCurrentLevel, null,
                    Log.DEBUG);
            // Example: start 100 and threshold 10 ends the test at level 89 (drop 11), not at 90
            // (drop 10).
            if ((batteryStartLevel - batteryCurrentLevel) > KEY_BATT_TEST_PERCENT)//battery percentage parameter
            {
                AppUtils.printLog(TAG, "battery Level reached.",
                        null,
                        Log.DEBUG);
                showToast("battery Level reached:", context);
                if (mvideoView != null && mvideoView.isPlaying()) {
                    mvideoView.stopPlayback();
                }
                //turn off flash of device
                turnOffFlashforALLDevices();
                // Removing the receiver here freezes the sample list; a later stopTest then gets
                // IllegalArgumentException and ignores it.
                unregisterBatteryReceiver(mcontext);
                prepareGoldenprofiledata();

            }

        }
    };


    private void registerBatteryReceiver(Context context) {
        context.registerReceiver(this.batteryChangedReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryReceiver(Context context) {
        context.unregisterReceiver(this.batteryChangedReciever);
    }

    /**
     * Ends a test that is left before the battery drops past the threshold: the video stops, the
     * flash camera is released and battery broadcasts are no longer received. No result is
     * reported.
     */
    public void stopTest() {
        if (mvideoView != null && mvideoView.isPlaying()) {
            mvideoView.stopPlayback();
        }
        turnOffFlashforALLDevices();
        try {
            unregisterBatteryReceiver(mcontext);
        } catch (IllegalArgumentException e) {
            // Already unregistered once the battery level was reached.
        }
    }


    private void prepareGoldenprofiledata()
    {
        // With no stored samples nothing is reported and onTestEnd is never called.
        if(!battConsumptionList.isEmpty()) {
            BatteryDrainData firstdata = battConsumptionList.get(0);
            BatteryDrainData lastdata = battConsumptionList.get(battConsumptionList.size()-1);

            int startLevel = firstdata.getBattLevel();
            int endLevel = lastdata.getBattLevel();
            long startTime = firstdata.getTimeInMs();
            long endTime = lastdata.getTimeInMs();

            AppUtils.printLog(TAG, "startLevel:" + startLevel, null,
                    Log.INFO);
            AppUtils.printLog(TAG, "endLevel:" + endLevel, null,
                    Log.INFO);
            AppUtils.printLog(TAG, "startTime:" + startTime, null,
                    Log.INFO);
            AppUtils.printLog(TAG, "endTime:" + endTime, null,
                    Log.INFO);


            BatteryDrainTest results = new BatteryDrainTest();
            results.startBatteryLevel = startLevel;
            results.endBatteryLevel = endLevel;
            // Measured between the first and last samples, not from the test start; e.g. first
            // sample 95 at 120000 ms and last 89 at 900000 ms gives 780000.
            results.drainTimeInMs = (endTime - startTime);

            showToast("Starting Gloden Profile:", mcontext );

            ParseGoldenProfileData GoldenProfileData = new ParseGoldenProfileData(mcontext,goldenprofilefile_path);
            BatteryGoldenProfile deepdiveObj = GoldenProfileData.prepareGolderProfileObjectFromXML();

            if(deepdiveObj != null) {
                showToast("Golden profile output not null:", mcontext );
                //performed perf and grade rank
                getResults(deepdiveObj, results);
            } else {
                // An unreadable or missing golden profile is reported as a failure, result code 1.
                TestResultDiag testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testListener.onTestEnd(testResultDiag);
            }
        }

    }

    /**
     * Finds the golden profile's time at the measured start level and at the end level, takes
     * their difference as the reference duration, and reports pass or fail through the listener.
     */
    private void getResults(BatteryGoldenProfile deepdiveObj, BatteryDrainTest results )
    {
        List<?> StatsList = deepdiveObj.getStatsList();
        long startTime = 0;
        long endTime = 0;
        for(int i = 0; i <StatsList.size(); i++) {
            Stats iStats = (Stats) StatsList.get(i);
            // Zero marks a time as not yet found, so only the first matching entry counts, and a
            // profile entry whose time is 0 is passed over.
            if (iStats != null && iStats.getBattery() == results.startBatteryLevel && startTime == 0) {
                startTime = iStats.getTime();
            }
            if (iStats.getBattery() == results.endBatteryLevel &&
                    endTime == 0) {
                endTime = iStats.getTime();
            }
            // Stops once both levels are found; a level absent from the profile leaves its time at
            // 0, which skews the reference duration.
            if(startTime > 0 && endTime > 0)
            {
                break;
            }
        }

        showToast("Performed getresults",  mcontext );
        String selectedRank = getBatteryStatusByRangeReference((endTime - startTime), results);
        showToast("Completed Test results." + selectedRank,  mcontext );
        TestResultDiag testResultDiag = new TestResultDiag();
        // result code 0 = pass, 1 = fail
        if (selectedRank.equalsIgnoreCase("Pass")) {
            testResultDiag.setResultCode(0);
        } else {
            testResultDiag.setResultCode(1);
        }
        testListener.onTestEnd(testResultDiag);


    }


    private String getBatteryStatusByRangeReference(long golden_TimeDuration,BatteryDrainTest results) {
        String result = "fail";
        double mDrainPercentage;
        // The range is chosen by the midpoint of the start and end levels, e.g. 95 and 84 give
        // 89.5, which falls in 81-90.
        double averageLevel = ((double) results.startBatteryLevel + results.endBatteryLevel) / 2.0;
        // Battery level range = minimum drain time as percentage of the golden profile duration
        String BatteryGoldenRefString = "11-20=73,21-30=73,31-40=73,41-50=73,51-60=73,61-70=73,71-80=73,81-90=73,91-100=73";
        // Each entry reads low-high=minimum percentage; every range currently demands 73.
        String[] refBatteryRangeList = BatteryGoldenRefString.split("\\,");
        long drain_TimeDuration = 0;

        drain_TimeDuration = results.drainTimeInMs;

        // Device drain time as a percentage of the golden duration, e.g. 600000 ms against 750000
        // ms gives 80. A golden duration of 0 gives infinity, which passes any threshold, or NaN
        // when drain is also 0, which passes none.
        mDrainPercentage = (drain_TimeDuration * 100.0) / (double) (golden_TimeDuration);

        try {
            String[] batteryPercentages = null;
            showToast("Entered in range values.", mcontext);
            // The range that holds the average level decides.
            for (String refBatteryRange : refBatteryRangeList) {

                String[] batteryRangeParts = refBatteryRange.trim().split("\\=");


                batteryPercentages = batteryRangeParts[0].split("\\-");
                int start_batt = Integer.parseInt(batteryPercentages[0]);
                int end_batt = Integer.parseInt(batteryPercentages[1]);
                int time_duration = Integer.parseInt(batteryRangeParts[1]);

                // Bounds are inclusive whole numbers while the average can end in .5, so averages
                // such as 20.5, or anything below 11, match no range and stay fail. Ranges do not
                // overlap, so at most one can match.
                if(averageLevel >= start_batt &&
                        averageLevel <= end_batt &&
                        mDrainPercentage >= time_duration)
                {
                    result = "Pass";
                }
            }

        } catch (Exception e) {
            // Any malformed entry makes the whole check fail, even if an earlier range had
            // matched.
            showToast("Exception in range values.", mcontext);
            result = "fail";
        }
        return result;
    }

    private void saveConsumpProfileData(int batteryCurrentLevel, long timeafterTest) {

        // Levels equal to the baseline are dropped, so the first sample marks the first observed
        // drop.
        if (batteryStartLevel != batteryCurrentLevel) {
            battConsumptionList.add(new BatteryDrainData(batteryCurrentLevel, timeafterTest));
        }
    }


    public void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    public int getBatteryLevel() {
        int rawlevel = -1;
        Intent intent = null;
        try {
            // With a null receiver, registerReceiver only returns the current sticky battery
            // intent and registers nothing.
            intent = mcontext.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) {
                // 0 is returned when no intent is available or the query throws; -1 when the level
                // extra is absent.
                return 0;
            }
            rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return rawlevel;

    }


    private void turnOnFlashforALLDevices() {

        // && binds tighter than ||, so this matches either of two manufacturer-and-model pairs;
        // those use the cam path, all others the camera path.
        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.MODEL.equalsIgnoreCase("GT-S7562"))
                || android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && android.os.Build.MODEL.equalsIgnoreCase("DROIDX")) {

            flashLightOn();
        } else {
            flashTurnOn();
        }
    }

    private void turnOffFlashforALLDevices() {

        // Same test as turnOnFlashforALLDevices, so the camera field that was opened is the one
        // released.
        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && android.os.Build.MODEL.equalsIgnoreCase("GT-S7562"))
                || android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")
                && android.os.Build.MODEL.equalsIgnoreCase("DROIDX")) {

            flashLightOff();
        } else {
            flashTurnOff();
        }
    }


    /*
     * Sets the brightness to maximum.
     */
    private static void setMaxBrightness(Context context) {
        ContentResolver cResolver = context.getApplicationContext()
                .getContentResolver();
        // to handle the auto brightness:
        Settings.System.putInt(cResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // set the current window brightness:
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                255);
    }

    /*
     * Switches audio to the speaker in normal mode and mutes the music stream.
     */
    public static void setMaxAudioVolume(Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Normal mode.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Turn on speaker.
        audioManager.setSpeakerphoneOn(true);
        // Query max volume of music stream.
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Set music stream volume to zero.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
                0);
    }

    /**
     * Torch on via camera preview for devices that need this path.
     */
    private void flashLightOn() {

        try {
            if (mcontext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                // Opens the first back-facing camera; failure to open is caught below and leaves
                // flashon false.
                cam = Camera.open();
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
                // Torch mode takes effect only while the preview runs, so the camera stays open
                // until flashLightOff.
                cam.startPreview();
                flashon = true;
            } else {
                flashon = false;
            }
        } catch (Exception e) {
            flashon = false;
            e.printStackTrace();
        }

    }

    private void flashLightOff() {
        try {
            if (mcontext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                // Release happens only if flashLightOn opened a camera; flashon is cleared either
                // way on this branch.
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                    flashon = false;
                }
            } else {
                flashon = false;
            }
        } catch (Exception e) {
            flashon = false;
            e.printStackTrace();
        }

    }

    public void flashTurnOn() {
        try {
            if (mcontext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                camera = Camera.open();
                parameters = camera.getParameters();
                // getFlashOnParameter reads from the camera field, so the camera must already be
                // open here.
                parameters.setFlashMode(getFlashOnParameter());
                camera.setParameters(parameters);

                if (Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")
                        && Build.MODEL.equalsIgnoreCase("ST25i")) {
                    AppUtils.printLog(TAG, "blank!!!!!!!!",
                            null,
                            Log.DEBUG);
                } else {
                    // A SurfaceTexture gives the preview a target without any visible view; the
                    // one listed model starts its preview without one.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                }
                camera.startPreview();
                // Triggers a focus cycle only; the callback ignores the outcome.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success,
                                            Camera camera) {

                    }
                });

                flashon = true;
            } else {
                flashon = false;

            }
        } catch (Exception e) {
            flashon = false;

            AppUtils.printLog(TAG, "Exception :", e,
                    Log.ERROR);
        }
    }

    /**
     * Prefers torch, then on, then auto. With none supported, the RuntimeException, or a null list
     * from getSupportedFlashModes, is caught in flashTurnOn and leaves flashon false.
     */
    private String getFlashOnParameter() {
        Camera.Parameters param = camera.getParameters();
        String value = null;
        List<String> flashModes = param.getSupportedFlashModes();
        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            value = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            value = Camera.Parameters.FLASH_MODE_ON;
        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            value = Camera.Parameters.FLASH_MODE_AUTO;
        } else {
            throw new RuntimeException();
        }
        return value;
    }

    private void flashTurnOff() {
        try {
            if (mcontext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH)) {
                // On a device without flash feature flashon is left unchanged; otherwise it ends
                // false whether or not a camera was open.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    flashon = false;
                } else {
                    flashon = false;
                }
            }
        } catch (Exception e) {
            flashon = false;
            AppUtils.printLog(TAG, "Exception :", e,
                    Log.ERROR);
        }
    }

}
