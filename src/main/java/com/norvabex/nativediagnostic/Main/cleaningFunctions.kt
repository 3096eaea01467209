/*
 * Cleans and records diagnostic test lists. Server test names are checked against the public
 * String constants of TestName, and unknown names are dropped from manual name lists and from auto
 * TestInfo lists. Name lists can also be deduplicated and reordered by hardware category. Manual
 * outcomes are merged into TestAnalysis.manualTestAnalysis, either updating an entry whose name
 * matches case-insensitively or appending a new ManualTest, while auto results go to
 * setAutoTestAnalysis. Each new manual entry is tagged YES, NO or NULL by failedInAutoTest, which
 * reads failedAutoTest and GlobalConfig's auto list for the selected category, so GlobalConfig
 * must be initialized first.
 */
package com.norvabex.nativediagnostic.Main

import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.constants.TestName
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis.AutoTest
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis.ManualTest
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Collections
import kotlin.jvm.JvmStatic

object cleaningFunctions {
    @JvmStatic
    fun removeDuplicates(list: ArrayList<String>) {
        // Collapsing through a HashSet drops duplicates but leaves the list in hash order, so the
        // sort below sets the final order; the list is changed in place and the sorted return
        // value is not needed.
        val uniqueSet = HashSet(list)
        list.clear()
        list.addAll(uniqueSet)

        sortTests(list)
    }

    // Helper method to sort tests by category and alphabetically
    private fun sortTests(originalList: ArrayList<String>): ArrayList<String> {
        val comparator =
            Comparator<String> { testCase1, testCase2 ->
                val thisPriority = getCategoryOrder(testCase1)
                val compareToPriority = getCategoryOrder(testCase2)

                // getCategoryOrder gives both earphone names 6, because the loop matches
                // "Earphone" first, and alphabetically "EarphoneJackTest" comes before
                // "EarphoneTest" ('J' < 'T'); these two checks reverse that so EarphoneTest comes
                // first.
                if (testCase1 == "EarphoneTest" && testCase2 == "EarphoneJackTest") {
                    return@Comparator -1
                }
                if (testCase1 == "EarphoneJackTest" && testCase2 == "EarphoneTest") {
                    return@Comparator 1
                }

                // Orders are in 0..8, so the subtraction cannot overflow; "CameraFlashTest" (1)
                // against "SpeakerTest" (3) gives -2 and puts the camera test first, while equal
                // orders fall back to case-sensitive String.compareTo.
                val priorityComparison = thisPriority - compareToPriority

                if (priorityComparison == 0) {
                    testCase1.compareTo(testCase2)
                } else {
                    priorityComparison
                }
            }

        Collections.sort<String>(originalList, comparator)
        return originalList
    }

    // Helper method to determine category order
    private fun getCategoryOrder(testName: String): Int {
        // Array positions are the returned orders and the first substring hit wins, so
        // "FrontCameraPictureTest" gets 1 and "FingerPrintSensorTest" already gets 5 from "Sensor"
        // before the special cases run.
        val categories =
            arrayOf<String>(
                "Call",
                "Camera",
                "Microphone",
                "Speaker",
                "Screen",
                "Sensor",
                "Earphone",
                "USB"
            )

        for (i in categories.indices) {
            if (testName.contains(categories[i])) {
                return i
            }
        }

        // Special cases
        if (testName.contains("Discoloration") ||
            testName.contains("LCDTest") ||
            testName.contains("DeadPixelTest") ||
            testName.contains("Dimming") ||
            testName.contains("ScreenBurnTest") ||
            testName.contains("TouchTest") ||
            testName.contains("MultiTouchTest")
        ) {
            // Reached only by names containing none of the category words, such as
            // "DeadPixelTest"; a name containing "TouchTest" returns here, so it never gets the
            // Sensor order below.
            return 4 // Screen
        }

        if (testName.contains("Proximity") ||
            testName.contains("FingerPrintSensorTest") ||
            testName.contains("Accelerometer") ||
            testName.contains("LightSensorTest") ||
            testName.contains("Ambient") ||
            testName.contains("TouchTest") ||
            testName.contains("Bluetooth")
        ) {
            return 5 // Sensor
        }

        if (testName.equals("EarphoneTest", ignoreCase = true)) {
            return 6 // Earphone
        }

        if (testName.contains("EarphoneJack")) {
            return 7 // USB
        }

        if (testName.equals("WallChargingTest", ignoreCase = true)) {
            return 7 // USB
        }

        // Names matching nothing, such as "MicTest" (it does not contain "Microphone"), get 8 and
        // sort after every category.
        return 8 // Default case
    }

    /**
     * Removes invalid manual test names from the resulting list.
     */
    @JvmStatic
    fun removeInvalidManualTests(serverTests: MutableList<String>) {
        // Matching is exact and case-sensitive; removeAll then drops every occurrence of each
        // invalid name, duplicates included, and the list is left untouched when all names are
        // valid.
        val inValidTestNames: Set<String> = findInvalidServerTests(serverTests)

        if (!inValidTestNames.isEmpty()) {
            TestLog.d("--------------INVALID MANUAL TESTS-----------------")
            for (testName in inValidTestNames) {
                TestLog.d("Invalid Test Names Found: $testName")
            }
            TestLog.d("-------------INVALID MANUAL TESTS END---------------")
            println("Invalid Test Names Found: " + inValidTestNames)
            serverTests.removeAll(inValidTestNames)
        }

        println("ResultTant List: " + serverTests)
    }

    // helper methods

    /**
     * Fetches all test names defined in the TestName class.
     * Uses reflection to read its public String fields.
     */
    fun fetchAllTestNames(): Set<String> {
        val testNames: MutableSet<String> = HashSet()
        // Class.fields returns only public fields, inherited ones included; get(null) reads them
        // as static values, and only String values are kept, so constants of other types are
        // ignored.
        val fields = TestName::class.java.fields

        try {
            for (field in fields) {
                val value = field.get(null)
                if (value is String) {
                    testNames.add(value)
                }
            }
        } catch (e: IllegalAccessException) {
            // The try wraps the whole loop, so an IllegalAccessException stops collection and the
            // names gathered so far are returned.
            e.printStackTrace()
            TestLog.d("Failed to access field value" + e.message)
        }

        return testNames
    }

    fun findInvalidServerTests(serverTestNames: List<String>): Set<String> {
        // The valid set is rebuilt by reflection on every call; repeated server names appear once
        // in the result.
        val validTestNames: Set<String> = fetchAllTestNames()
        println("Valid Test Names Found: " + validTestNames)
        val invalidTestNames: MutableSet<String> = HashSet()

        for (serverTest in serverTestNames) {
            if (!validTestNames.contains(serverTest)) {
                invalidTestNames.add(serverTest)
            }
        }

        return invalidTestNames
    }

    /**
     * Removes invalid auto test names from the resulting list.
     * Ensures **exact** match (case-insensitive).
     */
    fun removeInvalidAutoTests(autotests: MutableList<TestInfo>, serverTests: List<String>) {
        // Invalidity is decided case-sensitively, but auto tests are removed when their name
        // equals an invalid name ignoring case, so an unknown "batterytest" from the server also
        // removes an auto test named "BatteryTest".
        val invalidTestNames: Set<String> =
            findInvalidServerTests(serverTests)

        if (!invalidTestNames.isEmpty()) {
            // Iterate over a copy so entries can be removed from the original list
            for (mantest in autotests.toList()) {
                for (mtest in invalidTestNames) {
                    if (mantest.name.equals(mtest, ignoreCase = true)) {
                        TestLog.d("--------------INVALID AUTO TESTS-----------------")
                        TestLog.d("Invalid Test Names Found: $mtest")
                        TestLog.d("-------------INVALID AUTO TESTS END---------------")
                        autotests.remove(mantest)
                        println("Invalid Test Info Found: $mantest")
                    }
                }
            }
        }

        println("ResultTant Auto Tests List: " + autotests)
    }

    fun addItemToAutoTestList(
        testName: String,
        Result: String,
        retryCount: Int,
        timeStamp: String,
        testAnalysis: TestAnalysis,
    ) {
        // Only wraps the values in an AutoTest; how it is stored is left to setAutoTestAnalysis.
        testAnalysis.setAutoTestAnalysis(AutoTest(testName, Result, retryCount, timeStamp))
    }

    @JvmStatic
    fun addItemToManualTestList(testName: String, result: String, userInput: String?, systemOutput: String?, testAnalysis: TestAnalysis) {
        // toMutableList copies references only, so updating a found entry changes the ManualTest
        // already held by testAnalysis, while an appended entry takes effect only when the list is
        // assigned back at the end.
        val manualList: MutableList<ManualTest> = testAnalysis.manualTestAnalysis.toMutableList()

        DLog.d("AddListItem", testName + " " + result + " " + userInput + " " + systemOutput + " " + testAnalysis.userPressedKeys + " " + testAnalysis.systemKeys)
        for (test in manualList) {
            // An existing entry is updated instead of duplicated; the early return skips both
            // creation and the reassignment.
            if (test.test_name.equals(testName, ignoreCase = true)) {
                test.decision = result
                if (testName.equals("HardKeysTest", ignoreCase = true) && testAnalysis.userPressedKeys != null && testAnalysis.systemKeys != null) {
                    test.userInput = testAnalysis.userPressedKeys
                    test.systemOutput = testAnalysis.systemKeys
                }
                // Runs after the HardKeysTest branch, so explicit arguments override the recorded
                // keys; if either argument is null, the earlier values stay.
                if (userInput != null && systemOutput != null) {
                    test.userInput = userInput
                    test.systemOutput = systemOutput
                }
                test.end_time = getTimeStamp()
                // New entries start at 0, so the first repeat of a test makes this 1.
                test.retry_count++

                //add sensor value for given test
                if ((testName == "LightSensorTest") || (testName == "AccelerometerTest") || (testName == "ProximityTest")) {
                    // Sensor names are compared case-sensitively here, unlike the lookup above,
                    // and a null sensorValue keeps the previous reading.
                    if (testAnalysis.sensorValue != null) {
                        test.sensorValue = testAnalysis.sensorValue
                    }
                }
                return
            }
        }

        var newItem: ManualTest? = null

        // Branches match the exact spelling; every branch except SKIPPED in the default case needs
        // start_time, and without it newItem stays null and only an error is logged.
        when (testName) {
            "HardKeysTest", "SoftKeysTest" -> if (testAnalysis.start_time != null) {
                newItem = ManualTest(
                    testName, result, testAnalysis.userPressedKeys, testAnalysis.systemKeys,
                    testAnalysis.start_time!!, getTimeStamp(),failedInAutoTest(testName,testAnalysis), 0
                )
            }

            "FrontFlashTest", "CameraFlashTest", "EarpieceTest", "SpeakerTest" -> if (testAnalysis.start_time != null) {
                newItem = ManualTest(
                    testName, result,
                    userInput, systemOutput,
                    testAnalysis.start_time!!, getTimeStamp(),failedInAutoTest(testName,testAnalysis), 0
                )
            }

            "RearCameraPictureTest" , "FrontCameraPictureTest"-> if (testAnalysis.start_time != null) {
                // Matched and identified items take the positions that other branches fill with
                // user input and system output.
                newItem = ManualTest(
                    testName, result,
                    testAnalysis.matchedItems, testAnalysis.identifiedItems,
                    testAnalysis.start_time!!, getTimeStamp(),failedInAutoTest(testName,testAnalysis), 0
                )
            }

            "MicTest" -> if (testAnalysis.start_time != null) {
                newItem = ManualTest(
                    testName, result,
                    testAnalysis.matchedItems, "not needed",
                    testAnalysis.start_time!!, getTimeStamp(),failedInAutoTest(testName,testAnalysis), 0
                )
            }

            "LightSensorTest", "AccelerometerTest", "ProximityTest" -> {
                if(testAnalysis.start_time != null) {
                    newItem = ManualTest(
                        testName, result, testAnalysis.start_time!!,
                        getTimeStamp(), failedInAutoTest(testName,testAnalysis), 0, testAnalysis.sensorValue
                    )

                }
            }

            else -> {

                // A skipped test is recorded even without a start time; Kotlin's toString on a
                // null start_time then stores the text "null".
                if (result == "SKIPPED") {
                    newItem =
                        ManualTest(
                            testName,
                            result,
                            testAnalysis.start_time.toString(),
                            getTimeStamp(),
                            failedInAutoTest(testName, testAnalysis),
                            0
                        )
                } else if (testAnalysis.start_time != null) {
                    newItem = ManualTest(
                        testName, result, testAnalysis.start_time!!,
                        getTimeStamp(),failedInAutoTest(testName,testAnalysis), 0
                    )
                }else{
                    newItem = null
                }
            }
        }

        if (newItem != null) {
            DLog.d("Manual Test Jordan", "${newItem.test_name} ${newItem.decision}  ${newItem.userInput} ${newItem.systemOutput}")
            manualList.add(newItem)
        } else {
            DLog.e("Manual Test Error", "Failed to create new manual test for $testName")
        }

        // Assigned back even when nothing was added, so the property ends up holding the copied
        // list either way.
        testAnalysis.manualTestAnalysis = manualList
    }


    // common functions

    @JvmStatic
    fun getTimeStamp(): String {
        val instant: Instant = Instant.now()
        // ISO_INSTANT prints UTC with a trailing Z and adds fractional-second digits only when
        // they are nonzero.
        val formattedTimeStamp: String = DateTimeFormatter.ISO_INSTANT.format(instant)
        return formattedTimeStamp
    }


    fun failedInAutoTest(testName: String, testAnalysis: TestAnalysis): String{
        val failedAutoTest = testAnalysis.failedAutoTest

        // YES takes precedence, so a test listed in failedAutoTest counts as failed without
        // checking the auto list; NO means an auto test of that name exists in the selected
        // category and did not fail.
        return if (!failedAutoTest.isNullOrEmpty() && failedAutoTest.contains(testName)) {
            "YES"
        } else {
            if(!containsName(testName)){
                "NULL"  //it means that there isn't any auto test for this manual test in current test framework
            }else{
                "NO"
            }
        }
    }

    fun containsName(targetTestName: String): Boolean {
        // The !! throws NullPointerException if GlobalConfig has no instance yet; names below are
        // compared exactly, case included.
        val globalConfig = GlobalConfig.getInstance()!!
        val selectedCategory = NorvaBexTestDiag.getInstance().selectedCategory
        val testInfoList = globalConfig.getAutoTestList(selectedCategory) // Get the list of TestInfo
        for (testInfo in testInfoList) {
            if (testInfo.name == targetTestName) { // Compare the name with the target test name
                return true // Return true if a match is found
            }
        }
        return false // Return false if no match is found
    }


}
