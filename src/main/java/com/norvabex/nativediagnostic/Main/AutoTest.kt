package com.norvabex.nativediagnostic.Main

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.constants.ResolutionName
import com.norvabex.nativediagnostic.constants.TestName
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestBluetooth
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestListener
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestNFC
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestWiFi

/**
 * Runs the automatic tests of a session: the radios (Bluetooth and NFC on, Wi-Fi networks found by
 * a scan) and the settings checks that have a resolution. Each result goes to the given listener
 * as result code 0 (pass) or another code (fail).
 */
class AutoTest private constructor(private val activity: Activity) {
    private var wifiTest: TestWiFi? = null

    companion object {
        private var instance: AutoTest? = null

        @JvmStatic
        fun getInstance(activity: Activity): AutoTest {
            if (instance?.activity !== activity) {
                instance = AutoTest(activity)
            }
            return instance!!
        }
    }

    fun hasPairedDevices(): Boolean {
        return try {
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.isNotEmpty() == true
        } catch (e: SecurityException) {
            false
        }
    }

    fun hasAvailableWifiNetworks(): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return try {
            wifiManager?.scanResults?.isNotEmpty() == true
        } catch (e: SecurityException) {
            false
        }
    }

    /** Runs one automatic test; the Wi-Fi scan answers later, the other tests at once. */
    fun performTest(testName: String, listener: TestListener) {
        when (testName) {
            TestName.WifiHardwaretest -> {
                wifiTest = TestWiFi(activity)
                wifiTest!!.scanTest(listener)
            }
            TestName.BluetoothToggleTest -> end(listener, TestBluetooth().getState(), "Bluetooth is off")
            TestName.NFCTEST -> end(listener, TestNFC().getState(), "NFC is off")
            ResolutionName.BLUETOOTH_OFF, ResolutionName.BLUETOOTH_ON, ResolutionName.WLAN_ON,
            ResolutionName.GPS_OFF, ResolutionName.GPS_ON, ResolutionName.NFC_OFF, ResolutionName.NFC_ON,
            ResolutionName.SCREEN_TIMEOUT, ResolutionName.BRIGHTNESS, ResolutionName.LIVE_WALLPAPER ->
                end(listener, Resolution.isOptimized(testName), "Can be optimized")
            else -> end(listener, false, "No automatic test for $testName")
        }
    }

    /** Stops a test still waiting for an answer; its listener is not called any more. */
    fun cancel() {
        wifiTest?.diaspatchTest()
        wifiTest = null
    }

    private fun end(listener: TestListener, passed: Boolean, failCause: String) {
        listener.onTestStart()
        val result = TestResultDiag()
        result.setResultCode(if (passed) TestResultDiag.RESULT_PASS else TestResultDiag.RESULT_FAIL)
        if (!passed) result.setResultDescription(failCause)
        listener.onTestEnd(result)
    }
}
