/*
 * Follows a verification started by a host app. StoreActivity is launched with isVerification, and
 * the host registers a result callback through SdkCommunicator. The session screen that
 * StoreActivity starts is then run with every manual test skipped. The map passed to the callback
 * is checked for status, session id and the three results, and the session screen is expected to
 * be finishing.
 */
package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.StoreActivity;
import com.norvabex.nativediagnostic.api.SdkCommunicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A host app starts a verification through the SDK entry and gets the result back. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @After
    public void closeScreens() {
        closeActivities();
    }

    @Test
    public void sdkStartSetsTheSessionKindAndTheHostGetsTheResult() throws Exception {
        freshProcess();
        grantSessionPermissions();
        radios(false, true, true, true); // Bluetooth off: the user skips its manual test
        Intent hostCall = new Intent(app(), StoreActivity.class).putExtra("isVerification", true);
        StoreActivity store = launch(StoreActivity.class, hostCall);
        // A one-element array lets the lambda store the map; creating a generic array this way is
        // an unchecked conversion.
        HashMap<String, Object>[] received = new HashMap[1];
        SdkCommunicator.Companion.getInstance(store, result -> received[0] = result);

        assertTrue(GlobalConfig.getInstance().get_isVerification());
        assertFalse(GlobalConfig.getInstance().get_isBuyerVerification());
        // StoreActivity is expected to start the session screen with the flag that opens the
        // pre-test screen directly.
        Intent sessionIntent = shadowOf(store).getNextStartedActivity();
        assertTrue(sessionIntent.getBooleanExtra(MainActivity.LAUNCH_PRODCONFIG, false));
        MainActivity session = launch(MainActivity.class, sessionIntent);
        // The permission request is answered here because this session did not come through
        // startCheckFromHome.
        answerPermissionRequest(session, true);
        tapContinue(session);
        idleFor(5000);
        skipAllAndContinue(session);

        assertEquals("Completed", received[0].get("status"));
        assertEquals(GlobalConfig.getInstance().get_sessionId(), received[0].get("DiagSessionId"));
        // Unchecked cast: DiagResults is expected to hold one string map per test.
        List<Map<String, String>> results = (List<Map<String, String>>) received[0].get("DiagResults");
        assertEquals(3, results.size());
        // Bluetooth was off, so its manual test was skipped. get() throws if no result is SKIPPED,
        // and that result is expected to carry equal start and end times.
        Map<String, String> skipped = results.stream().filter(r -> "SKIPPED".equals(r.get("testStatus"))).findFirst().get();
        assertEquals(skipped.get("endDateTime"), skipped.get("startDateTime"));
        assertTrue(session.isFinishing());
    }
}
