package com.norvabex.nativediagnostic.Tests.manualtests;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.Main.BaseFragment;
import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.ManualTest;
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the manual test list of a running MainActivity with the given tests and starts a row as
 * the user does, so a test's result is read where the list records it.
 */
final class ManualListHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ManualTesTryFragment list;

    private ManualListHarness(ActivityController<MainActivity> controller, ManualTesTryFragment list) {
        this.controller = controller;
        this.activity = controller.get();
        this.list = list;
    }

    @SuppressWarnings("unchecked")
    static ManualListHarness open(String... tests) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        // Session state is static and outlives a test: start each from a clean one.
        GlobalConfig.setValueUpdated(false);
        GlobalConfig.instance = null;
        NorvaBexTestDiag.getInstance().getManualTestResult().clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = track(controller);
        Field field = BaseFragment.class.getDeclaredField("selectedManualTests");
        field.setAccessible(true);
        List<String> selected = (List<String>) field.get(null);
        selected.clear();
        for (String test : tests) {
            selected.add(test);
        }
        ManualTest.getInstance(activity).manualTestFragment(activity, null);
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return new ManualListHarness(controller, (ManualTesTryFragment) fragment);
    }

    /** Every activity a test started, so it can be closed when the test ends. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    static <T extends android.app.Activity> T track(ActivityController<T> controller) {
        started.add(controller);
        return controller.get();
    }

    /**
     * Closes the activities the test left open; live AppCompat activities outlive the test and
     * would be recreated by later tests' night-mode changes.
     */
    static void closeAll() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        started.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    View row(int position) {
        RecyclerView recyclerView = list.getView().findViewById(R.id.recyclerviewManualTest);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 4000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps Start on the row and lets the test screen open. */
    void start(int position) {
        row(position).findViewById(R.id.pos_btn).performClick();
        idle();
    }

    /** The fragment now shown in the activity's container. */
    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Taps a button of the newest dialog on screen that has it (CustomDialogSDK: R.id.btnOKe yes,
     * R.id.proceedd no).
     */
    static void tapDialog(int buttonId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View button = dialogs.get(i).findViewById(buttonId);
            if (dialogs.get(i).isShowing() && button != null) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog on screen with that button");
    }

    /** What the session recorded for the test, or null. */
    static String result(String test) {
        TestInfo info = NorvaBexTestDiag.getInstance().getManualTestResult().get(test);
        return info == null ? null : info.testResult;
    }
}
