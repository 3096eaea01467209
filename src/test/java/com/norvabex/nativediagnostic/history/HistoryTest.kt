/*
 * Checks the Diagnostic History screen opened from the home screen. openHistory starts
 * MainActivity, or takes a given controller, clicks the history entry and checks the title.
 * Sessions are saved first through PreferenceHelper, with three days of main-looper time idled
 * between saves in the newest-first case. The cases cover pages per session with newest first,
 * returning home by back or by recreating the activity, and the no-data view.
 */
package com.norvabex.nativediagnostic.history

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.norvabex.nativediagnostic.Main.HomeScreenFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.PreferenceHelper
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @After
    fun tearDown() = StartTestSupport.reset()

    /**
     * The default argument starts MainActivity. The recreate case passes its own controller
     * because it needs it afterwards.
     */
    private fun openHistory(controller: ActivityController<MainActivity> = StartTestSupport.startMain()): MainActivity {
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.linearLayout3).performClick()
        // Gives the screen change 500 ms of looper time before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Diagnostic History", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        return activity
    }

    @Test
    fun historyListsSavedSessionsNewestFirst() {
        val helper = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
        helper.saveTestDetails(arrayListOf(PDCommandDetails("WifiHardwaretest", "PASS", "quick")))
        // Three days of looper time pass between the saves, so the two sessions are on different
        // days.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3))
        helper.saveTestDetails(arrayListOf(
            PDCommandDetails("BluetoothToggleTest", "FAIL", "quick"),
            PDCommandDetails("VibrationTest", "SKIPPED", "quick")))
        // getTestDetails returns the saved sessions in save order, so saved[1] is the later one,
        // holding two results.
        val saved = helper.getTestDetails()

        val activity = openHistory()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // Two pages, one per saved session.
        assertEquals(2, pager.adapter!!.itemCount)
        val day = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        // The first page shows saved[1]'s day, the later session, which shows the order is newest
        // first. The dd-MMM-yyyy pattern in the default locale must match the screen's own format.
        assertEquals(day.format(Date(saved[1].startDateTime)), activity.findViewById<TextView>(R.id.type_text).text.toString())
        // The first page's list holds that session's two results: Bluetooth and vibration.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // Back from history returns to HomeScreenFragment.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeScreenFragment)
    }

    @Test
    fun recreatingTheActivityWithHistoryPagesShownReturnsHome() {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
            .saveTestDetails(arrayListOf(PDCommandDetails("WifiHardwaretest", "PASS", "quick")))
        val controller = StartTestSupport.startMain()
        openHistory(controller)
        // A night-mode or language change recreates the activity and the pager's pages.
        controller.recreate()
        // After recreation the container holds HomeScreenFragment, not the history pages.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeScreenFragment)
    }

    @Test
    fun historyWithoutSavedSessionsShowsNoData() {
        val activity = openHistory()
        val noData = activity.findViewById<TextView>(R.id.no_data_text)
        // With nothing saved, the no-data text is visible with its message and the pager is
        // hidden.
        assertEquals(View.VISIBLE, noData.visibility)
        assertEquals(activity.getString(R.string.no_history_text), noData.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_pager).visibility)
    }
}
