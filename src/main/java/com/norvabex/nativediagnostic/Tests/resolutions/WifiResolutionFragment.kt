/*
 * Shows the Wi-Fi resolution screen for the test name read from the "test_name" argument. The
 * switch starts checked. From onResume on, each change forwards that name and the new checked
 * state to the shared Resolution instance. The message is recomputed from Resolution's Wi-Fi state
 * on every resume, and onDetach clears the state kept under the name.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.norvabex.nativediagnostic.Tests.Resolution

class WifiResolutionFragment : ResolutionsFragment() {

    companion object {
        private const val TAG = "WifiResolutionFragment"
        private fun showToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private var mCurrentResoltion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null ) {
            mCurrentResoltion = requireArguments().getString("test_name")
            setResolutionName(mCurrentResoltion)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before onResume attaches the listener, so starting checked triggers no resolution.
        toggleSwitch!!.isChecked = true
    }

    override fun onResume() {
        super.onResume()
        toggleSwitch!!.setOnCheckedChangeListener { buttonView : CompoundButton?, isChecked: Boolean ->
            Resolution.getInstance()?.performSettingsResolution(mCurrentResoltion, isChecked,activity)
        }
        // Runs on each resume, so the message matches the Wi-Fi state after returning from another
        // screen. It passes true when Wi-Fi is off.
        setMessage(mCurrentResoltion, !resolution!!.isWifiEnable)
    }

    override fun onDetach() {
        super.onDetach()
        // Requires the base-class resolution to still be non-null at detach.
        resolution!!.clear(mCurrentResoltion)
    }

}
