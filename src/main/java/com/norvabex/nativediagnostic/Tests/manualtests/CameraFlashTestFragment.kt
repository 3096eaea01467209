/*
 * Runs a manual camera-flash check: onCreate reads the callback and test name, registers a
 * camera-permission request and launches it right away. If every permission is granted, a
 * TestFlash is built with the shared callback, set for front or rear flash by test name, and
 * switched on. The result comes back through onTestEnd, which records completion on the session
 * view model and ends the test. Pausing before completion ends it as PAUSED, and detaching turns
 * the flash off, releases it and clears the completion flag.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.TestFlash
import com.norvabex.nativediagnostic.logging.DLog

class CameraFlashTestFragment : BaseFragment() {
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var callback: TestCallBack? = null
    var TEST_NAME: String? = null
    private var mTestFlashInstance: TestFlash? = null
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        callback = sessionViewModel!!.testCallBack.value
        if (arguments != null) {
            TEST_NAME = requireArguments().getString("test_name")
        }
        // The permission launcher has to be registered during onCreate, before the fragment
        // starts, so it is registered here and then launched on the next line.
        startTest()
        requestPermissionLauncher!!.launch(arrayOf("android.permission.CAMERA"))
    }

    fun startTest() {
        val fragment = this
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result: Map<String, Boolean> ->
            for (isGranted in result.values) {
                // Any single denial ends the test and returns, so startFlashTest runs only when
                // every entry is granted; an empty result map also reaches it.
                if (!isGranted) {
                    // Permission denied
                    fragment.endTest(
                        fragment,
                        "ACCESS_DENIED", 26,
                        fragment.TEST_NAME!!
                    )
                    return@registerForActivityResult
                }
            }
            fragment.startFlashTest()
        }
    }

    private fun startFlashTest() {
        mTestFlashInstance = TestFlash(callback)
        mTestFlashInstance!!.init()
        // Names match case-insensitively; any other name makes no setFrontFlashTest call.
        if (TEST_NAME.equals("CameraFlashTest", ignoreCase = true)) {
            mTestFlashInstance!!.setFrontFlashTest(false)
        } else if (TEST_NAME.equals("FrontFlashTest", ignoreCase = true)) {
            mTestFlashInstance!!.setFrontFlashTest(true)
        }
        mTestFlashInstance!!.setFlashAdvanceTest(true)
        mTestFlashInstance!!.turnOnFlash()
    }

    override fun onStop() {
        super.onStop()
    }

    private var isTestResumed = false
    override fun onPause() {
        super.onPause()
        isTestResumed = true
        if (mTestFlashInstance != null) {
            DLog.e(TAG, "Flash Test Paused")
            // The comparison with false means a null completion value also skips the PAUSED
            // report.
            if (sessionViewModel != null && sessionViewModel!!.getIsTestCompleted() == false) {
                try {
                    mTestFlashInstance!!.onPause()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
                endTest(callback!!, "PAUSED", 11, TEST_NAME!!)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        stopTest()
        // Resetting the flag keeps the next test from starting as already completed.
        sessionViewModel!!.isTestCompleted.value = false
    }

    private fun stopTest() {
        // Null when permission was denied, so nothing is released then.
        if (mTestFlashInstance != null) {
            mTestFlashInstance!!.turnOffFlash()
            mTestFlashInstance!!.release()
            mTestFlashInstance!!.setTestListener(null)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super.onTestEnd(testName, result)
        // Marking completion first stops a later onPause from also reporting PAUSED.
        sessionViewModel!!.isTestCompleted.value = true
        endTest(
            callback!!, result?.resultDescription,
            result?.getResultCode(), TEST_NAME!!
        )
    }

    companion object {
        private val TAG = CameraFlashTestFragment::class.java.simpleName
    }
}
