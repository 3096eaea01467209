/*
 * Holds static helpers the session tests share to set device state, reset the app's singletons and
 * drive screens under Robolectric. launch records each ActivityController so that closeActivities
 * can tear down every activity a test opened. freshProcess clears singletons by reflection before
 * a test builds its screens, and radios and gps set the Bluetooth, Wi-Fi, NFC and location
 * shadows. The navigation helpers drain the main looper after each action, and timed waits go
 * through idleFor, which advances the looper clock.
 */
package com.norvabex.nativediagnostic.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTesTryFragment;
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTestTryAdapter;
import com.norvabex.nativediagnostic.util.CommonUtilDiag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Device state and navigation shared by the session tests. */
final class SessionTestSupport {
    /**
     * Controllers of every launched activity, in launch order, until closeActivities clears the
     * list.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private SessionTestSupport() {
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() moves the activity through create, start, postCreate, resume and visible, so the
        // returned activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Activities left alive would still get later tests' night-mode changes. */
    static void closeActivities() {
        for (ActivityController<?> controller : started) {
            // Activities already destroyed are skipped, so only live ones are moved through pause,
            // stop and destroy.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
    }

    /** The app's singletons outlive a test in Robolectric; each test starts a fresh session. */
    static void freshProcess() throws Exception {
        // Each pair is a class name and one of its static fields. A misspelt entry fails the test
        // with ClassNotFoundException or NoSuchFieldException instead of being skipped.
        String[][] singletons = {
                {"com.norvabex.nativediagnostic.Global.GlobalConfig", "instance"},
                {"com.norvabex.nativediagnostic.api.SdkCommunicator", "sdkCommunicator"},
                {"com.norvabex.nativediagnostic.api.SdkCommunicator", "diagosticsCallBack"},
                {"com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers", "receiversInstance"},
                {"com.norvabex.nativediagnostic.Main.NorvaBexTestDiag", "instance"},
                {"com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis", "instance"},
                {"com.norvabex.nativediagnostic.Tests.Resolution", "instance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // A null target works because these fields are static; a static final field would
            // throw IllegalAccessException even after setAccessible.
            field.set(null, null);
        }
        // These two public statics are reset directly, without reflection.
        GlobalConfig.SHOW_RESULT_SCREEN = false;
        GlobalConfig.logData = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantSessionPermissions() {
        // Grants every permission on the app's own list, so checks against those permissions pass
        // without a dialog being answered.
        shadowOf(app()).grantPermissions(CommonUtilDiag.PermissionUtil.getListOfPermissions());
    }

    /** Bluetooth on/off (a headset paired), Wi-Fi on with or without networks in range, NFC and GPS on/off. */
    static void radios(boolean bluetoothOn, boolean wifiNetworks, boolean nfcOn, boolean gpsOn) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(bluetoothOn);
        // The same single paired device is set in both states, so only the enabled flag differs
        // between them.
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:11:22:33:AA:BB")));
        // Wi-Fi and NFC hardware are always declared present and Wi-Fi is always enabled, so only
        // the scan results and the NFC switch vary.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        if (wifiNetworks) {
            ScanResult network = new ScanResult();
            network.SSID = "HomeNetwork";
            network.BSSID = "00:11:22:33:44:55";
            shadowOf(wifi).setScanResults(Collections.singletonList(network));
        } else {
            // An empty list rather than null, so a scan finds zero networks.
            shadowOf(wifi).setScanResults(Collections.emptyList());
        }
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC hardware is declared before NfcAdapter.getDefaultAdapter is called, because that
        // call returns null on a device without NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(nfcOn);
        gps(gpsOn);
    }

    static void gps(boolean on) {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both the overall location switch and the GPS provider are set, so code reading either
        // one sees the same state.
        shadowOf(location).setLocationEnabled(on);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Home screen, tap one of the three checks: the session screen it opens. */
    static MainActivity startCheckFromHome(int checkButton) {
        // A null intent opens the home screen, and idling lets its startup work run before the
        // button is tapped.
        MainActivity home = launch(MainActivity.class, null);
        idle();
        home.findViewById(checkButton).performClick();
        // The tap only records the started intent; the session MainActivity is then built from
        // that intent explicitly.
        Intent sessionIntent = shadowOf(home).getNextStartedActivity();
        MainActivity session = launch(MainActivity.class, sessionIntent);
        answerPermissionRequest(session, true); // the notification permission asked at start
        return session;
    }

    /** The user answers the permission dialog the activity shows (if any): allow all or deny all. */
    static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request;
        // Other queued activity-for-result starts are taken off the queue and dropped until a
        // permission request appears; if none is queued, the method returns without answering.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        if (request == null) {
            return;
        }
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested name gets the same answer: all granted or all denied.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // On allow, the grant is also recorded on the shadow application, so later permission
            // checks see it as well as the delivered result.
            shadowOf(app()).grantPermissions(names);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Robolectric matches this answer to the pending request by its intent and delivers it to
        // the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    static void tapContinue(MainActivity session) {
        session.findViewById(R.id.btnpermission_continue).performClick();
        idle();
    }

    /** On the manual test list: Skip on each row in turn, then Continue. */
    static void skipAllAndContinue(MainActivity session) {
        // Rows are addressed by adapter position, which assumes skipping a row leaves the list
        // length unchanged; the fragment and list are looked up again on each pass.
        for (int i = 0; i < ((ManualTesTryFragment) screen(session)).getDataList().size(); i++) {
            RecyclerView rows = ((ManualTesTryFragment) screen(session)).getRecyclerView();
            // Scrolling first binds the row, so findViewHolderForAdapterPosition returns a holder
            // instead of null.
            rows.scrollToPosition(i);
            idle();
            ((ManualTestTryAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(i)).getSkipBtn().performClick();
            // 600 ms lets each skip's delayed work finish before the next row is tapped.
            idleFor(600);
        }
        session.findViewById(R.id.continueBtn).performClick();
        idleFor(1000); // the quick check's result screen comes a second later
    }

    static Fragment screen(MainActivity activity) {
        // Returns whatever fragment sits in fragment_container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward, running every task due within that time, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
