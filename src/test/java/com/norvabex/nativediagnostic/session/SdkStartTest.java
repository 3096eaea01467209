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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** A host app starts a verification through the SDK entry and gets the result back. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void sdkStartSetsTheSessionKindAndTheHostGetsTheResult() throws Exception {
        freshProcess();
        grantSessionPermissions();
        radios(true, true, true, true);
        Intent hostCall = new Intent(app(), StoreActivity.class).putExtra("isVerification", true);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, hostCall).setup().get();
        HashMap<String, Object>[] received = new HashMap[1];
        SdkCommunicator.Companion.getInstance(store, result -> received[0] = result);

        assertTrue(GlobalConfig.getInstance().get_isVerification());
        assertFalse(GlobalConfig.getInstance().get_isBuyerVerification());
        Intent sessionIntent = shadowOf(store).getNextStartedActivity();
        assertTrue(sessionIntent.getBooleanExtra(MainActivity.LAUNCH_PRODCONFIG, false));
        MainActivity session = Robolectric.buildActivity(MainActivity.class, sessionIntent).setup().get();
        answerPermissionRequest(session, true);
        tapContinue(session);
        idleFor(5000);

        assertEquals("Completed", received[0].get("status"));
        assertEquals(GlobalConfig.getInstance().get_sessionId(), received[0].get("DiagSessionId"));
        assertEquals(3, ((List<?>) received[0].get("DiagResults")).size());
        assertTrue(session.isFinishing());
    }
}
