/*
 * Checks wired earphones by playing sounds through them. startTest requires a wired headset and no
 * Bluetooth audio output. Until both hold, it shows a toast and polls once a second on a Handler.
 * When the condition holds, it registers the headset-jack receiver and starts a SoundPlayer, with
 * this fragment as its TestCallBack. onTestEnd marks the session completed and forwards the
 * result. Unplugging mid-test reports code 1, pausing before completion reports PAUSED with code
 * 11, and a session timeout stops both playback and polling. Each exit path clears the handler so
 * polling ends.
 */
package com.norvabex.nativediagnostic.Tests.manualtests.audiotests

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.AudioPlayer
import com.norvabex.nativediagnostic.logging.DLog

class EarphoneTestFragment :
    BaseFragment(),
    TestCallBack,
    Receivers.HeadsetPlugStateListener {
    private var callback: TestCallBack? = null
    lateinit var receivers: Receivers
    private var soundPlayer: SoundPlayer? = null
    private var audioManager: AudioManager? = null
    private var handler: Handler? = null
    /**
     * Blocks startTest from running twice, and is cleared in onTestEnd. Headset unplug events end
     * the test only while this is true.
     */
    private var isTestInProgress = false

    private var isWaitingForCondition = false

    companion object {
        const val TEST_NAME = "EarphoneTest"
        private const val TAG = "EarphoneTestFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate on the main thread, so the polling runnables posted to it also run
        // there.
        handler = Handler()
        callback = sessionViewModel!!.testCallBack.value
        receivers = Receivers.getInstance(requireActivity())!!
        // The listener is set up front, but it only hears events once playRandomSounds registers
        // the headset-jack receiver.
        receivers.setHeadsetPlugStateListener(this)
        startTest()
        // On session timeout, this cancels pending polls and stops playback. Errors from
        // stopTestSound are logged, not thrown.
        onTimeout = object : BaseFragment.onTimerEnd() {
            override fun onTimeout() {
                DLog.e(TAG, "TIMEOUT EARPHONE")
                handler?.removeCallbacksAndMessages(null)
                try {
                    soundPlayer?.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(TAG, e.message)
                }
            }
        }
        sessionViewModel!!.setOnTimerEnd(onTimeout)
    }

    fun startTest() {
        if (isTestInProgress) return
        isTestInProgress = true
        audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The wired-headset check comes first, so the Bluetooth message appears only when
        // earphones are already plugged in.
        if (!AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext())) {
            showConnectEarphonesMessage()
            waitForCondition(TEST_NAME)
            return
        }
        if (isBluetoothConnected()) {
            showBluetoothDisconnectMessage()
            waitForCondition(TEST_NAME)
        } else {
            playRandomSounds(TEST_NAME)
        }
    }

    private fun waitForCondition(testName: String) {
        isWaitingForCondition = true
        // Each poll reschedules itself 1000 ms later until the condition holds. For example,
        // earphones plugged in at 2.5 s fail the checks at 1 s and 2 s and start playback at 3 s.
        // Only removeCallbacksAndMessages(null) stops an unmet loop.
        handler!!.postDelayed({
            if (isConditionMet(testName)) {
                isWaitingForCondition = false
                playRandomSounds(testName)
            } else {
                waitForCondition(testName)
            }
        }, 1000) // Check every second
    }

    /**
     * This is the same condition startTest checks, so polling resumes exactly where startTest
     * stopped.
     */
    private fun isConditionMet(testName: String): Boolean {
        return AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext()) &&
                !isBluetoothConnected()
    }

    private fun isBluetoothConnected(): Boolean {
        // Any A2DP or SCO output counts as Bluetooth, even when a wired headset is also connected.
        audioManager!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach {
            if (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true
            }
        }
        return false
    }

    private fun showConnectEarphonesMessage() {
        requireActivity().runOnUiThread {
            if (!isDetached) {
                Toast.makeText(
                    activity,
                    resources.getString(R.string.connect_earphones_toast),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showBluetoothDisconnectMessage() {
        requireActivity().runOnUiThread {
            if (!isDetached) {
                Toast.makeText(activity, "Please disconnect Bluetooth device", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun playRandomSounds(testName: String) {
        // Registered once a wired headset is in, so its sticky "unplugged" state can't end the test.
        receivers.registerReceiver("headsetJack")
        // The fragment is passed as the player's TestCallBack, because it implements that
        // interface.
        soundPlayer = SoundPlayer(activity?.applicationContext!!, this)

        DLog.e(TAG, "SOUND PLAYED")
        soundPlayer!!.playRandomSounds(testName)
    }

    override fun onPause() {
        super.onPause()

        if (soundPlayer != null) {
            // The sound player was initialized
            DLog.e(TAG, "Are all numbers played: ${soundPlayer!!.areAllNumbersPlayed()}${isTestInProgress}")
            // A completed test is not overwritten with PAUSED, because onTestEnd sets the
            // completed flag first.
            if (sessionViewModel?.getIsTestCompleted() == false) {
                soundPlayer!!.pauseTestSound()
                try {
                    soundPlayer!!.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
                handler?.removeCallbacksAndMessages(null)
                endTest(callback!!, "PAUSED", 11, TEST_NAME)
            }
        } else {
            // A pause while still polling, with no player yet, also ends the test as PAUSED with
            // code 11.
            handler?.removeCallbacksAndMessages(null)
            endTest(callback!!, "PAUSED", 11, TEST_NAME)
        }
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onDetach() {
        super.onDetach()
        // Resets the completed flag so the next test starts with a clean session state.
        sessionViewModel!!.isTestCompleted().value = false
        receivers.unregisterReceiver("headsetJack")
        DLog.d(TAG, "On Detach Called")
    }

    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        // The BaseFragment qualifier is needed because both BaseFragment and TestCallBack provide
        // onTestEnd.
        super<BaseFragment>.onTestEnd(testName, result)
        // Set before forwarding, so a later onPause sees the test as completed and does not report
        // PAUSED.
        sessionViewModel!!.isTestCompleted().value = true
        callback!!.onTestEnd(testName, result)
        isTestInProgress = false
    }

    override fun onHeadsetPlugStateChange(isConnected: Boolean) {
        // An unplug ends the test only while it is running. It stops polling and sound, then fails
        // with result code 1. Routing through onTestEnd marks the session completed, and
        // unregistering afterwards ignores any further jack events.
        if (!isConnected && isTestInProgress) {
            handler?.removeCallbacksAndMessages(null)
            try {
                soundPlayer?.stopTestSound()
            } catch (e: Exception) {
                DLog.e(TAG, e.message)
            }
            val result = TestResultDiag()
            result.resultCode = 1
            onTestEnd(TEST_NAME, result)
            receivers.unregisterReceiver("headsetJack")
        }
    }

}
