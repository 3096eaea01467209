/*
 * Runs the diagnostics flow in one fragment container. It picks the first screen from the launch
 * intent and the shared GlobalConfig flags, then sends back presses, key events and NFC intents to
 * whichever fragment fills that container. onCreate depends on its order: the permission launcher
 * is registered before checkNotificationPermission uses it, the config singleton is read before
 * init and the theme logic, and setContentView runs before init and setUpActionBar so their views
 * exist. Fragments call public methods to hide, show or retitle the custom action bar and its
 * buttons, and setAssistantAction starts or stops the assistant service. Every live instance sits
 * in a companion list so finishAll can close them together.
 */
package com.norvabex.nativediagnostic.Main

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen.ResultFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.SessionViewModel
import com.norvabex.nativediagnostic.Tests.autotests.AutoTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.CameraPictureTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.CameraResultFragment
import com.norvabex.nativediagnostic.Tests.manualtests.DisplayTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.KeyEventListener
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTestTryAdapter
import com.norvabex.nativediagnostic.Tests.manualtests.MicroPhoneTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.MiddleFragment
import com.norvabex.nativediagnostic.Tests.manualtests.NfcTestFragment
import com.norvabex.nativediagnostic.Tests.resolutions.ResolutionsFragment
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.api.CrashReportForegroundService
import com.norvabex.nativediagnostic.api.HandleDiagCalls
import com.norvabex.nativediagnostic.api.HardstopHandlerUtil
import com.norvabex.nativediagnostic.api.InAppUpdateHelperDiagSdk
import com.norvabex.nativediagnostic.api.RemoteConfigManager
import com.norvabex.nativediagnostic.communication.AssistanceService
import com.norvabex.nativediagnostic.history.HistoryFragment
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.CommonUtilDiag

import java.util.ArrayList
import java.util.Calendar

class MainActivity : AppCompatActivity() {


    /**
     * Shared config singleton assigned in onCreate; its flags (isService, isIsAsSdk,
     * isIsAsStandAloneApp, the verification flags) decide titles, startup screen and exit
     * behaviour.
     */
    lateinit var globalConfig: GlobalConfig
    /**
     * Action bar views are bound only in setUpActionBar; reading them earlier throws
     * UninitializedPropertyAccessException, which the show/hide helpers below catch and log.
     */
    lateinit var btnBack: ImageButton
    lateinit var assistantBtn: ImageButton
    lateinit var infoBtn: ImageButton
    lateinit var tvTitle: TextView
    /**
     * Taken from Receivers.getInstance in init and registered there with the "service" key.
     */
    lateinit var receivers: Receivers

    /**
     * Copy of the launch intent taken in init, read for the LAUNCH_PRODCONFIG extra.
     */
    lateinit var _intent: Intent
    private var diagCalls: HandleDiagCalls? = null
    /**
     * Created in onCreate before init; its methods are called only when the app runs standalone,
     * except in onActivityResult.
     */
    private var inAppUpdate: InAppUpdateHelperDiagSdk? = null
    /**
     * Desired assistant state, flipped by the help dialog and the assistant button, and passed as
     * the on/off switch to setAssistantAction.
     */
    private var isMicOn = false
    /**
     * Renames the JVM getter because Activity already declares a no-argument getActionBar() with a
     * different return type, which a plain property getter would clash with.
     */
    @get:JvmName("getActionBar_2")
    lateinit var actionBar: View
    /**
     * Holds null on devices without NFC hardware.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Filled from GlobalConfig.logData when the user confirms exit from a result screen.
     */
    private var pDDiagLogging: List<PDCommandDetails?>? = null
    /**
     * Must be registered in onCreate, because registerForActivityResult is only allowed before the
     * activity reaches STARTED.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Only one exit dialog at a time: any showing instance is dismissed before a new one is built
     * or the back press is handled.
     */
    private var customDialogSDK: CustomDialogSDK? = null

    /**
     * Activity-scoped view model, so session data outlives configuration changes and is cleared
     * only in onStop when the activity is finishing.
     */
    private var sessionViewModel: SessionViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.e("MAINACTIVITYLAUNCH","ONCREATE")
        // Paired with the removal in onDestroy so finishAll sees only live instances.
        instances.add(this@MainActivity)
        val intent = intent
        // Register permission launcher
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                DLog.d("Notifications", "POST_NOTIFICATIONS permission granted.")
            } else {
                DLog.d("Notifications", "POST_NOTIFICATIONS permission denied.")
            }
        }

        // Throws NullPointerException if the singleton is not yet available, and everything below
        // reads it.
        globalConfig = GlobalConfig.getInstance()!!


        // Checking hasExtra first resets isService to false on a plain launch, so a true value
        // left in the shared config by an earlier service launch does not carry over.
        if (intent != null && intent.hasExtra("service")) {
            val isServiceCall = intent.getBooleanExtra("service", false)
            DLog.d(TAG, "Started from Flutter: $isServiceCall")
            globalConfig.isService = isServiceCall
        } else {
            globalConfig.isService = false
        }

        // Check for notification permission
        checkNotificationPermission()

        // Created before init so fragments attached from the container can share this activity's
        // instance.
        sessionViewModel = ViewModelProvider(this@MainActivity).get(SessionViewModel::class.java)
        inAppUpdate = InAppUpdateHelperDiagSdk(this)


        // The layout must exist before init, which commits fragments into R.id.fragment_container.
        setContentView(R.layout.activity_main) // Set the layout file for this activity
        init() // Call the method to initialize the activity

        // Keeps the display on for as long as this activity's window is visible, so tests are not
        // interrupted by screen timeout.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Only the system night bit of uiMode; the other uiMode bits are masked out.
        val nightModeFlags =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // SDK mode always follows the system theme; otherwise a stored preference wins once
        // isStateUpdated is set. Example: preference dark and system light gives MODE_NIGHT_YES.
        if (globalConfig.isIsAsSdk) {
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else {
            if (PreferenceHelper.getInstance(this).isStateUpdated) {
                if (PreferenceHelper.getInstance(this).isDarkMode) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            } else {
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }

        // commit() in init runs asynchronously, so on a first launch the container may still be
        // empty here and the title falls through to the later branches.
        setUpActionBar()

        // The framework bar is hidden because the included include_action_bar view serves as the
        // bar.
        supportActionBar?.hide()

        // Initialize NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // A crash kept from an earlier run is sent to the backend by the crash report service.
        if (DLog.getCrashLogs(false).isNotEmpty()) {
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below.
            ContextCompat.startForegroundService(this, Intent(this, CrashReportForegroundService::class.java))
        }
    }

    fun crashApp() {
        val i = 1 / 0
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The rationale branch
     * and the plain branch launch the same request and differ only in the log line. The !! relies
     * on the launcher registered earlier in onCreate.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                DLog.d("Notifications", "POST_NOTIFICATIONS permission already granted.")
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                DLog.d("Notifications", "Showing rationale for POST_NOTIFICATIONS permission.")
                requestPermissionLauncher!!.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                requestPermissionLauncher!!.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            DLog.d(
                "Notifications",
                "POST_NOTIFICATIONS permission not required for this Android version."
            )
        }
    }


    /**
     * isFinishing tells a final exit apart from backgrounding or a configuration change, so
     * session data survives those.
     */
    override fun onStop() {
        super.onStop()
        if (globalConfig.isIsAsStandAloneApp) {
            // Paired with registerListener in onStart, so the listener is attached only while the
            // activity is visible.
            inAppUpdate!!.unregisterListener()
        }
        if (isFinishing) {
            sessionViewModel?.clearSessionData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the update helper, which handles the in-app update flow's
        // request codes.
        inAppUpdate!!.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a non-cancelable help dialog, so only its three buttons close it. The voice button is
     * relabelled when the assistant service is already running, and tapping it toggles the service
     * through setupVoiceAssistant.
     */
    fun showHelpSupportCardDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_help_support)

        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        dialog.setCancelable(false)


        val enableVoice = dialog.findViewById<TextView>(R.id.enable_voice)
        val contactOru = dialog.findViewById<TextView>(R.id.contact_oru)
        val cancel = dialog.findViewById<TextView>(R.id.cancel)
        if (isServiceRunning(AssistanceService::class.java)) {
            enableVoice.text = "Disable Assistant"
        }

        // Button actions
        enableVoice.setOnClickListener {
            // isMicOn flips before setupVoiceAssistant reads it. When the service is already
            // running, disableVoiceAssistant sets it back to false and the enabled flag is set back
            // to false.
            isMicOn = !isMicOn
            // Set to true before the toggle; setupVoiceAssistant sets it back to false when it
            // stops a running service.
            sessionViewModel?.setIsAssistantEnabled(true)
            setupVoiceAssistant()
            dialog.dismiss()
        }

        contactOru.setOnClickListener {
            // Device-local hour; the range 11..18 is inclusive, so 18:45 (hour 18) places the call
            // and 19:00 shows the unavailable popup.
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val phoneNumber = RemoteConfigManager.getInstance().getPhoneNumber()

            if (currentHour in 11..18) {
                try {
                    // First try DIAL action
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$phoneNumber")
                    // startActivity is called inside a click listener, and NEW_TASK makes the
                    // dialer open in its own task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        try {
                            // Fallback: Try with ACTION_VIEW
                            val fallbackIntent = Intent(Intent.ACTION_VIEW)
                            fallbackIntent.data = Uri.parse("tel:$phoneNumber")
                            fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(fallbackIntent)
                        } catch (e1: Exception) {
                            DLog.e(TAG, "Error with fallback intent: ${e1.message}")
                            // Show an error popup
                            showErrorDialog(getString(R.string.no_dialer_app_found))
                        }
                    }
                } catch (e: Exception) {
                    DLog.e(TAG, "Error initiating call: ${e.message}")
                    // Show an error popup
                    showErrorDialog(getString(R.string.error_initiating_call))
                }
            } else {
                showUnavailablePopup()
            }
            // Runs after every branch, including failures, so the help dialog always closes.
            dialog.dismiss()
        }

        cancel.setOnClickListener { dialog.dismiss() }

// Show the dialog
        dialog.show()
    }

    /**
     * Shows an error dialog with the given message
     */
    private fun showErrorDialog(message: String) {
        // A failure to show the dialog, for example once the window is gone, is logged instead of
        // crashing.
        try {
            val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .setCancelable(true)
            builder.show()
        } catch (e: Exception) {
            DLog.e(TAG, "Error showing dialog: ${e.message}")
        }
    }

    private fun showUnavailablePopup() {
        try {
            val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.support_unavailable))
                .setMessage(getString(R.string.support_hours_message))
                .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .setCancelable(true)

            builder.show()
        } catch (e: Exception) {
            DLog.e(TAG, "Error showing unavailable popup: ${e.message}")
        }
    }

    /**
     * Acts as a toggle. A running service is stopped and the enabled flag cleared. Otherwise, with
     * every permission granted, the service starts with "start_assistance". With permissions
     * missing it gets the "permissions" action, but only if isMicOn is true. Example: isMicOn
     * false, the dialog flips it to true, a permission is missing, so the service starts with
     * "permissions".
     */
    private fun setupVoiceAssistant() {
        if (isServiceRunning(AssistanceService::class.java)) {
            disableVoiceAssistant()
            sessionViewModel?.setIsAssistantEnabled(false)

        } else {
            if (hasPermission()) {
                setAssistantAction("start_assistance", true)
            } else {
                setAssistantAction("permissions", isMicOn)
            }
        }
    }

    /**
     * Binds the bar views and sets the title from the fragment in the container. HistoryFragment
     * gets "Diagnostic History" with both buttons hidden. ProdConfigFragment outside a service
     * launch gets "Verify your device". A service launch or the standalone app gets "Diagnostics",
     * and anything else gets "Verification". Errors are logged, not thrown.
     */
    fun setUpActionBar() {
        try {
            actionBar = findViewById(R.id.include_action_bar)
            if (actionBar == null) {
                DLog.e(TAG, "Action bar view not found")
                return
            }


            btnBack = actionBar.findViewById(R.id.btnBack)
            tvTitle = actionBar.findViewById(R.id.tvTitle)
            assistantBtn = actionBar.findViewById(R.id.assistant_btn)
            infoBtn = actionBar.findViewById(R.id.info_btn)

            // The assistant button starts hidden; fragments reveal it with showAssistant.
            hideAssistant()
            infoBtn.setOnClickListener {
                // Show the help & support card dialog
                showHelpSupportCardDialog()
                // The companion adapter may be null when no manual-test screen has set it.
                manualTestTryAdapter?.resetStartValue()
            }

            // Check for specific fragments and update UI accordingly
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            
            if (currentFragment is HistoryFragment) {
                tvTitle.text = "Diagnostic History"
                assistantBtn.visibility = View.GONE
                infoBtn.visibility = View.GONE
            }


            else if (currentFragment is ProdConfigFragment && !globalConfig.isService) {
                tvTitle.text = "Verify your device"
            } else if(globalConfig.isService || AppUtilsDiag.isStandAloneApp()) {
                tvTitle.text = "Diagnostics"
            }else{
                tvTitle.text = "Verification"
            }
            // The toolbar back button and the system back key share one path.
            btnBack.setOnClickListener { handleBackPress() }

        } catch (e: Exception) {
            DLog.e(TAG, "Error setting up action bar: ${e.message}")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.e("MAINACTIVITYLAUNCH","ONDESTROY")
        // The list may already be empty after finishAll cleared it, in which case remove does
        // nothing.
        instances.remove(this@MainActivity)
    }

    override fun onBackPressed() {
        // System back never pops fragments directly; each press goes through handleBackPress.
        handleBackPress()
    }

    /**
     * A fragment implementing KeyEventListener gets the key first, and super runs only if the
     * fragment returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        return if (fragment is KeyEventListener) {
            // Give the fragment the first chance to handle the key
            fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        } else {
            // Always call super to ensure system navigation works properly
            super.onKeyDown(keyCode, event)
        }
    }


    /**
     * Like the other visibility helpers below, this is guarded because fragments may call it
     * before setUpActionBar has bound the views.
     */
    fun hideAssistant() {
        try {
            assistantBtn.visibility = View.GONE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun showAssistant() {
        try {
            assistantBtn.visibility = View.VISIBLE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun hideInfo() {
        try {
            infoBtn.visibility = View.GONE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun showInfo() {
        try {
            infoBtn.visibility = View.VISIBLE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun showActionBar() {
        try {
            actionBar.visibility = View.VISIBLE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    fun setActionBarText(text: String) {
        try {
            tvTitle.text = text
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }


    fun hideActionBar() {
        try {
            actionBar.visibility = View.GONE
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
        }
    }

    /**
     * Returns the assistant button, not the whole bar, so callers can anchor to it.
     */
    fun returnActionBarView(): View {
        return assistantBtn
    }

    fun returnInfoView(): View {
        return infoBtn
    }


    /**
     * The isMicOn parameter shadows the field. When true, the session is first marked
     * "manual_test_completed" if all tests are done, then the service starts with the given
     * action. When false, the action is ignored and the service is stopped.
     */
    fun setAssistantAction(action: String?, isMicOn: Boolean) {
        if (isMicOn) {
            // Comparing with true turns a null LiveData value into false.
            val isTestCompleted = true == sessionViewModel!!.isAllTestCompleted().value
            if (isTestCompleted) {
                sessionViewModel!!.setAssistantTest("manual_test_completed")
            }
            val serviceIntent = Intent(this, AssistanceService::class.java)
            serviceIntent.action = action
            DLog.e(TAG, "Assistant Service Started")
            startService(serviceIntent)
        } else {
            val serviceIntent = Intent(this, AssistanceService::class.java)
            serviceIntent.action = "stop_assistance"
            DLog.e(TAG, "Assistant Service Disabled")
            stopService(serviceIntent)
        }
    }

    /**
     * Makes the assistant button a toggle: each tap flips isMicOn, starts or stops the service
     * with the given action, then updates the drawable to match.
     */
    fun setUpVoiceAssistant(action: String?) {
        assistantBtn!!.setBackgroundResource(if (isMicOn) R.drawable.assistant_on else R.drawable.assistant_off)
        assistantBtn!!.setOnClickListener { v: View? ->
            isMicOn = !isMicOn
            setAssistantAction(action, isMicOn)
            assistantBtn!!.setBackgroundResource(if (isMicOn) R.drawable.assistant_on else R.drawable.assistant_off)
        }
    }

    /**
     * True only if every listed permission is granted; an empty list also yields true.
     */
    private fun hasPermission(): Boolean {
        val permissionList = CommonUtilDiag.PermissionUtil.getListOfPermissions()
        DLog.d(TAG, "Permission List: $permissionList")
        val missingPermissions: MutableList<String> = ArrayList()
        for (permission in permissionList) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(permission)
            }
        }
        return missingPermissions.isEmpty()
    }

    /**
     * Does nothing when the service is not running; otherwise stops it and resets the field and
     * the button drawable to off.
     */
    fun disableVoiceAssistant() {
        if (isServiceRunning(AssistanceService::class.java)) {
            setAssistantAction("stop_assistance", false)
            isMicOn = false
            assistantBtn!!.setBackgroundResource(if (isMicOn) R.drawable.assistant_on else R.drawable.assistant_off)
        }
    }

    /**
     * Matches by fully qualified class name. From Android 8.0, getRunningServices reports only the
     * caller's own services, which is enough for AssistanceService.
     */
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = OruApplicationDiag.getAppContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Dismisses the exit dialog, then gives each listed test or history fragment its own back
     * handling; any other screen gets the exit confirmation.
     */
    fun handleBackPress() {
        // Dismiss any active dialogs
        if (customDialogSDK != null && customDialogSDK!!.isShowing) {
            customDialogSDK!!.dismiss()
        }

        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

        DLog.e(TAG, "On back pressed")

        if (currentFragment is CameraVideoTestFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is CameraPictureTestFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is CameraResultFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is MicroPhoneTestFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is DisplayTestFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is MiddleFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is AutoTestFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is HistoryFragment) {
            currentFragment.handleBackPress()
        } else if (currentFragment is ResolutionsFragment) {
            currentFragment.handleBackPress()
        } else {
            showExitDialog(currentFragment)
        }
    }

    /**
     * On confirm: result screens save history once, the assistant stops, and the back stack is
     * emptied. The activity then either finishes every instance or restarts itself.
     * HomeScreenFragment or buyer verification finish all. ProdConfigFragment in SDK mode finishes
     * all for verification outside a service launch and restarts otherwise. Any other screen
     * restarts.
     */
    private fun showExitDialog(currentFragment: Fragment?) {
        val fragmentManager = supportFragmentManager

        if (customDialogSDK != null && customDialogSDK!!.isShowing) {
            customDialogSDK!!.dismiss()
        }

        customDialogSDK = CustomDialogSDK(
            this,
            "Exit Diagnostics",
            getString(R.string.are_you_sure_back),
            false,
            false
        )

        customDialogSDK!!.setYesButtonClickListener {
            customDialogSDK!!.dismiss()

            if(currentFragment is ResultFragment || currentFragment is ResultSummeryFragment){
                pDDiagLogging = GlobalConfig.logData?.commandDetails
                // Save test data before exit
                if (!globalConfig._historySaved) {
                    PreferenceHelper.getInstance(this).saveTestDetails(pDDiagLogging as ArrayList<PDCommandDetails>?)
                    // The flag stops a second confirmation from saving the same history again.
                    globalConfig._historySaved = true
                }
            }

            if (isServiceRunning(AssistanceService::class.java)) {
                setAssistantAction("stop_assistance", false)
            }


            // The inclusive pop with a null name clears the whole stack; the loop repeats until
            // nothing is left.
            while (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            if (currentFragment is HomeScreenFragment || globalConfig.isBuyerVerification) {
                finishAll()
            } else if (currentFragment is ProdConfigFragment && globalConfig.isIsAsSdk) {
                if(globalConfig.isBuyerVerification && !globalConfig.isService){
                    finishAll()
                }else if(globalConfig.isVerification && !globalConfig.isService){
                    finishAll()
                } else {
                    this.finish()
                    // The new intent carries no extras, so the restarted activity sets isService
                    // to false and init shows HomeScreenFragment.
                    this.startActivity(Intent(this, MainActivity::class.java))
                }
            } else {
                this.finish()
                this.startActivity(Intent(this, MainActivity::class.java))
            }
        }

        customDialogSDK!!.setNoButtonClickListener {
            customDialogSDK!!.dismiss()
        }

        customDialogSDK!!.show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Log the received NFC intent action
        DLog.d(TAG, "NFC " + intent.action)


        // Only the three NFC discovery actions are passed on; other new intents are just logged.
        if (intent.action != null &&
            (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action ||
                    NfcAdapter.ACTION_TAG_DISCOVERED == intent.action ||
                    NfcAdapter.ACTION_TECH_DISCOVERED == intent.action)
        ) {
            // Get the current fragment
            val currentFragment = supportFragmentManager
                .findFragmentById(R.id.fragment_container) as NfcTestFragment?

            // Pass the intent to the fragment for processing
            if (currentFragment != null) {
                // Forwarded only when a fragment is in the container; with none, the tag intent is
                // dropped.
                currentFragment.handleNfcIntent(intent)
            }
        }
    }


    /**
     * Reads the launch intent, registers receivers and picks the first fragment.
     * ProdConfigFragment is committed without a back stack entry, and HomeScreenFragment is added
     * to the back stack.
     */
    private fun init() {

        if (globalConfig.isIsAsStandAloneApp) {
            HardstopHandlerUtil.checkAppVersionAndUpdate(this)
        }
        _intent = intent
        receivers = Receivers.getInstance(this)!!
        receivers!!.registerReceiver("service")
        val launchProdconfig = _intent.getBooleanExtra(LAUNCH_PRODCONFIG, false)
        // The LAUNCH_PRODCONFIG extra is honoured only in standalone or SDK mode; any other case
        // shows the home screen.
        if ((globalConfig.isIsAsStandAloneApp || globalConfig.isIsAsSdk) && launchProdconfig) {
            launchProdConfigFragment()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, HomeScreenFragment())
                .addToBackStack(null)
                .commit()
        }
        if (globalConfig.isIsAsStandAloneApp) {
            inAppUpdate!!.checkForUpdates()
        }
    }

    fun handleLandscape() {
        // Sensor landscape allows either landscape direction following the device sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    private fun launchProdConfigFragment() {
        DLog.d(TAG, "launching fragment prodconfig")
        val prodConfigFragment = ProdConfigFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, prodConfigFragment)
        fragmentTransaction.commit()
    }

    override fun onStart() {
        super.onStart()
        if (globalConfig.isIsAsStandAloneApp) {
            inAppUpdate!!.registerListener()
        }
    }

    override fun onResume() {
        super.onResume()
        if (globalConfig.isIsAsStandAloneApp) {
            inAppUpdate!!.resumeUpdatesOnResume()
        }
        // A flag set elsewhere during the ad-click flow makes the activity close itself each time
        // it resumes.
        if (ResultSummeryFragment.isAdClickFlowOnGoing) {
            finish()
        }
        try {
            // Each resume resets the shared scroll position to the top.
            globalConfig.scrollPosition = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        /**
         * Static holder that survives across instances; the lint suppression covers keeping a
         * context-bearing object in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        public var manualTestTryAdapter: ManualTestTryAdapter? = null

        @JvmField
        var LAUNCH_PRODCONFIG: String = "LAUNCH_PRODCONFIG"

        /**
         * Static registry filled in onCreate and drained in onDestroy and finishAll.
         */
        val instances: MutableList<MainActivity> = ArrayList()

        /**
         * finish() only schedules destruction and onDestroy runs later, so the list is not changed
         * during the loop; clearing it afterwards leaves those later removals with nothing to
         * remove.
         */
        fun finishAll() {
            for (activity in instances) {
                DLog.e("MAINACTIVITYLAUNCH","clear")
                activity.finish()
            }
            instances.clear() // Clear the list after finishing all instances
        }

    }
}
