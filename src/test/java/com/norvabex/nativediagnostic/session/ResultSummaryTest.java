package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.ManualTest;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.Tests.resolutions.GpsResolutionFragment;
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The detailed check's result summary and the fix of a setting an auto test found off. */
@RunWith(RobolectricTestRunner.class)
public class ResultSummaryTest {
    private MainActivity session;

    @Before
    public void freshSession() throws Exception {
        freshProcess();
        grantSessionPermissions();
    }

    @Test
    public void summaryShowsPassedFailedAndSkippedTests() {
        radios(false, false, true, true); // no Wi-Fi network in range
        runDetailedCheckAutoTests();
        ManualTest.getInstance(session).updateTestResult("CallTest", "PASS", false);
        ManualTest.getInstance(session).updateTestResult("SpeakerTest", "SKIPPED", false);
        Map<String, List<String>> summary = openSummary();

        assertEquals(List.of("Wi-Fi"), summary.get(session.getString(R.string.testresult_fail)));
        assertTrue(summary.get(session.getString(R.string.testresult_pass)).containsAll(List.of("Call", "GPS", "Bluetooth")));
        assertEquals(List.of("Speaker"), summary.get(session.getString(R.string.testresult_skip)));
    }

    @Test
    public void gpsFoundOffIsFixedInTheSettingsAndPassesTheRecheck() {
        radios(false, true, true, false); // GPS off
        runDetailedCheckAutoTests();
        assertEquals(List.of("GPS"), openSummary().get(session.getString(R.string.suggested_fixes)));

        tapRow("GPS");
        assertTrue(screen(session) instanceof GpsResolutionFragment);
        TextView status = session.findViewById(R.id.resolution_on_off_tv);
        assertEquals(session.getString(R.string.gps_off), status.getText().toString());
        session.findViewById(R.id.accept_tv).performClick();
        Dialog goToSettings = ShadowDialog.getLatestDialog();
        goToSettings.findViewById(R.id.BL_alert_no).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(session).getNextStartedActivity().getAction());

        gps(true); // the user switches GPS on in the settings
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals(session.getString(R.string.gps_on), status.getText().toString());
        session.findViewById(R.id.accept_tv).performClick();
        idle();

        assertTrue(screen(session) instanceof ResultSummeryFragment);
        assertTrue(sections().get(session.getString(R.string.testresult_pass)).contains("GPS"));
        assertEquals("OPTIMIZED", com.norvabex.nativediagnostic.Main.NorvaBexTestDiag.getInstance()
                .getAutoTestResult().get("GPSOnTest").testResult);
    }

    private void runDetailedCheckAutoTests() {
        session = startCheckFromHome(R.id.detailedhealthcheck_btn);
        tapContinue(session);
        idleFor(35000);
    }

    /** Where the manual test list ends: the summary in place of the list. */
    private Map<String, List<String>> openSummary() {
        ManualTest.getInstance(session).replaceFragment(new ResultSummeryFragment(), "ResultSummeryFragment");
        idle();
        return sections();
    }

    /** Section title -> names of the tests listed under it. */
    private Map<String, List<String>> sections() {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        ViewGroup content = session.findViewById(R.id.summeryScreenContentContainer);
        for (int i = 0; i < content.getChildCount(); i++) {
            View section = content.getChildAt(i);
            ViewGroup items = section.findViewById(R.id.summeryContentContainer);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < items.getChildCount(); j++) {
                names.add(((TextView) items.getChildAt(j).findViewById(R.id.summeryItemName)).getText().toString());
            }
            sections.put(((TextView) section.findViewById(R.id.summeryContentHeaderText)).getText().toString(), names);
        }
        return sections;
    }

    private void tapRow(String name) {
        ViewGroup content = session.findViewById(R.id.summeryScreenContentContainer);
        ArrayList<View> rows = new ArrayList<>();
        content.findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        idle();
    }
}
