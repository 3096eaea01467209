package com.norvabex.nativediagnostic.util

import android.app.Activity
import android.content.Context
import android.hardware.ConsumerIrManager
import android.os.Build

import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.AutoTest
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo

class RemoveTestConditionCheck(private val activity: Activity?) {
    //function to remove all tests from the list based on conditions check such as actual hardware present.
    fun removeTestsBasedOnConditions(testList: ArrayList<TestInfo>?, globalConfig: GlobalConfig): ArrayList<TestInfo>? {
        // A null list returns null before the activity is touched.
        if (testList == null) return null
        // From here on the activity must be non-null, or this throws.
        val test = activity?.let { AutoTest.getInstance(it) }!!
        // Check if bluetooth paired devices is available or not
        if (globalConfig.isVerification) {
            // Below API 32 (S_V2), paired devices are not checked and the Bluetooth test stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                if (!test.hasPairedDevices()) {
                    removeBluetoothTests(testList)
                }
            }
            // Check if Wi-Fi networks is available or not
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!test.hasAvailableWifiNetworks()) {
                    removeWifiTests(testList)
                }
            }
        }
        // Runs whether or not verification is on.
        removeIrBlasterTests(testList)
        return testList
    }

    // Remove Bluetooth-related tests if paired devices are not available.
    private fun removeBluetoothTests(testList: ArrayList<TestInfo>) {
        // Removing through the iterator avoids ConcurrentModificationException. Every entry with
        // this exact, case-sensitive name goes.
        val iterator = testList.iterator()
        while (iterator.hasNext()) {
            val test = iterator.next()
            if (test.name == "BluetoothToggleTest") {
                iterator.remove()
            }
        }
    }

    // Remove Wi-Fi-related tests if no Wi-Fi networks are available.
    private fun removeWifiTests(testList: ArrayList<TestInfo>) {
        val iterator = testList.iterator()
        while (iterator.hasNext()) {
            val test = iterator.next()
            if (test.name == "WifiHardwaretest") {
                iterator.remove()
            }
        }
    }

    // Remove IR Blaster-related tests if the device does not have an IR Blaster.
    private fun removeIrBlasterTests(testList: ArrayList<TestInfo>) {
        try {
            // Start off by getting access to the ConsumerIrManager
            val mCIR = activity?.getSystemService(Context.CONSUMER_IR_SERVICE) as? ConsumerIrManager
            // Check to see if the device actually has an IR blaster
            if (mCIR == null || !mCIR.hasIrEmitter()) {
                val iterator = testList.iterator()
                while (iterator.hasNext()) {
                    val test = iterator.next()
                    if (test.name == "InfraredBlasterTest") {
                        iterator.remove()
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so the list is still returned and any removals
            // already made stay.
            DLog.e("RemoveTestConditionCheck", "An error occurred: ${e.message}")
        }
    }
}
