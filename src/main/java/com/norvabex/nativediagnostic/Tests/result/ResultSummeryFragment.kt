/*
 * Builds the summary screen in one pass inside onCreateView, reading and updating the session
 * results held by the NorvaBexTestDiag singleton. Failed settings checks that now report as
 * optimized are re-marked first. The session maps are then merged, sorted with ResultComparator
 * and split into up to four sections. status() reduces every result to one of three buckets, and
 * resolutionOf() moves failed tests that have a resolution screen into the suggested-fix section,
 * so each result appears in exactly one section. Tapping a suggested fix replaces this screen with
 * its resolution screen, which receives the test name in "test_name".
 */
package com.norvabex.nativediagnostic.Tests.result

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.Tests.resolutions.BluetoothResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.BrightnessResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.GpsResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.LiveWallPaperResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.NfcResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.ScreenTimeOutResolutionFragment
import com.norvabex.nativediagnostic.Tests.resolutions.WifiResolutionFragment
import com.norvabex.nativediagnostic.constants.ResolutionName
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import com.norvabex.nativediagnostic.util.ResultComparator

/**
 * The result summary of a detailed or hardware check: the settings checks that failed with their
 * fix (a tap opens the resolution screen), then the failed, passed and skipped tests. A settings
 * check fixed by its resolution is checked again here and then counts as passed ("OPTIMIZED").
 */
class ResultSummeryFragment : BaseFragment() {
    /** The server-connect progress dialog that DismissProgressTask closes. */
    var progressDialogServerConnect: ProgressDialog? = null

    /** Told when the user taps the advertisement of the result screen (SDK host). */
    interface AdClickListener {
        fun onAdvertisementClicked()
    }

    /**
     * Both members are static, so every instance of the fragment shares one flag and one listener,
     * and both outlive any single fragment.
     */
    companion object {
        @JvmStatic
        var isAdClickFlowOnGoing = false

        @JvmStatic
        var adClickListener: AdClickListener? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_result_summery, container, false)
        (activity as? MainActivity)?.setActionBarText(getString(R.string.str_summary))
        // Must run before sessionResults(), so that a check re-marked OPTIMIZED is read back as
        // passed rather than failed.
        recheckResolvedSettings()
        // The values are copied into a new list, so sorting leaves the session maps as they are.
        val results = ArrayList(sessionResults().values)
        results.sortWith(ResultComparator())
        val content = view.findViewById<LinearLayout>(R.id.summeryScreenContentContainer)
        // resolutionOf() is null for anything not in the FAILED bucket, so this holds only failed
        // tests that have a resolution screen.
        val toResolve = results.filter { resolutionOf(it) != null }
        addSection(inflater, content, R.string.suggested_fixes, toResolve)
        // Resolvable failures are excluded here because they are already listed under suggested
        // fixes, so no test is shown twice.
        addSection(inflater, content, R.string.testresult_fail, results.filter { status(it) == FAILED && resolutionOf(it) == null })
        addSection(inflater, content, R.string.testresult_pass, results.filter { status(it) == PASSED })
        addSection(inflater, content, R.string.testresult_skip, results.filter { status(it) == SKIPPED })
        return view
    }

    /** Settings checks that failed are checked again; fixed ones become "OPTIMIZED". */
    private fun recheckResolvedSettings() {
        // toList() copies the values, so the loop does not walk the live map while
        // updateAutoTestResult writes to it.
        for (info in NorvaBexTestDiag.getInstance().autoTestResult.values.toList()) {
            // The match on "FAIL" is exact and case-sensitive, and only names that have a
            // resolution screen are asked about with Resolution.isOptimized.
            if (info.testResult == "FAIL" && resolutionScreen(info.name) != null && Resolution.isOptimized(info.name)) {
                updateAutoTestResult(info.name, "OPTIMIZED")
            }
        }
    }

    /** All results of the session by test id; a manual result replaces the auto one. */
    private fun sessionResults(): Map<String, TestInfo> {
        val session = NorvaBexTestDiag.getInstance()
        // Later maps win on the same id. If an id is FAIL in autoTestResult and PASS in
        // manualTestResult, the merged entry is PASS. The HashMap copy leaves the session's maps
        // unchanged.
        return HashMap(session.testResult).apply {
            putAll(session.autoTestResult)
            putAll(session.manualTestResult)
        }
    }

    private fun addSection(inflater: LayoutInflater, content: LinearLayout, title: Int, tests: List<TestInfo>) {
        // An empty list adds nothing, so no header appears without rows.
        if (tests.isEmpty()) return
        // Inflated unattached and added to content only after all its rows are filled.
        val section = inflater.inflate(R.layout.activity_summery_content_view, content, false)
        section.findViewById<TextView>(R.id.summeryContentHeaderText).setText(title)
        val items = section.findViewById<LinearLayout>(R.id.summeryContentContainer)
        for (test in tests) {
            val item = inflater.inflate(R.layout.activity_summery_content_item, items, false)
            item.findViewById<TextView>(R.id.summeryItemName).text = test.displayName ?: getDisplayName(test.name)
            val resolution = resolutionOf(test)
            item.findViewById<TextView>(R.id.summeryItemStatus).setText(
                if (resolution != null) R.string.testresult_canbeimproved else statusText(test)
            )
            item.findViewById<ImageView>(R.id.summeryItemLeftIcon).setImageResource(
                when {
                    resolution != null -> R.drawable.results_optimizable_amber
                    status(test) == PASSED -> R.drawable.success_test
                    status(test) == SKIPPED -> R.drawable.skip
                    else -> R.drawable.results_warning
                }
            )
            // Only resolvable rows get the arrow and a click listener. Other rows cannot be
            // tapped.
            val arrow = item.findViewById<ImageView>(R.id.summeryItemRightIcon)
            if (resolution != null) {
                arrow.visibility = View.VISIBLE
                item.setOnClickListener { openResolution(test.name, resolution) }
            } else {
                arrow.visibility = View.GONE
            }
            items.addView(item)
        }
        content.addView(section)
    }

    /**
     * screen is always a fresh instance from resolutionScreen(), so setting its arguments touches
     * no other screen.
     */
    private fun openResolution(testName: String, screen: Fragment) {
        screen.arguments = Bundle().apply { putString("test_name", testName) }
        // The transaction replaces this screen and is not added to the back stack.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, screen)
            .commit()
    }

    private fun resolutionOf(test: TestInfo): Fragment? =
        if (status(test) == FAILED) resolutionScreen(test.name) else null

    /** The resolution screen of a settings check; none for other tests. */
    private fun resolutionScreen(testName: String): Fragment? = when {
        BluetoothOffTestMatcher(testName) || BluetoothOnTestMatcher(testName) -> BluetoothResolutionFragment()
        WlanOnTestMatcher(testName) || testName == ResolutionName.WIFI -> WifiResolutionFragment()
        WlanOffTestMatcher(testName) -> null
        testName == ResolutionName.GPS_OFF || testName == ResolutionName.GPS_ON -> GpsResolutionFragment()
        testName == ResolutionName.NFC_OFF || testName == ResolutionName.NFC_ON -> NfcResolutionFragment()
        testName == ResolutionName.SCREEN_TIMEOUT -> ScreenTimeOutResolutionFragment()
        testName == ResolutionName.BRIGHTNESS -> BrightnessResolutionFragment()
        testName == ResolutionName.LIVE_WALLPAPER -> LiveWallPaperResolutionFragment()
        else -> null
    }

    /**
     * The comparison ignores case. Null and any unlisted value fall into FAILED: "timeout" becomes
     * "TIMEOUT", which is not "PASS", "OPTIMIZED" or "SKIPPED", so the result is FAILED.
     */
    private fun status(test: TestInfo): Int = when (test.testResult?.uppercase()) {
        "PASS", "OPTIMIZED" -> PASSED
        "SKIPPED" -> SKIPPED
        else -> FAILED
    }

    /**
     * A result in the FAILED bucket keeps its own wording here, for example "TIMEOUT" shows the
     * timeout text rather than the plain fail text.
     */
    private fun statusText(test: TestInfo): Int = when (test.testResult?.uppercase()) {
        "PASS" -> R.string.testresult_pass
        "OPTIMIZED" -> R.string.testresult_optimized
        "SKIPPED" -> R.string.testresult_skip
        "TIMEOUT" -> R.string.testresult_timeout
        "ACCESS_DENIED" -> R.string.testresult_accessdenied
        else -> R.string.testresult_fail
    }
}

/**
 * File-private bucket values used only by status() and the section filters.
 */
private const val PASSED = 0
private const val FAILED = 1
private const val SKIPPED = 2
