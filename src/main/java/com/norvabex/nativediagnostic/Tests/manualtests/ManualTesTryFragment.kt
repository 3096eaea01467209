/*
 * Runs the manual-test screen: a vertical list with one row per selected manual test, where the
 * user starts, skips, fails or retries each test and answers audio, flash and vibration prompts
 * with numbered buttons. onCreate registers the connectivity and IMEI receivers. onCreateView
 * builds dataList and the adapter and then wires the adapter's click listeners, and results flow
 * out through manualTest.updateTestResult and the session view model. Two timers and one coroutine
 * job share state with the lifecycle: onPause cancels them, and onResume restarts them from the
 * times saved at their last ticks. When the last row has a result, a completion panel leads to the
 * result summary.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Global.ORUPERMISSIONCODES
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag
import com.norvabex.nativediagnostic.Main.cleaningFunctions
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.CustomRecyclerview
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.communication.AssistanceService
import com.norvabex.nativediagnostic.libs.oneDiagLib.audio.AudioUtils
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.ManualTestItem
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import com.norvabex.nativediagnostic.models.tutorial.ShowCaseViewBuilder
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.CommonUtilDiag
import com.norvabex.nativediagnostic.util.StatusUtil
import com.norvabex.nativediagnostic.util.TestUtil

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the receivers' internet and IMEI listener, and as a TestCallBack whose onTestEnd is
 * forwarded to the stored testCallBack.
 */
class ManualTesTryFragment : BaseFragment(),
    Receivers.internetStateListener, Receivers.imeiStateListener, TestCallBack{
    /**
     * Created in RecyclerviewUI and read by setUpRecyclerView and the resume path, so
     * RecyclerviewUI has to run before either of them.
     */
    lateinit var adapter: ManualTestTryAdapter
    /**
     * Holds the digits tapped so far for the current audio test, in tap order.
     * checkNumberForSpeaker fills it and clears it once PASS or FAIL is recorded, and clearNumbers
     * resets the matching buttons and empties it.
     */
    var enteredNumbers: MutableList<String> = ArrayList()
    var mainLayoutCard: LinearLayout? = null
    private var timerText: TextView?= null
    lateinit var testCallBack: TestCallBack
    /**
     * Holds one ManualTestItem per selected test, in list order. A null testResult marks a row
     * that has not been attempted, and findNextUnattemptedPosition and setAdapterScrollPosition
     * rely on that.
     */
    var dataList: MutableList<ManualTestItem> = ArrayList()
    private var failedTestList: List<String>? = null
    /**
     * The per-row test timer, started by runTestTimer and cancelled by stopTimer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The second countdown, started by startCountDownTimer, cancelled in pauseCountDownTimer and
     * restarted with 3000 ms by resumeCountDownTimer.
     */
    var countDownTimer2: CountDownTimer? = null
    /**
     * Holds the milliseconds left in the Retry/Fail countdown at its last tick.
     */
    internal var remainingTimeMillis: Long = 0L
    internal var currentPosition: Int = 0
    internal var isDone: Boolean = false
    internal var isVibrationCompleted: Boolean = false
    /**
     * Holds the milliseconds left on the row's timer at its last tick.
     */
    internal var timeRemaining: Long = 0L


    /**
     * Tick length in milliseconds passed to ManualTestCountDownTimer.
     */
    private val interval: Long = 1000L
    var mlayoutInflater: LayoutInflater? = null
    internal var showcaseViewBuilder: ShowCaseViewBuilder? = null

    internal var timeoutDialog: CustomDialogSDK? = null
    var dialogSDK2: CustomDialogSDK? = null
    var internetDialog: CustomDialogSDK? = null
    var recyclerView: CustomRecyclerview? = null
    var rootview: View?=null
    var alertDialog: AlertDialog? = null
    var receivers: Receivers?=null
    var  resultHandler: Handler?= null
    private var handler: Handler?= null
    lateinit var manualTestComplete: LinearLayout
    var continueBtn: Button? = null
    /**
     * The Retry/Fail countdown coroutine. While it is non-null, inputLayout does not launch
     * another one, and onPause cancels it and sets it back to null.
     */
    internal var countdownJob: Job? = null
    /**
     * Drives the observer set up in inputLayout: true shows the retry layout and hides
     * priorMessage, and false does the opposite.
     */
    internal val retryLayoutVisibility = MutableLiveData<Boolean>()
    lateinit var priorMessage: TextView
    var progressBar : ProgressBar?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching, because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_manual_test, container, false)
        DLog.d(TAG, "ON CREaTEVIEW CLLED")
        rootview = view
        recyclerView = view.findViewById(R.id.recyclerviewManualTest)
        mlayoutInflater = LayoutInflater.from(currentActivity)
        // A non-empty "string_list" argument is shown once, in a dialog listing the named manual
        // tests.
        if (arguments != null) {
            val stringList = requireArguments().getStringArrayList("string_list")
            if (stringList != null && stringList.isNotEmpty()) {
                DLog.d(TAG, "Item: $stringList")
                ShowAlertDialog(stringList)
            }
        }
        (currentActivity as MainActivity?)!!.showActionBar()
        (currentActivity as MainActivity?)!!.showAssistant()
        (currentActivity as MainActivity?)!!.hideInfo()
        // RecyclerviewUI creates the adapter and fills dataList, and setUpRecyclerView needs both
        // for its scroll position and listeners, so this order is required.
        RecyclerviewUI(recyclerView)
        setUpRecyclerView(recyclerView, view!!)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.d(
            TAG,
            "isRestry  [ ManualTesttry ]: " + globalConfig.isRetry() + sessionViewModel?.getIsAssistantEnabled()
        )
        DLog.d(TAG, "ManualTestTryActivity" + selectedManualTestsResult.size)
        setActivity(currentActivity)
        // The !! throws if GlobalConfig has no instance yet. The field is read below and by later
        // methods.
        val instance = GlobalConfig.getInstance()!!
        globalConfig = instance
        (currentActivity as MainActivity).setUpActionBar()
        // The receiver is registered here and unregistered in onDestroy, so its listener calls can
        // arrive at any point while the fragment exists.
        receivers = Receivers(currentActivity)
        receivers!!.setInternetStateChangeListener(this)
        receivers!!.setImeiStateChangeListener(this)
        receivers!!.registerReceiver("internet_receiver")
        // Routes BaseFragment's warning requests to showWarning. A null warn id throws at the !!.
        showWarning = object : BaseFragment.ShowWarning {
            override fun onShow(warn: Int?) {
                this@ManualTesTryFragment.showWarning(warn!!)
            }
        }
        // Turns the one-time update flag into the ambient-changed flag once. RecyclerviewUI then
        // drops LightSensorTest, and the continue handler adds it back as PASS.
        if (globalConfig.getValueUpdated() && globalConfig.getUpdateOneTime()) {
            globalConfig.setAmbientValueChanged(true)
            globalConfig.setUpdateOneTime(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.e("Manual Test Try activity onDestroy Called")
        // Balances the registerReceiver call made in onCreate.
        receivers!!.unregisterReceiversAll()

    }

    /**
     * Builds a numbered list of display names for the IDs that TestUtil lists as manual tests,
     * skipping IDs that are not manual and names already added. For ["A","B"] with distinct names,
     * "1. nameA" is written and numberList becomes 2, which is <= 2, so a newline follows; after
     * "2. nameB" numberList is 3, so no newline is added. Because the newline check counts the
     * whole input, skipped entries can leave a newline at the end, and the trim below removes it.
     */
    private fun formatDataList(dataList: List<String>): String {
        val formattedString = StringBuilder()
        var numberList = 1
        val addedTestNames = HashSet<String>() // To track added test names


            for (data in dataList) {
                if (TestUtil.manualTests.contains(data)) {
                    val testName: String? = TestUtil.getTestName(data)
                    // A null name passes this check every time because it is never added to the
                    // set, so it can appear more than once as "null".
                    if (!addedTestNames.contains(testName)) {
                        if (testName != null) {
                            addedTestNames.add(testName)
                        }
                        formattedString.append(numberList).append(". ").append(testName)
                        numberList++


                    if(numberList <= dataList.size){
                        formattedString.append("\n")
                    }

                }
            }
        }

        // Remove trailing new line character
        if (formattedString.isNotEmpty() && formattedString[formattedString.length - 1] == '\n') {
            formattedString.deleteCharAt(formattedString.length - 1)
        }

        return formattedString.toString()
    }


    /**
     * Shows a dialog listing the tests from dataList, formatted by formatDataList. Its OK button
     * dismisses it.
     */
    @SuppressLint("ResourceType")
    private fun ShowAlertDialog(dataList: ArrayList<String>) {
        // With a non-null root, inflate attaches the layout to that card and returns the card. If
        // the activity has no such view, the new layout itself is returned. Either way the button
        // and text are then found under mview.
        val rootview = currentActivity.findViewById<CardView>(R.id.ManualAlertDialog)
        val mview = LayoutInflater.from(currentActivity)
            .inflate(R.layout.custom_alert_dialog_sdk, rootview)
        val alertOKBtn = mview.findViewById<Button>(R.id.OkBtn)
        val alertMessageTxt = mview.findViewById<TextView>(R.id.messageTextView)
        // If formatting fails, the error is printed and the message keeps its layout text.
        try {
            alertMessageTxt.text = formatDataList(dataList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val dialogBuilder = AlertDialog.Builder(currentActivity)
        dialogBuilder.setView(mview)

        val alertDialog: AlertDialog = dialogBuilder.create()
        val ClickOkBtn = alertOKBtn.findViewById<Button>(R.id.OkBtn)
        ClickOkBtn.setOnClickListener{
            alertDialog.dismiss()
        }
        if(alertDialog.window != null){
            // Colour 0 gives a transparent window background, so only the inflated layout is
            // drawn.
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        }

        alertDialog.show()

    }


    // Companion object for static fields
    companion object {
        @JvmField
        val TAG: String = ManualTesTryFragment::class.java.simpleName
    }


    /**
     * Starts a row's countdown and records the view, callback and test name so onResumeTimer can
     * restart it later. A null callback keeps the one already stored.
     */
    internal fun runTestTimer(
        timerText1: TextView,
        duration: Long,
        testCallBack: TestCallBack?,
        currentTest: String
    ) {
        timerText = timerText1
        if (testCallBack != null) {
            this.testCallBack = testCallBack
        }
        mManualTestName = currentTest // Assign the currentTest to the mManualTestName field
        // Cancelling first keeps a single ManualTesTryFragmentRunTestTimer alive, because the field is
        // overwritten on the next line.
        stopTimer()
        countDownTimer = ManualTesTryFragmentRunTestTimer(duration, this, timerText1, currentTest, testCallBack)
        countDownTimer!!.start()
    }

    /**
     * Cancels only the row timer. If VibrationTest is current when a timer exists, it also sets
     * the session's test-completed flag, which onResumeTimer checks before restarting the audio,
     * flash and vibration rows.
     */
    private fun stopTimer() {
        if (countDownTimer != null) {
            DLog.d(TAG, "Timer Stopped")
            countDownTimer!!.cancel()
            if (mManualTestName != null) {
                if (mManualTestName == "VibrationTest") {
                    sessionViewModel?.setIsTestCompleted(true)
                }

            }

        }
    }

    /**
     * When VibrationTest is current and the session holds a callback, stops the vibration and
     * reports a result described as "PAUSED" through that callback's onTestEnd. The
     * sessionViewModel!! in the log line throws if the model is null.
     */
    private fun pauseVibration() {
        DLog.e(
            TAG,
            "test paused1 " + mManualTestName + sessionViewModel!!.testCallBack.value.toString() + sessionViewModel!!.isTestCompleted.value.toString()
        )
        if (mManualTestName != null) {
            if (mManualTestName.equals("VibrationTest", ignoreCase = true)) {
                if (sessionViewModel!!.testCallBack.value != null) {
                    manualTest!!.pauseVibration()
                    DLog.e(TAG, "test paused")
                    manualTest!!.isVibrating = false
                    testResultDiag = TestResultDiag()
                    testResultDiag!!.resultCode = 11
                    testResultDiag!!.resultDescription = "PAUSED"
                    sessionViewModel!!.testCallBack.value!!.onTestEnd(mManualTestName, testResultDiag)

                }
            }
        }
    }

    /**
     * Restarts timing after onResume. It needs timerText, testCallBack and a test name, which
     * runTestTimer sets; without them it only logs. For the audio, flash and vibration tests it
     * returns early while the session says the test is not completed, so none of the three timers
     * restart in that case.
     */
    private fun onResumeTimer(){
        if (timerText != null && ::testCallBack.isInitialized && mManualTestName != null) {
            if (mManualTestName == "EarpieceTest" || mManualTestName == "EarphoneTest"|| mManualTestName.equals("SpeakerTest", ignoreCase = true)|| mManualTestName.equals("CameraFlashTest", ignoreCase = true) || mManualTestName.equals("FrontFlashTest", ignoreCase = true)  || mManualTestName.equals("VibrationTest", ignoreCase = true)) {
                if (sessionViewModel!!.isTestCompleted.value == false) {
                    DLog.e(
                        TAG,
                        "Timer not running" + mManualTestName + " " + sessionViewModel!!.isTestCompleted.value.toString()
                    )
                    return
                }
            }
            // Restarts countDownTimer2 only when pauseCountDownTimer marked it as paused.
            resumeCountDownTimer()
            DLog.e(TAG, "Timer  running")
            // The Retry/Fail countdown resumes only when some time was left at its last tick.
            if(remainingTimeMillis >0 ){
                DLog.e(TAG, "Timer  running 2")
                countdownJob = CoroutineScope(Dispatchers.Main).launch { countdown(remainingTimeMillis, this@ManualTesTryFragment, priorMessage) }
            }
            // Restarts the row timer from timeRemaining, the value saved at its last tick.
            runTestTimer(timerText!!, timeRemaining, testCallBack, mManualTestName!!)
        } else{
            DLog.e(TAG, "Timer not running 22")
        }
    }


    /**
     * Sets up the list layout, creates the adapter and builds dataList from selectedManualTests.
     * It then marks the session complete when the last row already has a result.
     */
    private fun
            RecyclerviewUI(recyclerView: CustomRecyclerview?) {

        recyclerView!!.layoutManager =
            LinearLayoutManager(currentActivity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }

        (recyclerView.parent as ViewGroup).layoutTransition = LayoutTransition()
        (recyclerView.parent as ViewGroup).layoutTransition.enableTransitionType(
            LayoutTransition.CHANGING
        )
        (recyclerView.parent as ViewGroup).layoutTransition.setAnimateParentHierarchy(
            false
        )
        //--------------------------------------------


        adapter =
            sessionViewModel?.let {
                ManualTestTryAdapter(
                    currentActivity,
                    recyclerView as RecyclerView,
                    sessionModel = it
                )
            }!!
        // Stored on MainActivity so that other code can reach this adapter.
        MainActivity.manualTestTryAdapter = adapter

        // LightSensorTest is dropped only while the ambient flag is set. The continue handler adds
        // it back and records it as PASS.
        if (globalConfig.getAmbientValueChanged()) {
            selectedManualTests.remove("LightSensorTest")
        }

        // These sensor tests never get a row on this screen.
        selectedManualTests.removeAll(
            setOf(
                "GeomagneticRotationSensorTest",
                "GameRotationSensorTest",
                "GyroscopeSensorTest",
                "LinearAccelerationSensorTest",
                "MagneticSensorTest",
                "RotationVectorSensorTest"
            )
        )

        var lastPosition = -1
        for (i in selectedManualTests.indices ) {
            val testName= TestUtil.getTestName(selectedManualTests[i])
            val actualTestName: String
             // When TestUtil has no name for the ID, the title comes from the resource that
             // getResourceID returns for the ID with index 0.
             if (testName != null) {
                actualTestName = testName
            } else {
                 actualTestName = resources.getString(getResourceID(selectedManualTests[i], 0))
             }
            val testID: String = selectedManualTests[i]
            // The row starts with any result already stored for this ID, so earlier answers show
            // again when the screen is rebuilt. Null means the test has not been attempted.
            val testResult = (NorvaBexTestDiag.getInstance().manualTestResult[selectedManualTests[i]] as TestInfo?)?.testResult
            val result: String? = testResult
            var resourceId = getResourceID(testID, 3)
            // A resource ID of 0 means no resource was found, so a fixed text is used instead of a
            // lookup that would throw.
            var resultRemedy: String = if (resourceId != 0) {
                resources.getString(resourceId)
            } else {
                "No description available"
            }


            var profileName = ""
            var profileDescription = ""
            // If either lookup throws, any value already set stays and the rest remain empty
            // strings.
            try {
                profileName = resources.getString(getResourceID(testID, 2))
                profileDescription = resources.getString(getResourceID(testID, 5))
            }catch (e: Exception) {
                e.printStackTrace()
            }

            val dataItem =
                ManualTestItem(actualTestName, profileName, resultRemedy, testID, result, profileDescription)
            dataList.add(dataItem)
            // After the loop this holds the last index, or -1 when no tests are selected.
            lastPosition = i
        }

        // Only a result on the final row counts here. In that case the whole session is marked
        // complete, reattempt is turned off, and that row is redrawn as the last item.
        if (lastPosition != -1 && lastPosition < dataList.size) {
            val dataItem = dataList[lastPosition]
            if (dataItem.testResult != null) {
                DLog.d(TAG, "Last Item Result")
                sessionViewModel!!.setAllTestCompleted(true)
                dataItem.isLastItem = true
                sessionViewModel?.setReattempt(false)
                adapter.notifyCurrentItemChanged(lastPosition)
            }
        } else {
            DLog.e(TAG, "Invalid lastPosition: $lastPosition. Data list size: ${dataList.size}")
        }

        // Runs after the last-row check, so the adapter receives rows whose isLastItem is already
        // set.
        adapter.setDataList(dataList)

    }


    /**
     * Chooses the row to show first and registers the adapter's message, start, skip, fail and
     * retry listeners.
     */
    private fun setUpRecyclerView(recyclerView: CustomRecyclerview?, view: View) {


        (currentActivity as MainActivity?)!!.setUpVoiceAssistant("start_test")

        recyclerView!!.setScrollingEnabled(true)


        // Starts from the stored scroll position, which is 0 when none is stored, and searches for
        // the first unattempted row from there.
        var scrollPositionValue :Int = getScrollPosition()!!
        var positionFinds= findNextUnattemptedPosition(scrollPositionValue)

        // Keeps the stored position when the search lands before it or finds nothing. Example:
        // stored position 3 in a list of 5 where every row from 3 on is attempted. The search
        // returns -1, -1 < 3 and 3 <= 5, so the list centres on row 3.
        if(positionFinds< getScrollPosition()!!&& getScrollPosition()!! <= dataList.size)
        { positionFinds = getScrollPosition()!! }

        DLog.d(TAG, "Position: $positionFinds${getScrollPosition()}")
        // The value stays -1 only when nothing was found and the stored position was outside 0 to
        // size. Then no row is centred and the completion panel is not shown here.
        if(positionFinds != -1){
            adapter.scrollToPositionAndCenter(recyclerView, positionFinds)
            adapter.notifyCurrentItemChanged(positionFinds)
            // When every test already has a result, the completion panel is shown straight away.
            if (true == sessionViewModel!!.isAllTestCompleted.value) {
                globalConfig.setTestCompleted(true)
                ManualTestCompleteLayout(view)
            }
        }
        // Received when the last test has been completed
        adapter.setOnMessagePassed(object : ManualTestTryAdapter.onMessagePassed {
            // Updates run on the main looper, which adapter changes require. Each row is marked as
            // the last item and redrawn.
            override fun onMessageReceived(message: String) {
                if (message.equals("LastTest", ignoreCase = true)) {
                    DLog.d(TAG, "All items completed1")
                    val handler = android.os.Handler(Looper.getMainLooper())
                    handler.post {
                        for (i in 0 until dataList.size) {
                            val dataItem = dataList[i]
                            sessionViewModel!!.setAllTestCompleted(true)
                            dataItem.isLastItem = true
                            adapter.notifyItemChanged(i)
                            DLog.d("LastItemComp", i.toString())
                        }
                    }
                }
            }
        })

        recyclerView.adapter = adapter

        try {

            // ManualTesTryStartListener receives this fragment and the list, so it can call back
            // into the fragment's internal methods.
            adapter.setOnStartClickListner(ManualTesTryStartListener(this,recyclerView))

            adapter.setOnSkipClickListener(object : ManualTestTryAdapter.onSkipClicked {
                override fun onSkipClick(
                    selectedTest: String?,
                    position: Int,
                    recyclerView: RecyclerView
                ) {
                    // The test no longer counts as running once it is skipped.
                    sessionViewModel!!.setTestStatus(false)
                    if(position != -1) {
                        val handler = android.os.Handler(Looper.getMainLooper())
                        // Skipping the speaker test while the notification-policy screen is
                        // pending clears that flag.
                        if (selectedTest.equals(
                                "SpeakerTest",
                                ignoreCase = true
                            ) && isNotificationPolicyPermissionRunning
                        ) {
                            isNotificationPolicyPermissionRunning = false
                        }

                        if (selectedTest != null) {
                            manualTest!!.updateTestResult(selectedTest, "SKIPPED", false)
                        }
                        // Set before the delayed runnable is posted, so this row already reads
                        // SKIPPED when the runnable runs.
                        dataList[position].testResult = "SKIPPED"
                        // The voice assistant is told to stop through a local broadcast, but only
                        // when its service is running.
                        if (isServiceRunning(AssistanceService::class.java)) {
                            val intent = Intent("update_assistant_test")
                            intent.putExtra("new_value", "StopVoiceAssistant")
                            LocalBroadcastManager.getInstance(currentActivity.applicationContext)
                                .sendBroadcast(intent)
                        }
                        // After 500 ms, SkipClickRunnable receives the next unattempted row,
                        // computed now from position+1, or -1 when none is left.
                        handler.postDelayed(
                            SkipClickRunnable(
                                this@ManualTesTryFragment,
                                position,
                                recyclerView,
                                view,
                               findNextUnattemptedPosition(position+1)
                            ), 500
                        )
                    }
                }
            })

            // On Fail, the scroll target moves on first, then the row timer stops and FAIL is
            // recorded for the test.
            adapter.setOnFailClickListner(object : ManualTestTryAdapter.onFailClicked {
                override fun onFailClicked(selectedTest: String?, position: Int) {
                    setAdapterScrollPosition(position)
                    sessionViewModel?.setTestStatus(false)
                    stopTimer()
                    if (selectedTest != null) {
                        manualTest!!.updateTestResult(selectedTest, "FAIL", false)


                    }

                }
            })

            // On Retry, the analysis start time is reset, the scroll target moves, the row timer
            // stops and the profile is recorded as PASS.
            adapter.setOnRetryClickListner(object : ManualTestTryAdapter.onRetryClicked {
                override fun onRetryClicked(profile: String?, position: Int) {
                    testAnalysis!!.start_time = cleaningFunctions.getTimeStamp()
                    setAdapterScrollPosition(position)
                    stopTimer()
                    sessionViewModel?.setTestStatus(false)
                    if (profile != null) {
                        manualTest!!.updateTestResult(profile, "PASS", false)
                    }

                }
            })

        }catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Starts countDownTimer2 for the given time, ticking every interval, and clears the paused
     * flag.
     */
    internal fun startCountDownTimer(time: Long) {
        countDownTimer2 = ManualTestCountDownTimer(time, this, interval)
        countDownTimer2!!.start()
        isPaused = false
    }

    /**
     * Pauses a running vibration first, then cancels countDownTimer2. The paused flag is set only
     * when the vibration has not finished, so resumeCountDownTimer restarts the countdown only in
     * that case.
     */
    private fun pauseCountDownTimer() {
        // Stop the countdown timer loop


        if ((manualTest != null)&&(manualTest!!.isVibrating) && (manualTest != null)) {
            pauseVibration()
        }

        if (countDownTimer2 != null) {
            countDownTimer2!!.cancel()
            if (!isVibrationCompleted) {
                isPaused = true
            }
        }
    }

    /**
     * The restart always uses 3000 ms, not the time that was left.
     */
    private fun resumeCountDownTimer() {
        if (isPaused) {
            startCountDownTimer(3000) // Restart countdown
        }
    }

    /**
     * Fills the tutorial view with a title and description for the vibration, earphone, earpiece
     * or speaker test, and configures showcaseViewBuilder to highlight layout with it. value1,
     * value2 and value3 are in dp and are converted to pixels. showcaseViewBuilder must be set
     * before this runs because of the !!.
     */
    private fun setUpTutorial(
        selectedTest: String,
        layout: LinearLayout,
        gravity: Int,
        value1: Int,
        value2: Int,
        value3: Int
    ): ShowCaseViewBuilder? {

        val tutorialView =
            currentActivity.layoutInflater.inflate(R.layout.tutorial_description, null)
        val textView = tutorialView.findViewById<TextView>(R.id.textView)
        val descriptionTextView = tutorialView.findViewById<TextView>(R.id.descriptionTextView)
        if (selectedTest.equals("VibrationTest", ignoreCase = true)) {
            textView.setText(R.string.starting_vibration_test)
            descriptionTextView.setText(R.string.vibration_tutorial_description)

        } else if (selectedTest.equals("EarphoneTest", ignoreCase = true)) {

            textView.text = "Starting Earphone Test"
            descriptionTextView.text =
                "Please connect earphones and listen to numbers and select the correct numbers from the options. You will hear 3 numbers."
        } else {
            if (selectedTest.equals("EarpieceTest", ignoreCase = true)) {
                textView.text = "Starting Earpiece Test"

            } else {

                textView.text = "Starting Speaker Test"
            }
            descriptionTextView.text =
                "Please bring phone near your ears and listen to numbers and select the correct numbers from the options. You will hear 3 numbers."
        }



        showcaseViewBuilder!!.setTargetView(layout)
            .setBackgroundOverlayColor(-0x34000000)
            .setBgOverlayShape(3)
            .setRoundRectCornerDirection(6)
            .setRoundRectOffset(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    170f,
                    currentActivity.resources.displayMetrics
                )
            )
            .setRingColor(-0x33717172)
            .setHideOnTouchOutside(true)
            .setShowcaseShape(1)
            .setRingWidth(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    currentActivity.resources.displayMetrics
                )
            )
            .addCustomView(
                tutorialView,
                gravity,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value1.toFloat(),
                    currentActivity.resources.displayMetrics
                ),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value2.toFloat(),
                    currentActivity.resources.displayMetrics
                ),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value3.toFloat(),
                    currentActivity.resources.displayMetrics
                ),
                0f
            )
        return showcaseViewBuilder
    }


    internal fun startTutorial(selectedTest: String, layout: LinearLayout) {
    }


    /**
     * Passing true removes the touch listener, which restores normal scrolling. Otherwise move
     * events are consumed so the list cannot be dragged, while other touch actions still reach it.
     */
    fun setRecyclerViewScrollingEnabled(recyclerView: RecyclerView, enabled: Boolean) {
        if (enabled) {
            recyclerView.setOnTouchListener(null)
        } else {
            recyclerView.setOnTouchListener { v, event ->
                event.action == MotionEvent.ACTION_MOVE
            }
        }
    }


    /**
     * For the three audio tests, turns every tapped button back to the input colours and empties
     * enteredNumbers. Digits outside 1 to 8 are ignored. For any other test name, neither the
     * buttons nor the list change.
     */
    internal fun clearNumbers(selectedTest: String?,
        viewOne: Button,
        viewTwo: Button,
        viewThree: Button,
        viewFour: Button,
        viewFive: Button,
        viewSix: Button,
        viewSeven: Button,
        viewEight: Button
    ) {
        if (selectedTest.equals("SpeakerTest", ignoreCase = true) || selectedTest.equals("EarpieceTest", ignoreCase = true)
            || selectedTest.equals("EarphoneTest", ignoreCase = true) ) {
            DLog.d(TAG, "Retry Clicked$enteredNumbers")
            for (number in enteredNumbers) {
                val button: Button? = when (number) {
                    "1" -> viewOne
                    "2" -> viewTwo
                    "3" -> viewThree
                    "4" -> viewFour
                    "5" -> viewFive
                    "6" -> viewSix
                    "7" -> viewSeven
                    "8" -> viewEight
                    else -> null
                }
                if (button != null) {
                    button.backgroundTintList = ColorStateList.valueOf(
                        getResources().getColor(R.color.Input_button_colorDaig)
                    )
                    button.setTextColor(getResources().getColor(R.color.touch_colorDiag))
                }
            }
            enteredNumbers.clear()
        }
    }

    /**
     * Attaches a click listener to one answer button and judges each tap. The expected answer is
     * read from TestResultDiag.getTestAdditionalInfo once, when the listener is attached, and is
     * empty for other tests. Audio tests pass after three digits that each match a distinct
     * character of the answer, and fail on the first mismatch. Flash and vibration tests compare
     * the whole button text with the answer in a single tap.
     */
    @SuppressLint("SetTextI18n")
    fun checkNumberForSpeaker(mManualTestName: String, view: View, position: Int) {
        @SuppressLint("ResourceType") val resultString =
            if (mManualTestName.equals("CameraFlashTest", ignoreCase = true)
                || mManualTestName.equals("FrontFlashTest", ignoreCase = true)
            ) {
            TestResultDiag.getTestAdditionalInfo()
        } else if (mManualTestName.equals("SpeakerTest", ignoreCase = true) || mManualTestName.equals("EarpieceTest", ignoreCase = true)
            || mManualTestName.equals("EarphoneTest", ignoreCase = true) ) {
                TestResultDiag.getTestAdditionalInfo()
            } else if (mManualTestName.equals("VibrationTest", ignoreCase = true)) {
                TestResultDiag.getTestAdditionalInfo()
            } else {
                ""
            }

        // On each tap the button's text is the answer digit. enteredNumbers keeps the earlier
        // taps, so every check runs again over all digits entered so far.
        view.setOnClickListener { _: View? ->
            val onClickClicked: String = (view as Button).text.toString()

            DLog.d(
                TAG,
                "CheckNumberForSpeaker Function$mManualTestName Output String $resultString Input String $onClickClicked"
            )
            TestLog.d("CheckNumberForSpeaker Function$mManualTestName Output String $resultString Input String $onClickClicked")

            when (mManualTestName) {
                "SpeakerTest", "EarphoneTest", "EarpieceTest" -> {
                    try {
                        if (onClickClicked.isNotEmpty()) {
                            enteredNumbers.add(onClickClicked)

                            // A fresh copy of the answer's characters is made for each tap, and
                            // each matched digit removes one character. Example: answer "372" and
                            // taps 3, 7, 2. Each removal succeeds, and the third tap brings the
                            // size to 3 and records PASS. A tap of 5 instead fails to remove
                            // anything and records FAIL. With answer "337", a second 3 still
                            // matches but a third does not.
                            val resultStringList = resultString.toMutableList()
                            var allNumbersMatch = true

                            for (number in enteredNumbers) {
                                if (!resultStringList.remove(number.first())) {
                                    allNumbersMatch = false
                                    break
                                }
                            }

                            if (allNumbersMatch) {
                                // Fewer than three matching digits only highlights the tapped
                                // button and waits for the next tap.
                                if (enteredNumbers.size == 3) {
                                    view.backgroundTintList =
                                        ColorStateList.valueOf(
                                            resources.getColor(R.color.touch_color_newDiag)
                                        )
                                    view.setTextColor(resources.getColor(R.color.whiteDiag))

                                    sessionViewModel!!.setReattempt(false)
                                    val stringInput =
                                        enteredNumbers.joinToString("")  // Join enteredNumbers into a string
                                    cleaningFunctions.addItemToManualTestList(
                                        mManualTestName,
                                        "PASS",
                                        stringInput,
                                        resultString,
                                        testAnalysis!!
                                    )
                                    stopTimer()
                                    manualTest!!.updateTestResult(
                                        mManualTestName, "PASS", false
                                    )
                                    sessionViewModel?.setTestStatus(false)
                                    enteredNumbers.clear()
                                } else {
                                    view.backgroundTintList =
                                        ColorStateList.valueOf(
                                            resources.getColor(R.color.touch_color_newDiag)
                                        )
                                    view.setTextColor(resources.getColor(R.color.whiteDiag))
                                }
                            } else {
                                // A wrong digit ends the test at once with FAIL, whatever was
                                // entered before it.
                                view.backgroundTintList = ColorStateList.valueOf(Color.RED)
                                view.setTextColor(resources.getColor(R.color.whiteDiag))

                                sessionViewModel!!.setReattempt(false)

                                stopTimer()

                                val inputString = enteredNumbers.joinToString("")

                                cleaningFunctions.addItemToManualTestList(
                                    mManualTestName,
                                    "FAIL",
                                    inputString,
                                    resultString,
                                    testAnalysis!!
                                )

                                sessionViewModel?.setTestStatus(false)
                                manualTest!!.updateTestResult(
                                    mManualTestName, "FAIL", false
                                )

                                enteredNumbers.clear()
                            }
                        }
                    } catch (e: Exception) {
                        DLog.e(TAG, e)
                    }
                }

                "CameraFlashTest", "FrontFlashTest", "VibrationTest" -> {
                    // The whole button text must equal the answer string.
                    if (resultString == onClickClicked) {
                        view.backgroundTintList =
                            ColorStateList.valueOf(
                                resources.getColor(R.color.touch_color_newDiag)
                            )
                        view.setTextColor(resources.getColor(R.color.whiteDiag))

                        sessionViewModel!!.setReattempt(false)
                        cleaningFunctions.addItemToManualTestList(
                            mManualTestName,
                            "PASS",
                            onClickClicked,
                            resultString,
                            testAnalysis!!
                        )
                        sessionViewModel?.setTestStatus(false)
                        setAdapterScrollPosition(position)

                        stopTimer()
                        manualTest!!.updateTestResult(mManualTestName, "PASS", false)
                    } else {
                        view.backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.redDaig))

                        view.setTextColor(resources.getColor(R.color.whiteDiag))

                        sessionViewModel!!.setReattempt(false)

                        cleaningFunctions.addItemToManualTestList(
                            mManualTestName,
                            "FAIL",
                            onClickClicked,
                            resultString,
                            testAnalysis!!
                        )
                        stopTimer()

                        manualTest!!.updateTestResult(mManualTestName, "FAIL", false)

                        sessionViewModel?.setTestStatus(false)
                        // Returning here skips the scroll update below, so a failed flash or
                        // vibration tap is the only path that leaves the scroll target unchanged.
                        return@setOnClickListener
                    }
                }
            }
            // Runs after every audio tap, including partial ones, and runs a second time after a
            // passing flash or vibration tap.
            setAdapterScrollPosition(position)
        }

    }

    /**
     * Stops the row timer when the fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        DLog.d(TAG, "On Detach Called")
        stopTimer()
    }

    /**
     * Moves the stored scroll target past position. Example with 5 rows and position 2: if row 3
     * has no result, the target becomes 3; if row 3 already has one, the current target is stored
     * again. On the last row the target stays on position, and if that row has a result the whole
     * session is marked complete.
     */
    internal fun setAdapterScrollPosition(position: Int) {

        // position must be a valid index. On the last row this falls through to the else branch,
        // which reads dataList[position] directly.
        if (position + 1 < dataList.size) {

            if (dataList[position + 1].testResult != null) {

                DLog.e(
                    TAG,
                    dataList[position + 1].testName + " Scroll position: " + getScrollPosition().toString() + "test Result: " + dataList[position + 1].testResult + " 11"
                )
                sessionViewModel!!.setScrollPosition(getScrollPosition()!!)
            } else {
                DLog.e(
                    TAG,
                    dataList[position + 1].testName + " Scroll position: " + getScrollPosition() + "test Result: NULL"
                )
                sessionViewModel!!.setScrollPosition(position + 1)
            }
        } else {

            if (dataList[position].testResult != null) {
                DLog.e(
                    TAG,
                    position.toString() + " Scroll position: " + getScrollPosition() + "test Result: " + dataList[position].testResult + " 12"
                )
                sessionViewModel!!.setScrollPosition(getScrollPosition()!!)
                sessionViewModel?.setAllTestCompleted(true)
            } else {
                DLog.e(
                    TAG,
                    dataList[position].testName + " Scroll position: " + getScrollPosition() + "test Result: NULL"
                )
                sessionViewModel!!.setScrollPosition(position)
            }

        }
    }

    /**
     * Returns the stored scroll position, or 0 when none is stored yet, so a caller's !! on the
     * result never throws. sessionViewModel!! still can.
     */
    private fun getScrollPosition(): Int? {
        return if(sessionViewModel!!.scrollPosition.value != null){
            sessionViewModel!!.scrollPosition.value
        }else{
            0
        }
    }

    /**
     * Stores a result on a row, clears the running state and records the result. On the UI thread
     * it then refreshes the adapter and redraws the following row.
     */
    internal fun addTestResult(
        resultStatus: String,
        position: Int,
        selectedTest: String,
        adapter: ManualTestTryAdapter?
    ) {
        dataList[position].testResult = resultStatus
        sessionViewModel!!.setTestStatus(false)
        DLog.d(
            "TestCallBack3",
            "result:$resultStatus$selectedTest${dataList[position].testResult}"
        )
        manualTest!!.updateTestResult(selectedTest, resultStatus, false)
        currentActivity.runOnUiThread {
            adapter!!.setDataList(dataList)
            adapter.notifyCurrentItemChanged(position + 1)
        }
    }

     /**
      * Cancels any pending toast, repositions the list when it has rows, and then restarts the
      * timers that onPause stopped.
      */
     override fun onResume() {
        super.onResume()

        if (isToastInitialized()) {
            toast.cancel()
        }
        DLog.d(
            TAG, "onResume Called dataList size: ${dataList.size}, scrollPosition: ${sessionViewModel?.scrollPosition?.value}"
        )

        if (dataList.isNotEmpty()) {
            setPositionForDisplayTests()
        } else {
            DLog.d(TAG, "onResume: skipping setPositionForDisplayTests due to empty dataList")
        }
        onResumeTimer()
    }

 /**
  * When the current row is the LCD or multi-touch test and already has a result, moves the
  * adapter's current row to the stored scroll position and centres it. It does nothing when the
  * adapter is missing, the list is empty, the current index is out of range, or the current test
  * name still equals that row's test.
  */
 private fun setPositionForDisplayTests() {
    if (::adapter.isInitialized && dataList.isNotEmpty() && adapter.currentTestPosition >= 0 && adapter.currentTestPosition < dataList.size) {
        val testImageName = dataList[adapter.currentTestPosition].testImageName
        DLog.d(TAG, "onResume Called $testImageName")
        if (testImageName == "LCDTest" || testImageName == "MultiTouchTest") {
            if (dataList[adapter.currentTestPosition].testResult != null) {
                DLog.d(TAG, "onResume Called1 ${dataList[adapter.currentTestPosition].testResult}")
                if (mManualTestName != testImageName ) {
                    if (getScrollPosition() != null) {
                        adapter.currentTestPosition = getScrollPosition()!!
                        adapter.scrollToPositionAndCenter(recyclerView, getScrollPosition()!!)
                    }
                }
            }
        }
    } else {
        DLog.d(TAG, "setPositionForDisplayTests: dataList is empty or adapter not initialized or invalid position. dataList size: ${dataList.size}, currentPos: ${if (::adapter.isInitialized) adapter.currentTestPosition else "adapter not initialized"}")
    }
}

    /**
     * Returns true when notification-policy access is already granted. Otherwise it shows a
     * permission dialog whose OK button sets isNotificationPolicyPermissionRunning and opens the
     * permission screen, and returns false.
     */
    override fun dndModePermissionCheck(): Boolean {
        if (!CommonUtilDiag.isNotificationPolicyAccessPermissionGranted(currentActivity)) {
            customDialogSDK = CustomDialogSDK(
                currentActivity,
                getString(R.string.permission),
                getString(R.string.enable_dnd_permission),
                true, false
            )
            customDialogSDK.setOkayButtonClickListener { v: View? ->
                isNotificationPolicyPermissionRunning = true
                customDialogSDK.dismiss()
                AudioUtils.launchNotificationRequestPermissionScreen(
                    currentActivity
                )
            }
            customDialogSDK.show()
            return false
        }
        return true
    }

    /**
     * Dismisses the alert and the custom dialog, but only when both references are set.
     */
    private fun removeDialog() {
        if(alertDialog!= null && customDialogSDK != null) {
            if (alertDialog!!.isShowing) { alertDialog!!.dismiss() }
            if (customDialogSDK.isShowing) { customDialogSDK.dismiss() }


        }
    }


    /**
     * Shows the warning dialog for ids 1 to 5. Ids 1 and 2 get a single-button dialog whose OK
     * re-enables scrolling and clears the running state; the other ids get yes and no buttons. For
     * ids 4 and 5, yes clears do-not-disturb, and id 4 also sets the ringer to normal; without
     * policy access it opens the settings screen instead. When resultHandler is set, yes then
     * checks the headset and, for ids other than 1 to 3, runs the current test again.
     */
    fun showWarning(wid: Int) {

        if(isCustomDialogSDKInitialized() && customDialogSDK.isShowing)customDialogSDK.dismiss()
            removeDialog()
        val audioManager = currentActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val notificationManager =
            currentActivity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // Ids 4 and 5 ask for DND permission when access is missing. An unknown id gives resource
        // 0.
        val message =
            when (wid) {
                1 -> R.string.eaphone_warning_msg
                2 -> R.string.bt_headset_connected_msg
                3 -> R.string.flash_warning
                4 ->  if(notificationManager.isNotificationPolicyAccessGranted) R.string.silent_mode else R.string.enable_dnd_permission
                5 ->  if(notificationManager.isNotificationPolicyAccessGranted) R.string.dnd_mode else R.string.enable_dnd_permission
                else -> {0}
            }

        if (wid == 1 || wid == 2) {
            customDialogSDK = CustomDialogSDK(
                currentActivity, getString(R.string.warning),
                message, true,false
            )
            customDialogSDK.setOkayButtonClickListener{
                if(recyclerView != null){
                    recyclerView!!.setScrollingEnabled(true)
                    sessionViewModel!!.setTestStatus(false)
                }
                customDialogSDK.dismiss()
            }

        } else {
            customDialogSDK = CustomDialogSDK(
                currentActivity,
                getString(R.string.warning),
                message, false,false
            )
            customDialogSDK.changeMessageSize(11)
            customDialogSDK.setYesButtonClickListener {
                customDialogSDK.dismiss()

                when(wid){
                    4 -> {
                        if(notificationManager.isNotificationPolicyAccessGranted){
                            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                            notificationManager.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL)
                        }else {
                            isNotificationPolicyPermissionRunning = true
                            Toast.makeText(
                                currentActivity,
                                "Give permission to change DND settings",
                                Toast.LENGTH_LONG
                            ).show()
                            // Falls back to the security settings screen when no activity handles
                            // the notification-policy action.
                            var intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            if (intent.resolveActivity(currentActivity.packageManager) == null) {
                                intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                            }
                            startActivityForResult(intent, ORUPERMISSIONCODES.DND_PERMISSION_CODE)
                        }

                    }
                    5 -> {
                        if(notificationManager.isNotificationPolicyAccessGranted){
                            notificationManager.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL)
                        }else {
                            isNotificationPolicyPermissionRunning = true
                            Toast.makeText(
                                currentActivity,
                                "Give permission to change DND settings",
                                Toast.LENGTH_LONG
                            ).show()
                            var intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            if (intent.resolveActivity(currentActivity.packageManager) == null) {
                                intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                            }
                            startActivityForResult(intent, ORUPERMISSIONCODES.DND_PERMISSION_CODE)
                        }
                    }
                    3 -> {}
                }

                if(resultHandler!= null){
                    checkBluetoothHeadphoneConnected()
                    // Ids 1, 2 and 3 never reach the rerun, so it applies to 4, 5 and unknown ids.
                    if ((wid != 1) && (wid != 2) && (wid != 3)) {
                        DLog.d("Head phones", "Entered")
                        // Both branches run the current test the same way. This needs
                        // mManualTestName, testCallBack and sessionViewModel, which are asserted
                        // with !! or are lateinit.
                        if(mManualTestName.equals("Mic2Test", ignoreCase = true) || mManualTestName.equals("MicTest", ignoreCase = true) ){
                            manualTest!!.performTest(mManualTestName!!, testCallBack, sessionViewModel!!)
                        }else{
                            manualTest!!.performTest(mManualTestName!!, testCallBack, sessionViewModel!!)
                        }
                    }
                }
            }
            customDialogSDK.setNoButtonClickListener{
                customDialogSDK.dismiss()
            }

            // For the flash warning, the No button replaces the listener set above and also
            // records the current test as SKIPPED.
            if(wid == 3) {
                customDialogSDK.setNoButtonClickListener{
                    customDialogSDK.dismiss()
                    manualTest!!.updateTestResult(mManualTestName!!,"SKIPPED",false)
                }
            }


        }

        customDialogSDK.show()
    }

    /**
     * Stops the row timer, pauses countDownTimer2 and cancels the Retry/Fail coroutine.
     * countdownJob is set to null so onResume or inputLayout can start a fresh one.
     */
    override fun onPause() {
        super.onPause()
        DLog.d(TAG, "on Pause called")
        stopTimer()
        pauseCountDownTimer()

        if (countdownJob != null) {
            countdownJob!!.cancel() // Cancel the countdown completely
        }
        countdownJob = null
        (currentActivity as MainActivity).disableVoiceAssistant()
        // Everything in this block runs only when a test name is set. For the audio and vibration
        // tests the running state is cleared, for the call test the voice assistant is told to
        // stop, and any open dialogs are dismissed.
        if(mManualTestName != null) {
            if (mManualTestName.equals("EarphoneTest", ignoreCase = true) || mManualTestName.equals("SpeakerTest", ignoreCase = true) || mManualTestName.equals("EarpieceTest", ignoreCase = true)  || mManualTestName.equals("VibrationTest", ignoreCase = true)) {
                sessionViewModel!!.setTestStatus(false)
            }
            if (mManualTestName.equals("CallTest", ignoreCase = true)) {
                if (isServiceRunning(AssistanceService::class.java)) {
                    DLog.d(TAG, "Service running")

                    val intent = Intent("update_assistant_test")
                    intent.putExtra("new_value", "StopVoiceAssistant")
                    LocalBroadcastManager.getInstance(currentActivity.applicationContext)
                        .sendBroadcast(intent)
                }

            }
            if(isCustomDialogSDKInitialized() && customDialogSDK.isShowing)customDialogSDK.dismiss()
            if (alertDialog != null) {
                if(alertDialog!!.isShowing){
                    alertDialog!!.dismiss()
                }
            }
            }
        }


    /**
     * Switches a row to answer entry on the UI thread. It hides the progress and retry views,
     * shows priorMessage and starts the Retry/Fail countdown. It then observes
     * retryLayoutVisibility to swap the two views, shows the digit layout and wires each of the
     * eight buttons through checkNumberForSpeaker. assignVisibilityValue decides whether the
     * second number row is shown.
     */
    internal fun inputLayout(
        position: Int,
        progressBar: ProgressBar,
        retryLayout: LinearLayout,
        digLayout: LinearLayout,
        numLayout2: LinearLayout,
        priorMessage: TextView,
        assignVisibilityValue: Boolean,
        testName: String,
        buttonOne: Button,
        buttonTwo: Button,
        buttonThree: Button,
        buttonFour: Button,
        buttonFive: Button,
        buttonSix: Button,
        buttonSeven: Button,
        buttonEight: Button,
    ) {

        currentActivity.runOnUiThread {
            progressBar.visibility = View.GONE
            retryLayout.visibility = View.GONE
            // Reset to false so the observer below starts with priorMessage visible.
            retryLayoutVisibility.value = false
            priorMessage.visibility = View.VISIBLE
            priorMessage.textSize = 15f
            // This sets the wait before Retry/Fail appear: 3 s for the flash and vibration tests
            // and 5 s for the audio tests. Any other name shows no countdown.
            val delayMillisLong = when (testName) {
                "CameraFlashTest" -> 3000L
                "VibrationTest" -> 3000L
                "SpeakerTest" -> 5000L
                "EarphoneTest" -> 5000L
                "FrontFlashTest" -> 3000L
                "EarpieceTest" -> 5000L
                else -> 0L
            }

            // Reuses a countdown that is already running instead of starting a second one on
            // repeated calls.
            if (delayMillisLong > 0 && countdownJob == null) {
                countdownJob = CoroutineScope(Dispatchers.Main).launch { countdown(delayMillisLong, this@ManualTesTryFragment, priorMessage) }
            }

            // Observing needs the view lifecycle, which exists only while the view is attached.
            // Removing earlier observers first leaves a single observer after each call.
            if (isAdded && view != null) {
                retryLayoutVisibility.removeObservers(viewLifecycleOwner)
                retryLayoutVisibility.observe(viewLifecycleOwner) { value ->
                    if (value) {
                        retryLayout.visibility = View.VISIBLE
                        priorMessage.visibility = View.GONE

                    } else {
                        retryLayout.visibility = View.GONE
                        priorMessage.visibility = View.VISIBLE
                    }
                }
            }



            digLayout.visibility = View.VISIBLE

            if (assignVisibilityValue) {
                numLayout2.visibility = View.VISIBLE

            } else {
                numLayout2.visibility = View.GONE

            }

            checkNumberForSpeaker(testName, buttonOne, position)
            checkNumberForSpeaker(testName, buttonTwo, position)
            checkNumberForSpeaker(testName, buttonThree, position)
            checkNumberForSpeaker(testName, buttonFour, position)
            checkNumberForSpeaker(testName, buttonFive, position)
            checkNumberForSpeaker(testName, buttonSix, position)
            checkNumberForSpeaker(testName, buttonSeven, position)
            checkNumberForSpeaker(testName, buttonEight, position)

        }

    }

    /**
     * Set when countDownTimer2 is cancelled before the vibration finished. resumeCountDownTimer
     * and startCountdown read it.
     */
    private var isPaused = false

    /**
     * Counts down in whole seconds on the main thread, updating the label and saving the time left
     * in remainingTimeMillis after each second. Example: 3000 shows 3, then 2, then 1, and stores
     * 2000, 1000 and 0. Setting isPaused stops it after the current second without lowering the
     * stored time.
     */
    private fun startCountdown(priorMessage: TextView, delayMillisLong: Long) {
        countdownJob = CoroutineScope(Dispatchers.Main).launch {
            var remaining = delayMillisLong
            while (remaining > 0) {
                // The label shows whole seconds: 5000 gives 5 and 4999 gives 4.
                priorMessage.text = "Starting test in ${remaining / 1000} sec"

                delay(1000) // Wait for 1 second

                if (isPaused) {
                    break // Pause the countdown if needed
                }

                remaining -= 1000
                remainingTimeMillis = remaining
            }
        }
    }

    /**
     * The test currently running. runTestTimer sets it, and the timer, warning, pause and IMEI
     * handlers read it.
     */
    internal var mManualTestName: String?= null

    /**
     * Handles connectivity changes, where false means the network is off. The dialog is created
     * once, and its Exit button finishes the activity. The Retry listener is replaced on each call
     * so it uses the latest state: it shows a checking dialog for one second, then shows the
     * offline dialog again if this call reported no network.
     */
    override fun onStateChange(stateChange: Boolean) {
        if (internetDialog == null) {
            internetDialog = CustomDialogSDK(currentActivity,
                resources.getString(R.string.internet_off),
            resources.getString(R.string.internet_off_txt), false,false
            )
            internetDialog!!.setDoubleBtnText(resources.getString(R.string.manual_test_result_retry), resources.getString(
                R.string.btn_exit)
            )
            internetDialog!!.setNoButtonClickListener {
                internetDialog!!.dismiss()
                currentActivity.finish()
            }
        }
        internetDialog!!.setYesButtonClickListener {
            internetDialog!!.dismiss()
            dialogSDK2 = context?.let { it1 -> CustomDialogSDK(it1,resources.getString(R.string.internet_off),
                "Checking for network",false,true
            ) }
            dialogSDK2!!.show()
            handler = Handler()
            handler!!.postDelayed({
                dialogSDK2!!.dismiss()
                if (!stateChange) {
                    internetDialog!!.show()
                }
            }, 1000)
        }
        // The offline dialog is shown only when it is not already showing, so repeated drops do
        // not stack dialogs.
        if (!stateChange) {
            if (internetDialog != null && !internetDialog!!.isShowing) {
                internetDialog!!.show()
            }
        }
    }

    /**
     * IMEI results count only while ImeiDiagnosticsTest is current: true records PASS and false
     * records FAIL.
     */
    override fun onImeiVerified(stateChange: Boolean) {
        if(mManualTestName != null) {
            if (mManualTestName.equals("ImeiDiagnosticsTest", ignoreCase = true)) {
                if(stateChange ) {
                    manualTest!!.updateTestResult(mManualTestName!!, "PASS", false)
                }else{
                    manualTest!!.updateTestResult(mManualTestName!!, "FAIL", false)
                }
            }
        }
    }

    /**
     * Runs the base handling first and then forwards to testCallBack, which is lateinit and throws
     * if nothing has set it.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<BaseFragment>.onTestEnd(testName, result)
        testCallBack.onTestEnd(testName, result)
    }

    /**
     * Shows the completion panel and wires the Continue button. Continue merges the automatic and
     * manual analyses and copies their JSON to the clipboard outside release builds. It stops the
     * assistance service after 3 s if it is running, then marks diagnostics complete and updates
     * the session. Finally it goes to the result summary or the seller check, depending on the
     * verification flags.
     */
    internal fun ManualTestCompleteLayout(view: View) {
        manualTestComplete = view.findViewById<View>(R.id.manualTestComplete) as LinearLayout
        continueBtn = view.findViewById<View>(R.id.continueBtn) as Button
        manualTestComplete.visibility = LinearLayout.VISIBLE
        continueBtn!!.setOnClickListener { _: View? ->
            val gson = Gson()
            testAnalysis!!.addTestsAnalysis(
                testAnalysis!!.AutoTestAnalysis,
                testAnalysis!!.manualTestAnalysis.toMutableList()
            )
            val gsonString = gson.toJson(testAnalysis!!._testLists)
            if (!AppUtilsDiag.isReleaseApp()) {
                try {
                    copyToClipboard(gsonString)
                } catch (e: Exception) {
                    DLog.e(TAG, e)
                }
            }
            if (isServiceRunning(AssistanceService::class.java)) {
                Handler().postDelayed({
                    val intent = Intent(currentActivity, AssistanceService::class.java)
                    intent.action = "stop_assistance"
                    currentActivity.stopService(intent)
                }, 3000)
            }
            NorvaBexTestDiag.getInstance().setSessionStatus(
                StatusUtil(
                    "Diagnostics Completed",
                    777
                )
            )
            TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_COMPLETED)
            norvabexTest!!.updateSession()
            globalConfig.set_firstTimeAlert(true)
            // Buyer verification builds a report map from the test details and session id and
            // stores it only the first time, guarded by isResultSubmitted. It then adds the
            // summary on top of this fragment instead of replacing it.
            if (globalConfig.get_isBuyerVerification()) {
                val testReportObject = HashMap<String, Any?>()

                testReportObject["DiagResults"] = getTestDetails()
                testReportObject["DiagSessionId"] = globalConfig.get_sessionId()
                testReportObject["status"] = "Completed"

                norvabexTest!!.updateSession()
                Log.d(TAG, "oru test result: $testReportObject")
                try {
                    if(globalConfig.getAmbientValueChanged()){
                        // LightSensorTest was removed from the list while the ambient flag was
                        // set, so it is added back here and recorded as PASS.
                        selectedManualTests.add("LightSensorTest")
                        manualTest!!.updateTestResult("LightSensorTest", "PASS", false)
                    }
                    if (!globalConfig.isResultSubmitted) {
                        globalConfig.isResultSubmitted = true
                        globalConfig.setResultTestMap(testReportObject)
                    }

                    val fragment = ResultSummeryFragment()
                    val transaction = requireActivity().supportFragmentManager.beginTransaction()
                    transaction.add(R.id.fragment_container, fragment)
                    transaction.commit()
                }catch (e: Exception) {
                    e.printStackTrace()
                }



            } else if (globalConfig.get_isVerification() || globalConfig.get_isFinalVerify()) {
                // Seller and final verification go to lastSellerTest instead of the summary.
                lastSellerTest()
            } else {
                if(globalConfig.getAmbientValueChanged()){
                    selectedManualTests.add("LightSensorTest")
                    manualTest!!.updateTestResult("LightSensorTest", "PASS", false)
                }
                DLog.d(TAG, "launching ResultsActivity...")
                val fragment = ResultSummeryFragment()
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                // All other flows replace this fragment with the summary.
                transaction.replace(R.id.fragment_container, fragment)
                transaction.commit()

            }
        }


    }

    /**
     * to copy to clipboard
     *
     * @param resultText
     */
    private fun copyToClipboard(resultText: String) {
        val clipboard = currentActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("ResultText", resultText)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Returns the first index from startPosition onward whose row has no result, or -1. Example:
     * results [PASS, null, SKIPPED, null] with start 2 give 3, and start 4 gives -1; an empty list
     * also gives -1. startPosition must not be negative when the list has rows.
     */
    fun findNextUnattemptedPosition(startPosition: Int): Int {
        if (dataList.isNotEmpty()) {

        for (i in startPosition until dataList.size) {
            if (dataList[i].testResult == null) {
                DLog.d(TAG, "Next position: $i")
                return i
            }
        }
        }
        return -1 // No unattempted tests found
    }


}
