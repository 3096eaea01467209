/*
 * Runs the quick check's three automatic tests against radio states set through SessionTestSupport
 * and checks where the session goes next. Failed auto tests are expected to go to the manual test
 * list in run order. An all-pass run goes straight to ResultFragment and logs one passing command
 * per test. Each test starts from reset singletons with the session permissions granted, and every
 * activity it launched is torn down afterward.
 */
package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen.ResultFragment;
import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTesTryFragment;
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment;
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails;
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The automatic tests of the quick check, run against the device state. */
@RunWith(RobolectricTestRunner.class)
public class AutoTestRunTest {
    @After
    public void closeScreens() {
        closeActivities();
    }

    @Before
    public void freshSession() throws Exception {
        // freshProcess must run before any activity is built, because it clears singletons the
        // screens would otherwise reuse from an earlier test.
        freshProcess();
        grantSessionPermissions();
    }

    @Test
    public void eachAutoTestEndsForTheDeviceStateAndTheFailedOnesAreTestedByHandNext() {
        radios(false, true, false, true); // Bluetooth off, Wi-Fi networks in range, NFC off
        MainActivity session = startCheckFromHome(R.id.quickverification_btn);
        tapContinue(session);

        // The counter reads position over total; Bluetooth is first and is showing right after
        // Continue.
        assertEquals("1/3", text(session, R.id.auto_test_count));
        assertEquals("Bluetooth", text(session, R.id.autotest_progress_message));
        // Half a second of looper time moves the run on to the second test, Wi-Fi.
        idleFor(500);
        assertEquals("2/3", text(session, R.id.auto_test_count));
        assertEquals("Wi-Fi", text(session, R.id.autotest_progress_message));
        // Three more seconds let the remaining tests finish and the session move on to its next
        // screen.
        idleFor(3000);

        Map<String, String> results = new HashMap<>();
        // Results are copied into a map keyed by test name, so the lookups below do not depend on
        // the iteration order of getAutoTestResult.
        for (TestInfo test : NorvaBexTestDiag.getInstance().getAutoTestResult().values()) {
            results.put(test.name, test.testResult);
        }
        assertEquals("FAIL", results.get("BluetoothToggleTest"));
        assertEquals("PASS", results.get("WifiHardwaretest"));
        assertEquals("FAIL", results.get("NFCTEST"));
        assertTrue(screen(session) instanceof ManualTesTryFragment);
        // Only the failed tests reach the manual list, in run order, under the string_list
        // argument; the passing Wi-Fi test is left out.
        assertEquals(Arrays.asList("BluetoothToggleTest", "NFCTEST"),
                screen(session).requireArguments().getStringArrayList("string_list"));
    }

    @Test
    public void nothingLeftToTestGoesStraightToTheResultScreen() {
        radios(true, true, true, true);
        MainActivity session = startCheckFromHome(R.id.quickverification_btn);
        tapContinue(session);
        // Five seconds covers all three auto tests and the move to the result screen.
        idleFor(5000);

        assertTrue(screen(session) instanceof ResultFragment);
        // One PDCommandDetails per auto test, so three for the quick check, and each one is PASS.
        assertEquals(3, GlobalConfig.logData.getCommandDetails().size());
        for (PDCommandDetails command : GlobalConfig.logData.getCommandDetails()) {
            assertEquals("PASS", command.getTestStatus());
        }
    }

    /** A skip stamps no start time of its own; the check still ends on its result screen. */
    @Test
    public void skippingTheFirstManualTestStillEndsOnTheResultScreen() throws Exception {
        // Each row pairs a Home button with the class of the result screen that check is expected
        // to end on.
        Object[][] checks = {
                {R.id.quickverification_btn, ResultFragment.class},
                {R.id.hardwarehealthcheck_btn, ResultSummeryFragment.class},
        };
        for (Object[] check : checks) {
            // Called by hand because @Before runs once per method, while each loop pass needs its
            // own fresh session.
            freshSession();
            radios(false, true, true, true); // Bluetooth off: the quick check lists it
            MainActivity session = startCheckFromHome((Integer) check[0]);
            tapContinue(session);
            idleFor(5000);
            skipAllAndContinue(session);

            assertEquals(check[1], screen(session).getClass());
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
