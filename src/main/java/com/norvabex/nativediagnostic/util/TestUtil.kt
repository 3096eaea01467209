package com.norvabex.nativediagnostic.util

import android.content.res.Resources
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.logging.DLog
import java.io.InputStreamReader

/**
 * Test names, texts and lists. The tests of each check (auto and manual) and the names shown for
 * them are read once from the app's data file assets/diag_tests.json.
 */
object TestUtil {
    private const val TAG = "TestUtil"
    private const val TEST_LIST_FILE = "diag_tests.json"

    private val testData: JsonObject by lazy {
        try {
            InputStreamReader(APPIDiag.getAppContext().assets.open(TEST_LIST_FILE)).use {
                JsonParser.parseReader(it).asJsonObject
            }
        } catch (e: Exception) {
            DLog.e(TAG, "Test list file not read: ${e.message}")
            JsonObject()
        }
    }

    /** The test ids of one kind ("auto" or "manual") of a check; empty for an unknown check. */
    @JvmStatic
    fun getTestList(category: String?, kind: String): List<String> {
        val lists = testData.getAsJsonObject("categories")?.getAsJsonObject(category ?: return emptyList())
        return lists?.getAsJsonArray(kind)?.map { it.asString } ?: emptyList()
    }

    /** The name shown for a test, or null when the data file has none. */
    @JvmStatic
    fun getTestName(testName: String?): String? {
        val names = testData.getAsJsonObject("displayNames") ?: return null
        return testName?.let { names.get(it)?.asString }
    }

    /** Every manual test id of every check. */
    @JvmStatic
    val manualTests: Set<String> by lazy {
        testData.getAsJsonObject("categories")?.keySet()
            ?.flatMap { getTestList(it, "manual") }?.toSet() ?: emptySet()
    }

    /** Item [index] of the test's typed array R.array.<test id>; general_default_msg if missing. */
    @JvmStatic
    fun getResourceID(testName: String, index: Int): Int {
        val context = APPIDiag.getAppContext()
        val id = context.resources.getIdentifier(testName.replace(" ", "_"), "array", context.packageName)
        if (id == 0) return R.string.general_default_msg
        return try {
            val items = context.resources.obtainTypedArray(id)
            val resId = items.getResourceId(index, 0)
            items.recycle()
            if (resId == 0) R.string.general_default_msg else resId
        } catch (e: Resources.NotFoundException) {
            R.string.general_default_msg
        }
    }

    /** The hint shown when a test times out; plain "timed out" for tests without a hint. */
    @JvmStatic
    fun getTimeoutMessage(testName: String): String {
        val message = when (testName) {
            "SpeakerTest" -> R.string.speaker_test_suggestion
            "EarpieceTest" -> R.string.receiver_test_suggestion
            "EarphoneTest" -> R.string.earphone_test_suggestion
            "EarphoneJackTest" -> R.string.earphone_jack_test_suggestion
            "MicTest", "Mic2Test" -> R.string.microphone_test_suggestion
            "ProximityTest" -> R.string.proximity_test_suggestion
            "LightSensorTest" -> R.string.ambient_test_suggestion
            "USBManualConnectionTest" -> R.string.usb_test_suggestion
            "WallChargingTest" -> R.string.charging_test_timeout_message
            else -> R.string.timed_out
        }
        return APPIDiag.getAppContext().getString(message)
    }

    /**
     * What the voice assistant says for a key: the session messages, and for each manual test
     * "Name: <name> Description: <description>".
     */
    @JvmStatic
    val assistantMap: Map<String, String> by lazy {
        val context = APPIDiag.getAppContext()
        val map = HashMap<String, String>()
        map["continue_assist"] = context.getString(R.string.continue_assistance)
        map["permissions"] = context.getString(R.string.permission_assistance)
        map["auto_test_completed"] = context.getString(R.string.auto_test_complete_assistance)
        map["manual_test_completed"] = context.getString(R.string.manual_test_complete_assistance)
        for (test in manualTests) {
            map[test] = "Name: ${getTestName(test) ?: test} Description: ${context.getString(getResourceID(test, 5))}"
        }
        map
    }
}
