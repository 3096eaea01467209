/*
 * Shows the live wallpaper resolution screen, labelled with the test name read from the
 * "test_name" argument in onCreate. Every switch change forwards that name and the new checked
 * state to the shared Resolution instance.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.logging.DLog

class LiveWallPaperResolutionFragment : ResolutionsFragment() {
    companion object {
        private const val TAG = "LiveWallPaperResolutionFragment"
    }

    private var mCurrentResoltion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.i(TAG, "onCreate")
        if (arguments != null) {
            mCurrentResoltion = requireArguments().getString("test_name")
            setResolutionName(mCurrentResoltion)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertion requires the base class to have created toggleSwitch by the time
        // super.onViewCreated returns.
        toggleSwitch!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            Resolution.getInstance()
                ?.performSettingsResolution(mCurrentResoltion, isChecked, activity)
        }
    }
}
