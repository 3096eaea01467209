package com.norvabex.nativediagnostic.Main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.SessionViewModel
import com.norvabex.nativediagnostic.Tests.manualtests.AccelerometerTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.AmbientTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.BlueToothTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.CallTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.CameraFlashTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.CameraPictureTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.ChargingManualTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.DisplayTestActivity
import com.norvabex.nativediagnostic.Tests.manualtests.EarjackTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.FingerprintTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTesTryFragment
import com.norvabex.nativediagnostic.Tests.manualtests.MicroPhoneTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.NfcTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.ProximityTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.USBConnectionTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.VibrationTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.WifiManualTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.WirelessChargingTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.audiotests.EarphoneTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.audiotests.EarpieceTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.audiotests.SpeakerTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.harkeystest.HardKeyTestFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestDeviceCharging
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Runs the manual tests of a session in the activity's fragment container: opens the test list,
 * opens the screen of the test the user starts, and records each result.
 */
class ManualTest private constructor(private val activity: Activity) {

    /**
     * True from the start of the vibration test until it reports its first result.
     */
    var isVibrating = false

    /**
     * The USB connection test the USB receiver reports to (Receivers, "usb").
     */
    var mTestUSB: TestDeviceCharging? = null

    private var hardKeyRecyclerview: RecyclerView? = null

    companion object {
        @JvmField
        val TAG: String = ManualTest::class.java.simpleName

        private var instance: ManualTest? = null

        @JvmStatic
        fun getInstance(activity: Activity): ManualTest {
            if (instance == null || instance!!.activity !== activity) {
                instance = ManualTest(activity)
            }
            return instance!!
        }
    }

    private val fragmentManager
        get() = (activity as FragmentActivity).supportFragmentManager

    /**
     * Shows the manual test list in place of the current screen. A non-empty list of test names
     * is passed on as "string_list"; the list screen shows those tests in an alert.
     */
    fun manualTestFragment(activity: Activity, testList: List<String>?) {
        val fragment = ManualTesTryFragment()
        if (!testList.isNullOrEmpty()) {
            fragment.arguments = Bundle().apply { putStringArrayList("string_list", ArrayList(testList)) }
        }
        replaceFragment(fragment, ManualTesTryFragment.TAG)
    }

    fun replaceFragment(fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commitAllowingStateLoss()
    }

    /**
     * The row's key grid the hard key test ticks.
     */
    fun setHardKeyRecyclerview(recyclerView: RecyclerView) {
        hardKeyRecyclerview = recyclerView
    }

    /**
     * Opens the screen of testName. Test screens read testCallBack from the session and report
     * their result to it.
     */
    fun performTest(testName: String, testCallBack: TestCallBack, sessionViewModel: SessionViewModel) {
        DLog.d(TAG, "performTest $testName")
        sessionViewModel.setTestCallBack(testCallBack)
        when (testName) {
            "SpeakerTest" -> openTest(SpeakerTestFragment(), testName)
            "EarpieceTest" -> openTest(EarpieceTestFragment(), testName)
            "EarphoneTest" -> openTest(EarphoneTestFragment(), testName)
            "EarphoneJackTest" -> openTest(EarjackTestFragment(), testName)
            "VibrationTest" -> {
                isVibrating = true
                sessionViewModel.setTestCallBack(object : TestCallBack {
                    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
                        isVibrating = false
                        testCallBack.onTestEnd(testName, result)
                    }
                })
                openTest(VibrationTestFragment(), testName)
            }
            "MicTest", "Mic2Test" -> openTest(MicroPhoneTestFragment(), testName, true)
            "CallTest" -> openTest(CallTestFragment(), testName)
            "HardKeysTest" -> openTest(HardKeyTestFragment(hardKeyRecyclerview!!), testName)
            "CameraFlashTest", "FrontFlashTest" -> openTest(CameraFlashTestFragment(), testName, true)
            "BluetoothToggleTest" -> openTest(BlueToothTestFragment(), testName)
            "WifiHardwaretest" -> openTest(WifiManualTestFragment(), testName)
            "NFCTEST" -> openTest(NfcTestFragment(), testName)
            "AccelerometerTest" -> openTest(AccelerometerTestFragment(), testName)
            "LightSensorTest" -> openTest(AmbientTestFragment(), testName)
            "ProximityTest" -> openTest(ProximityTestFragment(), testName)
            "FingerPrintSensorTest" -> openTest(FingerprintTestFragment(), testName)
            "WallChargingTest" -> openTest(ChargingManualTestFragment(), testName)
            "WirelessChargingTest" -> openTest(WirelessChargingTestFragment(), testName)
            "USBManualConnectionTest" -> openTest(USBConnectionTestFragment(), testName)
            "LCDTest", "TouchTest", "SPenTest", "MultiTouchTest", "DeadPixelTest",
            "DiscolorationTest", "ScreenBurnTest", "DimmingTest" -> {
                GlobalConfig.getInstance()._testCallBack = testCallBack
                activity.startActivity(Intent(activity, DisplayTestActivity::class.java).putExtra("testname", testName))
            }
            else -> when {
                testName.startsWith("RearCameraPictureTest") || testName.startsWith("FrontCameraPictureTest") ->
                    openTest(CameraPictureTestFragment(), testName, true)
                testName.startsWith("RearCameraVideoTest") || testName.startsWith("FrontCameraVideoTest") ->
                    openTest(CameraVideoTestFragment(), testName, true)
                else -> DLog.e(TAG, "No test screen for $testName")
            }
        }
    }

    /**
     * Adds the test's screen over the list; a screen left from an earlier run of the same test is
     * removed. Screens that serve several tests get the test's name as "test_name".
     */
    private fun openTest(fragment: Fragment, testName: String, withName: Boolean = false) {
        if (withName) {
            fragment.arguments = Bundle().apply { putString("test_name", testName) }
        }
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(testName)?.let { transaction.remove(it) }
        transaction.add(R.id.fragment_container, fragment, testName).commitAllowingStateLoss()
    }

    /**
     * Stops the vibration of a running vibration test.
     */
    fun pauseVibration() {
        (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
    }

    /**
     * Records result (PASS, FAIL, SKIPPED, ...) for testName in the session and its analysis, then
     * shows the list again, which closes the test's screen and moves on to the next test.
     * Callers pass false for isRetest.
     */
    fun updateTestResult(testName: String, result: String, isRetest: Boolean) {
        DLog.d(TAG, "updateTestResult $testName $result")
        val testInfo = TestInfo(testName, GlobalConfig.getInstance().getTestDisplayName(testName))
        testInfo.testResult = result
        testInfo.testEndTime = cleaningFunctions.getTimeStamp()
        // A skip does not stamp a start; the skipped test starts and ends at the skip.
        testInfo.testStartTime = if (result == "SKIPPED") testInfo.testEndTime else TestAnalysis._getInstance().start_time
        NorvaBexTestDiag.getInstance().manualTestResult[testName] = testInfo
        cleaningFunctions.addItemToManualTestList(testName, result, null, null, TestAnalysis._getInstance())
        manualTestFragment(activity, null)
    }
}

/**
 * Waits the whole total duration, then reports the end only if the test is still vibrating. If
 * isVibrating was cleared meanwhile, nothing is reported.
 */
private suspend fun vibratePhonePatternEnd(totalDuration : Ref.LongRef , test : ManualTest, callBack: TestCallBack) {
    delay(totalDuration.element)
    if (test.isVibrating) {
        // Clearing the flag before the callback keeps this run from reporting onTestEnd a second
        // time.
        test.isVibrating = false
        // Call the listener when vibration is complete
        val testResultDiag = TestResultDiag()
        testResultDiag.resultCode = 8
        callBack.onTestEnd("VibrationTest",testResultDiag)
        DLog.e(ManualTest.TAG, "ON TEST END")
    }
}
