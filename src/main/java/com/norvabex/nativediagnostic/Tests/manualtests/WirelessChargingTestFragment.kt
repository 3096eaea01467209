/*
 * Passes once the phone is found charging wirelessly. onCreate builds the Receivers helper, sets
 * the test name and attaches the success listener. The wireless-charger receiver is registered
 * only between onResume and onPause, and it is also dropped on detach and as soon as the test
 * passes. Only the PASS outcome is produced here.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Bundle
import android.widget.Toast

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.logging.DLog

class WirelessChargingTestFragment : MiddleFragment() {
    /**
     * Used both for setTestName and for the onEndTest report, so the two always match.
     */
    private val TEST_NAME = "WirelessChargingTest"
     /**
      * Stays null until onCreate. The !! uses in onResume, onPause and onDetach depend on onCreate
      * having run first.
      */
     var receivers: Receivers? = null
    companion object {
        private const val TAG = "WirelessChargingTestFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.d(TAG, "onCreate....")
        setTestName(TEST_NAME)
        receivers = Receivers(requireActivity())
        // Passes once the wireless charger receiver (registered in onResume) finds the phone
        // charging wirelessly, at once if it already is.
        receivers!!.wirelessChargingListener = {
            Toast.makeText(activity,activity!!.resources.getString(R.string.device_charging),Toast.LENGTH_SHORT).show()
            unregisterWirelessReceiver()
            onEndTest(testCallback,"PASS", 0, TEST_NAME )
        }
        Toast.makeText(activity,resources.getString(R.string.please_connect_charger),Toast.LENGTH_LONG).show()

    }

    private fun unregisterWirelessReceiver() {
        receivers!!.unregisterReceiver(Receivers.WIRELESS_CHARGER_RECEIVER)
    }

    override fun onResume() {
        super.onResume()
        DLog.d(TAG, "onResume....")
        // Registered on every resume and unregistered in onPause, so charging events are only
        // heard while the screen is in the foreground.
        receivers!!.registerReceiver(Receivers.WIRELESS_CHARGER_RECEIVER)
    }

     override fun onDetach() {
        super.onDetach()
         unregisterWirelessReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        unregisterWirelessReceiver()
    }
}
