/*
 * Builds the diagnostic home screen: it inflates the layout, opens history, sets the day/night
 * theme and starts health checks. onCreateView runs first and assigns globalConfig, backBtn and
 * the analytics helper, which handleNightMode and the click handlers read. onViewCreated then
 * calls init, which unregisters receivers and binds the three check buttons. Each button starts a
 * diagnostics run by name through SdkCommunicator. In non-release builds, a pair of chained
 * dialogs can start a deep check with the autotest skipped. onDestroy and onDetach release the ad
 * helper and the receivers, and close any open dialog.
 */
package com.norvabex.nativediagnostic.Main

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentTransaction
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.api.AdUtilityDiag
import com.norvabex.nativediagnostic.api.AnalyticsUtil
import com.norvabex.nativediagnostic.api.HandleDiagCalls
import com.norvabex.nativediagnostic.api.SdkCommunicator
import com.norvabex.nativediagnostic.history.HistoryFragment
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import com.norvabex.nativediagnostic.util.LogDataManager
import com.norvabex.nativediagnostic.util.PreferenceUtilDiag

class HomeScreenFragment : BaseFragment() {
    private val TAG = "HomeScreenFragment"

    private lateinit var view: View

    private val handler = Handler()
    private var diagCalls: HandleDiagCalls? = null
    private var quickHealthCheckBtn: LinearLayout? = null
    /**
     * Created only when the app runs standalone and stays null otherwise; onDetach uses that null
     * check to decide whether to flag diagnostics as started.
     */
    var adUtilityDiag: AdUtilityDiag? = null
    var history = false
    private var detailedHealthCheckBtn: LinearLayout? = null
    private var hardwarehealthcheckBtn: LinearLayout? = null
    private var shineQuickVerification: View? = null
    private var shineDetailedHealthCheck: View? = null
    private var shineHardwareHealthCheck: View? = null
    private var sdkCommunicator: SdkCommunicator? = null

    private lateinit var historyLayout: LinearLayout
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var info: TextView
    private lateinit var backBtn: ImageView
    private var analyticsUtil: AnalyticsUtil? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_home_screen, container, false)
        // Initialize AnalyticsUtil
        analyticsUtil = AnalyticsUtil(requireContext())

        // Log screen view
        analyticsUtil!!.trackScreen("HomeScreenFragment")

        // This must be assigned before handleNightMode below and before init (called from
        // onViewCreated), because both read flags from it; the !! throws if no instance exists.
        globalConfig = GlobalConfig.getInstance()!!

        historyLayout = view.findViewById(R.id.linearLayout3)
        // The transaction replaces this fragment in fragment_container without addToBackStack, so
        // Back does not pop the fragment stack back to this screen.
        historyLayout.setOnClickListener {
            val historyFragment = HistoryFragment()
            requireActivity().supportFragmentManager.beginTransaction().apply {
                replace(R.id.fragment_container, historyFragment)
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                commit()
            }

            // Log interaction
            analyticsUtil!!.logInteraction("open_history")
        }

        description = view.findViewById(R.id.description)
        title = view.findViewById(R.id.title)
        info = view.findViewById(R.id.textView3)

        DLog.e(TAG, "Device Unique id: " + AppUtilsDiag.getDeviceId(APPIDiag.getAppContext()))

        (activity as MainActivity?)!!.hideActionBar()

        val switchMode = view.findViewById<SwitchCompat>(R.id.switchMode)
        // backBtn must be bound before handleNightMode, because that method sets its visibility.
        backBtn = view.findViewById<ImageView>(R.id.backBtn)
        handleNightMode(switchMode)

        backBtn.setOnClickListener {
            (activity as MainActivity).handleBackPress()
        }

        // The debug prompt appears only in non-release builds. Choosing "Debug Mode" dismisses it
        // and opens the skip-autotest dialog.
        if (!AppUtilsDiag.isReleaseApp()) {
            // Any dialog still showing is closed before customDialogSDK is reassigned; otherwise
            // the old dialog would stay on screen with no reference left to dismiss it.
            if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }

            // If the fragment has no context, let yields null and the !! throws, so this behaves
            // like requireContext.
            customDialogSDK = context?.let {
                CustomDialogSDK(
                    it,
                    "Enter Debug Mode",
                    "Do you want to enter Debug mode to skip Autotest",
                    false,
                    false
                )
            }!!

            customDialogSDK.setDoubleBtnText("Debug Mode", "Cancel")

            customDialogSDK.setYesButtonClickListener {
                customDialogSDK.dismiss()
                skipAutotestDialog()
            }

            customDialogSDK.setNoButtonClickListener {
                customDialogSDK.dismiss()
            }

            customDialogSDK.show()
        }

        return view
    }

    private fun handleNightMode(switchMode: SwitchCompat) {
        // Masking uiMode keeps only the night bits, so the result can be compared directly with
        // UI_MODE_NIGHT_YES.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // When embedded as an SDK, the switch is hidden and the back button shown. mirrorBased
        // forces light mode; otherwise the theme follows the system setting, and the hidden switch
        // is kept in step with it.
        if (globalConfig.isIsAsSdk) {
            switchMode.visibility = View.GONE
            backBtn.visibility = View.VISIBLE
            if (BaseFragment.mirrorBased) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                switchMode.isChecked = true
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                switchMode.isChecked = false
            }
        } else {
            backBtn.visibility = View.GONE
            // In standalone mode, a saved choice wins once the user has toggled the switch
            // (isStateUpdated). Until then the system night setting decides, for example
            // UI_MODE_NIGHT_YES gives dark mode with the switch checked.
            if (PreferenceHelper.getInstance(activity).isStateUpdated) {
                val isDarkMode = PreferenceHelper.getInstance(activity).isDarkMode
                if (isDarkMode) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    switchMode.isChecked = true
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    switchMode.isChecked = false
                }
            } else {
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    switchMode.isChecked = true
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    switchMode.isChecked = false
                }
            }
        }

        // The listener is attached only after isChecked has been set above, so that initial setup
        // does not fire it and trigger a recreate.
        switchMode.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                PreferenceHelper.getInstance(activity).setIsDarkMode(true)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                PreferenceHelper.getInstance(activity).setIsDarkMode(false)
            }

            // Marking the state as updated makes later launches use the stored isDarkMode instead
            // of the system configuration.
            PreferenceHelper.getInstance(activity).setIsStateUpdated(true)

            // The activity is recreated so the new default night mode applies to the whole UI.
            activity?.recreate()

            // Log the theme change
            analyticsUtil!!.logInteraction("theme_changed", "is_dark_mode", isChecked.toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }

    /**
     * The animation loops forever: onAnimationEnd restarts the same Animation object on the same
     * view. The !! throws if the view is null.
     */
    private fun startShineAnimation(shineView: View?) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.left_right)
        shineView!!.startAnimation(anim)

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Not required for repetition
            }

            override fun onAnimationEnd(animation: Animation) {
                // Repeat the animation
                shineView.startAnimation(anim)
            }

            override fun onAnimationRepeat(animation: Animation) {
                // Not required for repetition
            }
        })
    }

    private fun init(view: View) {
        val receivers = Receivers.getInstance(requireContext())
        // All receivers are unregistered before the buttons are bound, so no earlier registrations
        // remain while the home screen is shown.
        receivers?.unregisterReceiversAll()

        quickHealthCheckBtn = view.findViewById(R.id.quickverification_btn)
        detailedHealthCheckBtn = view.findViewById(R.id.detailedhealthcheck_btn)
        hardwarehealthcheckBtn = view.findViewById(R.id.hardwarehealthcheck_btn)
        // This must be set before handleUiComponents, because every button handler calls it.
        sdkCommunicator = SdkCommunicator.getInstance(requireActivity())
        handleUiComponents()
        // Ads and the one-time onboarding popup apply only to the standalone app.
        if (globalConfig.isIsAsStandAloneApp) {
            adUtilityDiag = AdUtilityDiag(activity as AppCompatActivity)
            adUtilityDiag!!.showAdAfterDelay()
            showOnboardingPopup()
        }
        // The log upload worker is scheduled only when stored log data is non-empty.
        if (!PreferenceUtilDiag.getLogData(context).isEmpty()) {
            LogDataManager.scheduleLogDataWorker(context)
        }
        AdUtilityDiag.isDiagnosticsStarted(false)
    }

    private fun handleUiComponents() {
        // Every button follows the same order: log the click, reset _historySaved to false so the
        // new run starts unsaved, then start diagnostics with its type string.
        quickHealthCheckBtn!!.setOnClickListener {
            // Log button click
            analyticsUtil!!.logInteraction("quick_health_check_clicked")

            globalConfig._historySaved = false

            sdkCommunicator!!.startDiagnostics("QUICKHEALTHCHECK")
        }

        detailedHealthCheckBtn!!.setOnClickListener {
            // Log button click
            analyticsUtil!!.logInteraction("detailed_health_check_clicked")

            globalConfig._historySaved = false
            sdkCommunicator!!.startDiagnostics("DEEPHEALTHCHECK")
        }

        hardwarehealthcheckBtn!!.setOnClickListener {
            // Log button click
            analyticsUtil!!.logInteraction("hardware_health_check_clicked")

            globalConfig._historySaved = false
            sdkCommunicator!!.startDiagnostics("HARDWAREHEALTHCHECK")
        }
    }

    /**
     * Yes sets the skip flag and starts DEEPHEALTHCHECK. No sets the flag to false, so a true
     * value from an earlier choice does not carry into the next run.
     */
    private fun skipAutotestDialog() {
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }

        customDialogSDK = CustomDialogSDK(
            requireContext(),
            "Skip Autotest",
            "Do you want to skip Autotest",
            false,
            false
        )

        customDialogSDK.setDoubleBtnText("Yes", "No")

        customDialogSDK.setYesButtonClickListener {
            globalConfig.setSkipAutotest(true)
            sdkCommunicator!!.startDiagnostics("DEEPHEALTHCHECK")
            customDialogSDK.dismiss()
        }

        customDialogSDK.setNoButtonClickListener {
            globalConfig.setSkipAutotest(false)
            customDialogSDK.dismiss()
        }

        customDialogSDK.show()
    }

    private fun showOnboardingPopup() {
        val sharedPreferences = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val hasSeenPopup = sharedPreferences.getBoolean("has_seen_onboarding_popup", false)

        // The flag is written as soon as the popup is shown, not when "Got it" is pressed, so
        // dismissing it any other way still stops it from appearing again; apply writes
        // asynchronously.
        if (!hasSeenPopup) {
            // Show the popup
            AlertDialog.Builder(context)
                .setTitle(R.string.welcome_to_device_health_check)
                .setMessage(R.string.starting_popup_disclaimer)
                .setPositiveButton("Got it") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()

            // Save that the popup has been seen
            val editor = sharedPreferences.edit()
            editor.putBoolean("has_seen_onboarding_popup", true)
            editor.apply()

            // Log that the popup was shown
            analyticsUtil!!.logInteraction("onboarding_popup_shown")
        }
    }

    /**
     * requireContext still works here because onDetach runs after onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        adUtilityDiag?.onDestroy()
        Receivers.getInstance(requireContext())?.unregisterReceiversAll()
    }

    override fun onDetach() {
        super.onDetach()
        // Dismissing on detach keeps the dialog from outliving the fragment's window.
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }

        adUtilityDiag?.onDestroy()

        // isDiagnosticsStarted(true) is set only in standalone mode, where init created the ad
        // helper. Otherwise, the false value set in init is left unchanged.
        if (adUtilityDiag != null) {
            AdUtilityDiag.isDiagnosticsStarted(true)
        }
    }

}
