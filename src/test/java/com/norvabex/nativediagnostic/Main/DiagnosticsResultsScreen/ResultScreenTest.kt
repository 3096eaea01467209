/*
 * Drives the results screen of a finished quick check inside the real main activity under
 * Robolectric. It plants in GlobalConfig the session log that a check leaves behind, clears the
 * saved-history flag, shows ResultFragment and checks the rows it lists. It then shows the screen
 * a second time and leaves it through back and the dialog's OK button. Finally it expects the
 * stored history to hold exactly one session, with the three results in their logged order.
 */
package com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen

import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.PreferenceHelper
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails
import com.norvabex.nativediagnostic.models.diagnostics.PDDiagLogging
import com.norvabex.nativediagnostic.util.TestUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    fun tearDown() = StartTestSupport.reset()

    @Test
    fun theQuickCheckResultScreenListsResultsAndSavesHistoryOnce() {
        val controller = StartTestSupport.startMain()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // what the end of a quick check leaves behind
        GlobalConfig.logData = PDDiagLogging(1700000000000L, arrayListOf(
            PDCommandDetails("WifiHardwaretest", "PASS", "quick"),
            PDCommandDetails("BluetoothToggleTest", "FAIL", "quick"),
            PDCommandDetails("VibrationTest", "SKIPPED", "quick")))
        // Starts from false so that this showing of the screen is the one that saves. The later
        // check for a single history entry relies on it.
        GlobalConfig.getInstance()._historySaved = false
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ResultFragment()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.diagnostics_result_recyclerview)
        // A RecyclerView lays out no children until it is measured and laid out. With 2000 px of
        // height, all three rows fit, so childCount is 3.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        assertEquals(3, list.childCount)
        val second = list.getChildAt(1)
        assertEquals(TestUtil.getTestName("BluetoothToggleTest"), second.findViewById<TextView>(R.id.test_name).text.toString())
        // createdFromResId tells which resource the row's image was loaded from. The second row
        // holds the FAIL entry, so it must show ic_fail.
        assertEquals(R.drawable.ic_fail, shadowOf((second.findViewById<ImageView>(R.id.testResultImage)).drawable).createdFromResId)

        // The same screen again (recreated view) and leaving it do not save the session a second time.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ResultFragment()).commitNow()
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOKe).performClick()

        val history = PreferenceHelper.getInstance(activity).getTestDetails()
        assertEquals(1, history.size)
        assertEquals(listOf("PASS", "FAIL", "SKIPPED"), history[0].commandDetails.map { it.testResult })
    }
}
