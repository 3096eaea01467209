/*
 * Applies the brightness resolution, gated by the WRITE_SETTINGS permission. Switch changes go
 * through performResolution. With the permission, the checked state is forwarded to Resolution.
 * Without it, the switch is reset to off and the write-settings request is opened through
 * activityLauncher. When that screen returns, the permission is checked again: if granted, the
 * resolution runs with true; otherwise testResultDiag is marked "OPTIMIZABLE" and reported under
 * "ScreenBrightnesTest". testResultDiag is created in onCreate, which must happen before the
 * launcher callback can run.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag

class BrightnessResolutionFragment : ResolutionsFragment() {

    private var mCurrentResoltion: String? = null
    /**
     * Registered in a property initializer so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API requires.
     */
    var activityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->

        // The result code is not trusted, so the permission is checked whatever it is. Without
        // the permission, the test ends as "OPTIMIZABLE".
        if (permissionCheck(Manifest.permission.WRITE_SETTINGS)) {
            performResolution(true)
        } else {
            testResultDiag!!.resultDescription = "OPTIMIZABLE"
            testCallBack.onTestEnd(
                "ScreenBrightnesTest",
                testResultDiag
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        testResultDiag = TestResultDiag()
        if (arguments != null) {
            mCurrentResoltion = requireArguments().getString("test_name")
            setResolutionName(mCurrentResoltion)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset here, before onResume attaches the listener, so this change starts no resolution.
        toggleSwitch?.isChecked = false

    }

    override fun onResume() {
        super.onResume()
        // The listener is attached on every resume, after the view-created reset has already been
        // applied.
        toggleSwitch?.setOnCheckedChangeListener{ buttonView : CompoundButton?, isChecked: Boolean ->
            performResolution(isChecked)
        }
    }

    private fun performResolution(isChecked: Boolean) {
        if (permissionCheck(Manifest.permission.WRITE_SETTINGS)) {
            Resolution.getInstance()
                ?.performSettingsResolution(mCurrentResoltion, isChecked, activity)
        } else {
            // The listener is detached before unchecking so the reset does not re-enter
            // performResolution with false. The same handler is reattached afterwards.
            toggleSwitch?.setOnCheckedChangeListener(null)
            toggleSwitch?.isChecked = false
            toggleSwitch?.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                performResolution(checked)
            }
            // Opens the permission request; its return is handled by activityLauncher's callback
            // above.
            showWriteSettingRequest(1, activityLauncher)
        }
    }

}
