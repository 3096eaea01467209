/*
 * Provides the common base for diagnostic test screens: an abstract Fragment that also receives
 * test results through TestCallBack and bundles permission checks, dialogs, timers, toasts,
 * audio-state checks and the end-of-session flow. onCreate must run first, because it fills
 * currentActivity, globalConfig, norvabexTest, manualTest, testAnalysis and sessionViewModel,
 * which the other methods read without further setup. Results flow from endTest into onTestEnd,
 * which forwards manual results to ManualTest. getTestDetails flattens the NorvaBexTestDiag result
 * maps into the payload that lastSellerTest and startManualTests submit. customDialogSDK is one
 * shared slot that the dialog helpers overwrite, and selectedManualTests lives in the companion
 * object, so its contents are shared by every subclass and outlive a single fragment instance.
 */
package com.norvabex.nativediagnostic.Main

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.ArrayMap
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen.ResultFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.SessionViewModel
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.api.SdkCommunicator
import com.norvabex.nativediagnostic.callBack.DiagnosticsCompletedListener
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.audio.AudioUtils
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import com.norvabex.nativediagnostic.util.CommonUtilDiag
import com.norvabex.nativediagnostic.util.StatusUtil
import com.norvabex.nativediagnostic.util.TestUtil

import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter

public abstract class BaseFragment : Fragment(), TestCallBack {
    /**
     * Host activity used for dialogs, permission requests and system services. It is assigned in
     * onCreate and can be replaced through setActivity, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentActivity: Activity
        protected set
    lateinit var onTimeout: BaseFragment.onTimerEnd
        protected set
    /**
     * Assigned only by startTimer. Calling stopCountDownTimer before any startTimer call throws,
     * because this lateinit is still unset.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. lastSellerTest and startManualTests use it for their 1000 ms
     * delayed screen switch.
     */
    private val handler = Handler()
    lateinit var globalConfig: GlobalConfig
    @JvmField
    var sessionViewModel: SessionViewModel? = null

    /**
     * Receiver for the warning codes listed in ShowWarning. It may stay null, and every call site
     * uses ?., so with no receiver the warning is simply dropped.
     */
    @JvmField
    protected var showWarning: ShowWarning? = null
    var currentTest: String? = null
    private var appContext: Context? = null
    @JvmField
    protected var testResultDiag: TestResultDiag? = null
    @JvmField
    var testAnalysis: TestAnalysis? = null
    /**
     * Single slot for the current dialog. Each helper overwrites it, and most of them dismiss a
     * still-showing previous dialog first so dialogs do not stack.
     */
    lateinit var customDialogSDK: CustomDialogSDK
    /**
     * Assigned by showToastForCustomDuration so that its delayed cancel can reach the most recent
     * toast.
     */
    lateinit var toast: Toast
    private var settingsDialog: AlertDialog? = null
    @JvmField
    var norvabexTest: NorvaBexTestDiag? = null
    @JvmField
    protected var selectedManualTestsResult: ArrayMap<String, String> = ArrayMap()
    private val TAG = "BaseFragment"
    /**
     * Auto tests that passed; startManualTests removes these names from selectedManualTests so
     * they are not repeated manually.
     */
    protected var passedAutoTests: List<String> = ArrayList()

    /**
     * Milliseconds, so the default is 30 seconds.
     */
    @JvmField
    var testDuration: Long = 30000L // Default test duration
    @JvmField
    var manualTest: ManualTest? = null

    companion object {
        var mCurrentManualTest: String? = null
        var mirrorBased = false
        @JvmStatic
        protected var selectedManualTests: ArrayList<String> = arrayListOf()

        @JvmStatic
        protected fun getTestDetails(): ArrayList<Map<String?, String?>> {
            val testResultList = NorvaBexTestDiag.getInstance().testResult
            // Auto results and then manual results are merged into the map returned by testResult.
            // On a shared key the later putAll wins, so a manual result replaces an auto one, and
            // an auto one replaces the base entry.
            testResultList.putAll(NorvaBexTestDiag.getInstance().autoTestResult)
            testResultList.putAll(NorvaBexTestDiag.getInstance().manualTestResult)
            val sessionid: Long? = GlobalConfig.getInstance()?._sessionId
            val itresult = testResultList.entries.iterator()
            val mapResult = ArrayList<Map<String?, String?>>()
            while(itresult.hasNext()) {
                val result = itresult.next()
                val info: TestInfo = result.value
                val hashmap = HashMap<String?, String?>()
                hashmap["commandName"] = info.name
                hashmap["testStatus"] = info.testResult
                hashmap["displayName"] = info.displayName
                hashmap["startDateTime"] = info.testStartTime.toString()
                hashmap["endDateTime"] = info.testEndTime.toString()
                mapResult.add(hashmap)
            }
            return mapResult
        }
    }


    /**
     * Set to true just before the DND access screen is opened from dndModePermissionCheck. Nothing
     * in this class sets it back to false.
     */
    @JvmField
    protected var isNotificationPolicyPermissionRunning = false
    /**
     * Returns true at once when notification-policy (DND) access is granted. Otherwise it shows a
     * permission dialog whose OK button opens the system access screen, and returns false so the
     * caller stops and waits for the user to return.
     */
    open fun dndModePermissionCheck(): Boolean {
        // The isInitialized check is needed because customDialogSDK is lateinit and may never have
        // been assigned. A dialog that is still showing is closed first so the new one does not
        // stack on top of it.
        if (this::customDialogSDK.isInitialized) {
            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }
        val notificationPolicyAccessPermission = CommonUtilDiag.isNotificationPolicyAccessPermissionGranted(currentActivity)
        if (!notificationPolicyAccessPermission) {
            customDialogSDK = CustomDialogSDK(currentActivity, getString(R.string.permission), getString(R.string.enable_dnd_permission), true, false)
            customDialogSDK.setOkayButtonClickListener {
                isNotificationPolicyPermissionRunning = true
                customDialogSDK.dismiss()
                AudioUtils.launchNotificationRequestPermissionScreen(currentActivity)
            }
            customDialogSDK.show()
            return false
        }
        return true
    }

    protected open fun stopCountDownTimer() {
        countDownTimer.cancel()
    }

    /**
     * timeLeftInMillis must be non-null because it is forced with !!. The timer ticks every 1000
     * ms and shows the remaining whole seconds, as a Snackbar on view or, when view is null, as a
     * short toast.
     */
    protected fun startTimer(view: View?, timeLeftInMillis: Long?) {
        // One-element array used as a mutable holder that the anonymous timer object can write
        // into.
        val timerText = arrayOf("")
        countDownTimer = object : CountDownTimer(timeLeftInMillis!!, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 29500 ms left shows "29".
                timerText[0] = (millisUntilFinished / 1000).toString()
                if (view == null)
                    // A 550 ms toast is cancelled before the next 1000 ms tick, so consecutive
                    // countdown toasts do not pile up.
                    showToastForCustomDuration(
                        "Timeout in : ${timerText[0]}",
                        550
                    )
                else
                    showToast(view, "Timeout in : ${timerText[0]}")
            }

            // Reaching zero only stops the ticks. No timeout action runs here.
            override fun onFinish() {
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.d(TAG, "ON CREaTE CLLED")
        currentActivity = requireActivity()
        norvabexTest = NorvaBexTestDiag.getInstance()
        // The !! makes onCreate throw if GlobalConfig has no instance yet.
        globalConfig = GlobalConfig.getInstance()!!
        appContext = requireActivity().applicationContext
        manualTest = ManualTest.getInstance(requireActivity())
        testAnalysis = TestAnalysis._getInstance()
        // The ViewModel is scoped to the activity, so all fragments in the same activity share one
        // SessionViewModel, which is also published through globalConfig.
        sessionViewModel = ViewModelProvider(requireActivity())[SessionViewModel::class.java]
        globalConfig._sessionViewModel = sessionViewModel
    }

    /**
     * Maps a test name to a resource id stored in a typed array resource named after the test,
     * taking the element at index drawableType.
     */
    fun getResourceID(
        testName: String,
        drawableType: Int
    ): Int {
        // Spaces become underscores to form a resource name; for example, "Front Camera" looks up
        // the array Front_Camera.
        val text = testName.replace(Regex(" "), "_")
        var identifier = -1
        var imgs: TypedArray? = null
        try {
            identifier = resources.getIdentifier(
                text,
                "array", currentActivity.packageName
            )
            // getIdentifier returns 0 for a missing array, and obtainTypedArray(0) then throws
            // Resources.NotFoundException, which lands in the first catch.
            imgs = resources.obtainTypedArray(identifier)
            // An index past the end of the array, or an element that is not a resource, yields the
            // default 0, which is handled at the return.
            identifier = imgs.getResourceId(drawableType, 0)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            return R.string.general_default_msg
        } catch (e: Throwable) {
            return R.string.general_default_msg
        } finally {
            // The typed array is recycled on every path, including the early returns from the
            // catch blocks.
            imgs?.recycle()
        }
        // Every failure path, including a 0 id, falls back to R.string.general_default_msg.
        return if (identifier == 0) R.string.general_default_msg else identifier
    }

    /**
     * Shows a yes/no alert with the test_back message. Yes runs retry and then closes the dialog;
     * No only closes it.
     */
    protected fun showQuitDialog(
        context: Context,
        retry: View.OnClickListener,
    ) {
        if (this::customDialogSDK.isInitialized) {

            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }
        customDialogSDK = CustomDialogSDK(context,
            getString(R.string.alert),
            getString(R.string.test_back),
            false,
            false)

        customDialogSDK.setYesButtonClickListener {
            retry.onClick(it)
            customDialogSDK.dismiss()
        }
        customDialogSDK.setNoButtonClickListener {
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }

    /**
     * Same flow as showQuitDialog, but with the resolutions_back message.
     */
    protected fun showQuitDialogResolution(
        context: Context,
        retry: View.OnClickListener,
    ) {
        if (this::customDialogSDK.isInitialized) {

            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }
        customDialogSDK = CustomDialogSDK(context, getString(R.string.alert),
            getString(R.string.resolutions_back), false,
            false
        )

        customDialogSDK.setYesButtonClickListener {
            retry.onClick(it)
            customDialogSDK.dismiss()
        }
        customDialogSDK.setNoButtonClickListener {
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }

    /**
     * Builds a Retry/Fail dialog for a timed-out test and returns it without calling show, so the
     * caller decides when to display it. Each button runs its callback first and then dismisses
     * the dialog.
     */
    fun showTimeOutPopup(
        testName: String,
        context: Context,
        retry: View.OnClickListener,
        fail: View.OnClickListener,
    ): CustomDialogSDK {
        DLog.e(TAG, "Time Out: $testName")

        if (this::customDialogSDK.isInitialized) {

            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }

        // The title depends on the message. When TestUtil's timeout text for the test equals the
        // timed_out string (ignoring case), the title is Alert; any test-specific text gets the
        // Suggestions title.
        customDialogSDK = if (TestUtil.getTimeoutMessage(testName).equals(getString(R.string.timed_out), true)) {
            CustomDialogSDK(context, getString(R.string.alert),
                TestUtil.getTimeoutMessage(testName), false, false)
        } else {

            CustomDialogSDK(context, getString(R.string.suggestions),
                TestUtil.getTimeoutMessage(testName), false,
                false)
        }

        customDialogSDK.setDoubleBtnText(getString(R.string.retry), getString(R.string.fail_btn))
        customDialogSDK.setYesButtonClickListener {
            retry.onClick(it)
            customDialogSDK.dismiss()
        }
        customDialogSDK.setNoButtonClickListener {
            fail.onClick(it)
            customDialogSDK.dismiss()
        }
        return customDialogSDK
    }

    /**
     * Finishes a session by building the result payload and updating the session. It then either
     * shows ResultFragment, when in verification mode with the result screen still pending, or
     * hands the payload to the SDK callback and closes the activity.
     */
    fun lastSellerTest() {
        val hashMap = HashMap<String, Any>()
        hashMap["DiagResults"] = getTestDetails()
        hashMap["DiagSessionId"] = globalConfig._sessionId
        hashMap["status"] = "Completed"
        norvabexTest!!.updateSession()
        Log.d(TAG, "oru test result: $hashMap")
        try {
            // Only the first payload is stored. A later call leaves resultTestMap as it was, but
            // still goes on to the screen switch or the callback.
            if (!globalConfig.isResultSubmitted) {
                globalConfig.isResultSubmitted = true
                globalConfig.resultTestMap = hashMap
            }
            if (globalConfig._isVerification && GlobalConfig.SHOW_RESULT_SCREEN) {
                // The flag is cleared before posting, so repeated calls schedule the result screen
                // only once.
                GlobalConfig.SHOW_RESULT_SCREEN = false
                // Because of the one-second delay, the fragment may already be gone when the
                // runnable fires, which is why the checks inside are needed.
                handler.postDelayed({
                    // Replace the fragment only while it is still attached to a live activity
                    if (isAdded && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, ResultFragment())
                            .commitAllowingStateLoss()
                    }
                }, 1000)
            } else {
                // The activity finishes whether or not a callback is registered; a missing
                // callback is only logged.
                val diagosticsCallBack: DiagnosticsCompletedListener? = SdkCommunicator.diagosticsCallBack
                if (diagosticsCallBack != null) {
                    diagosticsCallBack.onDiagnosticsCompleted(hashMap)
                    currentActivity.finish()
                } else {
                    currentActivity.finish()
                    DLog.e(TAG, "DiagnosticsCallback is null")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a full-screen, non-cancelable dialog playing completed.gif from assets for 4000 ms,
     * then dismisses it and calls onVerified. It throws IOException, before any dialog appears,
     * when the asset cannot be opened.
     */
    @Throws(IOException::class)
    protected fun oruverified(onVerified: () -> Unit) {
        val view = layoutInflater.inflate(R.layout.dialog_verification, null)
        val gifView = view.findViewById<ImageView>(R.id.gifView)
        // The GIF is read fully into memory and handed to Glide as bytes; use closes the asset
        // stream.
        val gifBytes = requireActivity().assets.open("completed.gif").use { it.readBytes() }
        Glide.with(requireActivity()).asGif().load(gifBytes).into(gifView)
        val dialog = Dialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent background leaves only the inflated layout visible over the full-screen
        // theme.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
        // Posting to the main looper runs the dismissal and the callback on the UI thread,
        // whatever thread called this method.
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            onVerified()
        }, 4000)
    }

    /**
     * Handles a finished test's outcome. Result codes 1 and 0 store the description through
     * ManualTest.updateTestResult, and code 8 for DimmingTest reopens the manual test flow with no
     * failed-test list. Every call is logged, including one with a null result.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        if ((result?.getResultCode() == 1) ||
            (result?.getResultCode() == 0)) {
            val descriptionStr = result?.getResultDescription()
            if (descriptionStr != null) {
                // A null testName skips the update without any log.
                testName?.let {
                    manualTest!!.updateTestResult(
                        it,
                        descriptionStr,
                        false)
                }
            } else {
                DLog.e(TAG, "TestResult description is null for test: $testName")
            }
        } else if (result?.getResultCode() == 8) {
            // equals on a nullable String is called safely, and a null testName simply gives
            // false.
            if (testName.equals("DimmingTest", ignoreCase = true)) {
                manualTest!!.manualTestFragment(currentActivity, null)
            }
        }

        TestLog.d("TestResult : $testName ${result?.getResultCode()}")
        DLog.d("TestResult : $testName ${result?.getResultCode()}")
    }
    fun startTestValidation() {
        DLog.d(TAG, "start app \${hasOfflineData()} \${globalConfig.isInitCompleted()}")
        // Hands validation to TestDataValidator for the current activity.
        TestDataValidator(currentActivity).initValidations()
    }

    /**
     * Replaces the container with ProdConfigFragment and records the change on the back stack, so
     * Back returns to the previous screen.
     */
    private fun launchProdConfigFragment() {
        DLog.d(TAG, "launching fragment prodconfig")
        val prodConfigFragment = ProdConfigFragment()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, prodConfigFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Updates the stored status of an auto test that already exists in autoTestResult. An unknown
     * name changes nothing, and a null result keeps the old status.
     */
    fun updateAutoTestResult(testName: String?, result: String?) {
        var testInfo: TestInfo? = NorvaBexTestDiag.getInstance().autoTestResult.get(testName)
        if (testInfo != null) {
            if (result != null) {
                testInfo.testResult = result
            }
            // The entry is written back under testInfo.name, not under the lookup key testName.
            NorvaBexTestDiag.getInstance().autoTestResult[testInfo.name] = testInfo
        }
    }

    /**
     * In this class, checkBluetoothHeadphoneConnected sends codes 1 and 2, and dndOrSilent sends
     * codes 4 and 5.
     */
    interface ShowWarning{
         fun onShow(warn: Int?)     // 1-headphone, 2-bluetooth, 4-silent mode, 5-DND mode
    }

    /**
     * Holder for a single timeout hook, exposed to callers through the onTimeout field.
     */
    abstract class onTimerEnd{
        abstract fun onTimeout()
    }
    /**
     * Decides whether a test may start now. When the test's requirements are met it returns true;
     * otherwise it triggers the system permission request and returns false, so the caller should
     * try again after the user answers. Names not listed in the when below return true.
     */
    fun permissionStatusCheck(
        currenttestName: String,
    ): Boolean {
        // Requests RECORD_AUDIO for MicTest or Mic2Test. Any other name returns false, though the
        // dispatcher only calls this helper for those two names.
        fun permissionWRITE_AUDIO(): Boolean {
            if (("MicTest".equals(currenttestName, ignoreCase = true) || "Mic2Test".equals(currenttestName, ignoreCase = true))) {
                if (!permissionCheck(Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(currentActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                    return false
                } else {
                    return true
                }
            } else {
                return false
            }
        }

        fun permissionCameraWriteAudio(): Boolean {
            // The whole condition is gated on an SDK level below S_V2, so on S_V2 and newer this
            // always returns true without checking. Below it, missing any one of camera, storage
            // or audio requests all three; for example, camera granted but audio denied still asks
            // for all three.
            return if ((!permissionCheck(Manifest.permission.CAMERA) // Camera Permission
                || !permissionCheck(Manifest.permission.WRITE_EXTERNAL_STORAGE) // WRITE Permission
                || !permissionCheck(Manifest.permission.RECORD_AUDIO)) // AUDIO RECORD Permission
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2)
            {
                ActivityCompat.requestPermissions(
                    currentActivity,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                    ),
                    0
                )
                false
            } else {
                true
            }
        }

        fun permissionCameraWrite(): Boolean {
            // Because && binds tighter than ||, a missing CAMERA permission triggers the request
            // on every SDK level, while a missing WRITE_EXTERNAL_STORAGE counts only below S_V2.
            return if (!permissionCheck(Manifest.permission.CAMERA) // Camera Permission
                || !permissionCheck(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(
                    currentActivity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
                false
            } else {
                true
            }
        }

        // DND access is required first. Once that passes, this returns true even when it has just
        // asked for RECORD_AUDIO for a mic test, so that request does not hold the test back.
        fun permissionSpeakerDndMode(): Boolean {
            return if (dndModePermissionCheck()) {
                if ("MicTest".equals(currenttestName, ignoreCase = true) || "Mic2Test".equals(
                        currenttestName,
                        ignoreCase = true
                    )
                ) {
                    if (!permissionCheck(Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(currentActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
                    }
                }
                true
            } else {
                false
            }
        }

        fun permissionWifi(): Boolean {
            // Only ACCESS_FINE_LOCATION is checked. When it is missing, the two Wi-Fi state
            // permissions are requested together with it under request code 23221.
            if ("WifiHardwaretest".equals(currenttestName, ignoreCase = true)) {
                return if (!permissionCheck(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(
                        currentActivity,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE
                        ), 23221
                    )
                    false
                } else {
                    true
                }
            } else {
                return false
            }
        }

        fun permissionBluetooth(): Boolean {
            if ("BluetoothManualTest".equals(currenttestName, ignoreCase = true)) {

                // Only ACCESS_COARSE_LOCATION decides the result; the Bluetooth scan and connect
                // permissions are requested alongside it but are not checked.
                return if (!permissionCheck(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(
                        currentActivity,
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ), 0
                    )
                    false
                } else {
                    true
                }
            } else {
                return false
            }
        }

        fun permissionCall(): Boolean {
            if ("CallTest".equals(currenttestName, ignoreCase = true)) {

                // Either missing permission triggers a request for both of them plus
                // READ_CALL_LOG, which is itself not checked.
                return if (!permissionCheck(Manifest.permission.READ_PHONE_STATE) // TELEPHONY STATE Permission
                    || !permissionCheck(Manifest.permission.CALL_PHONE) // CALL PHONE Permission
                ) {
                    ActivityCompat.requestPermissions(
                        currentActivity,
                        arrayOf(
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_CALL_LOG
                        ),
                        0
                    )
                    return false
                } else {
                    return true
                }
            } else {
                return false
            }
        }

        // Matching here is exact and case-sensitive, unlike the ignoreCase checks inside the
        // helpers. For example, "mictest" falls into else and returns true.
        return when (currenttestName) {
            "SpeakerTest" -> dndModePermissionCheck()
            "CallTest" -> permissionCall()
            "EarpieceTest" -> permissionSpeakerDndMode()
            "EarphoneTest" -> permissionSpeakerDndMode()
            "MicTest" -> permissionWRITE_AUDIO()
            "Mic2Test" -> permissionWRITE_AUDIO()
            "RearCameraVideoTest" -> permissionCameraWriteAudio()
            "RearCameraVideoTest1" -> permissionCameraWriteAudio()
            "RearCameraVideoTest2" -> permissionCameraWriteAudio()
            "RearCameraVideoTest3" -> permissionCameraWriteAudio()
            "RearCameraVideoTest4" -> permissionCameraWriteAudio()
            "RearCameraVideoTest5" -> permissionCameraWriteAudio()
            "RearCameraVideoTest6" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest1" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest2" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest3" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest4" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest5" -> permissionCameraWriteAudio()
            "FrontCameraVideoTest6" -> permissionCameraWriteAudio()
            "FrontCameraPictureTest" -> permissionCameraWrite()
            "FrontCameraPictureTest1" -> permissionCameraWrite()
            "FrontCameraPictureTest2" -> permissionCameraWrite()
            "FrontCameraPictureTest3" -> permissionCameraWrite()
            "FrontCameraPictureTest4" -> permissionCameraWrite()
            "FrontCameraPictureTest5" -> permissionCameraWrite()
            "FrontCameraPictureTest6" -> permissionCameraWrite()
            "RearCameraPictureTest" -> permissionCameraWrite()
            "RearCameraPictureTest1" -> permissionCameraWrite()
            "RearCameraPictureTest2" -> permissionCameraWrite()
            "RearCameraPictureTest3" -> permissionCameraWrite()
            "RearCameraPictureTest4" -> permissionCameraWrite()
            "RearCameraPictureTest5" -> permissionCameraWrite()
            "RearCameraPictureTest6" -> permissionCameraWrite()
            "WifiHardwaretest" -> permissionWifi()
            "BluetoothManualTest" -> permissionBluetooth()
            "FrontFlashTest" -> permissionCameraWrite()
            "CameraFlashTest" -> permissionCameraWrite()
            else -> true
        }
    }
    fun isAirplaneModeOn(): Boolean {
      // A missing setting defaults to 0, which counts as off.
      return Settings.Global.getInt(currentActivity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * Builds a Suggestions dialog with Retry and Fail buttons for the test, without showing it.
     * Unlike showTimeOutPopup, the listeners are attached as given rather than wrapped with a
     * dismiss call, and either may be null.
     */
    protected fun showTestSuggestionCustom(
        testName: String,
        retry: View.OnClickListener?,
        fail: View.OnClickListener?
    ): CustomDialogSDK {
        if (this::customDialogSDK.isInitialized) {
            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }

        customDialogSDK = CustomDialogSDK(currentActivity, getString(R.string.suggestions),
            TestUtil.getTimeoutMessage(testName), false,
            false)

        // The two earphone tests get changeMessageSize(10); every other test keeps the dialog's
        // own message size.
        if (testName.equals("EarphoneJackTest", ignoreCase = true) || testName.equals("EarphoneTest", ignoreCase = true)) {
            customDialogSDK.changeMessageSize(10)
        }
        customDialogSDK.setDoubleBtnText(getString(R.string.retry), getString(R.string.fail_btn))
        customDialogSDK.setYesButtonClickListener(retry)
        customDialogSDK.setNoButtonClickListener(fail)
        return customDialogSDK
    }

    fun getTimeStamp(): String {
        // ISO-8601 instant in UTC, written with a trailing Z.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now())
    }

    /**
     * Applies an asset font chosen by a numeric code: 0 to 3 load roboto files, 4 to 6 aileron
     * files, 7 to 9 opensans files and 25 ssf_pro_medium. Any other code, such as 10, uses
     * roboto_regular, and a new Typeface is loaded from assets on every call.
     */
    fun setFontToView(tv: TextView?, type: Int) {
        if (currentActivity == null) {
            currentActivity = requireActivity()
        }
        val typeface = when (type) {
            0 -> Typeface.createFromAsset(currentActivity.assets, "fonts/roboto_light.ttf")
            1 -> Typeface.createFromAsset(currentActivity.assets, "fonts/roboto_medium.ttf")
            2 -> Typeface.createFromAsset(currentActivity.assets, "fonts/roboto_regular.ttf")
            3 -> Typeface.createFromAsset(currentActivity.assets, "fonts/roboto_thin.ttf")
            4 -> Typeface.createFromAsset(currentActivity.assets, "fonts/aileron_thin.ttf")
            5 -> Typeface.createFromAsset(currentActivity.assets, "fonts/aileron_regular.ttf")
            6 -> Typeface.createFromAsset(currentActivity.assets, "fonts/aileron_light.ttf")
            7 -> Typeface.createFromAsset(currentActivity.assets, "fonts/opensans_regular.ttf")
            8 -> Typeface.createFromAsset(currentActivity.assets, "fonts/opensans_medium.ttf")
            9 -> Typeface.createFromAsset(currentActivity.assets, "fonts/opensans_light.ttf")
            25 -> Typeface.createFromAsset(currentActivity.assets, "fonts/ssf_pro_medium.otf")
            else -> Typeface.createFromAsset(currentActivity.assets, "fonts/roboto_regular.ttf")
        }
        // A null view is accepted; the font is still loaded but is applied to nothing.
        tv?.typeface = typeface
    }

    /**
     * Shows a permission dialog whose message depends on requestCode: 2 gives usage stats, 4 gives
     * display, and anything else gives the generic text. Only request code 1 opens the system
     * write-settings screen through activityLauncher; for other codes OK just closes the dialog.
     */
    fun showWriteSettingRequest(requestCode: Int, activityLauncher: ActivityResultLauncher<Intent>) {
        var screenOffTimeout = 0
        try {
            // If the setting is missing, screenOffTimeout stays at 0.
            screenOffTimeout = Settings.System.getInt(currentActivity.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch (e: Settings.SettingNotFoundException) {

        }
        // For code 4 the dialog appears only when the screen timeout is longer than one minute. A
        // value of 30000 ms returns early, 120000 ms shows the display message, and a missing
        // setting (0) also returns early.
        if (requestCode == 4) {
            if (screenOffTimeout <= 60000) {
                return
            }
        }
        val permissionTitle = getString(R.string.permission)
        var permissionMessage: String? = getString(R.string.enable_permissions)
        when (requestCode) {
            2 -> {
                permissionMessage = getString(R.string.enable_usage_stats_permission)
            }
            4 -> {
                permissionMessage = getString(R.string.display_permission_message)
            }
        }
        customDialogSDK = CustomDialogSDK(currentActivity, permissionTitle, permissionMessage, true,
            false
        )

        customDialogSDK.setOkayButtonClickListener {
            customDialogSDK. dismiss()
            if (requestCode == 1) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The package: URI opens the write-settings page for this app specifically.
                intent.data = Uri.parse("package:${currentActivity.packageName}")
                activityLauncher.launch(intent)
            }
        }
        customDialogSDK.show()
    }

    fun setActivity(activity: Activity?) {
        // A null activity is ignored and the current one is kept.
        if (activity != null) currentActivity = activity
    }

    /**
     * These checks let callers test the lateinit fields before reading them, since reading an
     * unset lateinit throws.
     */
    fun isCustomDialogSDKInitialized(): Boolean {
        return this::customDialogSDK.isInitialized
    }

    fun isTimeOutInitialized(): Boolean {
        return this::onTimeout.isInitialized
    }

    fun isActivityInitialized(): Boolean {
        return this::currentActivity.isInitialized
    }

    fun isToastInitialized(): Boolean {
        return this::toast.isInitialized
    }

    /**
     * Returns true and sends a warning when a Bluetooth headset or a wired headset is connected.
     * The Bluetooth headset profile is checked first, so when both are connected only warning 2 is
     * sent. A device without a Bluetooth adapter goes straight to the wired check.
     */
    fun checkBluetoothHeadphoneConnected(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val audioManager = (currentActivity.getSystemService(Context.AUDIO_SERVICE)) as android.media.AudioManager
        return if (adapter != null && BluetoothAdapter.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
            showWarning?.onShow(2) // BLUETOOTH MESSAGE
            true
        } else if (audioManager.isWiredHeadsetOn) {
            showWarning?.onShow(1) // HEADPHONE MESSAGE
            true
        } else {
            false
        }
    }

    /**
     * Reports DND or silent mode and can optionally clear it, returning "DND", "Silent" or "".
     * With warning true it only sends code 5 or 4 to showWarning; with warning false it tries to
     * switch the phone back to normal.
     */
    fun dndOrSilent(warning: Boolean,context: Context): String {

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val isSilent =  audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
        // Any filter other than INTERRUPTION_FILTER_ALL counts as DND, including priority-only and
        // alarms-only.
        val isDnd: Boolean = when (notificationManager.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL    -> false          // Normal sound and vibrate
            else                                           -> true         // INTERRUPTION_FILTER_NONE, _ALARMS, _PRIORITY, _UNKNOWN
        }

        // DND is checked first, so a phone that is both in DND and silent returns "DND", and its
        // ringer mode is left alone in this call.
        if (isDnd) {
            if(warning) {
                showWarning?.onShow(5)
            } else {
                // Changing the interruption filter needs notification-policy access; without it
                // the user only sees a toast.
                if (notificationManager.isNotificationPolicyAccessGranted) {
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                }
                else{
                    Toast.makeText(context, "No permission to change DND settings", Toast.LENGTH_LONG).show()
                }
            }
            return "DND"
        }else if (isSilent) {
            if(warning) {
                showWarning?.onShow(4)
            } else {
                // The ringer is also restored only with policy access. Without it, nothing happens
                // and no toast is shown.
                if (notificationManager.isNotificationPolicyAccessGranted) {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                }
            }
            return "Silent"
        } else {
            return ""
        }
    }

    fun showAcessibilityDialogue() {
        // This guard keeps a second dialog from opening while one is already showing.
        if (settingsDialog != null && settingsDialog!!.isShowing) return
        settingsDialog = CommonUtilDiag.DialogUtil.showAlert(
            currentActivity,
            getString(R.string.all_sounds_off),
            getString(R.string.all_sounds_off_instruction),
            getString(R.string.str_ok)
        ) { dialog, which ->
            dialog.dismiss()
            // OK opens the accessibility settings with request code 0.
            startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0)
        }
    }
    /**
     * Shows message as a long Snackbar with a white rounded background, centered at the bottom,
     * sized to its content and with black text. Both view and message must be non-null.
     */
    protected fun showToast(view: View?, message: String?) {
        val snackbar = if (view != null) Snackbar.make(view, message!!, Snackbar.LENGTH_LONG) else null
        val sbView = snackbar?.view as Snackbar.SnackbarLayout
        sbView.setBackgroundResource(R.drawable.round_corners_white)
        val params = sbView.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT
        sbView.layoutParams = params
        val textView = sbView.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
        textView.setTextColor(Color.BLACK)
        snackbar?.show()
    }

    /**
     * Shows a short toast only while the activity window has focus, then cancels it after
     * durationInMillis; for example, 550 cuts the short toast off early. The cancel is scheduled
     * even when the toast was never shown.
     */
    fun showToastForCustomDuration(message: String?, durationInMillis: Int){
        toast = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).apply {
                if (currentActivity.hasWindowFocus()) {
                    show()
                }
        }

        // Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one, normally the UI thread.
        Handler().postDelayed({
            toast.cancel()
        },durationInMillis.toLong())
    }
    open fun permissionCheck(permission: String?): Boolean {
        // WRITE_SETTINGS is not granted through checkSelfPermission, so it is checked with
        // Settings.System.canWrite. Every other permission must be non-null and is compared
        // against PERMISSION_GRANTED.
        return if (permission == Manifest.permission.WRITE_SETTINGS) Settings.System.canWrite(currentActivity) else
            currentActivity.checkSelfPermission(permission!!) ==
                    PackageManager.PERMISSION_GRANTED

    }

    /**
     * Scans the running services reported by ActivityManager, with Int.MAX_VALUE as the list
     * limit, and matches them by fully qualified class name.
     */
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val activityManager = OruApplicationDiag.getAppContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Closes a dialog that is still showing when the fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        if (this::customDialogSDK.isInitialized && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }
    }

    fun getDisplayName(testName: String): String {
        // Delegates to GlobalConfig and passes the value through toString.
        return globalConfig.getTestDisplayName(testName).toString()
    }

    /**
     * Returns true only when an active network exists and reports the INTERNET capability. Having
     * that capability does not mean the connection has been validated.
     */
    fun isOnline(): Boolean {
        val connectivityManager =  currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> true
            else -> false
        }
    }


    /**
     * Pops this fragment manager's back stack when it has entries; with an empty stack, the whole
     * activity finishes.
     */
    open fun handleBackPress(){
        if (parentFragmentManager.backStackEntryCount > 0)
            parentFragmentManager.popBackStack()
        else
            requireActivity().finish()
    }

    /**
     * Scales text linearly from 14sp at a 1080-pixel short side. A 720x1600 screen gives 720/1080
     * ≈ 0.667 and about 9.3sp, and a 1440x3200 screen gives about 18.7sp.
     */
    protected fun adjustTextSizeBasedOnScreen(textView: TextView) {
        val context: Context = textView.context
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        val baseSize = 14f // Base size for text
        val baseScreenWidth = 1080f // Base screen width for scaling

        // Calculate scaling factor based on the smaller screen dimension
        val scalingFactor = screenWidth.coerceAtMost(screenHeight) / baseScreenWidth

        // Adjust text size based on scaling factor
        val adjustedSize = baseSize * scalingFactor

        // Set the calculated text size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedSize)
    }



    /**
     * Wraps a code and a description into a new TestResultDiag and hands them to
     * testCallBack.onTestEnd, which may be this fragment itself. testCode must be non-null because
     * it is forced with !!.
     */
    fun endTest(
        testCallBack: TestCallBack,
        testResult: String?,
        testCode: Int?,
        mTestName: String
    ) {
        Log.d(TAG, "Calling onTestEnd with testName: $mTestName, testResult: $testResult")
        // Call onTestEnd on the provided test callback
        val testResultDiag = TestResultDiag()
        testResultDiag.setResultCode(testCode!!)
        testResultDiag.setResultDescription(testResult)

        testCallBack.onTestEnd(mTestName, testResultDiag)
    }

    /**
     * Builds the final manual-test list in the shared selectedManualTests, then either launches
     * the manual tests or, when none remain, ends the session.
     */
    fun startManualTests() {
        TestLog.d("------------------------------ Manual Tests Started -------------------------------")
        Log.d("#00 :", "BaseActivity : SNM"+selectedManualTestsResult.size)
        // Skip manual tests whose automatic counterpart already passed
        if (!passedAutoTests.isEmpty()) {
            for (autoTest in passedAutoTests) {
                if (selectedManualTests.contains(autoTest)) selectedManualTests.remove(autoTest)
            }
        }

        /********************          For Verification            *********************************/
        if (globalConfig._isVerification) {
            // In verification mode the list is replaced by the failed auto tests, so removing
            // passed auto tests beforehand has no effect on this path.
            if (selectedManualTests.isNotEmpty()) selectedManualTests.clear()
            if (!TestAnalysis._getInstance().failedAutoTest.isNullOrEmpty()) selectedManualTests.addAll(
                TestAnalysis._getInstance().failedAutoTest
            )
        }
        /****************************************************************/
        selectedManualTests.remove("ImeiDiagnosticsTest")
        // To avoid duplication in "selectedManualTests"
        cleaningFunctions.removeDuplicates(selectedManualTests)
        // The shared list is cleaned in place, so the removals stay visible to every other
        // BaseFragment.
        cleaningFunctions.removeInvalidManualTests(
            selectedManualTests
        )
        DLog.d(
            TAG,
            "Manual Test Starts + " + selectedManualTests.size +
                    globalConfig._isVerification +
                    globalConfig._isBuyerVerification + globalConfig._isFinalVerify
        )



        // A non-empty list sets the running status, with seller wording in verification mode, and
        // opens the manual test flow with the failed auto tests.
        if (selectedManualTests.size > 0) {
            DLog.d(TAG, "Manual Test Starts")
            if (globalConfig._isVerification) {
                NorvaBexTestDiag.getInstance().sessionStatus = (StatusUtil("Seller Manual Tests Running", 4))
            } else {
                NorvaBexTestDiag.getInstance().sessionStatus =
                    (StatusUtil("Diagnostics Manual Tests Running", 114))
            }
            // Update the test status
            TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_MANUAL_TEST_RUNNING)

            manualTest!!.manualTestFragment(currentActivity, TestAnalysis._getInstance().failedAutoTest)

        } else {
            // Any of the three verification flags leads to the completion steps of lastSellerTest.
            // Here the delayed switch goes through the activity's supportFragmentManager instead
            // of parentFragmentManager.
            if (globalConfig._isVerification || globalConfig?._isBuyerVerification == true || globalConfig?._isFinalVerify == true) {
                NorvaBexTestDiag.getInstance().sessionStatus = (StatusUtil("Diagnostics Completed", 777))
                // Update the test status
                TestAnalysis.TestStatusFlags.updateStatus(TestAnalysis.Status.DIAGNOSTICS_COMPLETED)
                // Pre-calculate and save the result object in config
                val hashMap = HashMap<String, Any>()
                hashMap["DiagResults"] = getTestDetails()
                hashMap["DiagSessionId"] = globalConfig._sessionId
                hashMap["status"] = "Completed"
                norvabexTest!!.updateSession()
                try {
                    if (!globalConfig.isResultSubmitted) {
                        globalConfig.isResultSubmitted = true
                        globalConfig.resultTestMap = hashMap
                    }
                    if (globalConfig._isVerification && GlobalConfig.SHOW_RESULT_SCREEN) {
                        GlobalConfig.SHOW_RESULT_SCREEN = false
                        handler.postDelayed({
                            // After the delay, replace the fragment
                            if (isAdded && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                                (currentActivity as FragmentActivity).supportFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, ResultFragment()).commitAllowingStateLoss()
                            }
                        }, 1000)
                    } else {
                        val diagosticsCallBack: DiagnosticsCompletedListener? =
                            SdkCommunicator.diagosticsCallBack
                        if (diagosticsCallBack != null) {
                            diagosticsCallBack.onDiagnosticsCompleted(hashMap)
                            currentActivity.finish()
                        } else {
                            currentActivity.finish()
                            DLog.e(
                                TAG,
                                "DiagnosticsCallback is null"
                            )
                        }
                    }
                } catch (el: Exception) {
                    el.printStackTrace()
                }
                DLog.d(TAG, "Manual Test Starts1")
            } else {
                DLog.d(TAG, "launching ResultsActivity...")
                val testReportFragment = ResultSummeryFragment()
                val fragmentManager =requireActivity().supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                // Outside verification, ResultSummeryFragment is added on top of the container
                // instead of replacing it, so the current fragment stays beneath it.
                transaction.add(R.id.fragment_container, testReportFragment)
                transaction.commit()
            }
        }
    }

}
