/*
 * Checks the home screen of the main activity as a user meets it. It covers the three check
 * buttons and the history row, the dark mode switch and its return on a fresh start, and the
 * one-time welcome popup. It also covers the ad dialog fed by a local AdsServer, the help dialog
 * and the exit question on back. Each test starts the activity through StartTestSupport.startMain,
 * and StartTestSupport.reset runs after every test.
 */
package com.norvabex.nativediagnostic.Main

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.stubs.AdsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @After
    fun tearDown() = StartTestSupport.reset()

    private fun start() = StartTestSupport.startMain()

    @Test
    fun homeShowsTheThreeChecksAndTheHistoryRow() {
        val activity = start().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeScreenFragment)
        // Each of these layouts holds its label as its first child. A layout whose first child is
        // not a TextView makes the cast throw ClassCastException.
        val texts = listOf(R.id.quickverification_btn, R.id.detailedhealthcheck_btn, R.id.hardwarehealthcheck_btn, R.id.linearLayout3)
            .map { id -> ((activity.findViewById<LinearLayout>(id)).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("Quick Health Check", "Detailed Health Check", "Hardware Health Check", "View results of your earlier checks"), texts)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.switchMode).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.backBtn).visibility)
    }

    @Test
    fun darkModeSwitchFlipsTheThemeAndIsRememberedOnTheNextStart() {
        val controller = start()
        StartTestSupport.forgetOtherActivities(controller.get())
        controller.get().findViewById<SwitchCompat>(R.id.switchMode).performClick()
        // The night mode the switch chose is applied by recreating the activity, so the new
        // configuration is read afterwards.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val night = controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
        assertTrue(controller.get().findViewById<SwitchCompat>(R.id.switchMode).isChecked)

        // A new process starts with the default night mode again; the saved choice brings it back.
        controller.pause().stop().destroy()
        // AppCompatDelegate keeps the default night mode in a static, so it is put back by hand
        // here. Without this, the assertion below would pass even if nothing saved were read back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val next = start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(next.get().findViewById<SwitchCompat>(R.id.switchMode).isChecked)
    }

    @Test
    fun onboardingPopupShowsOnlyOnce() {
        start()
        val popup = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(popup.isShowing)
        assertEquals("Welcome to Device Health Check", shadowOf(popup).title.toString())
        // Accepting the popup is what the second start depends on: it must then show no alert
        // dialog.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Forgets the dialogs seen so far, so getLatestAlertDialog returns null unless the second
        // start opens a new one.
        ShadowAlertDialog.reset()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun theAdShowsTheServersHeadlineAndCountsADownloadClick() {
        val ads = AdsServer("Sell your old phone today")
        try {
            // Points the app at the local stub server before the activity starts, so its ad
            // request goes there.
            StartTestSupport.useBackend(ads.baseUrl())
            start()
            // Moves the main looper clock on five seconds so delayed work gets to run. The ad
            // itself comes over the network, hence the polling below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            var text: TextView? = null
            StartTestSupport.waitFor("the ad") {
                // The ad may sit in any shown dialog; the first one that contains ad_popup_text is
                // taken.
                text = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.ad_popup_text) }
                text != null
            }
            assertEquals("Sell your old phone today", text!!.text.toString())
            text!!.rootView.findViewById<View>(R.id.download_norvabex_btn).performClick()
            // The click reaches the server asynchronously, so the test waits until the stub has
            // counted exactly one clickCount.
            StartTestSupport.waitFor("the click count") { ads.count("000", "clickCount") == 1 }
        } finally {
            // Inside finally, so the stub server stops even when a wait or an assertion fails.
            ads.stop()
        }
    }

    @Test
    fun infoButtonOpensTheHelpDialog() {
        val activity = start().get()
        activity.findViewById<View>(R.id.info_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Enable Assistant", dialog.findViewById<TextView>(R.id.enable_voice).text.toString())
        dialog.findViewById<TextView>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backOnHomeAsksToExitAndYesClosesTheApp() {
        val activity = start().get()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Exit Diagnostics", dialog.findViewById<TextView>(R.id.textTitle).text.toString())
        // The exit question alone must not finish the activity; only its OK button does.
        assertFalse(activity.isFinishing)
        dialog.findViewById<Button>(R.id.btnOKe).performClick()
        assertTrue(activity.isFinishing)
    }
}
