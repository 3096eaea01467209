/*
 * Runs a manual diagnostic that reports whether Bluetooth is on or can be turned on. onCreate
 * takes the test callback from the session view model, subscribes to Bluetooth state changes
 * through Receivers, and starts the check. Every outcome is reported through endTest as PASS with
 * code 0 or FAIL with code 1. It can come from the immediate adapter check, from the result of the
 * system enable dialog, or from onStateChange. onDetach unregisters the receiver that onCreate
 * registered.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Global.ORUPERMISSIONCODES
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class BlueToothTestFragment : BaseFragment(), Receivers.BluetoothStateChangeListener {

    lateinit var receivers: Receivers
    private var testCallBack: TestCallBack? = null
    private val testResult = TestResultDiag()
    /**
     * Registered as a field initializer so it exists before the fragment starts. Any result code
     * other than RESULT_OK, such as the user declining the dialog, reports FAIL with code 1.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            testResult.resultCode = 0
            testResult.resultDescription = "PASS"
            endTest(testCallBack!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
        } else {
            testResult.resultCode = 1
            testResult.resultDescription = "FAIL"
            endTest(testCallBack!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback must already be set in the session view model, because every endTest call
        // here dereferences it with !!.
        testCallBack = sessionViewModel!!.testCallBack.value
        receivers = Receivers.getInstance(requireActivity())!!
        receivers.setBluetoothStateChange(this)
        // The key "bluetoothActivity" must match the one passed to unregisterReceiver in onDetach.
        receivers.registerReceiver("bluetoothActivity")
        // The test starts in onCreate, before any view exists. The check itself is posted to the
        // UI thread.
        startTest()
    }

    companion object {
        private const val TAG = "BlueToothTestFragment"
        const val TEST_NAME = "BluetoothToggleTest"
    }

    fun startTest() {
        checkBluetoothStateAndTest()
    }

    override fun onDetach() {
        super.onDetach()
        receivers.unregisterReceiver("bluetoothActivity")
        Log.d(TAG, "On Detach Called")
    }

    @SuppressLint("MissingPermission")
    private fun checkBluetoothStateAndTest() {
        DLog.e(TAG, "checkBluetoothStateAndTest Started")
        requireActivity().runOnUiThread {
            // A null adapter means the device has no Bluetooth, which is reported at once as FAIL
            // with code 1.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                DLog.d("Bluetooth Test", "BluetoothToggleTestFail")
                testResult.resultCode = 1
                testResult.resultDescription = "FAIL"
                endTest(testCallBack!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
            } else if (!bluetoothAdapter.isEnabled) {
                DLog.d("Bluetooth Test", "BluetoothToggleTestturn on")
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Up to API 30 the adapter is switched on directly. On newer versions only a toast
                // is shown, and turning Bluetooth on is left to the enable dialog launched further
                // down.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    bluetoothAdapter.enable()
                } else {
                    // Show a message to the user indicating that Bluetooth needs to be enabled manually
                    Toast.makeText(
                        activity,
                        R.string.enable_bluetooth_permission,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // If BLUETOOTH_CONNECT is missing, it is requested together with fine location and
                // the method returns without opening the dialog. The grant result goes to the
                // activity under that request code, not to this fragment.
                if (ActivityCompat.checkSelfPermission(
                        requireActivity().applicationContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request permissions
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        ORUPERMISSIONCODES.BLUETOOTH_STATE_PERMISSION
                    )

                    return@runOnUiThread
                }

                // On API 31 and below, fine location must also be granted before the enable dialog
                // is launched. Once the checks pass, the dialog's outcome arrives in
                // activityResultLauncher.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            requireActivity().applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Request permissions
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            ORUPERMISSIONCODES.BLUETOOTH_STATE_PERMISSION
                        )

                        return@runOnUiThread
                    }
                }


                // Permission granted, proceed with your operations
                activityResultLauncher.launch(enableBtIntent)
            } else {
                // Bluetooth is already on, so the test passes without asking the user anything.
                DLog.d("Bluetooth Test", "BluetoothToggleTestpassed")
                Toast.makeText(
                    activity,
                    R.string.enable_bluetooth_permission2,
                    Toast.LENGTH_SHORT
                ).show()
                testResult.resultCode = 0
                testResult.resultDescription = "PASS"
                endTest(testCallBack!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
            }
        }

    }

    /**
     * Only a true state change reports PASS. A false value is ignored, so the test stays open
     * until another outcome arrives.
     */
    override fun onStateChange(stateChange: Boolean) {
        if (stateChange) {
            testResult.resultCode = 0
            testResult.resultDescription = "PASS"
            endTest(testCallBack!!, testResult.resultDescription, testResult.resultCode, TEST_NAME)
        }
    }
}
