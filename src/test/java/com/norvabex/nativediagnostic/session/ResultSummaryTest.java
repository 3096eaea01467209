/*
 * Drives the detailed check through its automatic tests, then opens the result summary and reads
 * it back as section titles mapped to test names. The tests check how passed, failed and skipped
 * results are sorted. They also follow a suggested fix for GPS, Wi-Fi, live wallpaper and screen
 * timeout into its resolution screen. Device state is set through SessionTestSupport and shadows
 * before the run. The session field holds the activity opened by runDetailedCheckAutoTests, and
 * openSummary, sections and tapRow all read it.
 */
package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.ManualTest;
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.ShadowWallpaperManager;
import com.norvabex.nativediagnostic.Tests.resolutions.GpsResolutionFragment;
import com.norvabex.nativediagnostic.Tests.resolutions.LiveWallPaperResolutionFragment;
import com.norvabex.nativediagnostic.Tests.resolutions.ScreenTimeOutResolutionFragment;
import com.norvabex.nativediagnostic.Tests.resolutions.WifiResolutionFragment;
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The detailed check's result summary and the fix of a setting an auto test found off. */
@RunWith(RobolectricTestRunner.class)
public class ResultSummaryTest {
    @After
    public void closeScreens() {
        closeActivities();
    }

    /**
     * Set only by runDetailedCheckAutoTests; the helpers below throw NullPointerException if they
     * are called before it.
     */
    private MainActivity session;

    @Before
    public void freshSession() throws Exception {
        freshProcess();
        grantSessionPermissions();
    }

    @Test
    public void summaryShowsPassedFailedAndSkippedTests() {
        radios(false, true, true, true);
        runDetailedCheckAutoTests();
        // Manual results are written straight through ManualTest instead of through the manual
        // test screens.
        ManualTest.getInstance(session).updateTestResult("CallTest", "FAIL", false);
        ManualTest.getInstance(session).updateTestResult("SpeakerTest", "SKIPPED", false);
        Map<String, List<String>> summary = openSummary();

        // Section keys are localized titles, so they are looked up through the same string
        // resources. The pass section is checked with containsAll because other passing tests are
        // listed there too.
        assertEquals(List.of("Call"), summary.get(session.getString(R.string.testresult_fail)));
        assertTrue(summary.get(session.getString(R.string.testresult_pass)).containsAll(List.of("Wi-Fi", "GPS", "Bluetooth")));
        assertEquals(List.of("Speaker"), summary.get(session.getString(R.string.testresult_skip)));
    }

    @Test
    public void gpsFoundOffIsFixedInTheSettingsAndPassesTheRecheck() {
        radios(false, true, true, false); // GPS off
        runDetailedCheckAutoTests();
        // With GPS off, GPS is the only suggested fix.
        assertEquals(List.of("GPS"), openSummary().get(session.getString(R.string.suggested_fixes)));

        // Tapping the GPS row opens its resolution screen, which first reports GPS as off.
        tapRow("GPS");
        assertTrue(screen(session) instanceof GpsResolutionFragment);
        TextView status = session.findViewById(R.id.resolution_on_off_tv);
        assertEquals(session.getString(R.string.gps_off), status.getText().toString());
        session.findViewById(R.id.accept_tv).performClick();
        Dialog goToSettings = ShadowDialog.getLatestDialog();
        // The BL_alert_no button of this dialog is the one expected to open the location settings.
        goToSettings.findViewById(R.id.BL_alert_no).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(session).getNextStartedActivity().getAction());

        gps(true); // the user switches GPS on in the settings
        // The provider change is announced by hand with the broadcast the status text is expected
        // to follow.
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals(session.getString(R.string.gps_on), status.getText().toString());
        session.findViewById(R.id.accept_tv).performClick();
        idle();

        assertTrue(screen(session) instanceof ResultSummeryFragment);
        assertTrue(sections().get(session.getString(R.string.testresult_pass)).contains("GPS"));
        // A setting fixed on its resolution screen is stored as OPTIMIZED in the auto test
        // results, while the summary lists it among the passes.
        assertEquals("OPTIMIZED", com.norvabex.nativediagnostic.Main.NorvaBexTestDiag.getInstance()
                .getAutoTestResult().get("GPSOnTest").testResult);
    }

    @Test
    public void failedWifiTestOffersTheWifiFix() {
        radios(false, false, true, true); // no Wi-Fi network in range
        runDetailedCheckAutoTests();
        assertEquals(List.of("Wi-Fi"), openSummary().get(session.getString(R.string.suggested_fixes)));

        tapRow("Wi-Fi");
        assertTrue(screen(session) instanceof WifiResolutionFragment);
    }

    @Test
    public void liveWallpaperFoundOnIsTurnedOffInItsFixAndCountsAsOptimized() {
        radios(false, true, true, true);
        // liveWallpaper is set to a WallpaperInfo built without a constructor, so the wallpaper
        // manager reports a live wallpaper as set.
        ShadowWallpaperManager wallpaper = Shadow.extract(WallpaperManager.getInstance(app()));
        wallpaper.liveWallpaper = Shadow.newInstanceOf(WallpaperInfo.class);
        runDetailedCheckAutoTests();
        assertEquals(List.of("Live Wallpaper"), openSummary().get(session.getString(R.string.suggested_fixes)));

        tapRow("Live Wallpaper");
        assertTrue(screen(session) instanceof LiveWallPaperResolutionFragment);
        session.findViewById(R.id.toggle_switch).performClick(); // off
        idle();
        session.findViewById(R.id.accept_tv).performClick();
        idle();

        assertTrue(sections().get(session.getString(R.string.testresult_pass)).contains("Live Wallpaper"));
        assertEquals("OPTIMIZED", NorvaBexTestDiag.getInstance().getAutoTestResult().get("LiveWallpaperTest").testResult);
    }

    @Test
    public void refusedSettingsWriteLeavesTheScreenTimeoutWithoutAManualResult() {
        radios(false, true, true, true);
        // A two-minute screen timeout (120000 ms) is expected to be flagged, so the Screen Timeout
        // row appears on the summary.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED); // settings-write not allowed
        runDetailedCheckAutoTests();
        openSummary();
        tapRow("Screen Timeout");
        session.findViewById(R.id.toggle_switch).performClick(); // on: asks for the settings-write permission
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent request = shadowOf(session).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        shadowOf(session).receiveResult(request, Activity.RESULT_OK, null); // back without allowing it
        idle();

        // The screen stays on its resolution screen, and no manual result is stored for
        // ScreenTimeoutTest.
        assertTrue(screen(session) instanceof ScreenTimeOutResolutionFragment);
        assertNull(NorvaBexTestDiag.getInstance().getManualTestResult().get("ScreenTimeoutTest"));
    }

    @Test
    public void allowedSettingsWriteShortensTheScreenTimeoutThoughTheSettingsScreenGivesNoResult() {
        radios(false, true, true, true);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        runDetailedCheckAutoTests();
        openSummary();
        tapRow("Screen Timeout");
        session.findViewById(R.id.toggle_switch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent request = shadowOf(session).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED); // allowed there, then back
        // The answer is RESULT_CANCELED, yet the timeout is expected to be written, so the result
        // code is not what decides here.
        shadowOf(session).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();

        // The 120000 ms timeout is expected to be cut to 30000 ms; the default of 0 would show
        // that the setting is missing.
        assertEquals(30000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    private void runDetailedCheckAutoTests() {
        session = startCheckFromHome(R.id.detailedhealthcheck_btn);
        tapContinue(session);
        // Thirty-five seconds of looper time lets all seven of the detailed check's auto tests
        // finish.
        idleFor(35000);
    }

    /** Where the manual test list ends: the summary in place of the list. */
    private Map<String, List<String>> openSummary() {
        // Swaps in the summary fragment directly, the way the end of the manual test list does, so
        // no manual screens are run.
        ManualTest.getInstance(session).replaceFragment(new ResultSummeryFragment(), "ResultSummeryFragment");
        idle();
        return sections();
    }

    /** Section title -> names of the tests listed under it. */
    private Map<String, List<String>> sections() {
        // LinkedHashMap keeps the sections in screen order; a repeated title would replace the
        // earlier list.
        Map<String, List<String>> sections = new LinkedHashMap<>();
        ViewGroup content = session.findViewById(R.id.summeryScreenContentContainer);
        for (int i = 0; i < content.getChildCount(); i++) {
            View section = content.getChildAt(i);
            ViewGroup items = section.findViewById(R.id.summeryContentContainer);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < items.getChildCount(); j++) {
                // Each row's test name comes from its summeryItemName TextView.
                names.add(((TextView) items.getChildAt(j).findViewById(R.id.summeryItemName)).getText().toString());
            }
            sections.put(((TextView) section.findViewById(R.id.summeryContentHeaderText)).getText().toString(), names);
        }
        return sections;
    }

    /**
     * findViewsWithText matches any view whose text contains name, ignoring case, and the parent
     * of the first match is clicked as the row. With no match, rows.get(0) throws
     * IndexOutOfBoundsException.
     */
    private void tapRow(String name) {
        ViewGroup content = session.findViewById(R.id.summeryScreenContentContainer);
        ArrayList<View> rows = new ArrayList<>();
        content.findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        idle();
    }
}
