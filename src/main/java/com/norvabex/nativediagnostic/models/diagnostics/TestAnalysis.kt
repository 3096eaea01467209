/*
 * Collects the results of a diagnostics run in one shared object: auto-test records, failed
 * auto-test names, lists of auto and manual tests keyed by kind, and a few loose string fields.
 * Callers get the shared object through getInstance, which creates it on first use. They then
 * append records or hand over whole lists with addTestsAnalysis, and read the lists back through
 * testLists. Progress through the run is tracked apart from any instance, in TestStatusFlags,
 * where each reported Status sets a flag and logs a numbered line; combinedStatus returns both as
 * one map. Gson annotations fix the JSON names of the record fields.
 */
package com.norvabex.nativediagnostic.models.diagnostics

import com.google.gson.annotations.SerializedName

class TestAnalysis private constructor() {
    /**
     * Appends rather than replaces, so calling it twice with the same record stores it twice in
     * AutoTestAnalysis.
     */
    fun setAutoTestAnalysis(autoTestAnalysis: AutoTest) {
        AutoTestAnalysis.add(autoTestAnalysis)
    }

    /**
     * Duplicates are kept, so the list records every call in call order.
     */
    fun addFailedAutoTest(testName: String) {
        failedAutoTest.add(testName)
    }

    /**
     * Replaces whatever was stored under "AutoTests" and "ManualTests" with the given list objects
     * themselves, so later changes the caller makes to those lists show up through testLists.
     */
    fun addTestsAnalysis(
        autoTests: MutableList<AutoTest>,
        manualTests: MutableList<ManualTest>
    ) {
        _testLists["AutoTests"] = autoTests
        _testLists["ManualTests"] = manualTests
    }

    /**
     * Exposes the same backing map, typed read-only; it is not a copy, so a later addTestsAnalysis
     * call is visible to anyone already holding it.
     */
    val testLists: Map<String, List<*>>
        get() = _testLists

    /**
     * JSON names come from SerializedName; retryCount and timeStamp are private with no accessor,
     * so outside this class they are reached only through serialization.
     */
    class AutoTest(
        @field:SerializedName("test_name") val test_name: String,
        @field:SerializedName("decision") val decision: String,
        @field:SerializedName("retryCount") private val retryCount: Int,
        @field:SerializedName("timeStamp") private val timeStamp: String
    )

    /**
     * Three constructors cover three shapes of record: with user input and system output, with
     * neither, or with a sensor reading; fields a constructor does not set stay null. Every
     * constructor shown sets all five lateinit fields, so reading them does not throw on objects
     * built here.
     */
    class ManualTest {
        lateinit var test_name: String
        lateinit var decision: String

        /**
         * Serialized under "input" and "output" instead of the property names, as is systemOutput
         * below.
         */
        @JvmField
        @SerializedName("input")
        var userInput: String? = null

        @JvmField
        @SerializedName("output")
        var systemOutput: String? = null

        lateinit var start_time: String
        lateinit var end_time: String
        lateinit var failed_in_AutoTest: String
        var retry_count: Int = 0

        @JvmField
        var sensorValue: String? = null

        /**
         * Constructor for tests that record the user's input and the system's output
         * @param test_name Name of the test
         * @param decision Decision/result of the test
         * @param userInput User's input/selection
         * @param systemOutput System's output/selection
         * @param start_time Test start time
         * @param end_time Test end time
         * @param failed_in_AutoTest Which auto test failed (if any)
         * @param retry_count Number of retries
         */
        constructor(
            test_name: String,
            decision: String,
            userInput: String?,
            systemOutput: String?,
            start_time: String,
            end_time: String,
            failed_in_AutoTest: String,
            retry_count: Int
        ) {
            this.test_name = test_name
            this.decision = decision
            this.userInput = userInput
            this.systemOutput = systemOutput
            this.start_time = start_time
            this.end_time = end_time
            this.failed_in_AutoTest = failed_in_AutoTest
            this.retry_count = retry_count
        }

        /**
         * Constructor for tests without user input or system output
         * @param test_name Name of the test
         * @param decision Decision/result of the test
         * @param start_time Test start time
         * @param end_time Test end time
         * @param failed_in_AutoTest Which auto test failed (if any)
         * @param retry_count Number of retries
         */
        constructor(
            test_name: String,
            decision: String,
            start_time: String,
            end_time: String,
            failed_in_AutoTest: String,
            retry_count: Int
        ) {
            // userInput, systemOutput and sensorValue stay null on this path.
            this.test_name = test_name
            this.decision = decision
            this.start_time = start_time
            this.end_time = end_time
            this.failed_in_AutoTest = failed_in_AutoTest
            this.retry_count = retry_count
        }

        constructor(
            test_name: String,
            decision: String,
            start_time: String,
            end_time: String,
            failed_in_AutoTest: String,
            retry_count: Int,
            sensorValue: String?
        ) {
            // userInput and systemOutput stay null; only this constructor sets sensorValue.
            this.test_name = test_name
            this.decision = decision
            this.start_time = start_time
            this.end_time = end_time
            this.failed_in_AutoTest = failed_in_AutoTest
            this.retry_count = retry_count
            this.sensorValue = sensorValue
        }
    }

    /**
     * As a Kotlin object, its flags and event log are shared by the whole process, independent of
     * any TestAnalysis instance; in the code shown, flags only ever change from false to true.
     */
    object TestStatusFlags {
        private val statusDescriptions: MutableList<String> = ArrayList()

        private var diagnosticsInitiated = false
        private var diagnosticsAutoTestRunning = false
        private var diagnosticsAutoTestCompleted = false
        private var diagnosticsManualTestRunning = false
        private var diagnosticsCompleted = false
        private var success = false


        @JvmStatic
        fun updateStatus(status: Status?) {
            // A null or unmatched status changes nothing. Reporting the same status twice leaves
            // its flag true but adds its line again, and lines appear in call order, so reporting
            // SUCCESS before DIAGNOSTICS_INITIATED logs "6. Success" first.
            when (status) {
                Status.DIAGNOSTICS_INITIATED -> {
                    diagnosticsInitiated = true
                    statusDescriptions.add("1. Diagnostics Initiated")
                }

                Status.DIAGNOSTICS_AUTO_TEST_RUNNING -> {
                    diagnosticsAutoTestRunning = true
                    statusDescriptions.add("2. Diagnostics Auto Test Running")
                }

                Status.DIAGNOSTICS_AUTO_TEST_COMPLETED -> {
                    diagnosticsAutoTestCompleted = true
                    statusDescriptions.add("3. Diagnostics Auto Test Completed")
                }

                Status.DIAGNOSTICS_MANUAL_TEST_RUNNING -> {
                    diagnosticsManualTestRunning = true
                    statusDescriptions.add("4. Diagnostics Manual Test Running")
                }

                Status.DIAGNOSTICS_COMPLETED -> {
                    diagnosticsCompleted = true
                    statusDescriptions.add("5. Diagnostics Completed")
                }

                Status.SUCCESS -> {
                    success = true
                    statusDescriptions.add("6. Success")
                }

                else -> {}
            }
        }

        /**
         * Builds a new map on every read, giving a snapshot of the six flags; its key texts say
         * "Tests" and differ from the event lines.
         */
        val statusMap: MutableMap<String, Boolean>
            get() {
                val statusMap: MutableMap<String, Boolean> =
                    HashMap<String, Boolean>()
                statusMap.put("Diagnostics Initiated", diagnosticsInitiated)
                statusMap.put("Diagnostics Auto Tests Running", diagnosticsAutoTestRunning)
                statusMap.put("Diagnostics Auto Tests Completed", diagnosticsAutoTestCompleted)
                statusMap.put("Diagnostics Manual Tests Running", diagnosticsManualTestRunning)
                statusMap.put("Diagnostics Completed", diagnosticsCompleted)
                statusMap.put("Success", success)
                return statusMap
            }


        fun getStatusDescriptions(): MutableList<String> {
            // Returns a copy so callers cannot alter the internal log.
            return ArrayList<String>(statusDescriptions)
        }

        /**
         * Example: after updateStatus(DIAGNOSTICS_INITIATED) then updateStatus(SUCCESS), "events"
         * holds ["1. Diagnostics Initiated", "6. Success"] and "status" maps those two keys to
         * true and the other four to false.
         */
        val combinedStatus: MutableMap<String, Any>
            get() {
                val combinedStatus: MutableMap<String, Any> =
                    HashMap<String, Any>()
                combinedStatus.put("events", getStatusDescriptions())
                combinedStatus.put("status", statusMap)

                return combinedStatus
            }
    }


    val AutoTestAnalysis: MutableList<AutoTest> = ArrayList<AutoTest>()

    @JvmField
    val failedAutoTest: ArrayList<String> = ArrayList<String>()
    /**
     * Not touched by addTestsAnalysis; manual tests passed there are held only in _testLists.
     */
    var manualTestAnalysis: List<ManualTest> = ArrayList<ManualTest>()
    var _testLists: MutableMap<String, List<*>> = HashMap<String, List<*>>()

    // Store the lists directly
    private var AutoTestList: MutableList<AutoTest>? = null
    private var ManualTestList: MutableList<ManualTest>? = null

    /**
     * Public, unlike the primary constructor, so it makes a separate object that getInstance never
     * returns; it keeps references to the given lists rather than copies.
     */
    constructor(
        ATList: MutableList<AutoTest>,
        MTList: MutableList<ManualTest>
    ) : this() {
        this.AutoTestList = ATList
        this.ManualTestList = MTList
    }

    @JvmField
    var identifiedItems: String? = null
    @JvmField
    var sensorValue: String? = null
    @JvmField
    var matchedItems: String? = null
    @JvmField
    var systemKeys: String? = null
    @JvmField
    var userPressedKeys: String? = null
    @JvmField
    var start_time: String? = null

    companion object {

        private var instance: TestAnalysis? = null

        /**
         * Synchronized so two first callers cannot each create an instance; the first call creates
         * the object and every later call returns that same one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): TestAnalysis? {
            if (instance == null) {
                instance = TestAnalysis()
            }
            return instance
        }

        @JvmStatic
        fun _getInstance(): TestAnalysis {
            // Falls back to a fresh, unshared object only if getInstance yields null, which gives
            // callers a non-null return type.
            return getInstance() ?: TestAnalysis()
        }
    }

    /**
     * Declaration order matches the numbers 1 to 6 in the event lines written by updateStatus.
     */
    enum class Status {
        DIAGNOSTICS_INITIATED,
        DIAGNOSTICS_AUTO_TEST_RUNNING,
        DIAGNOSTICS_AUTO_TEST_COMPLETED,
        DIAGNOSTICS_MANUAL_TEST_RUNNING,
        DIAGNOSTICS_COMPLETED,
        SUCCESS
    }
}
