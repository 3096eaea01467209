/*
 * Runs the pre-test screen that sets up the device before validation starts. Its views are bound
 * in onCreateView, and those lateinit fields are then read by every click and toggle listener.
 * Tapping continue shows a loading state. The flow then checks Do Not Disturb and turns it off, or
 * sends the user to settings. Next it requests the runtime permissions from CommonUtilDiag, and
 * once they are granted it warns about an off-hook call before calling startTestValidation. The
 * permission launcher is registered in onCreate, so it already exists when onCreateView wires the
 * listeners that may launch it.
 */
package com.norvabex.nativediagnostic.Main

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.api.AnalyticsUtil
import com.norvabex.nativediagnostic.api.RemoteConfigManager
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.CommonUtilDiag
import java.util.Calendar

class ProdConfigFragment : BaseFragment() {

    /**
     * Tag for every DLog and Log line written by this fragment.
     */
    private val TAG = ProdConfigFragment::class.java.simpleName

    /**
     * Registered once in onCreate. promptForPermissions launches it, and its callback either
     * starts validation or shows the denial dialog.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var toggleSwitch: Switch
    private lateinit var continueBtn: View
    private lateinit var callButton: Button
    private lateinit var callLayout: LinearLayout
    private lateinit var btnExit: ImageButton
    private lateinit var analytics: AnalyticsUtil
    private lateinit var prompt1: TextView
    private lateinit var note: TextView
    private lateinit var WelcomeText: TextView
    /**
     * Both labels default to the verification wording. onCreateView switches them to diagnostics
     * wording before applying them to the button and the action bar.
     */
    private var buttonText: String = "Verify Your Device"
    private var actionBarText: String = "Verify Your Device"


    companion object {}

    /**
     * Logs each frame of the current call stack as its own debug line, which records the call path
     * that attached this fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val stacktrace = Throwable().stackTrace
        for (trace in stacktrace) {
            DLog.d(TAG, "Called from: $trace")
        }
    }

    /**
     * registerForActivityResult has to be called before the fragment reaches STARTED, so
     * registering here is what keeps the launch in promptForPermissions valid. The host activity
     * is cast to MainActivity here and throughout the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupPermissionLauncher()

       (getActivity() as MainActivity).setUpActionBar()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate layout
        val view = inflater.inflate(R.layout.diag_permission_prompt, container, false)

        // Initialize views
        toggleSwitch = view.findViewById(R.id.toggle_switch)
        continueBtn = view.findViewById(R.id.btnpermission_continue)
        callButton = view.findViewById(R.id.call_btn)
        callLayout = view.findViewById(R.id.call_layout)

        // The `!!` throws if GlobalConfig has no instance yet. The value is kept in the
        // globalConfig property so that the later session view model calls use the same object.
        val globalConfig = GlobalConfig.getInstance()!!
        this.globalConfig = globalConfig
        note = view.findViewById(R.id.note_txt)

        WelcomeText = view.findViewById(R.id.welcomehead)
        prompt1 = view.findViewById(R.id.prompt1)

        var isdiagnosticsflow = this.globalConfig.isService()

        // Each of the three texts has every case-sensitive occurrence of "Verification" replaced,
        // so "Verification Setup" becomes "Diagnostics Setup". Text containing only lowercase
        // "verification" is left unchanged.
        if (isdiagnosticsflow || AppUtilsDiag.isStandAloneApp()) {
            prompt1.text = prompt1.text.toString().replace("Verification", "Diagnostics");
            WelcomeText.setText(WelcomeText.text.toString().replace("Verification", "Diagnostics"));
            note.setText(note.text.toString().replace("Verification", "Diagnostics"));

            buttonText = "Start Diagnostics"
            actionBarText = "Diagnostics"
        }

        // Initialize analytics for basic screen tracking
        analytics = AnalyticsUtil(requireContext())
        analytics.trackScreen("ProdConfigFragment")

        // Marks the assistant as enabled each time the view is created. The toggle listener
        // attached below changes this only when the switch is flipped after that point.
        this.globalConfig._sessionViewModel?.setIsAssistantEnabled(true)
        // Set up listeners
        setupContinueButton()
        setupToggleSwitch()

        // Setup call support button
        handleCallSupportButton()

        // Reads the label inside the continue button. changeButtonState later finds the same id
        // from the fragment's root view.
        continueBtn.findViewById<TextView>(R.id.customnewbuttontxt).text = buttonText

        (getActivity() as MainActivity).setActionBarText(actionBarText)
        (getActivity() as MainActivity).showActionBar()
        return view

    }

    private fun setupToggleSwitch() {
        // Keeps three things in step on each flip: the session flag, the activity's assistant UI
        // and an analytics event. Turning the switch off disables the voice assistant, and turning
        // it on shows it again.
        toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            // Track assistant toggle
            if (!isChecked) {
                sessionViewModel?.setIsAssistantEnabled(false)
                (getActivity() as MainActivity).disableVoiceAssistant()
                analytics.logInteraction("hide_assistant")

            } else {
                sessionViewModel?.setIsAssistantEnabled(true)
                (getActivity() as MainActivity).showAssistant()
                analytics.logInteraction("show_assistant")
            }
        }
    }

    private fun setupContinueButton() {
        // The flow runs before the click is logged. Any settings screen or permission prompt is
        // therefore started first, and the event is recorded afterwards.
        continueBtn.setOnClickListener {
            handleContinueButton()
            analytics.logInteraction("continue_button_clicked")
        }
    }

    private fun handleContinueButton() {
        // The loading state set here is cleared by whichever branch later stops for user input.
        changeButtonState(true)
        // Any interruption filter other than INTERRUPTION_FILTER_ALL counts as Do Not Disturb
        // being on, including priority-only, alarms-only and total silence. The second call on the
        // next line is made only to log the result.
        if(!isDeviceInGeneralMode(getActivity() as Context)){
            DLog.d("DND", isDeviceInGeneralMode(getActivity() as Context).toString())

            // Try programmatic DND disabling first
            disableDNDModeProgrammatically()
        } else {
            checkPermissionsAndProceed()
        }
    }

    /**
     * Attempt to disable DND mode programmatically
     */
    private fun disableDNDModeProgrammatically() {
        // Any exception thrown by either the access check or the mode change falls back to the
        // settings screen.
        try {
            // Check if we have the right permissions to modify DND settings
            if (canDisableDNDProgrammatically()) {
                setDeviceToGeneralMode()
            } else {
                // Fall back to manual navigation to DND settings
                navigateToDNDSettings()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling DND mode: ${e.message}")
            navigateToDNDSettings()
        }
    }

    /**
     * Check if programmatic DND disabling is possible
     */
    private fun canDisableDNDProgrammatically(): Boolean {
        // Returns true only when the notification service is available and this app has
        // notification policy access. A null context, a missing service or an exception all give
        // false.
        return try {
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
            notificationManager?.isNotificationPolicyAccessGranted == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Set device to general (normal) mode
     */
    private fun setDeviceToGeneralMode() {
        try {
            // Device has permissions, set to general mode
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
            // Changing the interruption filter needs notification policy access, which is why
            // canDisableDNDProgrammatically is checked before this step.
            notificationManager?.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL)

            // Check if mode was changed successfully
            val dndMode = isDeviceInGeneralMode(getActivity() as Context)

            // Reads the filter back rather than trusting the call. If the system did not apply
            // INTERRUPTION_FILTER_ALL, the user is sent to settings to turn it off manually.
            if (dndMode) {
                // Proceed with permission checks
                checkPermissionsAndProceed()
            } else {
                // Failed to change mode, navigate to settings
                navigateToDNDSettings()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting device to general mode: ${e.message}")
            navigateToDNDSettings()
        }
    }

    /**
     * Navigate user to DND settings using various methods
     */
    private fun navigateToDNDSettings() {
        // When the policy access screen cannot be started, for example because no activity handles
        // that action, the catch opens the general settings screen instead.
        try {
            // Method 1: Try to open DND settings directly
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            // Only this direct route logs the navigation.
            startActivity(intent)

            // Show helpful message to user
            Toast.makeText(
                requireContext(),
                getString(R.string.dnd_settings_guidance),
                Toast.LENGTH_LONG
            ).show()

            // Reset button state since user is navigating away
            changeButtonState(false)

            // Log the action
            analytics.logInteraction("navigated_to_dnd_settings")

        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to DND settings: ${e.message}")

            // Fallback: Open general settings
            try {
                // Second fallback. If this also fails, only a log line is written and no screen
                // opens.
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.general_settings_guidance),
                    Toast.LENGTH_LONG
                ).show()
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Error opening general settings: ${fallbackException.message}")
            }
            // Clears the loading state whether or not the general settings screen opened, so the
            // button can be tapped again.
            changeButtonState(false)
        }
    }

    /**
     * Only the granted branch clears the loading state here. When a prompt is shown, the launcher
     * callback decides whether the button is reset.
     */
    private fun checkPermissionsAndProceed() {

            if (hasPermission()) {
                changeButtonState(false)
                OnGoingCall()
            } else {
                promptForPermissions()
            }

    }

    // ============ PERMISSION HANDLING ============
    private fun setupPermissionLauncher() {
        // The result maps each requested permission to whether it was granted. A single denial
        // shows the dialog and resets the button. all{} is true for an empty map, so an empty
        // result starts validation.
        permissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                if (permissions.values.all { it }) {
                    startTestValidation()
                } else {
                    showPermissionDeniedDialog()
                    resetButtonState()
                }
            }
    }

    /**
     * Returns true when none of the listed permissions is denied, which includes the case of an
     * empty list.
     */
    private fun hasPermission(): Boolean {
        val permissions = CommonUtilDiag.PermissionUtil.getListOfPermissions()

        DLog.d(TAG, "Permission List: $permissions")
        val deniedPermissions =
            permissions.filter { permission ->
                ContextCompat.checkSelfPermission(requireContext(), permission) !=
                        PackageManager.PERMISSION_GRANTED
            }

        return deniedPermissions.isEmpty()
    }

    private fun promptForPermissions() {
        val permissions = CommonUtilDiag.PermissionUtil.getListOfPermissions()
        DLog.d(TAG, "Permission List: $permissions")
        // With an empty list nothing is launched, so the launcher callback never runs and the
        // button keeps its loading state.
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions)
        }
    }

    private fun showPermissionDeniedDialog() {
        // The dialog is stored in customDialogSDK after it is shown. Its button sends the user to
        // this app's system detail page, where denied permissions can be granted by hand.
        val customDialog =
            CustomDialogSDK(
                getActivity() as Context,
                getString(R.string.permissions_required),
                getString(R.string.all_the_required_permissions_are_necessary_for_this_app_to_function_please_grant_them),
                true,
                false
            )

        customDialog.setOkayButtonText(getString(R.string.open_app_settings))
        customDialog.setOkayButtonClickListener {
            val intent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // fromParts with a null fragment builds a URI of the form "package:<name>",
                    // which the details settings screen uses to pick the app.
                    data = Uri.fromParts("package", getActivity()?.packageName, null)
                }
            startActivity(intent)
            customDialog.dismiss()

            // Track settings navigation
            analytics.logInteraction("open_app_settings_to_allow_all_permissions")
        }
        customDialog.show()
        customDialogSDK = customDialog
    }

    // ============ CALL HANDLING ============
    private fun OnGoingCall(): Boolean {
        // Returns true when a call is off-hook and the warning dialog is shown. It returns false
        // when validation is started directly. The idle (0) and ringing (1) states both count as
        // no call.
        val telephonyManager =
            context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // 2 represents CALL_STATE_OFFHOOK (ongoing call)
        val onCallorDialling = telephonyManager.callState == 2

        if (onCallorDialling) {
            showOngoingCallDialog()
            // Track ongoing call detection
            analytics.logInteraction("ongoing_call_detected")
            return true
        } else {
            startTestValidation()
            return false
        }
    }

    private fun showOngoingCallDialog() {
        // The yes listener only dismisses the dialog, so validation does not start. The no
        // listener dismisses it and then starts validation. The button was already reset before
        // this dialog appears.
        val ongoingCallDialog =
            CustomDialogSDK(
                getActivity() as Context,
                "Warning!!",
                getString(R.string.ongoing_call_warning),
                false,
                false
            )

        ongoingCallDialog.setDoubleBtnText(
            getString(R.string.ongoing_call_warning_negative),
            getString(R.string.ongoing_call_warning_positive)
        )
        ongoingCallDialog.setYesButtonClickListener {
            ongoingCallDialog.dismiss()
        }

        ongoingCallDialog.setNoButtonClickListener {
            ongoingCallDialog.dismiss()
            startTestValidation()
        }

        ongoingCallDialog.show()
        customDialogSDK = ongoingCallDialog
    }

    // ============ CALL SUPPORT BUTTON ============ //
    private fun handleCallSupportButton() {
        // Get Remote Config instance
        val remoteConfigManager = RemoteConfigManager.getInstance()

        val standAloneApp = AppUtilsDiag.isStandAloneApp()

        if (standAloneApp) {
            callLayout.visibility = View.INVISIBLE
            return
        }

        // Check if call support should be enabled
        if (!remoteConfigManager.isCallSupportEnabled()) {
            callLayout.visibility = View.INVISIBLE
            return
        }

        // Get phone number from Remote Config
        val phoneNumber = remoteConfigManager.getPhoneNumber()

        DLog.d(TAG, "Using phone number: $phoneNumber")

        callButton.setOnClickListener {
            // Get current time
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

            // Uses the device's local HOUR_OF_DAY, and the range 11..18 is inclusive. A tap at
            // 18:59 dials, while taps at 19:00 or 10:59 show the unavailable popup.
            if (currentHour in 11..18) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. NEW_TASK starts it in its own task.
                    val intent = Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse("tel:$phoneNumber")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        try {
                            // Fallback: try ACTION_VIEW
                            val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("tel:$phoneNumber")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(fallbackIntent)
                        } catch (innerEx: Exception) {
                            DLog.e(TAG, "Error with fallback intent: ${innerEx.message}")
                            showErrorDialog(getString(R.string.no_dialer_app_found))
                        }
                    }
                } catch (e: Exception) {
                    DLog.e(TAG, "Error initiating call: ${e.message}")
                    showErrorDialog(getString(R.string.error_initiating_call))
                }
            } else {
                showUnavailablePopup()
            }
        }
    }

    /**
     * When the fragment is detached, context is null and no dialog is shown. Exceptions while
     * building or showing the dialog are logged and go no further.
     */
    private fun showErrorDialog(message: String) {
        try {
            context?.let { ctx ->
                AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.error))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setCancelable(true)
                    .show()
            }
        } catch (e: Exception) {
            DLog.e(TAG, "Error showing dialog: ${e.message}")
        }
    }

    /**
     * Behaves like showErrorDialog, with a null context or an exception resulting in no popup. It
     * shows the support hours message instead of an error.
     */
    private fun showUnavailablePopup() {
        try {
            context?.let { ctx ->
                AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.support_unavailable))
                    .setMessage(getString(R.string.support_hours_message))
                    .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setCancelable(true)
                    .show()
            }
        } catch (e: Exception) {
            DLog.e(TAG, "Error showing unavailable popup: ${e.message}")
        }
    }

    // ============ BUTTON STATE MANAGEMENT ============
    private fun changeButtonState(isLoading: Boolean) {
        // Does nothing when the fragment has no view, for example before onCreateView or after the
        // view is destroyed. In the loading state the label and icon are swapped for the progress
        // bar and the background turns grey. The other state restores the label, the icon and the
        // brand background.
        view?.let { view ->
            val buttonText = view.findViewById<TextView>(R.id.customnewbuttontxt)
            val buttonImage = view.findViewById<ImageView>(R.id.custom_btn_img)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            val buttonLayout = view.findViewById<LinearLayout>(R.id.btn_layout)

            if (isLoading) {
                buttonText.visibility = View.GONE
                buttonImage.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                buttonLayout.setBackgroundResource(R.drawable.grey_disable_btn_background)
            } else {
                buttonText.visibility = View.VISIBLE
                buttonImage.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                buttonLayout.setBackgroundResource(R.drawable.new_brand_button)
            }
        }
    }

    /**
     * Public way to leave the loading state. The permission-denied branch of the launcher callback
     * uses it.
     */
    fun resetButtonState() {
        view?.let {
            changeButtonState(false)
        }
    }

    /**
     * The caller must pass a non-null context. Returns true only for INTERRUPTION_FILTER_ALL, so
     * the priority, alarms, none and unknown filters all return false.
     */
    private fun isDeviceInGeneralMode(context: Context): Boolean {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        return notificationManager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
    }
}
