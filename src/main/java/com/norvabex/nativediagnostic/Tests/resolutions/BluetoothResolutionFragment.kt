/*
 * Drives the Bluetooth resolution screen. onCreate reads the test name from the "test_name"
 * argument and labels the screen with it. The message shown depends on whether the default adapter
 * is off. Each switch change passes that name and the new checked state to the shared Resolution
 * instance, and onDetach clears the state kept under the name.
 */
package com.norvabex.nativediagnostic.Tests.resolutions

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import com.norvabex.nativediagnostic.Tests.Resolution

class BluetoothResolutionFragment : ResolutionsFragment() {

    private var mCurrentResoltion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mCurrentResoltion = requireArguments().getString("test_name")
            setResolutionName(mCurrentResoltion)
        }
    }

    /**
     * Reads the adapter on every access. A device with no Bluetooth adapter gets a null adapter,
     * which reports false, the same as Bluetooth being off.
     */
    private val BluetoothStatus: Boolean
        get() {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            return bluetoothAdapter?.isEnabled
                ?: false
        }

    override fun onDetach() {
        super.onDetach()
        if (resolution != null)
        // Drops whatever Resolution holds for this name once the fragment leaves its activity.
        resolution?.clear(mCurrentResoltion)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag is true when Bluetooth is off: a disabled adapter makes BluetoothStatus false,
        // so setMessage gets true.
        setMessage(mCurrentResoltion, !BluetoothStatus)
        toggleSwitch?.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            Resolution.getInstance()
                ?.performSettingsResolution(mCurrentResoltion, isChecked, activity)
        }
    }

    override fun onResume() {
        super.onResume()

    }

}
