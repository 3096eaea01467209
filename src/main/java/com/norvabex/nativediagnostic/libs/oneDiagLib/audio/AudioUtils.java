/*
 * Saves, changes and restores a device's sound-related state around audio tests, and checks
 * do-not-disturb access. Manner and public mode flags and their saved original volumes are read
 * into SparseArrays whose Pair values carry the number and a tag naming where it was found:
 * "system", "global" or "broadcast". The matching setters write each value back only to that same
 * place, so a map returned by a getter is the expected input to its setter. The manner-mode getter
 * also stores initialMannerModeState, which the setter later reads to decide whether a change
 * broadcast is needed. Interruption filter, all-sound-off and ringer helpers, a permission screen
 * launcher, a model list check and a locale-dependent map of raw audio resource URIs complete the
 * set.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.norvabex.nativediagnostic.Global.ORUPERMISSIONCODES;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils.VersionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static helpers and static state, so the two mutable static fields below are shared by
 * every caller in the process.
 */
public class AudioUtils {
    /**
     * Log tag used by most methods here; getDeviceRingerMode, getAudiosUriMap and
     * isNotificationPolicyAccessPermissionGranted log under their own tags instead.
     */
    public static final String TAG = "org.pervacio.onediag";
    /**
     * Model names that grantedModelForDND compares against Build.MODEL. It starts empty, so
     * nothing matches until a caller assigns a list, and assigning null makes grantedModelForDND
     * throw.
     */
    public static String[] dndSettingsNotSupportedDevicesArray = new String[]{};
    /**
     * Set only when the manner-mode getter falls back to isFjMannerMode. The setter sends the off
     * broadcast only if this is true, so the getter must run before the setter for that branch to
     * fire.
     */
    public static boolean initialMannerModeState = false;

    // Key 1 holds the manner state, key 2 the public mode
    public static SparseArray<Pair<Integer, String>> getMannerModeForFujitsu(Context context) {
        // Each lookup tries the system table first and the global table second, with -1 as the
        // absent sentinel passed as the getInt default. A key found nowhere leaves its slot out of
        // the map, so callers must null-check get(1) and get(2).
        SparseArray<Pair<Integer, String>> manner_mode = new SparseArray<Pair<Integer, String>>();
        ContentResolver cr = context.getContentResolver();
        int value;
        value = Settings.System.getInt(cr, "manner_state", -1);
        if (value != -1) {
            manner_mode.put(1, new Pair<Integer, String>(value, "system"));
            AppUtils.printLog(TAG, "manner_state key found in system table", null, Log.DEBUG);
        } else {
            // The global table exists only from Jelly Bean MR1. Below that, value is still -1 from
            // the system read, so the flow drops through to the reflective query.
            if (VersionUtils.hasJellybeanMR1()) {
                value = Settings.Global.getInt(cr, "manner_state", -1);
            }
            if (value != -1) {
                manner_mode.put(1, new Pair<Integer, String>(value, "global"));
                AppUtils.printLog(TAG, "manner_state key found in global table", null, Log.DEBUG);
            } else {
                // Last resort is to ask AudioManager directly through reflection and tag the
                // result "broadcast", which the setter handles by sending a broadcast instead of
                // writing a setting. If the method is absent or fails, key 1 is simply left out of
                // the map.
                try {
                    initialMannerModeState = isFjMannerMode();
                    value = initialMannerModeState ? 1 : 0;
                    manner_mode.put(1, new Pair<Integer, String>(value, "broadcast"));
                    AppUtils.printLog(TAG, "manner_state by isFjMannerMode ", null, Log.DEBUG);
                } catch (Exception e) {
                    AppUtils.printLog(TAG, "manner_state key not found ", null, Log.DEBUG);
                    e.printStackTrace();
                }

            }
        }
        // value is reused here. public_mode has no reflective fallback, so key 2 is absent when
        // neither table holds it.
        value = Settings.System.getInt(cr, "public_mode", -1);
        if (value != -1) {
            manner_mode.put(2, new Pair<Integer, String>(value, "system"));
            AppUtils.printLog(TAG, "public_mode key found in system table", null, Log.DEBUG);
        } else {
            if (VersionUtils.hasJellybeanMR1()) {
                value = Settings.Global.getInt(cr, "public_mode", -1);
                if (value != -1) {
                    manner_mode.put(2, new Pair<Integer, String>(value, "global"));
                    AppUtils.printLog(TAG, "public_mode key found in global table", null, Log.DEBUG);
                } else {
                    AppUtils.printLog(TAG, "public_mode key not found", null, Log.DEBUG);
                }
            } else {
                AppUtils.printLog(TAG, "public_mode key not found", null, Log.DEBUG);
            }
        }
        return manner_mode;
    }

    /**
     * Writes each saved pair back to the table named by its tag. A "system" value is written only
     * below Marshmallow, and a "global" value only from Jelly Bean MR1 with WRITE_SECURE_SETTINGS
     * granted. Any pair that meets neither rule is skipped without a log or error, and null or
     * empty input does nothing.
     */
    public static void setMannerModeForFujitsu(Context context, SparseArray<Pair<Integer, String>> manner_mode) {
        if (manner_mode != null && manner_mode.size() != 0) {
            ContentResolver cr = context.getContentResolver();
            int value;
            String type;
            Pair<Integer, String> val = manner_mode
                    .get(1);

            if (val != null) {
                value = val.first;
                type = val.second;
                // We do not have Write access Permission on Marshmallow
                if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                    Settings.System.putInt(cr, "manner_state", value);
                } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                        AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                    Settings.Global.putInt(cr, "manner_state", value);
                } else if (type.equals("broadcast") && value == 0 && initialMannerModeState) {
                    sendMannerChangeBroadcast(context, false);
                    AppUtils.printLog(TAG, "just need to send broadcast :", null, Log.DEBUG);
                }

            }
            val = manner_mode.get(2);
            if (val != null) {
                value = val.first;
                type = val.second;
                // public_mode follows the same version and permission checks as manner_state.
                if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                    Settings.System.putInt(cr, "public_mode", value);
                } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                        AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                    Settings.Global.putInt(cr, "public_mode", value);
                }
            }
        }
    }

    /**
     * Builds a copy of the saved map with every present value replaced by 0 and the same source
     * tag, then hands it to the setter. The mode is cleared in the place it was read from, and the
     * caller's map keeps the originals for restoring later. manner_mode must not be null, because
     * unlike the setter this method reads it without a check.
     */
    public static void disableMannerModeForFujitsu(Context context, SparseArray<Pair<Integer, String>> manner_mode) {
        SparseArray<Pair<Integer, String>> newMannerModeSetting = new SparseArray<Pair<Integer, String>>();
        Pair<Integer, String> val = manner_mode.get(1);
        if (val != null) {
            newMannerModeSetting.put(1, new Pair<Integer, String>
                    (0, val.second));
        }
        val = manner_mode.get(2);
        if (val != null) {
            newMannerModeSetting.put(2, new Pair<Integer, String>
                    (0, val.second));
        }
        setMannerModeForFujitsu(context, newMannerModeSetting);
    }

    // Keys: 1 ring, 2 music, 3 alarm, 4 notification
    public static SparseArray<Pair<Integer, String>> getMannerModeVolume(Context context) {
        // Uses the same lookup order as the manner-mode getter for four keys: the system table,
        // then the global table from Jelly Bean MR1. There is no reflective fallback, so each
        // missing key just leaves its slot empty. Found and missing keys are both logged at error
        // level.
        SparseArray<Pair<Integer, String>> manner_mode_volume = new SparseArray<Pair<Integer, String>>();
        ContentResolver cr = context.getContentResolver();
        int ringvolume = Settings.System.getInt(cr, "manner_orig_volume_ring", -1);
        if (ringvolume != -1) {
            manner_mode_volume.put(1, new Pair<Integer, String>(ringvolume, "system"));
            AppUtils.printLog(TAG, "manner_orig_volume_ring key found in system table :" + ringvolume, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            ringvolume = Settings.Global.getInt(cr, "manner_orig_volume_ring", -1);
            if (ringvolume != -1) {
                manner_mode_volume.put(1, new Pair<Integer, String>(ringvolume, "global"));
                AppUtils.printLog(TAG, "manner_orig_volume_ring key found in global table :" + ringvolume, null, Log.ERROR);
            } else {
                AppUtils.printLog(TAG, "manner_orig_volume_ring key not found", null, Log.ERROR);
            }
        } else {
            AppUtils.printLog(TAG, "manner_orig_volume_ring key not found", null, Log.ERROR);
        }
        int musicvolume = Settings.System.getInt(cr, "manner_orig_volume_music", -1);
        if (musicvolume != -1) {
            manner_mode_volume.put(2, new Pair<Integer, String>(musicvolume, "system"));
            AppUtils.printLog(TAG, "manner_orig_volume_music key found in system table :" + musicvolume, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            musicvolume = Settings.Global.getInt(cr, "manner_orig_volume_music", -1);
            if (musicvolume != -1) {
                manner_mode_volume.put(2, new Pair<Integer, String>(musicvolume, "global"));
                AppUtils.printLog(TAG, "manner_orig_volume_music key found in global table :" + musicvolume, null, Log.ERROR);
            } else {
                AppUtils.printLog(TAG, "manner_orig_volume_music key not found", null, Log.ERROR);
            }
        } else {
            AppUtils.printLog(TAG, "manner_orig_volume_music key not found", null, Log.ERROR);
        }

        int alarmvolume = Settings.System.getInt(cr, "manner_orig_volume_alarm", -1);
        if (alarmvolume != -1) {
            manner_mode_volume.put(3, new Pair<Integer, String>(alarmvolume, "system"));
            AppUtils.printLog(TAG, "manner_orig_volume_alarm key found in system table :" + alarmvolume, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            alarmvolume = Settings.Global.getInt(cr, "manner_orig_volume_alarm", -1);
            if (alarmvolume != -1) {
                manner_mode_volume.put(3, new Pair<Integer, String>(alarmvolume, "global"));
                AppUtils.printLog(TAG, "manner_orig_volume_alarm key found in global table :" + alarmvolume, null, Log.ERROR);
            } else {
                AppUtils.printLog(TAG, "manner_orig_volume_alarm key not found", null, Log.ERROR);
            }
        } else {
            AppUtils.printLog(TAG, "manner_orig_volume_alarm key not found", null, Log.ERROR);
        }

        int notificationvolume = Settings.System.getInt(cr, "manner_orig_volume_notification", -1);
        if (notificationvolume != -1) {
            manner_mode_volume.put(4, new Pair<Integer, String>(notificationvolume, "system"));
            AppUtils.printLog(TAG, "manner_orig_volume_notification key found in system table :" + notificationvolume, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            notificationvolume = Settings.Global.getInt(cr, "manner_orig_volume_notification", -1);
            if (notificationvolume != -1) {
                manner_mode_volume.put(4, new Pair<Integer, String>(notificationvolume, "global"));
                AppUtils.printLog(TAG, "manner_orig_volume_notification key found in global table :" + notificationvolume, null, Log.ERROR);
            } else {
                AppUtils.printLog(TAG, "manner_orig_volume_notification key not found", null, Log.ERROR);
            }
        } else {
            AppUtils.printLog(TAG, "manner_orig_volume_notification key not found", null, Log.ERROR);
        }

        return manner_mode_volume;
    }

    /**
     * Mirrors getMannerModeVolume: keys 1 to 4 each go back to their original setting name and
     * table. The same Marshmallow and permission rules apply as in the manner-mode setter, and a
     * pair that fails them is skipped.
     */
    public static void setMannerModeVolume(Context context, SparseArray<Pair<Integer, String>> manner_mode_volume) {
        if (manner_mode_volume == null || manner_mode_volume.size() == 0) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        int value;
        String type;
        Pair<Integer, String> val = manner_mode_volume
                .get(1);
        if (val != null) {
            value = val.first;
            type = val.second;
            if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                Settings.System.putInt(cr, "manner_orig_volume_ring", value);
                AppUtils.printLog(TAG, " system manner_orig_volume_ring", null, Log.DEBUG);
            } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                    AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                AppUtils.printLog(TAG, "* global manner_orig_volume_ring *", null, Log.DEBUG);
                Settings.Global.putInt(cr, "manner_orig_volume_ring", value);
            }
        }
        val = manner_mode_volume.get(2);
        if (val != null) {
            value = val.first;
            type = val.second;
            if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                Settings.System.putInt(cr, "manner_orig_volume_music", value);
                AppUtils.printLog(TAG, " system manner_orig_volume_music", null, Log.DEBUG);
            } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                    AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                AppUtils.printLog(TAG, "* global manner_orig_volume_music *", null, Log.DEBUG);
                Settings.Global.putInt(cr, "manner_orig_volume_music", value);
            }
        }

        val = manner_mode_volume.get(3);
        if (val != null) {
            value = val.first;
            type = val.second;
            if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                Settings.System.putInt(cr, "manner_orig_volume_alarm", value);
                AppUtils.printLog(TAG, " system manner_orig_volume_alarm", null, Log.DEBUG);
            } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                    AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                AppUtils.printLog(TAG, "* global manner_orig_volume_alarm *", null, Log.DEBUG);
                Settings.Global.putInt(cr, "manner_orig_volume_alarm", value);
            }
        }

        val = manner_mode_volume.get(4);
        if (val != null) {
            value = val.first;
            type = val.second;
            if (type.equals("system") && !VersionUtils.hasMarshmallow()) {
                Settings.System.putInt(cr, "manner_orig_volume_notification", value);
                AppUtils.printLog(TAG, " system manner_orig_volume_notification", null, Log.DEBUG);
            } else if (VersionUtils.hasJellybeanMR1() && type.equals("global") &&
                    AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS")) {
                AppUtils.printLog(TAG, "* global manner_orig_volume_notification *", null, Log.DEBUG);
                Settings.Global.putInt(cr, "manner_orig_volume_notification", value);
            }
        }
    }

    // Keys: 1 music speaker, 2 alarm speaker, 3 ring speaker
    public static SparseArray<Pair<Integer, String>> getDeviceDefaultVolume(Context
                                                                                    context) {
        // Each local holds the value of the setting string it is read from, and its slot key is
        // what setDeviceDefaultVolume maps to a stream. Unlike the other getters, a key missing
        // from both tables is not logged.
        SparseArray<Pair<Integer, String>> defaultVolume = new SparseArray<Pair<Integer, String>>();
        ContentResolver cr = context.getContentResolver();

        int volumeRing = Settings.System.getInt(cr, "volume_music_speaker", -1);
        if (volumeRing != -1) {
            defaultVolume.put(1, new Pair<Integer, String>(volumeRing, "system"));
            AppUtils.printLog(TAG, "volume_music_speaker key found in system table :" + volumeRing, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            volumeRing = Settings.Global.getInt(cr, "volume_music_speaker", -1);
            if (volumeRing != -1) {
                defaultVolume.put(1, new Pair<Integer, String>(volumeRing, "global"));
                AppUtils.printLog(TAG, "volume_music_speaker key found in global table :" + volumeRing, null, Log.ERROR);
            }
        }

        int volumeSystem = Settings.System.getInt(cr, "volume_alarm_speaker", -1);
        if (volumeSystem != -1) {
            defaultVolume.put(2, new Pair<Integer, String>(volumeSystem, "system"));
            AppUtils.printLog(TAG, "volume_alarm_speaker key found in system table :" + volumeSystem, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            volumeSystem = Settings.Global.getInt(cr, "volume_alarm_speaker", -1);
            if (volumeSystem != -1) {
                defaultVolume.put(2, new Pair<Integer, String>(volumeSystem, "global"));
                AppUtils.printLog(TAG, "volume_alarm_speaker key found in global table :" + volumeSystem, null, Log.ERROR);
            }
        }

        int volumeMusic = Settings.System.getInt(cr, "volume_ring_speaker", -1);
        if (volumeMusic != -1) {
            defaultVolume.put(3, new Pair<Integer, String>(volumeMusic, "system"));
            AppUtils.printLog(TAG, "volume_ring_speaker key found in system table :" + volumeMusic, null, Log.ERROR);
        } else if (VersionUtils.hasJellybeanMR1()) {
            volumeMusic = Settings.Global.getInt(cr, "volume_ring_speaker", -1);
            if (volumeMusic != -1) {
                defaultVolume.put(3, new Pair<Integer, String>(volumeMusic, "global"));
                AppUtils.printLog(TAG, "volume_ring_speaker key found in global table :" + volumeMusic, null, Log.ERROR);
            }
        }
        return defaultVolume;
    }

    /**
     * Applies the values through AudioManager instead of Settings, so the source tag in each pair
     * is ignored. Key 1 goes to STREAM_MUSIC, 2 to STREAM_ALARM and 3 to STREAM_RING, matching the
     * keys getDeviceDefaultVolume fills. Flags 0 means no volume UI is shown and no sound is
     * played on the change.
     */
    public static void setDeviceDefaultVolume(Context context, SparseArray<Pair<Integer, String>> defaultVolume) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (defaultVolume == null || defaultVolume.size() == 0) {
            return;
        }
        int value;

        Pair<Integer, String> val = defaultVolume.get(1);
        if (val != null) {
            value = val.first;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (value), 0);
        }
        val = defaultVolume.get(2);
        if (val != null) {
            value = val.first;
            am.setStreamVolume(AudioManager.STREAM_ALARM, (int) (value), 0);
        }
        val = defaultVolume.get(3);
        if (val != null) {
            value = val.first;
            am.setStreamVolume(AudioManager.STREAM_RING, (int) (value), 0);
        }
    }

    /**
     * Sends two broadcasts carrying the same on/off flag under different actions and extra names.
     * Any exception is logged and swallowed, and the final log line runs either way.
     */
    public static void sendMannerChangeBroadcast(Context context, boolean value) {

        try {
            Intent intent = new Intent("com.fujitsu.mobile_phone.MANNER_CHANGE");
            intent.putExtra("mannerState", value);
            intent.putExtra("setComponent", 3);
            context.sendBroadcast(intent);

            Intent in = new Intent("android.intent.action.MANNER_CHANGE", null);
            in.putExtra("mannerMode", value);
            context.sendBroadcast(in);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception while broadcasting MANNER_CHANGE action", e, Log.ERROR);
        }
        AppUtils.printLog(TAG, "** setMannerModeState **" + value, null, Log.ERROR);

    }

    /**
     * Calls a hidden isFjMannerMode method on the platform AudioManager through reflection, making
     * it accessible first. It uses the application context from APPIDiag, not a caller's context.
     * A missing method or a failed call surfaces as one of the declared exceptions, and a null
     * return counts as false.
     */
    public static boolean isFjMannerMode() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Context context = APPIDiag.getAppContext();
        APPIDiag.getAppContext();
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Method m = audioMgr.getClass().getDeclaredMethod("isFjMannerMode");
        m.setAccessible(true);
        // invoke on a boolean-returning method yields a boxed Boolean, hence the cast below.
        Object retObj = m.invoke(audioMgr);
        boolean b = false;
        if (retObj != null) {
            b = (Boolean) retObj;
            AppUtils.printLog(TAG, "** isFjMannerMode **" + b, null, Log.DEBUG);
        }
        return b;
    }
    /**
     * Turns the mode back on after a test: only when the saved key 1 value is 1 does it broadcast
     * true. Pass the original map from the getter, not the zeroed copy, which never holds 1. The
     * source tag is not checked, so a "system" or "global" value of 1 also triggers the broadcast.
     */
    public static void broadCastMannerState(Context context, SparseArray<Pair<Integer, String>> manner_mode){
        if(manner_mode != null){
            Pair<Integer,String> mannerMode  =  manner_mode.get(1);
            if(mannerMode != null){
                int value = mannerMode.first;
                if(value==  1){
                    sendMannerChangeBroadcast(context, true);
                    AppUtils.printLog(TAG, "on test end send broadcast :"+ value, null, Log.DEBUG);
                }

            }
        }
    }

    /**
     * Returns NotificationManager's current filter only when policy access is granted and zen_mode
     * is not 10; otherwise it returns -1. A missing zen_mode reads as -1 and does not block the
     * query.
     */
    public static int getInterruptionFilter(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        AppUtils.printLog(TAG, "NotificationPolicyAccessGranted=" + mNotificationManager.isNotificationPolicyAccessGranted(), null, Log.DEBUG);
        int zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode", -1);
        AppUtils.printLog(TAG, "Initial ZenMode=" + zenMode, null, Log.DEBUG);
        // zen_mode 10 is left untouched
        if (mNotificationManager.isNotificationPolicyAccessGranted() && zenMode != 10) {
            return mNotificationManager.getCurrentInterruptionFilter();
        } else
            return -1;

    }

    /**
     * Applies the given filter under the same access and zen_mode guard as getInterruptionFilter
     * and reports whether it did. false means nothing was changed. The log line says disabling
     * whatever state is passed.
     */
    public static boolean setInterruptionFilter(Context context, int inteeruptionFilterState) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        AppUtils.printLog(TAG, "NotificationPolicyAccessGranted=" + mNotificationManager.isNotificationPolicyAccessGranted(), null, Log.DEBUG);
        int zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode", -1);
        AppUtils.printLog(TAG, "Initial ZenMode=" + zenMode, null, Log.DEBUG);
        // zen_mode 10 is left untouched
        if (mNotificationManager.isNotificationPolicyAccessGranted() && zenMode != 10) {
            AppUtils.printLog(TAG, "Disabling InterruptionFilter", null, Log.DEBUG);
            mNotificationManager.setInterruptionFilter(inteeruptionFilterState);
            return true;
        }
        return false;
    }

    /**
     * Reads all_sound_off from the system table through the application context; -1 means the key
     * is absent.
     */
    public static int getAllSoundOffSetting() {
        return Settings.System.getInt(APPIDiag.getAppContext().getContentResolver(), "all_sound_off", -1);
    }

    /**
     * Writes only below Marshmallow and only with WRITE_SECURE_SETTINGS; otherwise it silently
     * does nothing. The write goes through APPIDiag's application context rather than the context
     * argument, and a failure is logged, not thrown.
     */
    public static void setAllSoundOffSetting(Context context, int value) {
        if (AppUtils.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS") && !VersionUtils.hasMarshmallow()) {
            try {
                Settings.System.putInt(APPIDiag.getAppContext().getContentResolver(), "all_sound_off", value);
            } catch (Exception ex) {
                AppUtils.printLog(TAG, "Exception setAllSoundOffSetting", ex, Log.ERROR);
            }
        }

    }

    /**
     * Broadcasts the given int as the mute extra without checking the value or catching errors.
     */
    public static void sendAllSoundOffBroadcast(Context context, int value) {
        Intent intent = new Intent("android.settings.ALL_SOUND_MUTE");
        intent.putExtra("mute", value);
        context.sendBroadcast(intent);

    }

    /**
     * Returns AudioManager's current ringer mode through the application context and logs it under
     * its own tag.
     */
    public static int getDeviceRingerMode() {
        AudioManager manager = (AudioManager) APPIDiag.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = manager.getRingerMode();
        AppUtils.printLog("RingerMode", "RingerMode:" + ringerMode);
        return ringerMode;

    }
    /**
     * Opens the notification policy access screen, or the security settings screen when nothing
     * resolves that action. The result returns to the activity's onActivityResult with
     * DND_PERMISSION_CODE as the request code.
     */
    public  static  void launchNotificationRequestPermissionScreen(Activity activity){
        Intent intent =
                null;

        intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // resolveActivity returns null when no installed activity handles the intent, which
        // triggers the fallback below.
        ComponentName cn = intent.resolveActivity(activity.getPackageManager());
        // Fall back to the security settings when nothing handles the policy access screen
        if (cn == null) {
            intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        }

        activity.startActivityForResult(intent, ORUPERMISSIONCODES.DND_PERMISSION_CODE);
    }

    /**
     * Returns true when Build.MODEL matches an entry of dndSettingsNotSupportedDevicesArray,
     * ignoring case; only the model is trimmed, not the entry. Example: entry "XY-100" and model "
     * xy-100 " match. With the default empty array, the loop never runs and the result is false.
     */
    public static boolean grantedModelForDND() {
        Log.d(TAG, "enter grantedModelForDND");
        if (dndSettingsNotSupportedDevicesArray == null) {
            Log.d(TAG, "enter grantedModelForDND dndSettingsNotSupportedDevicesArray is null");
            throw new RuntimeException("DND not supported List can't be null empty");
        }
        boolean modelAvailable = false;
        for (String p : dndSettingsNotSupportedDevicesArray) {
            Log.d(TAG, "enter grantedModelForDND dndSettingsNotSupportedDevicesArray loop item " + p + " Build.MODEL.toLowerCase() " + Build.MODEL.toLowerCase());
            if (p.toLowerCase().equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                modelAvailable = true;
                break;
            }
        }
        return modelAvailable;
    }

    /**
     * A model on the list is reported as granted without asking the system; otherwise
     * NotificationManager decides. With proceedToPermision true, a denied result also opens the
     * settings screen, but the method still returns false at once, and the user's answer arrives
     * later through the activity result. A null model list makes this throw.
     */
    public static boolean isNotificationPolicyAccessPermissionGranted(Activity activity,boolean proceedToPermision) {
        boolean accessGranted = grantedModelForDND();
        AppUtils.printLog("NotificationPolicyAccess", "Splash ......Build.MODEL ...(" + Build.MODEL + ")  found " + accessGranted, null, Log.DEBUG);
        if (!accessGranted) {
            // Check if the notification policy access has been granted for the app.
            NotificationManager
                    nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            accessGranted = nm.isNotificationPolicyAccessGranted();
        }

        if(!accessGranted && proceedToPermision){
            launchNotificationRequestPermissionScreen(activity);
        }

        return accessGranted;
    }

    // Maps test keys to raw audio resource ids
    public static HashMap<Integer, Uri> getAudiosUriMap(Context context) {
        // Builds twelve entries keyed -3 to -1 and 1 to 9, each an android.resource URI made of
        // the package name and a numeric resource id. Keys -3 to -1 use the same ids in both
        // branches, and only keys 1 to 9 change with the language. Key 0 is never set, so get(0)
        // returns null. The ids are fixed numbers, so they stay valid only while the app's
        // generated resource table assigns those values.
        Locale myLocale = getCurrentLocale(context);
        HashMap<Integer, Uri> audioUriMap = new HashMap<Integer, Uri>();

        AppUtils.printLog("AudioUtills", "getAudiosUriMap language :  " + myLocale.getLanguage(), null, Log.DEBUG);

        // Compares only the language code, so a Spanish locale for any region picks this set.
        if (myLocale.getLanguage().equalsIgnoreCase("es")) {
            audioUriMap.put(-3, Uri.parse("android.resource://" + context.getPackageName() + "/2131886097"));
            audioUriMap.put(-2, Uri.parse("android.resource://" + context.getPackageName() + "/2131886110"));
            audioUriMap.put(-1, Uri.parse("android.resource://" + context.getPackageName() + "/2131886080"));
            audioUriMap.put(1, Uri.parse("android.resource://" + context.getPackageName() + "/2131886098"));
            audioUriMap.put(2, Uri.parse("android.resource://" + context.getPackageName() + "/2131886111"));
            audioUriMap.put(3, Uri.parse("android.resource://" + context.getPackageName() + "/2131886108"));
            audioUriMap.put(4, Uri.parse("android.resource://" + context.getPackageName() + "/2131886088"));
            audioUriMap.put(5, Uri.parse("android.resource://" + context.getPackageName() + "/2131886086"));
            audioUriMap.put(6, Uri.parse("android.resource://" + context.getPackageName() + "/2131886102"));
            audioUriMap.put(7, Uri.parse("android.resource://" + context.getPackageName() + "/2131886100"));
            audioUriMap.put(8, Uri.parse("android.resource://" + context.getPackageName() + "/2131886083"));
            audioUriMap.put(9, Uri.parse("android.resource://" + context.getPackageName() + "/2131886095"));
        } else {
            audioUriMap.put(-3, Uri.parse("android.resource://" + context.getPackageName() + "/2131886097"));
            audioUriMap.put(-2, Uri.parse("android.resource://" + context.getPackageName() + "/2131886110"));
            audioUriMap.put(-1, Uri.parse("android.resource://" + context.getPackageName() + "/2131886080"));
            audioUriMap.put(1, Uri.parse("android.resource://" + context.getPackageName() + "/2131886096"));
            audioUriMap.put(2, Uri.parse("android.resource://" + context.getPackageName() + "/2131886109"));
            audioUriMap.put(3, Uri.parse("android.resource://" + context.getPackageName() + "/2131886107"));
            audioUriMap.put(4, Uri.parse("android.resource://" + context.getPackageName() + "/2131886087"));
            audioUriMap.put(5, Uri.parse("android.resource://" + context.getPackageName() + "/2131886085"));
            audioUriMap.put(6, Uri.parse("android.resource://" + context.getPackageName() + "/2131886101"));
            audioUriMap.put(7, Uri.parse("android.resource://" + context.getPackageName() + "/2131886099"));
            audioUriMap.put(8, Uri.parse("android.resource://" + context.getPackageName() + "/2131886082"));

            audioUriMap.put(9, Uri.parse("android.resource://" + context.getPackageName() + "/2131886094"));

        }


        return audioUriMap;
    }

    /**
     * Takes the first entry of the resource configuration's locale list.
     */
    private static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.getLocales().get(0);
    }
}
