/*
 * Runs a Wi-Fi hardware check. If Wi-Fi is already on, the check passes at once. If it is off, the
 * code opens the system Wi-Fi settings screen and, when the user returns, reads the Wi-Fi state
 * again to decide PASS or FAIL. The test starts from onCreate. The TestCallBack is fetched from
 * the session view model first, because every endTest call dereferences it with !!.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog

class WifiManualTestFragment : BaseFragment() {

    /**
     * Stays null until onCreate copies it from the session view model. Every later endTest call
     * depends on it being non-null.
     */
    private var testCallBack: TestCallBack? = null
    private val TAG = "WifiHardwaretest"
    private val testResult = TestResultDiag()


    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created, not later in its lifecycle.
     */
    private val someActivityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == android.app.Activity.RESULT_OK || result.resultCode == android.app.Activity.RESULT_CANCELED) {
                val data: Intent? = result.data

                if (activity != null) {
                    requireActivity().runOnUiThread {
                        val wifiManager = activity?.getSystemService(Context.WIFI_SERVICE) as WifiManager

                        if (wifiManager.isWifiEnabled) {
                            // A PASS is reported with code 0. Both FAIL branches report code 1.
                            endTest(testCallBack!!, "PASS", 0, TEST_NAME)
                        } else {
                            endTest(testCallBack!!, "FAIL", 1, TEST_NAME)
                        }
                    }
                }
            } else {
                endTest(testCallBack!!, "FAIL", 1, TEST_NAME)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before startTest, because the already-enabled path ends the test
        // synchronously through testCallBack!!.
        testCallBack = sessionViewModel!!.testCallBack.value
        startTest()

    }

    fun startTest() {
        checkPermissionsAndTestWifi()
    }

    override fun onDetach() {
        super.onDetach()
        DLog.e(TAG, "ON Detach")
    }

    @SuppressLint("MissingPermission")
    private fun checkPermissionsAndTestWifi() {
        // These two lines only log whether each permission is granted. permissionCheck also
        // requests a missing one, but the test goes on regardless of the answer.
        TestLog.d(TAG + "Permission ACCESS_WIFI_STATE" + permissionCheck(Manifest.permission.ACCESS_WIFI_STATE))
        TestLog.d(TAG + "Permission CHANGE_WIFI_STATE" + permissionCheck(Manifest.permission.CHANGE_WIFI_STATE))
        if (activity != null) {
            activity?.runOnUiThread(java.lang.Runnable {
                val wifiManager = activity?.getSystemService(Context.WIFI_SERVICE) as WifiManager

                if (!wifiManager.isWifiEnabled) {
                    TestLog.d("Wifi Enabling")
                    val panelIntent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                    Toast.makeText(context, R.string.enable_wifi_permission, Toast.LENGTH_SHORT)
                        .show()
                    // The settings screen's return is handled by someActivityResultLauncher, which
                    // re-checks the state and ends the test.
                    someActivityResultLauncher.launch(panelIntent)
                } else {
                    Toast.makeText(context, R.string.enable_wifi_permission2, Toast.LENGTH_SHORT)
                        .show()
                    endTest(testCallBack!!, "PASS", 0, TEST_NAME)
                }
            })
        }
    }

    /**
     * Returns true only when the permission is already granted. It returns false when the fragment
     * is detached or has no context. It also returns false when the permission is denied, in which
     * case a runtime request is issued first.
     */
    override fun permissionCheck(permission: String?): Boolean {
        if (activity != null && context != null) {
            if (activity!!.checkSelfPermission(permission!!) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                requestPermissions(arrayOf(permission), 23221)
            }
        }
        return false
    }

    companion object {

        /**
         * This name is passed to every endTest call in this class.
         */
        const val TEST_NAME: String = "WifiHardwaretest"

    }

}
