/*
 * Covers the quick check's pre-test screen (ProdConfigFragment): its assistant switch and the
 * three things that stop a check, namely a denied permission, Do Not Disturb and an ongoing call.
 * Each test reopens the screen from Home after resetting singletons with every radio on. Setup
 * grants no session permissions, so each test chooses its own. A stopped check is recognised by
 * the screen staying on ProdConfigFragment and by the dialog, toast or settings intent it
 * produced.
 */
package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.ProdConfigFragment;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.Tests.SessionViewModel;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The pre-test screen stops a check that cannot run and says why. */
@RunWith(RobolectricTestRunner.class)
public class PreTestScreenTest {
    @After
    public void closeScreens() {
        closeActivities();
    }

    private MainActivity session;

    @Before
    public void openPreTestScreen() throws Exception {
        freshProcess();
        radios(true, true, true, true);
        // startCheckFromHome allows only what the session requests at launch, so the other session
        // permissions stay ungranted until a test grants them.
        session = startCheckFromHome(R.id.quickverification_btn);
    }

    @Test
    public void assistantSwitchTurnsTheVoiceAssistantOff() {
        session.findViewById(R.id.toggle_switch).performClick();
        idle();

        // The switch state is read from the activity-scoped SessionViewModel, which is the same
        // instance the screen uses because both take the activity as owner.
        assertEquals(Boolean.FALSE, new ViewModelProvider(session).get(SessionViewModel.class).getIsAssistantEnabled());
    }

    @Test
    public void refusedPermissionStopsWithTheSettingsDialog() {
        // Continue requests the session permissions, which this test never granted, and the
        // request is then answered with deny all.
        tapContinue(session);
        answerPermissionRequest(session, false);

        assertTrue(screen(session) instanceof ProdConfigFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(session.getString(R.string.permissions_required), text(dialog, R.id.textTitle));
    }

    @Test
    public void doNotDisturbSendsTheUserToItsSettings() {
        grantSessionPermissions();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A priority-only interruption filter means Do Not Disturb is on.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);

        tapContinue(session);

        assertTrue(screen(session) instanceof ProdConfigFragment);
        // The next started activity is expected to be the notification policy settings screen,
        // together with a toast that tells the user what to do there.
        Intent settings = shadowOf(session).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        assertEquals(session.getString(R.string.dnd_settings_guidance), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ongoingCallStopsWithAWarning() {
        grantSessionPermissions();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK means a call is in progress.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        tapContinue(session);

        assertTrue(screen(session) instanceof ProdConfigFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(session.getString(R.string.ongoing_call_warning), text(dialog, R.id.textMessagee));
    }

    /**
     * Throws NullPointerException if the dialog has no view with that id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
