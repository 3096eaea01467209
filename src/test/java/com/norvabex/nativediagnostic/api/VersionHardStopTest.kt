/*
 * Tests the start-up version check against a local VersionCheckServer built with a required
 * minimum version. startWithServer points StartTestSupport at that server and starts MainActivity.
 * It then waits until the server has seen the app report version 309. Each case then looks for the
 * update dialog by its title. A minimum above 309 blocks the app behind that dialog, and an equal
 * one lets home open. With no backend set, the check fails against the built-in address, which the
 * log names.
 */
package com.norvabex.nativediagnostic.api

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.norvabex.nativediagnostic.Main.HomeScreenFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.stubs.VersionCheckServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionHardStopTest {
    private var server: VersionCheckServer? = null

    @After
    fun tearDown() {
        server?.stop()
        StartTestSupport.reset()
    }

    private fun startWithServer(minRequiredVersion: Int): MainActivity {
        server = VersionCheckServer(minRequiredVersion, minRequiredVersion)
        StartTestSupport.useBackend(server!!.baseUrl())
        val activity = StartTestSupport.startMain().get()
        StartTestSupport.waitFor("the version check") { server!!.checkedVersions().isNotEmpty() }
        // The app reports version 309, and only once, before any test goes on.
        assertEquals(listOf(309), server!!.checkedVersions())
        return activity
    }

    /**
     * Picks the first showing dialog whose textTitle reads "Update Required". The ?. on
     * findViewById passes over dialogs without that view.
     */
    private fun updateDialog() = ShadowDialog.getShownDialogs().firstOrNull {
        it.isShowing && it.findViewById<TextView>(R.id.textTitle)?.text?.toString() == "Update Required"
    }

    @Test
    fun aServerRequiringANewerVersionBlocksTheApp() {
        // 310 is one above the app's 309, so the update dialog must appear.
        val activity = startWithServer(310)
        StartTestSupport.waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        // OK both finishes the activity and starts an ACTION_VIEW intent for the app's store page.
        assertTrue(activity.isFinishing)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.norvabex.nativediagnostic", store.dataString)
    }

    @Test
    fun anUpToDateVersionOpensHome() {
        // A minimum of 309 equals the app's version, so no dialog should appear.
        val activity = startWithServer(309)
        // Waits for the logged answer rather than for a fixed time, so the missing dialog is
        // checked only once the check has finished.
        StartTestSupport.waitFor("the answer") { log().contains("Version check: ") }
        assertNull(updateDialog())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeScreenFragment)
    }

    @Test
    fun withoutTheSettingTheCheckAsksTheReleaseBackend() {
        // No useBackend call here, so the app uses its built-in address. The single failure line
        // in the log must name that host.
        StartTestSupport.startMain()
        StartTestSupport.waitFor("the check to fail") { log().contains("Version check failed") }
        assertTrue(log().lines().single { "Version check failed" in it }.contains("prodbackend.example"))
    }

    /**
     * Reads DLog's log file in filesDir, or an empty string while nothing has been written, so
     * waitFor can poll it safely from the start.
     */
    private fun log() = File(RuntimeEnvironment.getApplication().filesDir, DLog.LOG_FILE_NAME).let { if (it.exists()) it.readText() else "" }
}
