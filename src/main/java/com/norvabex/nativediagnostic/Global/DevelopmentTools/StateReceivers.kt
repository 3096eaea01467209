/*
 * Broadcast receivers that turn system broadcasts into calls on the object each one is built with.
 * The radio and location receivers tell a Resolution that a state changed, the Wi-Fi and storage
 * ones forward scan or command broadcasts to a test, and the last two only log. Each onReceive
 * matches one state extra or the action and drops everything else, so in-between states such as
 * turning on never reach the targets.
 */
package com.norvabex.nativediagnostic.Global.DevelopmentTools

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestAppStorageResolutions
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestWiFi
import com.norvabex.nativediagnostic.logging.DLog

/** Bluetooth switched on or off: tells the resolution and the activity's state listener. */
class BluetoothStateReceiver(private val resolution: Resolution, private val receivers: Receivers) : BroadcastReceiver() {
    /**
     * The extra defaults to BluetoothAdapter.ERROR when missing, which matches no branch, and
     * neither do the turning-on and turning-off states. In both branches the resolution is told
     * first; the listener is skipped while null and alone learns the new state, as true for on and
     * false for off.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> {
                resolution.onBluetoothStateChanged()
                receivers.bluetoothStateChangeListener?.onStateChange(true)
            }
            BluetoothAdapter.STATE_OFF -> {
                resolution.onBluetoothStateChanged()
                receivers.bluetoothStateChangeListener?.onStateChange(false)
            }
        }
    }
}

/** Wi-Fi switched on or off. */
class WifiStateReceiver(private val resolution: Resolution) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the two settled states reach the resolution, and the new state itself is not passed
        // on; the missing-extra default WIFI_STATE_UNKNOWN and the enabling and disabling states
        // are dropped.
        when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
            WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED -> resolution.onWifiStateChanged()
        }
    }
}

/** Location providers changed (GPS switched in the system settings). */
class LocationStateReceiver(private val resolution: Resolution) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is ignored.
        if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
            resolution.onLocationStateChanged()
        }
    }
}

/** NFC switched on or off. */
class NfcStateReceiver(private val resolution: Resolution) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the value when the extra is missing and matches neither state, so such a broadcast
        // does nothing, like a turning-on or turning-off one.
        when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1)) {
            NfcAdapter.STATE_ON, NfcAdapter.STATE_OFF -> resolution.onNfcStateChanged()
        }
    }
}

/** Hands the Wi-Fi scan results, or the connection change, to the Wi-Fi test that asked. */
class OneDiagWifiReceiver(private val testWiFi: TestWiFi) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Scan results are signalled without the intent, while a connectivity change hands the
        // intent over.
        when (intent.action) {
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> testWiFi.WifiReceiverResultAvailable()
            ConnectivityManager.CONNECTIVITY_ACTION -> testWiFi.WifiReceiverResultNotAvailable(intent)
        }
    }
}

/** Hands the storage scan broadcasts to the storage analysis. */
class AppStorageReceiver(private val appStorageResolutions: TestAppStorageResolutions) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each command action hands its whole intent to its own setter; an unmatched action is
        // ignored.
        when (intent.action) {
            TestAppStorageResolutions.GET_INSTALLEDAPPS_BROADCAST_COMMAND -> appStorageResolutions.setGetInstalledappsBroadcastCommand(intent)
            TestAppStorageResolutions.GET_STORAGEDETAILS_BROADCAST_COMMAND -> appStorageResolutions.setGetStoragedetailsBroadcastCommand(intent)
            TestAppStorageResolutions.GET_DUPLICATEFILES_BROADCAST_COMMAND -> appStorageResolutions.setGetDuplicatefilesBroadcastCommand(intent)
        }
    }
}

/** An app was removed (while an app resolution was open). */
class AppUninstallReceiver(@Suppress("UNUSED_PARAMETER") resolution: Resolution) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The removed package's name is the scheme-specific part of the intent's data URI; with no
        // data the message shows null.
        DLog.d("AppUninstallReceiver", "Removed: ${intent.data?.schemeSpecificPart}")
    }
}

/** Screen switched on or off. */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DLog.d("ScreenStateReceiver", "Screen: ${intent.action}")
    }
}
