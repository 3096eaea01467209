/*
 * Displays the screen for one device-setting resolution and updates it as the matching diagnostic
 * test reports back. setResolutionName stores the resolution key, onCreate fetches the shared
 * Resolution, and onCreateView binds the views, registers testCallBack with that Resolution along
 * with the key, and fills the starting text through setUpUI and setUpNoteText. Each finished test
 * goes through testCallBack to setResolutionUI, which picks the visible button and calls
 * setMessage to refresh the status, the switch and, for GPS and NFC, what the done button does.
 * For GPS and NFC, showSettingsScreen reads the live state, records resultToServer and offers a
 * jump to system settings. Cancel, done and back all lead to ResultSummeryFragment.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFGPS
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFNFC
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

/**
 * Open, with protected helpers, so a subclass can set the resolution key and feed results into the
 * UI.
 */
open class ResolutionsFragment : BaseFragment() {
    var testRecommendation: TextView? = null
    protected var toggleSwitch: SwitchCompat? = null
    var statusText: TextView? = null
    /**
     * Resolution key: the when blocks match it exactly, but the GPS and NFC equals checks ignore
     * case, so a key like "gpsofftest" gets no GPS text in setUpUI yet is still kept off the plain
     * done listener.
     */
    private var mCurrentResolution: String? = null
    /**
     * Filled in onCreate; onCreateView asserts it is non-null, so onCreate has to run first.
     */
    protected var resolution: Resolution? = null
    lateinit var cancelBtn: Button
    lateinit var doneBtn : Button
    /**
     * Written only by showSettingsScreen: "OPTIMIZABLE" by default, "OPTIMIZED" when the device
     * already has the wanted GPS or NFC state.
     */
    var resultToServer: String? = null
    var noteText : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resolution = Resolution.getInstance()
    }

    /**
     * Passed to Resolution.setUpCallBack; calls with a null test name or null result are ignored
     * and leave the UI unchanged.
     */
    protected var testCallBack: TestCallBack = object : TestCallBack {
        override fun onTestEnd(testName: String?, result: TestResultDiag?) {
            super.onTestEnd(testName, result)
            if (testName != null && result != null) {
                setResolutionUI(testName, result)
            }
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.setting_resolution, viewGroup, false)
        statusText = view.findViewById(R.id.resolution_on_off_tv)
        testRecommendation = view.findViewById(R.id.recommondation_text)
        toggleSwitch = view.findViewById(R.id.toggle_switch)
        noteText = view.findViewById(R.id.note_tv)
        cancelBtn = view.findViewById(R.id.cancel_tv)
        doneBtn = view.findViewById(R.id.accept_tv)
        // The local shadows the field, and the assertion throws if onCreate did not assign it.
        val resolution = resolution!!
        resolution.setUpCallBack(testCallBack, mCurrentResolution)
        // Runs after doneBtn is bound, because the GPS and NFC branches set its text.
        setUpUI(mCurrentResolution)

        cancelBtn.setOnClickListener {
            goToResultSummery()
        }
        // GPS and NFC resolutions get their done action from setMessage
        if(!mCurrentResolution.equals("GPSOffTest", ignoreCase = true) &&
            !mCurrentResolution.equals("GPSOnTest", ignoreCase = true) &&
            !mCurrentResolution.equals("NFCOffTest", ignoreCase = true) &&
            !mCurrentResolution.equals("NFCOnTest", ignoreCase = true)){
                // A null key fails all four equals checks, so it also gets this listener.
                doneBtn.setOnClickListener{goToResultSummery()}
        }
        setUpNoteText(mCurrentResolution)
        return view;
    }

    /**
     * The note is shown only for Bluetooth and GPS keys; other keys keep whatever visibility the
     * layout gives note_tv.
     */
    private fun setUpNoteText(mCurrentResolution: String?) {
        mCurrentResolution?.let {
            when (it) {
                "BluetoothOffTest", "BluetoothOnTest" -> {
                    noteText!!.visibility = View.VISIBLE
                    noteText!!.text = resources.getString(R.string.bluetooth_note_text)
                }

                "GPSOffTest", "GPSOnTest" -> {
                    noteText!!.visibility = View.VISIBLE
                    noteText!!.text = resources.getString(R.string.note_text)
                }
            }
        }
    }

    /**
     * Sets the starting text before any result arrives. A null key throws at once, and that is
     * caught and only logged, as are failures from unbound views, so the layout's default text
     * stays.
     */
    private fun setUpUI(mCurrentResolution: String?) {
        try {
            if (mCurrentResolution == null)
                throw NullPointerException("Resolution is null")

            // Exact, case-sensitive match; any other key changes nothing.
            when (mCurrentResolution) {

                "WifiHardwaretest", "WLANOnTest" -> {
                    statusText!!.text = resources.getString(R.string.wifi_status_on)
                    testRecommendation!!.text = resources.getString(R.string.wifi_connectivity_recommondation)
                }
                "BluetoothOffTest", "BluetoothOnTest" -> {
                    testRecommendation!!.text = resources.getString(R.string.bluetooth_recommondation_text)
                }

                "GPSOffTest", "GPSOnTest" -> {
                    doneBtn.text = resources.getString(R.string.go_to_gps_setting)
                    testRecommendation!!.text = resources.getString(R.string.gps_recommondation_text)
                }

                "ScreenTimeoutTest" -> {
                    testRecommendation!!.text = getString(R.string.screen_timeout_recommondation_text)
                    statusText!!.text = getString(R.string.screen_timeout_status)
                }

                "LiveWallpaperTest" -> {
                    statusText!!.text = resources.getText(R.string.livewallpaer_on)
                    testRecommendation!!.text = resources.getString(R.string.livewallpaper_recommondation_text)
                }
                "NFCOnTest", "NFCOffTest" -> {
                    doneBtn.text = resources.getString(R.string.go_to_nfc_setting)
                    testRecommendation!!.text = resources.getString(R.string.nfc_recommondation_text)
                }

                "ScreenBrightnesTest" -> {
                    statusText!!.text = resources.getString(R.string.auto_brightness_off)
                    testRecommendation!!.text = resources.getString(R.string.brightness_recommendation)
                }
            }
        } catch (e: NullPointerException) {
            DLog.e(TAG, "Null value encountered: ${e.message}")
        } catch (e: Exception) {
            // Handle any other potential exceptions
            DLog.e(TAG, "Error in setUpUI: ${e.message}")
        }
    }

    /**
     * Compares resultDescription without regard to case. "OPTIMIZED" hides cancel, shows done and
     * calls setMessage with true; "OPTIMIZABLE" does the reverse with false; any other value, null
     * included, does nothing. For GPS and NFC keys, setMessage then shows done and hides cancel
     * again, so those screens always keep done visible.
     */
    protected fun setResolutionUI(resolution: String, optimisation: TestResultDiag) {
        DLog.d(TAG, "Resolution: $resolution, Result: $optimisation")
        if ("OPTIMIZED".equals(optimisation.resultDescription, ignoreCase = true)) {
            cancelBtn.visibility = View.GONE
            doneBtn.visibility = View.VISIBLE
            setMessage(resolution,true)
        } else if ("OPTIMIZABLE".equals(optimisation.resultDescription, ignoreCase = true)) {
            doneBtn.visibility = View.GONE
            cancelBtn.visibility = View.VISIBLE
            setMessage(resolution,false)

        }
    }

    /**
     * onCreateView and the listeners read this key; setting it after the view exists does not redo
     * the text.
     */
    protected fun setResolutionName(resolution: String?) {
        mCurrentResolution = resolution
    }

    /**
     * Hands goToResultSummery to the quit dialog as its action.
     */
    override fun handleBackPress() {
        showQuitDialogResolution(activity as Context) {
            goToResultSummery()
        }
    }

    /**
     * setMessage attaches this when NFC is not yet optimized; "NFCOffTest" means the wanted state
     * is off.
     */
    private val nfcSettingsClickListener = View.OnClickListener {
        showSettingsScreen("NFCOffTest".equals(mCurrentResolution, ignoreCase = true), mCurrentResolution)
    }

    /**
     * Chooses the texts from the wanted direction and the key, then reads the live state. For
     * example, "GPSOffTest" with AFGPS().state false sets resultToServer to "OPTIMIZED". A key
     * that does not fit the direction, such as true with "NFCOnTest", falls to the else branch and
     * shows the dialog with empty texts.
     */
    fun showSettingsScreen(isOpSUpposedToBeOff: Boolean, resolutionName: String?) {
        val bodyText: String
        val headText: String
        resultToServer = "OPTIMIZABLE"
        if (isOpSUpposedToBeOff) {
            when {
                "GPSOffTest".equals(resolutionName, ignoreCase = true) -> {
                    val gpsState = AFGPS().state
                    if (!gpsState)
                        resultToServer = "OPTIMIZED"

                    headText = resources.getString(R.string.gps_service_active)
                    bodyText = resources.getString(R.string.disable_gps_services)
                }

                "NFCOffTest".equals(resolutionName, ignoreCase = true) -> {
                    val nfcState = AFNFC().state
                    if (!nfcState)
                        resultToServer = "OPTIMIZED"

                    headText = resources.getString(R.string.nfc_services_active)
                    bodyText = resources.getString(R.string.disable_nfc)
                }

                else -> {
                    // Empty fallbacks make sure both vals are always assigned.
                    bodyText = ""
                    headText = ""
                }
            }
        } else {
            when {
                "GPSOnTest".equals(resolutionName, ignoreCase = true) -> {
                    val gpsState = AFGPS().state
                    if (gpsState)
                        resultToServer = "OPTIMIZED"

                    headText = resources.getString(R.string.gps_service_not_active)
                    bodyText = resources.getString(R.string.enable_gps_services)
                }

                "NFCOnTest".equals(resolutionName, ignoreCase = true) -> {
                    val nfcState = AFNFC().state
                    if (nfcState)
                        resultToServer = "OPTIMIZED"

                    headText = resources.getString(R.string.nfc_services_not_active)
                    bodyText = getString(R.string.enable_nfc)
                }
                else -> {
                    bodyText = ""
                    headText = ""
                }
            }
        }

        // The cast fails when the fragment has no activity.
        val dialog = Dialog(activity as Context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.alert_dialog_box)
        dialog.setCancelable(true)
        val messageHead: TextView = dialog.findViewById(R.id.BL_alert_head)
        val body = dialog.findViewById<TextView>(R.id.BL_alert_text)
        messageHead.text = headText
        body.text = bodyText
        // The view with id BL_alert_no serves as the open-settings action, and BL_alert_yes serves
        // as cancel.
        val openSettings: TextView = dialog.findViewById(R.id.BL_alert_no)
        openSettings.text = getString(R.string.settings)

        openSettings.setOnClickListener {
            var intent: Intent
            // Only the two GPS keys open location settings; every other key opens NFC settings.
            intent = if ("GPSOffTest".equals(resolutionName, ignoreCase = true) ||
                "GPSOnTest".equals(resolutionName, ignoreCase = true)
            ) {
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            } else {
                Intent(Settings.ACTION_NFC_SETTINGS)
            }
            // Adds the boolean extra isRelaunch set to true.
            intent.putExtra("isRelaunch", true)
            startActivity(intent)
            dialog.dismiss()
        }

        val cancelSettings: TextView = dialog.findViewById(R.id.BL_alert_yes)
        cancelSettings.text = getString(R.string.cancel_settings)
        cancelSettings.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // This overrides the earlier setCancelable(true) once the dialog is shown, so back presses
        // and outside touches do not close it; only the two actions dismiss it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * A protected var, so it can be replaced; setMessage attaches whatever value it holds at that
     * moment.
     */
    protected var gpsSettingsClickListener: View.OnClickListener = View.OnClickListener {
        showSettingsScreen("GPSOffTest".equals(mCurrentResolution, ignoreCase = true), mCurrentResolution)
    }

    /**
     * isOptimields means the device already has the wanted state. For Wi-Fi, Bluetooth and live
     * wallpaper the switch shows the opposite of that flag. For GPS and NFC the switch is hidden,
     * done is forced visible, and done is rewired each time.
     */
    protected fun setMessage(resolution: String?, isOptimields: Boolean) {
        resolution?.let {
            when (it) {
                "WifiHardwaretest", "WLANOnTest" -> {
                    toggleSwitch!!.isChecked = !isOptimields
                    statusText!!.text = if (isOptimields) resources.getString(R.string.wifi__status_off) else resources.getString(R.string.wifi_status_on)
                }
                "BluetoothOffTest", "BluetoothOnTest" -> {
                    DLog.e(TAG,"Bluetooth Status "+ isOptimields)
                    toggleSwitch!!.isChecked = !isOptimields
                    statusText!!.text = if (isOptimields) resources.getString(R.string.bluetooth_status_off_text) else resources.getString(R.string.bluetooth_status_on_text)
                    testRecommendation!!.text = if (isOptimields) resources.getString(R.string.bluetooth_on_recommondation_text) else resources.getString(R.string.bluetooth_recommondation_text)
                }

                "GPSOffTest", "GPSOnTest" -> {
                    cancelBtn.visibility = View.GONE
                    doneBtn.visibility = View.VISIBLE
                    toggleSwitch!!.visibility = View.GONE
                    // When optimized, done returns to the summary; otherwise it opens the settings
                    // dialog through gpsSettingsClickListener.
                    doneBtn.setOnClickListener(
                        if (isOptimields) {
                            View.OnClickListener { goToResultSummery() }
                        } else {
                            gpsSettingsClickListener

                        }
                    )
                    // The status shows the actual GPS state. For "GPSOnTest", optimized means GPS
                    // is on; for "GPSOffTest", optimized means it is off, so the gps_off string is
                    // used.
                    statusText!!.text = if ("GPSOnTest".equals(resolution, ignoreCase = true)) {
                        if (isOptimields) resources.getString(R.string.gps_on) else resources.getString(R.string.gps_off)
                    } else {
                        if (isOptimields) resources.getString(R.string.gps_off) else resources.getString(R.string.gps_on)
                    }
                    doneBtn.text = if (isOptimields) resources.getString(R.string.done) else resources.getString(R.string.go_to_gps_setting)
                }
                "NFCOnTest", "NFCOffTest" -> {
                    cancelBtn.visibility = View.GONE
                    doneBtn.visibility = View.VISIBLE
                    toggleSwitch!!.visibility = View.GONE
                    doneBtn.setOnClickListener(

                        if (isOptimields) {
                            View.OnClickListener { goToResultSummery() }
                        } else {
                            nfcSettingsClickListener
                        }
                    )
                    // Same mapping as GPS: optimized "NFCOnTest" shows on, and optimized
                    // "NFCOffTest" shows off.
                    statusText!!.text = if ("NFCOnTest".equals(resolution, ignoreCase = true)) {
                        if (isOptimields) resources.getString(R.string.nfc_status_on) else resources.getString(R.string.nfc_status_off)
                    } else {
                        if (isOptimields) resources.getString(R.string.nfc_status_off) else resources.getString(R.string.nfc_status_on)
                    }
                    doneBtn.text = if (isOptimields) resources.getString(R.string.done) else resources.getString(R.string.go_to_nfc_setting)
                }
                "ScreenTimeoutTest" -> statusText!!.text = if (isOptimields) resources.getString(R.string.screentimeout_improved) else resources.getString(R.string.screen_timeout_status)
                "LiveWallpaperTest" -> {
                    toggleSwitch!!.isChecked = !isOptimields
                    statusText!!.text = if (isOptimields) resources.getString(R.string.livewallpaer_off) else resources.getString(R.string.livewallpaer_on)
                }
                "ScreenBrightnesTest" -> statusText!!.text = if (isOptimields) resources.getString(R.string.brightness_automode) else resources.getString(R.string.auto_brightness_off)
            }
        }
    }

    /**
     * Throws if manualTest is unset; otherwise it replaces this screen with a new summary fragment
     * tagged with its class's simple name.
     */
    protected fun goToResultSummery() {
        manualTest!!.replaceFragment(ResultSummeryFragment(), ResultSummeryFragment::class.java.simpleName)
    }

    companion object {
        /**
         * Log tag used by the DLog calls in this class.
         */
        private val TAG = "ResolutionsFragment"
    }
}
