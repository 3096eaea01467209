/*
 * Starts the NFC settings resolution, with true, on each resume. It does not do this when the host
 * activity's intent has "isFromRelaunch" set to true. The flag is then reset, and onDetach clears
 * the state kept under the test name from the arguments.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.os.Bundle

import com.norvabex.nativediagnostic.Tests.Resolution

class NfcResolutionFragment : ResolutionsFragment() {

    private var mCurrentResoltion: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null ) {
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
                true, activity
            )
        }
        // After the reset, only the first resume following a relaunch is skipped.
        requireActivity().intent.putExtra("isFromRelaunch", false)
    }

    override fun onDetach() {
        super.onDetach()
        resolution!!.clear(mCurrentResoltion)
    }


}
