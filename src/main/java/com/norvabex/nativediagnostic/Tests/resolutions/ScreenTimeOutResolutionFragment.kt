/*
 * Applies the screen timeout resolution, gated by WRITE_SETTINGS. Switch changes call
 * performResolution, which forwards the checked state to the base-class resolution when the
 * permission is held. Otherwise it resets the switch and opens the permission request. When that
 * request returns with the permission granted, the current timeout decides the outcome: a short
 * enough timeout ends the test as "OPTIMIZED", and a longer one runs the resolution with true. A
 * denied permission ends it as "OPTIMIZABLE". Both outcomes are reported under
 * "ScreenTimeoutTest", using the testResultDiag created in onCreate.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.Manifest
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Intent

import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag

class ScreenTimeOutResolutionFragment : ResolutionsFragment() {

    private var mCurrentResolution: String? = null

    /**
     * Registered during construction, as the Activity Result API requires registration before the
     * fragment starts.
     */
    var activityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->

        // The settings screen answers with no result, so the permission itself decides.
        if (permissionCheck(Manifest.permission.WRITE_SETTINGS)) {
            // Stays 0 if the setting is missing, and 0 then counts as already optimized.
            var timeOutValue= 0
            try {
                timeOutValue = Settings.System.getInt(
                    requireActivity().contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT
                )
            } catch (ignored: Settings.SettingNotFoundException) {
            }
            // SCREEN_OFF_TIMEOUT is in milliseconds, so 60000 is one minute. For example, 30000
            // ends the test as optimized, while 120000 runs the resolution.
            if (timeOutValue <= 60000) {
                testResultDiag!!.resultDescription = "OPTIMIZED"
                testCallBack.onTestEnd("ScreenTimeoutTest",testResultDiag)
            } else {
                performResolution(true)
            }
        } else {
            testResultDiag!!.resultDescription = "OPTIMIZABLE"
            testCallBack.onTestEnd("ScreenTimeoutTest", testResultDiag!!)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unchecked before onResume adds the listener, so this reset triggers nothing.
        toggleSwitch!!.isChecked = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        testResultDiag = TestResultDiag()
        if (arguments != null) {
            mCurrentResolution = requireArguments().getString("test_name")
            setResolutionName(mCurrentResolution)
        }
    }

    override fun onResume() {
        super.onResume()
        toggleSwitch!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            performResolution(isChecked)
        }
    }

    private fun performResolution(isChecked: Boolean) {
        if (permissionCheck(Manifest.permission.WRITE_SETTINGS)) {
            // Uses the base-class resolution reference rather than Resolution.getInstance() and
            // asserts that it is non-null.
            resolution!!.performSettingsResolution(
                mCurrentResolution,
                isChecked, activity
            )
        } else {
            // The listener is swapped out while unchecking so the reset does not call
            // performResolution(false). The same handler is then restored.
            toggleSwitch!!.setOnCheckedChangeListener(null)
            toggleSwitch!!.isChecked = false
            toggleSwitch!!.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                performResolution(checked)
            }
            // The outcome arrives in activityLauncher's callback.
            showWriteSettingRequest(1,activityLauncher)
        }
    }

}
