/*
 * Starts the GPS settings resolution, with false, each time the fragment resumes. It skips this
 * when the host activity's intent carries "isFromRelaunch" as true. The flag is then reset on the
 * intent, so only the first resume after a relaunch is skipped. onDetach clears the state kept
 * under the test name that onCreate reads from the arguments.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.os.Bundle
import android.view.View

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.Resolution

class GpsResolutionFragment : ResolutionsFragment() {

    private var mCurrentResoltion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            mCurrentResoltion = requireArguments().getString("test_name")
            setResolutionName(mCurrentResoltion)
        }
    }

    override fun onResume() {
        super.onResume()
        // The resolution is only triggered when the activity was not relaunched
        if (!requireActivity().intent.getBooleanExtra("isFromRelaunch", false)) {
            Resolution.getInstance()?.performSettingsResolution(
                mCurrentResoltion,
                false, activity
            )
        }
        // Clears the flag so later resumes run the resolution again.
        requireActivity().intent.putExtra("isFromRelaunch", false)
    }

    override fun onDetach() {
        super.onDetach()
        // Asserts a non-null resolution, so the base class must still hold it when the fragment
        // detaches.
        resolution!!.clear(mCurrentResoltion)
    }

    private fun showSuggestionPopUp() {
        // Builds a warning dialog whose OK button only dismisses it.
        customDialogSDK = CustomDialogSDK(requireActivity(), getString(R.string.warning), getString(R.string.gps_warning_msg), true, false)
        customDialogSDK!!.setOkayButtonClickListener { v: View? -> customDialogSDK!!.dismiss() }
        customDialogSDK!!.show()
    }

}
