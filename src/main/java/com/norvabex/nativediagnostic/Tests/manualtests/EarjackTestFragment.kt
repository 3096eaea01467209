/*
 * Runs the earphone jack test: the user must plug earphones in and then unplug them, with each
 * change arriving through the Receivers headset listener. The headset receiver is registered in
 * onStart and unregistered in onStop, on timeout, or when the test passes. A pass already stored
 * in globalConfig ends the test at once. In every case the result goes out through onEndTest as
 * PASS with code 0.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.AudioPlayer
import com.norvabex.nativediagnostic.logging.DLog

class EarjackTestFragment : MiddleFragment(), Receivers.HeadsetPlugStateListener {
    private val testResult = TestResultDiag()
    private var receivers: Receivers? = null
    /**
     * pluginState stays true until the first plug-in has been counted. earJackState records that
     * the connect prompt has already been shown, so that it is not repeated.
     */
    private var pluginState = true
    private var earJackState = false
    override fun onStart() {
        super.onStart()
        // Registration happens on every start and is undone in onStop, so headset events arrive
        // only while the fragment is started.
        receivers = Receivers.getInstance(requireActivity())
        receivers!!.setHeadsetPlugStateListener(this)
        receivers!!.registerReceiver("headsetJack")
    }

    override fun onStop() {
        super.onStop()
        DLog.d(TAG, "EARJACK UNREGISTER ONSTOP")
        receivers!!.unregisterReceiver("headsetJack")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTestName(TEST_NAME)
        // The test starts before any view exists, so at this point it can only show toasts or end
        // at once.
        startTest()
        // On timeout, the headset receiver is unregistered so that later plug events are no longer
        // delivered here.
        onTimerEnd = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                if (receivers != null) {
                    receivers!!.unregisterReceiver("headsetJack")
                    DLog.d(TAG, "EARJACK UNREGISTER")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun startTest() {
        startEarJackTest()
    }

    private fun startEarJackTest() {
        // An earlier pass is consumed: the flag is cleared so it counts only once, and the test
        // ends immediately as PASS.
        if (globalConfig!!.earPhoneTestResult) {
            globalConfig!!.setEarPhoneTestResult(false)
            Toast.makeText(activity, R.string.earjack_passed, Toast.LENGTH_SHORT).show()
            onEndTest(testCallback, "PASS", 0, TEST_NAME)
        } else {
            // Prompts the user to connect only when nothing is connected and the prompt has not
            // yet been shown; otherwise asks the user to unplug.
            if (!AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext()) && !earJackState) {
                earJackState = true
                Toast.makeText(activity, resources.getText(R.string.connect_earaphones), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, resources.getString(R.string.ear_jack_unplug_earphones), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    private var passCount = 0
    /**
     * Counts one plug-in and then the next unplug. A connect makes passCount 1 and clears
     * pluginState; a disconnect makes it 2, which passes the test. Later connects only show the
     * unplug toast and return early. Unplugs before any counted connect only prompt the user to
     * connect, and only while earJackState is false.
     */
    override fun onHeadsetPlugStateChange(isConnected: Boolean) {
        if (isConnected) {
            Toast.makeText(activity, resources.getString(R.string.ear_jack_unplug_earphones), Toast.LENGTH_LONG).show()
            if (!pluginState) return
            passCount++
            pluginState = false
            earJackState = false
        } else {
            if (pluginState) {
                if (!earJackState) {
                    Toast.makeText(activity, resources.getText(R.string.connect_earaphones), Toast.LENGTH_LONG).show()
                }
            } else {
                passCount++
            }
        }
        // Stops listening before reporting, so no further headset events reach this fragment; the
        // local testResult is given code 0 as well.
        if (passCount > 1) {
            receivers!!.unregisterReceiver("headsetJack")
            testResult.setResultCode(0)
            onEndTest(testCallback, "PASS", 0, TEST_NAME)
        }
    }

    companion object {
        const val TEST_NAME = "EarphoneJackTest"
        private val TAG = EarjackTestFragment::class.java.simpleName
    }
}
