/*
 * Registers and unregisters Android broadcast receivers by string key and passes what they hear to
 * diagnostic tests, either through listener interfaces or through state fields that callers read.
 * registerReceiver picks a branch by key, builds a receiver (an anonymous object or a named class
 * given a Resolution or similar), registers it on the stored context and sets that key's flag.
 * unregisterReceiver reverses this for the same key by clearing both the field and the flag.
 * Listeners and the TestWiFi/TestBluetooth objects must be supplied before the broadcasts they
 * serve arrive, because the receivers read those fields at callback time. getInstance keeps one
 * shared instance for the whole process.
 */
package com.norvabex.nativediagnostic.Global.DevelopmentTools

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.widget.Toast

import com.norvabex.nativediagnostic.Main.ManualTest
import com.norvabex.nativediagnostic.Main.OruApplicationDiag
import com.norvabex.nativediagnostic.Tests.Resolution
import com.norvabex.nativediagnostic.communication.IncomingCallReceiver
import com.norvabex.nativediagnostic.constants.ResolutionName
import com.norvabex.nativediagnostic.libs.oneDiagLib.audio.HeadsetJackTest
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestAppStorageResolutions
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestBluetooth
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestBluetoothResults
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestWiFi
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils
import com.norvabex.nativediagnostic.logging.DLog

/**
 * For each key the class holds one receiver field and usually one Boolean flag. register uses the
 * flag to skip a duplicate registration, and unregister needs both a non-null field and a set flag
 * before it calls the system.
 */
class Receivers : ResolutionName {
    companion object {
        /**
         * Filled on the first getInstance call; no shown code clears it, so the instance and its
         * context live as long as the process.
         */
        private var receiversInstance: Receivers? = null
        var TAG: String = "Receiver"
        /**
         * Declared as a plain val rather than a const, but registerReceiver, unregisterReceiver
         * and isRegistered compare it with == just like the const keys, so it works as a key in
         * the same way.
         */
        val WIRELESS_CHARGER_RECEIVER: String = "wireless"
        // Constants for receiver names and actions
        const val BLUETOOTH_RECEIVER = "bluetooth"
        const val IMEI_RECEIVER = "IMEIReceiver"
        const val INTERNET_RECEIVER = "internet_receiver"
        const val WIFI_RECEIVER = "wifi"
        const val BLUETOOTH_RECEIVER_ACTIVITY = "bluetoothActivity"
        const val WIFI_RECEIVER_ACTIVITY = "wifiActivity"
        const val ONEDIAG_BLUETOOTH_RECEIVER = "onediagBluetooth"
        const val ONEDIAG_WIFI_RECEIVER = "onediagWifi"
        const val LOCATION_RECEIVER = "location"
        const val HEADSET_RECEIVER = "headset"
        const val BATTERY_RECEIVER = "battery"
        const val APP_UNINSTALL_RECEIVER = "appUninstall"
        const val APP_STORAGE_RECEVIER = "appStorage"
        const val CALL_RECEIVER = "call"
        const val USB_RECEIVER = "usb"
        const val SCREEN_RECEIVER = "screen"
        /**
         * The branches for this key and the next register with RECEIVER_EXPORTED, because their
         * broadcasts come from outside this app; every other key here registers with
         * RECEIVER_NOT_EXPORTED.
         */
        const val SERVICE_INTERRUPT_RECEIVER = "service"
        const val TEST_RESULT_UPLOAD_RECEIVER = "testResult"
        const val NFC_RECEIVER = "nfc"
        const val HEADSETJACK_RECEIVER = "headsetJack"
        const val CONNECTIVITY_RECEIVER = "connectivity"


        /**
         * Builds the shared instance with the one-argument constructor, so mActivity is null in
         * that instance.
         */
        @JvmStatic
        fun getInstance(context: Context): Receivers {
            // Only the context from the first call is stored; the context argument of later calls
            // is ignored.
            if (receiversInstance == null) {
                receiversInstance = Receivers(context)
            }
            return receiversInstance!!
        }


    }

    //External classes instances
    internal var bluetoothStateChangeListener: BluetoothStateChangeListener? = null
    /**
     * Each listener slot holds at most one listener. Calling a setter again replaces the old one,
     * and passing null stops delivery, because every receiver checks the slot for null before
     * calling it.
     */
    private var wifiStateChangeListener: WifiStateChangeListener? = null
    private var internetStateListenerInstance: internetStateListener? = null
    private var imeiStateListenerInstance: imeiStateListener? = null
    private var serviceInterruptListener: ServiceInterruptListener? = null
    private var testResultsUploadedListener: TestResultsUploadedListener? = null

    //Receivers
    private var wifiReceiver: BroadcastReceiver? = null
    private var wifiReceiverActivity: BroadcastReceiver? = null
    private var oneDiagWifiReceiver: BroadcastReceiver? = null
    private var bluetoothReceiver: BroadcastReceiver? = null
    private var bluetoothReceiverActivity: BroadcastReceiver? = null
    private var oneDiagBluetoothReceiver: BroadcastReceiver? = null
    private var locationReceiver: BroadcastReceiver? = null
    private var headsetReceiver: BroadcastReceiver? = null
    private var batteryReceiver: BroadcastReceiver? = null
    private var appReceiver: BroadcastReceiver? = null
    private var appStorageReceiver: BroadcastReceiver? = null
    /**
     * Readable from outside so other code can reach the call receiver object, but only this class
     * assigns it.
     */
    var callReceiver: BroadcastReceiver? = null
        private set
    private var usbReceiver: BroadcastReceiver? = null
    private var screenReceiver: BroadcastReceiver? = null
    private var serviceInterruptReceiver: BroadcastReceiver? = null
    /**
     * Readable from outside; assigned only by the TEST_RESULT_UPLOAD_RECEIVER branch and cleared
     * by unregisterReceiver.
     */
    var testResultReceiver: BroadcastReceiver? = null
        private set
    private var nfcReceiver: BroadcastReceiver? = null
    private var headsetJackReceiver: BroadcastReceiver? = null
    private var WirelessChargerConnector: BroadcastReceiver? = null
    private var internetReceiver: BroadcastReceiver? = null
    private var imeiReceiver: BroadcastReceiver? = null

    /**
     * The context every receiver is registered on and unregistered from, except the call receiver,
     * which goes through the application context at both ends.
     */
    private var context: Context

    //bools
    private var isBluetoothRegistered:Boolean= false
    /**
     * Each of these flags tells whether its receiver is currently registered with the system.
     * Successful unregistration clears it, and so does the IllegalArgumentException handler, so
     * that a later register call builds the receiver again.
     */
    private var isWifiRegistered:Boolean=false
    private var isHeadsetReceiverRegistered:Boolean =false
    private var isBatteryRegistered:Boolean =false
    private var isWirelessRegistered:Boolean =false
    private var isBluetoothactivityRegistered:Boolean =false
    private var isWifiActivityRegistered:Boolean =false
    private var isOneDiagBluetooth:Boolean =false
    private var isOneDiagWifi:Boolean =false
    private var isGpsRegistered:Boolean =false
    private var isUsbReceiverRegistered:Boolean =false
    private var isAppReceiverRegistered:Boolean =false
    private var isCallRecieverRegistered:Boolean =false
    private var isAppStorageReceiverRegistered:Boolean =false
    private var isNfcRegistered:Boolean =false
    private var isHeadsetJackReceiverRegistered:Boolean =false
    private var isServiceInteruptRegistered:Boolean =false
    private var isInternetReceiverRegistered:Boolean =false
    private var isImeiReceiverRegistered:Boolean =false

    /**
     * Registration flag for the test-result upload receiver; it follows the same pattern as the
     * flags above.
     */
    private var isTestResultUpload:Boolean = false

    /**
     * Written only by the HEADSET_RECEIVER receiver and its helpers: true after a plug event or
     * any exception during handling, false after an unplug event. It stays false until the first
     * plug broadcast arrives.
     */
    var earJackState: Boolean = false
        private set


    /**
     * Updated by the battery receiver on each battery broadcast; it is true only while the plug
     * type is AC and the invalid_charger extra is 0.
     */
    var batteryChange:Boolean = false
        private set
    /**
     * Updated on each battery broadcast while the wireless receiver is registered; it is true only
     * while charging or full on a wireless plug.
     */
    var wirelessCheck:kotlin.Boolean = false
        private set
    /** Told each time the wireless charger receiver finds the phone charging wirelessly. */
    var wirelessChargingListener: (() -> Unit)? = null

    /**
     * Set to true by the service-interrupt broadcast and then passed to the listener; nothing in
     * the class sets it back to false.
     */
    private var serviceInterrupted:kotlin.Boolean = false

    /**
     * Set through the setters below; the HEADSETJACK_RECEIVER branch reads these at callback time,
     * so a listener set after registration still receives events.
     */
    private var headsetButtonEventListener: HeadsetButtonEventListener? = null
    private var headsetPlugStateListener: HeadsetPlugStateListener? = null

    /**
     * The session built for media button events. It is kept so the next HEADSETJACK_RECEIVER
     * registration and its unregistration can release it.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Leaves mActivity null; getInstance uses this form.
     */
    constructor(context: Context){
        this.context=context
    }
    /**
     * The only way to set mActivity, which the USB receiver dereferences with !! when a connection
     * arrives.
     */
    constructor(context: Context, _Activity: Activity?) {
        this.mActivity = _Activity
        this.context=context
    }

    /**
     * Set by the TestBluetooth overload of registerReceiver; the OneDiag Bluetooth receiver uses
     * it only to cancel a discovery that is still running, and it checks for null first.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * A new object is created by each TestBluetooth overload call; the OneDiag Bluetooth receiver
     * writes the found device and the pass code into it.
     */
    private var mTestResult: TestBluetoothResults? = null


    private var mActivity: Activity? = null



    private var Result = false

    /**
     * The Bluetooth-activity receiver calls this with true on STATE_ON and false on STATE_OFF; it
     * does not report the turning-on or turning-off states.
     */
    interface BluetoothStateChangeListener {
        fun onStateChange(stateChange: Boolean)
    }

    /**
     * Stores the listener read by the Bluetooth-activity receiver; the field is internal, so other
     * code in the module can read it directly.
     */
    fun setBluetoothStateChange(onStateChange: BluetoothStateChangeListener?) {
        bluetoothStateChangeListener = onStateChange
    }

    /**
     * The Wi-Fi-activity receiver calls this with true on WIFI_STATE_ENABLED and false on
     * WIFI_STATE_DISABLED; the transition and unknown states are not reported.
     */
    interface WifiStateChangeListener {
        fun onStateChange(stateChange: Boolean)
    }

    fun setWifiStateChangeListener(_wifiStateChangeListener: WifiStateChangeListener?) {
        wifiStateChangeListener = _wifiStateChangeListener
    }

    /**
     * Called with the result of isNetworkConnected on each connectivity broadcast, so the value is
     * the state at callback time rather than anything carried in the broadcast.
     */
    interface internetStateListener {
        fun onStateChange(stateChange: Boolean)
    }

    fun setInternetStateChangeListener(_internetStateListener: internetStateListener?) {
        internetStateListenerInstance = _internetStateListener
    }


    /**
     * Called once for each IMEI finish broadcast that has a status extra; see the IMEI branch for
     * how the status string maps to true or false.
     */
    interface imeiStateListener {
        fun onImeiVerified(stateChange: Boolean)
    }

    fun setImeiStateChangeListener(_imeiStateListener: imeiStateListener?) {
        imeiStateListenerInstance = _imeiStateListener
    }

    /**
     * Receives the serviceInterrupted field, which is true whenever this is called.
     */
    interface ServiceInterruptListener {
        fun onServiceInterrupted(serviceInterrupted: Boolean)
    }

    fun setServiceInterruptListener(_serviceInterruptListener: ServiceInterruptListener?) {
        serviceInterruptListener = _serviceInterruptListener
    }


    /**
     * Called from the media session callback; keyEvent is null when the button intent has no
     * EXTRA_KEY_EVENT.
     */
    interface HeadsetButtonEventListener {
        fun onHeadsetButtonEvent(keyEvent: KeyEvent?)
    }

    fun setHeadsetButtonEventListener(_headsetButtonEventListener: HeadsetButtonEventListener?) {
        headsetButtonEventListener = _headsetButtonEventListener
    }


    /**
     * Receives the int result extra of the upload broadcast, or 0 when the extra is missing, so a
     * missing value and an explicit 0 look the same.
     */
    interface TestResultsUploadedListener {
        fun onTestResultsUploaded(result: Int)
    }

    fun setTestResultsUploadedListener(_testResultsUploadedListener: TestResultsUploadedListener?) {
        testResultsUploadedListener = _testResultsUploadedListener
    }




    /**
     * Called with false for plug state 0 and true for state 1; other state values produce no call.
     */
    interface HeadsetPlugStateListener {
        fun onHeadsetPlugStateChange(isConnected: Boolean)
    }

    fun setHeadsetPlugStateListener(_headsetPlugStateListener: HeadsetPlugStateListener?) {
        headsetPlugStateListener = _headsetPlugStateListener
    }

    /**
     * Reads the active network from ConnectivityManager. With no active network the result is
     * false; otherwise it is true when the network is connected or still connecting.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    // The scan tests that registered the OneDiag receivers; their results go back to them.
    private var oneDiagWifiTest: TestWiFi? = null
    private var oneDiagBluetoothTest: TestBluetooth? = null

    /**
     * Stores the test before delegating, because the ONEDIAG_WIFI_RECEIVER branch dereferences
     * oneDiagWifiTest with !!. If that receiver is already registered, only the stored test
     * changes.
     */
    fun registerReceiver(receiverName: String?, wifiTest: TestWiFi) {
        oneDiagWifiTest = wifiTest
        registerReceiver(receiverName)
    }

    /**
     * Replaces the stored test, the result object and the adapter before delegating. An already
     * registered OneDiag Bluetooth receiver reads these fields on each broadcast, so from then on
     * it writes into the new result object and finishes the new test.
     */
    fun registerReceiver(receiverName: String?, bluetoothTest: TestBluetooth) {
        oneDiagBluetoothTest = bluetoothTest
        mTestResult = TestBluetoothResults()
        // May be null on a device without Bluetooth; the receiver checks for null before
        // cancelling discovery.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        registerReceiver(receiverName)
    }

    /**
     * Dispatches on the key through an if-else chain; a null or unmatched key does nothing. Most
     * branches return early when their flag is set, so repeated calls are no-ops. HEADSET_RECEIVER
     * and SCREEN_RECEIVER instead replace any earlier receiver. HEADSETJACK_RECEIVER rebuilds its
     * media button handling on every call, even when the receiver itself is already registered.
     */
    fun registerReceiver(receiverName: String?) {
        if (BLUETOOTH_RECEIVER == receiverName) {
            if (!isBluetoothRegistered) {
                val bluetoothResolution: Resolution = Resolution.getInstance()
                // The state receiver is given this instance along with the shared Resolution, so
                // it can reach this class's internal members.
                bluetoothReceiver = BluetoothStateReceiver(bluetoothResolution,this)
                val filter =
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                // With RECEIVER_NOT_EXPORTED, only system broadcasts such as this adapter state
                // change and broadcasts from this app reach the receiver.
                context.registerReceiver(
                    bluetoothReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                // The flag is set only after registerReceiver returns, so if registration throws,
                // the flag stays false and a later call tries again.
                isBluetoothRegistered = true
                DLog.d(TAG, "Bluetooth Receiver Registered")
            }
        } else if (IMEI_RECEIVER == receiverName) {
            if (!isImeiReceiverRegistered) {
                // Only the finish action is handled; the started action is in the filter but
                // produces no listener call.
                imeiReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        if ("com.norvabex.ACTION_IMEI_TEST_FINISH" == action) {
                            // A finish broadcast without an Imei_status extra is logged nowhere
                            // and produces no listener call.
                            val imeiStatus =
                                intent.getStringExtra("Imei_status")
                            if (imeiStatus != null) {

                                DLog.d("IMEI_MANUAL_TEST", imeiStatus)


                                // "Quit" in any letter case reports false. Otherwise a status
                                // containing "Valid" or "Verified", matched case-sensitively,
                                // reports true, and anything else reports false. For example,
                                // "IMEI Valid" reports true, while "Invalid" reports false,
                                // because it holds a lowercase "valid".
                                if (imeiStatus.equals("Quit", ignoreCase = true)) {


                                    if (imeiStateListenerInstance != null) {
                                        imeiStateListenerInstance!!.onImeiVerified(false)
                                    }


                                } else if (imeiStatus.contains("Valid") || imeiStatus.contains("Verified")) {

                                    if (imeiStateListenerInstance != null) {
                                        imeiStateListenerInstance!!.onImeiVerified(true)
                                    }


                                } else {

                                    if (imeiStateListenerInstance != null) {
                                        imeiStateListenerInstance!!.onImeiVerified(false)
                                    }


                                }
                            }
                        }
                    }
                }
                val filter = IntentFilter()
                filter.addAction("com.norvabex.ACTION_IMEI_TEST_STARTED")
                filter.addAction("com.norvabex.ACTION_IMEI_TEST_FINISH")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        imeiReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    context.registerReceiver(imeiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                }
                // Marks the IMEI receiver registered so later calls with this key skip the branch.
                isImeiReceiverRegistered = true
                DLog.d(TAG, "IMEI Receiver Registered")
            }
        } else if (INTERNET_RECEIVER == receiverName) {
            if (!isInternetReceiverRegistered) {
                // Ignores the broadcast's extras and asks ConnectivityManager for the current
                // state on each connectivity change.
                internetReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                            val isConnected =
                                isNetworkConnected(context)

                            // Notify the test class
                            if (internetStateListenerInstance != null) {
                                internetStateListenerInstance!!.onStateChange(isConnected)
                            }
                        }
                    }
                }
                val filter =
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                context.registerReceiver(
                    internetReceiver,
                    filter,
                     Context.RECEIVER_NOT_EXPORTED
                )
                isInternetReceiverRegistered = true
                DLog.d(TAG, "Internet Receiver Registered")
            }
        } else if (BLUETOOTH_RECEIVER_ACTIVITY == receiverName) {
            if (!isBluetoothactivityRegistered) {
                // A missing EXTRA_STATE falls back to BluetoothAdapter.ERROR, which matches
                // neither case, so no listener call is made.
                bluetoothReceiverActivity = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                            val state = intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR
                            )
                            when (state) {
                                BluetoothAdapter.STATE_ON -> if (bluetoothStateChangeListener != null) {
                                    bluetoothStateChangeListener!!.onStateChange(true)
                                }

                                BluetoothAdapter.STATE_OFF -> if (bluetoothStateChangeListener != null) {
                                    bluetoothStateChangeListener!!.onStateChange(false)
                                }
                            }
                        }
                    }
                }
                val filter =
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                context.registerReceiver(
                    bluetoothReceiverActivity,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isBluetoothactivityRegistered = true
                DLog.d(TAG, "Bluetooth Receiver for Activity Registered")
            }
        } else if (ONEDIAG_BLUETOOTH_RECEIVER == receiverName) {
            // Uses mTestResult, mBluetoothAdapter and oneDiagBluetoothTest at callback time, so
            // the TestBluetooth overload of registerReceiver must run first.
            if (!isOneDiagBluetooth) {
                Resolution.getInstance()
                oneDiagBluetoothReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        Log.d("TEST_BLUE", "onReceive() - $action")
                        // For each found device with a non-null address, the receiver cancels any
                        // running discovery, records the device's name and address, sets code 0
                        // and finishes the stored test. If more found broadcasts arrive before the
                        // test unregisters this receiver, each one finishes the test again.
                        if (BluetoothDevice.ACTION_FOUND == action
                            || BluetoothDevice.ACTION_UUID.equals(action, ignoreCase = true)
                        ) {
                            val device =
                                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            if (device != null) {
                                AppUtils.printLog(
                                    TAG,
                                    "Device : $device",
                                    null,
                                    Log.INFO
                                )
                                // device.name may be null; the Pair accepts a null name, so a
                                // device without a name still passes the scan.
                                if (device.address != null) {
                                    if ((mBluetoothAdapter != null) && mBluetoothAdapter!!.isDiscovering) mBluetoothAdapter!!.cancelDiscovery()
                                    AppUtils.printLog(
                                        TAG,
                                        "Device name " + device.name,
                                        null,
                                        Log.INFO
                                    )
                                    // Both !! dereferences need the TestBluetooth overload to have
                                    // run; without it the first found device throws a
                                    // NullPointerException inside onReceive.
                                    mTestResult!!.setBluetoothScanResults(
                                        Pair<String?, String?>(
                                            device.name,
                                            device.address
                                        )
                                    )
                                    mTestResult!!.resultCode = 0
                                    mTestResult!!.resultDescription = "Bluetooth Scan Test passed"
                                    oneDiagBluetoothTest!!.finishTest(mTestResult!!)
                                }
                            }
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
                            // The discovery start and finish broadcasts are only logged; a
                            // discovery that ends with no device found produces no result here.
                            DLog.d("TEST_BLUE", "onReceive() - $action")
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                            DLog.d("TEST_BLUE", "onReceive() - $action")
                        }
                    }
                }
                // The filter covers discovery start, discovery finish and device found.
                val filter = IntentFilter()
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                filter.addAction(BluetoothDevice.ACTION_FOUND)
                context.registerReceiver(
                    oneDiagBluetoothReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isOneDiagBluetooth = true
                DLog.d(TAG, "OneDiag Bluetooth Receiver Registered")
            }
        } else if (WIFI_RECEIVER == receiverName) {
            if (!isWifiRegistered) {
                val wifiResolution: Resolution = Resolution.getInstance()
                // The Wi-Fi state receiver gets the shared Resolution; what it does with the state
                // changes is decided in that class.
                wifiReceiver = WifiStateReceiver(wifiResolution)
                val filter =
                    IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
                context.registerReceiver(
                    wifiReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isWifiRegistered = true
                DLog.d(TAG, "Wifi Receiver Registered")
            }
        } else if (WIFI_RECEIVER_ACTIVITY == receiverName) {
            if (!isWifiActivityRegistered) {
                // No action check is needed, because the filter admits only the Wi-Fi state
                // action. A missing extra falls back to WIFI_STATE_UNKNOWN and is ignored, as are
                // the enabling and disabling states.
                wifiReceiverActivity = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val state = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN
                        )
                        when (state) {
                            WifiManager.WIFI_STATE_ENABLED -> if (wifiStateChangeListener != null) {
                                wifiStateChangeListener!!.onStateChange(true)
                            }

                            WifiManager.WIFI_STATE_DISABLED -> if (wifiStateChangeListener != null) {
                                wifiStateChangeListener!!.onStateChange(false)
                            }
                        }
                    }
                }
                val filter =
                    IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
                context.registerReceiver(
                    wifiReceiverActivity,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isWifiActivityRegistered = true
                DLog.d(TAG, "Wifi Receiver Activity Registered")
            }
        } else if (ONEDIAG_WIFI_RECEIVER == receiverName) {
            if (!isOneDiagWifi) {
                // Throws a NullPointerException if the TestWiFi overload of registerReceiver was
                // never called.
                val testWiFi: TestWiFi = oneDiagWifiTest!!
                oneDiagWifiReceiver = OneDiagWifiReceiver(testWiFi)
                // The static TestWiFi.wifiIntent flag is read once, at registration: true listens
                // for connectivity changes, false listens for scan results. Changing the flag
                // later has no effect until this receiver is unregistered and registered again.
                val networkOrWifiSelect: Boolean = TestWiFi.wifiIntent
                val filter1: IntentFilter
                if (networkOrWifiSelect) {
                    filter1 =
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                } else {
                    filter1 =
                        IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                }
                context.registerReceiver(
                    oneDiagWifiReceiver,
                    filter1,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isOneDiagWifi = true
                DLog.d(TAG, "OneDiag Wifi Receiver Registered")
            }
        } else if (LOCATION_RECEIVER == receiverName) {
            if (!isGpsRegistered) {
                val gpsResolution: Resolution = Resolution.getInstance()
                // Listens for location provider changes and hands them to the location receiver
                // together with the shared Resolution.
                locationReceiver = LocationStateReceiver(gpsResolution)
                val filter =
                    IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
                context.registerReceiver(
                    locationReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isGpsRegistered = true
                DLog.d(TAG, "GPS Receiver Registered")
            }
        } else if (TEST_RESULT_UPLOAD_RECEIVER == receiverName) {

            if (!isTestResultUpload) {
                testResultReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Every broadcast matching the filter is forwarded; there is no action
                        // check, and a missing extra becomes 0.
                        val result = intent.getIntExtra("result", 0)
                        if (testResultsUploadedListener != null) {
                            testResultsUploadedListener!!.onTestResultsUploaded(result)
                        }
                    }
                }
                val filter =
                    IntentFilter("org.pervacio.wirelessapp.TEST_RESULTS_UPDATED")
                // Sent by another app, so the receiver is exported.
                context.registerReceiver(
                    testResultReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
                isTestResultUpload = true
                DLog.d(TAG, "TestResult Upload Receiver Registered")
            }
        } else if (SERVICE_INTERRUPT_RECEIVER == receiverName) {
            if (!isServiceInteruptRegistered) {
                serviceInterruptReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if ("com.sprint.network.interrupted" == intent.action) {
                            // Latches the flag to true before notifying, so the listener and any
                            // later reader see the same value.
                            serviceInterrupted = true
                            if (serviceInterruptListener != null) {
                                serviceInterruptListener!!.onServiceInterrupted(
                                    serviceInterrupted
                                )
                            }
                        }
                    }
                }
                val filter =
                    IntentFilter("com.sprint.network.interrupted")
                // Sent by another app, so the receiver is exported.
                context.registerReceiver(
                    serviceInterruptReceiver,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
                isServiceInteruptRegistered = true
                DLog.d(TAG, "Service Interupt Receiver Registered")
            }
        } else if (HEADSET_RECEIVER == receiverName) {
            // Every call unregisters any earlier headset receiver, then builds a new receiver,
            // registers it and replaces headsetReceiver.
            if (isHeadsetReceiverRegistered) unregisterReceiver(HEADSET_RECEIVER)
            // The receiver runs on the main thread, since it is registered without a handler, and
            // it writes earJackState there.
            headsetReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        if (intent.action != null &&
                            intent.action == Intent.ACTION_HEADSET_PLUG
                        ) {
                            val state =
                                intent.getIntExtra("state", -1)
                            val microphone =
                                intent.getIntExtra("name", -1)

                            if (state == 1) {
                                earJackState = true
                                handleHeadsetConnection(context, microphone)
                            } else {
                                earJackState = false
                                handleHeadsetDisconnection(context)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        earJackState = true
                    }
                }
            }
            val filter =
                IntentFilter(Intent.ACTION_HEADSET_PLUG)

            // Register receiver with appropriate flags based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    headsetReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(headsetReceiver, filter)
            }
            // Set unconditionally, because this branch has no early-return guard.
            isHeadsetReceiverRegistered = true
            DLog.d(TAG, "Headset Receiver Registered")
        } else if (BATTERY_RECEIVER == receiverName) {
            if (!isBatteryRegistered
            ) {
                // Example: plugged equal to BATTERY_PLUGGED_AC with invalid_charger 0 gives true.
                // The same with invalid_charger 1 gives false, and BATTERY_PLUGGED_USB gives
                // false. A missing plugged extra gives -1, which also yields false.
                batteryReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {

                        val chargePlug =
                            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                        val acCharge =
                            chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                        val invalidCharger = intent.getIntExtra("invalid_charger", 0)

                        batteryChange = (invalidCharger == 0 && acCharge)
                    }
                }
                // The battery broadcast is sticky, so once registered the receiver also gets the
                // current battery state, and batteryChange is filled without waiting for a change.
                val filter =
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                context.registerReceiver(
                    batteryReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isBatteryRegistered = true
                DLog.d(TAG, "Battery Receiver Registered")
            }
        } else if (WIRELESS_CHARGER_RECEIVER == receiverName) {
            if (!isWirelessRegistered) {
                WirelessChargerConnector = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        if (action != null) {
                            if (Intent.ACTION_BATTERY_CHANGED == action) {
                                // chargePlug here holds the charging status rather than the plug
                                // type; the plug type is read separately for hasWirelessCharging.
                                val chargePlug =
                                    intent.getIntExtra(
                                        BatteryManager.EXTRA_STATUS,
                                        -1
                                    )
                                // A full battery counts as charging, so a phone that stays on the
                                // pad at 100 percent still passes.
                                val isCharging = (chargePlug
                                        == BatteryManager.BATTERY_STATUS_CHARGING || chargePlug == BatteryManager.BATTERY_STATUS_FULL)
                                val hasWirelessCharging = (intent.getIntExtra(
                                    BatteryManager.EXTRA_PLUGGED,
                                    -1
                                )
                                        == BatteryManager.BATTERY_PLUGGED_WIRELESS)

                                // The listener runs on every qualifying battery broadcast,
                                // including plain level changes, so it can fire many times during
                                // one wireless session. Any other status or plug type sets
                                // wirelessCheck to false without calling it.
                                if (isCharging && hasWirelessCharging) {
                                    wirelessCheck = true
                                    wirelessChargingListener?.invoke()
                                } else {
                                    wirelessCheck = false
                                }
                            }
                        }
                    }
                }


                val filter =
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                context.registerReceiver(
                    WirelessChargerConnector,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isWirelessRegistered = true
                DLog.d(TAG, "Wireless Receiver Registered")
            }
        } else if (APP_UNINSTALL_RECEIVER == receiverName) {
            if (!isAppReceiverRegistered) {
                val appResolution: Resolution = Resolution.getInstance()
                appReceiver = AppUninstallReceiver(appResolution)
                // Package broadcasts carry a package: data URI, so the filter needs the package
                // data scheme to match any of them.
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
                filter.addDataScheme("package")
                context.registerReceiver(
                    appReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isAppReceiverRegistered = true
                DLog.d(TAG, "App Uninstall Receiver Registered")
            }
        } else if (HEADSETJACK_RECEIVER == receiverName) {
            if (!isHeadsetJackReceiverRegistered) {
                // The receiver passes only plug state 0 or 1 to the listener, and only when a
                // listener is set; the state is not stored in this class.
                headsetJackReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        val action = intent.action
                        if (Intent.ACTION_HEADSET_PLUG == action) {
                            val state =
                                intent.getIntExtra("state", -1)
                            if (headsetPlugStateListener != null) {
                                when (state) {
                                    0 -> headsetPlugStateListener!!.onHeadsetPlugStateChange(false)
                                    1 -> headsetPlugStateListener!!.onHeadsetPlugStateChange(true)
                                }
                            }
                        }
                    }
                }
                val filter =
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                // The priority only affects delivery order for ordered broadcasts; it does not
                // change which broadcasts the filter matches.
                filter.priority = 1000
                context.registerReceiver(
                    headsetJackReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isHeadsetJackReceiverRegistered = true
                DLog.d(TAG, "Headset Jack Receiver Registered")
            }
            // Everything from here on runs on every call with this key, outside the registration
            // guard.
            val audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mediaReceiverName =
                ComponentName(context, HeadsetMediaButtonReceiver::class.java)

            if (AppUtils.VersionUtils.hasLollipop()) {
                // Releases the previous session before building a new one, so that repeated
                // registration leaves only one active session.
                mediaSession?.release()
                mediaSession = MediaSession(
                    context,
                    HeadsetJackTest::class.java.name
                )
                // Asks for media button and transport control events so the callback below
                // receives headset button presses.
                mediaSession!!.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
                )
                mediaSession!!.setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(intent: Intent): Boolean {
                        val keyEvent =
                            intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        // Forwards the key event, which may be null, and then returns the default
                        // handling result, so the session still processes the button as usual.
                        headsetButtonEventListener?.onHeadsetButtonEvent(keyEvent)
                        return super.onMediaButtonEvent(intent)
                    }
                })
                // The session receives button events only while it is active.
                mediaSession!!.setActive(true)
            } else {
                if (AppUtils.VersionUtils.hasJellybeanMR2()) {
                    // Without a media session, button presses go to HeadsetMediaButtonReceiver
                    // through a broadcast PendingIntent or a component name. The unregister path
                    // rebuilds the same intent, with request code 0, to find it.
                    val mediaButtonIntent =
                        Intent(Intent.ACTION_MEDIA_BUTTON)
                    mediaButtonIntent.setComponent(mediaReceiverName)
                    val mediaButtonPendingIntent =
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            mediaButtonIntent,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    audioManager.registerMediaButtonEventReceiver(mediaButtonPendingIntent)
                } else {
                    audioManager.registerMediaButtonEventReceiver(mediaReceiverName)
                }
            }
        } else if (APP_STORAGE_RECEVIER == receiverName) {
            // The named receiver is given the shared storage resolutions and the two storage
            // callback actions; what it does with them is decided in that class.
            if (!isAppStorageReceiverRegistered) {
                val appStorageResolutions: TestAppStorageResolutions =
                    TestAppStorageResolutions.getInstance()
                appStorageReceiver = AppStorageReceiver(appStorageResolutions)
                val filter = IntentFilter()
                filter.addAction("getStorageAppsCallback")
                filter.addAction("getDuplicateFilesCallback")
                context.registerReceiver(
                    appStorageReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
                isAppStorageReceiverRegistered = true
                DLog.d(TAG, "App Storage Receiver Registered")
            }
        } else if (CALL_RECEIVER == receiverName) {
            if (!isCallRecieverRegistered) {
                // The call receiver is registered on the application context, not the stored
                // context, and the unregister path uses that same context.
                callReceiver = IncomingCallReceiver()
                val filter = IntentFilter("android.intent.action.PHONE_STATE")
                OruApplicationDiag.getAppContext()
                    .registerReceiver(callReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                isCallRecieverRegistered = true
                DLog.e(TAG, "Call Receiver Registered")
            }
        } else if (USB_RECEIVER == receiverName) {
            if (!isUsbReceiverRegistered) {
                usbReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Missing extras or a false connected value are ignored, so disconnect
                        // broadcasts leave the test running.
                        val connectState = (intent.extras != null && intent.extras!!
                            .getBoolean("connected"))
                        if (connectState) {
                            // Needs mActivity from the two-argument constructor and a ManualTest
                            // whose mTestUSB is set; each is dereferenced with !!.
                            if (ManualTest.getInstance(mActivity!!)!!.mTestUSB!!.diagTimer != null) ManualTest.getInstance(
                                mActivity!!
                            )!!.mTestUSB!!.diagTimer
                                .stopTimer()
                            // Reports result code 0 to the USB test's listener once a connected
                            // state is seen.
                            val result = TestResultDiag()
                            result.setResultCode(0)
                            if (ManualTest.getInstance(mActivity!!)!!.mTestUSB!!.testListener != null) ManualTest.getInstance(
                                mActivity!!
                            )!!.mTestUSB!!.testListener
                                .onTestEnd(result)
                            // The receiver unregisters itself after the first connection and
                            // clears the flag. The field stays non-null, which is why isRegistered
                            // for USB also checks the flag.
                            if ((usbReceiver != null) && isUsbReceiverRegistered) {
                                context.unregisterReceiver(usbReceiver)
                                isUsbReceiverRegistered = false
                            }
                        }
                    }
                }
                val filter = IntentFilter()
                filter.addAction("android.hardware.usb.action.USB_STATE")
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                isUsbReceiverRegistered = true
                DLog.d(TAG, "USB  Receiver Registered")
            }
        } else if (SCREEN_RECEIVER == receiverName) {
            // This branch has no flag: it drops any earlier screen receiver, and the non-null
            // field then marks the new receiver as registered.
            unregisterReceiver(SCREEN_RECEIVER)
            screenReceiver = ScreenStateReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else if (NFC_RECEIVER == receiverName) {
            if (!isNfcRegistered) {
                // The NFC receiver gets the shared Resolution along with adapter state changes.
                val nfcResolution: Resolution = Resolution.getInstance()
                nfcReceiver = NfcStateReceiver(nfcResolution)
                val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                context.registerReceiver(nfcReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                isNfcRegistered = true
                DLog.d(TAG, "NFC Receiver Registered")
            }
        }
    }


    /**
     * Helper method to handle headset connection
     */
    private fun handleHeadsetConnection(context: Context, microphone: Int) {
        // With microphone equal to 0 the state is set at once; otherwise the audio devices are
        // queried first. Both paths and the catch end with earJackState set to true.
        try {
            if (microphone == 0) {
                earJackState = true
            } else {
                val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val audioDevices =
                    audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
                var usbDeviceConnected = false
                for (deviceInfo in audioDevices) {
                    if (deviceInfo.type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                        usbDeviceConnected = true
                        break
                    }
                }
                earJackState = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            earJackState = true
        }
    }

    /**
     * Helper method to handle headset disconnection
     */
    private fun handleHeadsetDisconnection(context: Context) {
        // Headphones/headset disconnected
        earJackState = false
    }

    /**
     * Returns true only when this key's receiver was registered, has now been unregistered, and
     * its field and flag have been cleared. It returns false for a null name, an unmatched key, a
     * receiver that is not registered, or an IllegalArgumentException. For example, calling it
     * twice for the same key returns true and then false, and the second call does not touch the
     * system.
     */
    fun unregisterReceiver(receiverName: String?): Boolean {
        if (receiverName == null) {
            DLog.d(TAG, "Cannot unregister null receiver name")
            return false
        }

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver the system
        // does not hold, which the handler below catches.
        try {
            if (BLUETOOTH_RECEIVER == receiverName) {
                if (bluetoothReceiver != null && isBluetoothRegistered) {
                    context.unregisterReceiver(bluetoothReceiver)
                    isBluetoothRegistered = false
                    bluetoothReceiver = null
                    DLog.d(TAG, "Bluetooth Receiver Unregistered")
                    return true
                }
            } else if (IMEI_RECEIVER == receiverName) {
                if (imeiReceiver != null && isImeiReceiverRegistered) {
                    context.unregisterReceiver(imeiReceiver)
                    imeiReceiver = null
                    isImeiReceiverRegistered = false
                    DLog.d(TAG, "IMEI Receiver Unregistered")
                    return true
                }
            } else if (INTERNET_RECEIVER == receiverName) {
                if (internetReceiver != null && isInternetReceiverRegistered) {
                    context.unregisterReceiver(internetReceiver)
                    internetReceiver = null
                    isInternetReceiverRegistered = false
                    DLog.d(TAG, "Internet Receiver Unregistered")
                    return true
                }
            } else if (BLUETOOTH_RECEIVER_ACTIVITY == receiverName) {
                if (bluetoothReceiverActivity != null && isBluetoothactivityRegistered) {
                    context.unregisterReceiver(bluetoothReceiverActivity)
                    bluetoothReceiverActivity = null
                    isBluetoothactivityRegistered = false
                    DLog.d(TAG, "Bluetooth Receiver for Activity Unregistered")
                    return true
                }
            } else if (ONEDIAG_BLUETOOTH_RECEIVER == receiverName) {
                if (oneDiagBluetoothReceiver != null && isOneDiagBluetooth) {
                    context.unregisterReceiver(oneDiagBluetoothReceiver)
                    oneDiagBluetoothReceiver = null
                    isOneDiagBluetooth = false
                    DLog.d(TAG, "OneDiag Bluetooth Receiver Unregistered")
                    return true
                }
            } else if (WIFI_RECEIVER == receiverName) {
                if (wifiReceiver != null && isWifiRegistered) {
                    context.unregisterReceiver(wifiReceiver)
                    wifiReceiver = null
                    isWifiRegistered = false
                    DLog.d(TAG, "Wifi Receiver Unregistered")
                    return true
                }
            } else if (WIFI_RECEIVER_ACTIVITY == receiverName) {
                if (wifiReceiverActivity != null && isWifiActivityRegistered) {
                    context.unregisterReceiver(wifiReceiverActivity)
                    wifiReceiverActivity = null
                    isWifiActivityRegistered = false
                    DLog.d(TAG, "Wifi Receiver for Activity Unregistered")
                    return true
                }
            } else if (ONEDIAG_WIFI_RECEIVER == receiverName) {
                if (oneDiagWifiReceiver != null && isOneDiagWifi) {
                    context.unregisterReceiver(oneDiagWifiReceiver)
                    oneDiagWifiReceiver = null
                    isOneDiagWifi = false
                    DLog.d(TAG, "OneDiag Wifi Receiver Unregistered")
                    return true
                }
            } else if (LOCATION_RECEIVER == receiverName) {
                if (locationReceiver != null && isGpsRegistered) {
                    context.unregisterReceiver(locationReceiver)
                    locationReceiver = null
                    isGpsRegistered = false
                    DLog.d(TAG, "GPS Receiver Unregistered")
                    return true
                }
            } else if (HEADSET_RECEIVER == receiverName) {
                if (headsetReceiver != null && isHeadsetReceiverRegistered) {
                    DLog.d(TAG, "Headset Receiver Unregistered")
                    context.unregisterReceiver(headsetReceiver)
                    isHeadsetReceiverRegistered = false
                    headsetReceiver = null
                    return true
                }
            } else if (TEST_RESULT_UPLOAD_RECEIVER == receiverName) {
                if (testResultReceiver != null && isTestResultUpload) {
                    DLog.d(TAG, "Test Result Upload Receiver Unregistered")
                    context.unregisterReceiver(testResultReceiver)
                    isTestResultUpload = false
                    testResultReceiver = null
                    return true
                }
            } else if (SERVICE_INTERRUPT_RECEIVER == receiverName) {
                if (serviceInterruptReceiver != null && isServiceInteruptRegistered) {
                    DLog.d(TAG, "Service Interrupt Receiver Unregistered")
                    context.unregisterReceiver(serviceInterruptReceiver)
                    isServiceInteruptRegistered = false
                    serviceInterruptReceiver = null
                    return true
                }
            } else if (NFC_RECEIVER == receiverName) {
                if (nfcReceiver != null && isNfcRegistered) {
                    context.unregisterReceiver(nfcReceiver)
                    isNfcRegistered = false
                    nfcReceiver = null
                    DLog.d(TAG, "NFC Receiver Unregistered")
                    return true
                }
            } else if (BATTERY_RECEIVER == receiverName) {
                if (batteryReceiver != null && isBatteryRegistered) {
                    context.unregisterReceiver(batteryReceiver)
                    isBatteryRegistered = false
                    batteryReceiver = null
                    DLog.d(TAG, "Battery Receiver Unregistered")
                    return true
                }
            } else if (WIRELESS_CHARGER_RECEIVER == receiverName) {
                if (WirelessChargerConnector != null && isWirelessRegistered) {
                    context.unregisterReceiver(WirelessChargerConnector)
                    isWirelessRegistered = false
                    WirelessChargerConnector = null
                    DLog.d(TAG, "Wireless Charger Receiver Unregistered")
                    return true
                }
            } else if (APP_UNINSTALL_RECEIVER == receiverName) {
                if (appReceiver != null && isAppReceiverRegistered) {
                    context.unregisterReceiver(appReceiver)
                    appReceiver = null
                    isAppReceiverRegistered = false
                    DLog.d(TAG, "App Uninstall Receiver Unregistered")
                    return true
                }
            } else if (HEADSETJACK_RECEIVER == receiverName) {
                // Besides the broadcast receiver, this also undoes the media button handling set
                // up at registration, choosing the same version path that registration used.
                if (headsetJackReceiver != null && isHeadsetJackReceiverRegistered) {
                    context.unregisterReceiver(headsetJackReceiver)
                    headsetJackReceiver = null
                    isHeadsetJackReceiverRegistered = false

                    // Clean up media session callbacks
                    val audioManager =
                        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    if (AppUtils.VersionUtils.hasLollipop()) {
                        if (mediaSession != null) {
                            // Releasing the session stops headset button events; setting the field
                            // to null keeps a later registration from releasing it again.
                            mediaSession!!.release()
                            mediaSession = null
                        }
                    } else if (AppUtils.VersionUtils.hasJellybeanMR2()) {
                        val mediaButtonIntent =
                            Intent(Intent.ACTION_MEDIA_BUTTON)
                        mediaButtonIntent.setComponent(
                            ComponentName(
                                context,
                                HeadsetMediaButtonReceiver::class.java
                            )
                        )
                        // FLAG_NO_CREATE first looks for the PendingIntent made at registration.
                        // If none exists, an equal one is created, so the audio manager gets an
                        // intent that matches the registered one.
                        val mediaButtonPendingIntent =
                            PendingIntent.getBroadcast(
                                context, 0, mediaButtonIntent,
                                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                            )
                                ?: PendingIntent.getBroadcast(
                                    context, 0, mediaButtonIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            audioManager.unregisterMediaButtonEventReceiver(
                                mediaButtonPendingIntent
                            )
                    } else {
                        audioManager.unregisterMediaButtonEventReceiver(
                            ComponentName(context, HeadsetMediaButtonReceiver::class.java)
                        )
                    }

                    DLog.d(TAG, "Headset Jack Receiver Unregistered")
                    return true
                }
            } else if (APP_STORAGE_RECEVIER == receiverName) {
                if (appStorageReceiver != null && isAppStorageReceiverRegistered) {
                    context.unregisterReceiver(appStorageReceiver)
                    appStorageReceiver = null
                    isAppStorageReceiverRegistered = false
                    DLog.d(TAG, "App storage Receiver Unregistered")
                    return true
                }
            } else if (CALL_RECEIVER == receiverName) {
                if (callReceiver != null && isCallRecieverRegistered) {
                    DLog.e(TAG, "call receiver unregistered")
                    // Must use the application context, because the call receiver was registered
                    // there.
                    OruApplicationDiag.getAppContext().unregisterReceiver(callReceiver)
                    isCallRecieverRegistered = false
                    callReceiver = null
                    return true
                }
            } else if (USB_RECEIVER == receiverName) {
                if (usbReceiver != null && isUsbReceiverRegistered) {
                    context.unregisterReceiver(usbReceiver)
                    usbReceiver = null
                    isUsbReceiverRegistered = false
                    DLog.d(TAG, "USB Receiver Unregistered")
                    return true
                }
            } else if (SCREEN_RECEIVER == receiverName) {
                // With no flag for this key, a non-null field is the only check.
                if (screenReceiver != null) {
                    context.unregisterReceiver(screenReceiver)
                    screenReceiver = null
                    return true
                }
            }

            // Reached for unmatched keys and for matched keys whose receiver is not currently
            // registered.
            return false
        } catch (e: IllegalArgumentException) {
            // The receiver was not registered
            DLog.e(TAG, "Error unregistering receiver " + receiverName + ": " + e.message)

            // Make sure to update the registration flag
            if (BLUETOOTH_RECEIVER == receiverName) {
                isBluetoothRegistered = false
            } else if (BLUETOOTH_RECEIVER_ACTIVITY == receiverName) {
                isBluetoothactivityRegistered = false
            } else if (WIFI_RECEIVER == receiverName) {
                isWifiRegistered = false
            } else if (WIFI_RECEIVER_ACTIVITY == receiverName) {
                isWifiActivityRegistered = false
            } else if (LOCATION_RECEIVER == receiverName) {
                isGpsRegistered = false
            } else if (HEADSET_RECEIVER == receiverName) {
                isHeadsetReceiverRegistered = false
            } else if (TEST_RESULT_UPLOAD_RECEIVER == receiverName) {
                isTestResultUpload = false
            } else if (SERVICE_INTERRUPT_RECEIVER == receiverName) {
                isServiceInteruptRegistered = false
            } else if (NFC_RECEIVER == receiverName) {
                isNfcRegistered = false
            } else if (BATTERY_RECEIVER == receiverName) {
                isBatteryRegistered = false
            } else if (WIRELESS_CHARGER_RECEIVER == receiverName) {
                isWirelessRegistered = false
            } else if (APP_UNINSTALL_RECEIVER == receiverName) {
                isAppReceiverRegistered = false
            } else if (HEADSETJACK_RECEIVER == receiverName) {
                isHeadsetJackReceiverRegistered = false
            } else if (APP_STORAGE_RECEVIER == receiverName) {
                isAppStorageReceiverRegistered = false
            } else if (CALL_RECEIVER == receiverName) {
                isCallRecieverRegistered = false
            } else if (USB_RECEIVER == receiverName) {
                isUsbReceiverRegistered = false
            }

            return false
        }
    }

    /**
     * Checks if a receiver with the given name is currently registered
     * @param receiverName The name of the receiver to check
     * @return true if the receiver is registered, false otherwise
     */
    fun isRegistered(receiverName: String?): Boolean {
        // For most keys only the field is checked; USB, NFC, IMEI and Internet also require their
        // flag. Keys with no branch here, such as SERVICE_INTERRUPT_RECEIVER,
        // TEST_RESULT_UPLOAD_RECEIVER and APP_UNINSTALL_RECEIVER, return false even while
        // registered. For example, after the USB receiver unregisters itself the field is set but
        // the flag is false, so the result is false.
        if (BLUETOOTH_RECEIVER == receiverName) {
            return bluetoothReceiver != null
        } else if (BLUETOOTH_RECEIVER_ACTIVITY == receiverName) {
            return bluetoothReceiverActivity != null
        } else if (WIFI_RECEIVER_ACTIVITY == receiverName) {
            return wifiReceiverActivity != null
        } else if (ONEDIAG_BLUETOOTH_RECEIVER == receiverName) {
            return oneDiagBluetoothReceiver != null
        } else if (WIFI_RECEIVER == receiverName) {
            return wifiReceiver != null
        } else if (ONEDIAG_WIFI_RECEIVER == receiverName) {
            return oneDiagWifiReceiver != null
        } else if (LOCATION_RECEIVER == receiverName) {
            return locationReceiver != null
        } else if (HEADSET_RECEIVER == receiverName) {
            return headsetReceiver != null
        } else if (BATTERY_RECEIVER == receiverName) {
            return batteryReceiver != null
        } else if (WIRELESS_CHARGER_RECEIVER == receiverName) {
            return WirelessChargerConnector != null
        } else if (APP_STORAGE_RECEVIER == receiverName) {
            return appStorageReceiver != null
        } else if (CALL_RECEIVER == receiverName) {
            return callReceiver != null
        } else if (USB_RECEIVER == receiverName) {
            return usbReceiver != null && isUsbReceiverRegistered
        } else if (SCREEN_RECEIVER == receiverName) {
            return screenReceiver != null
        } else if (HEADSETJACK_RECEIVER == receiverName) {
            return headsetJackReceiver != null
        } else if (NFC_RECEIVER == receiverName) {
            return nfcReceiver != null && isNfcRegistered
        } else if (IMEI_RECEIVER == receiverName) {
            return imeiReceiver != null && isImeiReceiverRegistered
        } else if (INTERNET_RECEIVER == receiverName) {
            return internetReceiver != null && isInternetReceiverRegistered
        }

        return false
    }

    /**
     * Each call succeeds or fails on its own, and failures are not reported. CALL_RECEIVER is not
     * in this list, so the call receiver stays registered on the application context after this
     * runs.
     */
    fun unregisterReceiversAll() {
        unregisterReceiver(BLUETOOTH_RECEIVER)
        unregisterReceiver(WIFI_RECEIVER)
        unregisterReceiver(LOCATION_RECEIVER)
        unregisterReceiver(HEADSET_RECEIVER)
        unregisterReceiver(BATTERY_RECEIVER)
        unregisterReceiver(APP_UNINSTALL_RECEIVER)
        unregisterReceiver(APP_STORAGE_RECEVIER)
        unregisterReceiver(USB_RECEIVER)
        unregisterReceiver(SCREEN_RECEIVER)
        unregisterReceiver(WIRELESS_CHARGER_RECEIVER)
        unregisterReceiver(SERVICE_INTERRUPT_RECEIVER)
        unregisterReceiver(TEST_RESULT_UPLOAD_RECEIVER)
        unregisterReceiver(NFC_RECEIVER)
        unregisterReceiver(HEADSETJACK_RECEIVER)
        unregisterReceiver(BLUETOOTH_RECEIVER_ACTIVITY)
        unregisterReceiver(WIFI_RECEIVER_ACTIVITY)
        unregisterReceiver(ONEDIAG_BLUETOOTH_RECEIVER)
        unregisterReceiver(ONEDIAG_WIFI_RECEIVER)
        unregisterReceiver(INTERNET_RECEIVER)
        unregisterReceiver(IMEI_RECEIVER)
    }

    /**
     * The target named in the media button intent on the path without a media session. It shows a
     * toast for every broadcast it receives and a second toast with the key action and key code
     * when a key event is present.
     */
    private inner class HeadsetMediaButtonReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(
                context, "HeadsetMediaButtonReceiver#onReceive()", Toast.LENGTH_SHORT
            ).show()
            val action = intent.action
            if (Intent.ACTION_MEDIA_BUTTON == action) {
                val keyEvent =
                    intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                // A media button intent without a key event shows only the first toast.
                if (keyEvent != null) {
                    Toast.makeText(
                        context, "Media Key action = "
                                + keyEvent.action
                                + ", Media KeyEvent keycode = " + keyEvent.keyCode,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
