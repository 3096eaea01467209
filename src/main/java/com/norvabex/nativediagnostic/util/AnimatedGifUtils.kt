package com.norvabex.nativediagnostic.util

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.norvabex.nativediagnostic.R

/**
 * Shows the instruction animation of a full-screen manual test.
 */
object AnimatedGifUtils {

    /**
     * Adds the test's instruction image to the layout; Glide plays it when it is an animated GIF.
     * Tests without an instruction image leave the layout empty.
     */
    @JvmStatic
    fun addToView(layout: LinearLayout, context: Context?, testName: String) {
        val drawable = when (testName) {
            "EarphoneJackTest" -> R.drawable.earphone_jack_test_ins
            "ProximityTest" -> R.drawable.proximity_test_ins
            "WallChargingTest" -> R.drawable.charging_test_inst
            "WirelessChargingTest" -> R.drawable.charger_pad_icon
            "USBManualConnectionTest" -> R.drawable.usb_test_ins
            "LightSensorTest" -> R.drawable.ambient_test_ins
            "AccelerometerTest" -> R.drawable.accelerometer
            "FingerPrintSensorTest" -> R.drawable.fingerprint
            "NFCTEST" -> R.drawable.nfc_manual
            "HardKeysTest" -> R.drawable.hardkey
            else -> return
        }
        if (context == null) return
        val imageView = ImageView(context)
        layout.removeAllViews()
        layout.addView(imageView)
        Glide.with(context).load(drawable).into(imageView)
    }
}
