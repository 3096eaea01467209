/*
 * Runs the speaker test as soon as the fragment is created. It first makes sure no wired headset
 * and no Bluetooth audio output is present, showing a prompt and polling once a second until both
 * are gone, and then hands playback to a SoundPlayer. The player's end arrives through onTestEnd,
 * which marks the session completed and forwards the result to the session callback. Plugging in a
 * headset during the test ends it with result code 1. Pausing while waiting, or before the session
 * is completed, stops the sound and reports a PAUSED end with code 11.
 */
package com.norvabex.nativediagnostic.Tests.manualtests.audiotests

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.widget.Toast

import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.manualtests.VolumeChangeObserver
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.libs.tempOneDiagLib.AudioPlayer
import com.norvabex.nativediagnostic.logging.DLog

class SpeakerTestFragment : BaseFragment(), TestCallBack,
    Receivers.HeadsetPlugStateListener {

    /**
     * Runs the once-a-second condition checks; its pending callbacks are cleared on pause, on
     * detach and when a headset is plugged in.
     */
    private lateinit var handler: Handler
    private var volumeChangeObserver: VolumeChangeObserver? = null
    private var audioManager: AudioManager? = null
    /**
     * True while a check is scheduled, so that onPause knows a wait is being cut short and must
     * report it.
     */
    private var isWaitingForCondition = false
    /**
     * Cleared by the first check that finds the outputs clear, so that check registers the jack
     * receiver at most once per wait.
     */
    private var registerJackWhenClear = false
    private var callback: TestCallBack? = null
    /**
     * Stops startTest from running twice and gates the plug handler. It is reset only in
     * onTestEnd.
     */
    private var isTestInProgress = false


    private var soundPlayer: SoundPlayer? = null
    lateinit var receiver: Receivers

    companion object {
        private const val TAG = "SpeakerTestFragment"
        const val TEST_NAME = "SpeakerTest"
    }


    /**
     * The callback is read before startTest because the pause and plug paths dereference it with
     * !!. The plug listener is also set before startTest, which may register the jack receiver at
     * once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = sessionViewModel!!.getTestCallBack().value
        handler = Handler()
        volumeChangeObserver = VolumeChangeObserver(handler, requireActivity())
        requireActivity().contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeChangeObserver!!
        )
        receiver = Receivers.getInstance(requireActivity())!!
        receiver.setHeadsetPlugStateListener(this)
        startTest()

    }

    fun startTest() {
        if (isTestInProgress) return
        isTestInProgress = true
        // Must be assigned before isBluetoothConnected, which uses audioManager with !!.
        audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        //Check for presence of ear phones
        if (AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext())) {
            // The jack receiver is registered once the headset has been removed.
            registerJackWhenClear = true
            showEarphoneRemoveMessage()
            waitForCondition(TEST_NAME)
        } else {
            // Registered only when no headset is present, so a later plug event means one was
            // inserted during the test.
            receiver.registerReceiver("headsetJack")
            //check for presence of bluetooth device
            if (isBluetoothConnected()) {
                showBluetoothDisconnectMessage()
                waitForCondition(TEST_NAME)
            } else {
                playRandomSounds(TEST_NAME)
            }
        }
    }

    /**
     * Reschedules itself every second while the outputs are not clear. It stops only on success or
     * when pause, detach or a plug event clears the handler.
     */
    private fun waitForCondition(testName: String) {
        isWaitingForCondition = true
        handler.postDelayed({
            if (isConditionMet(testName)) {
                isWaitingForCondition = false
                if (registerJackWhenClear) {
                    registerJackWhenClear = false
                    receiver.registerReceiver("headsetJack")
                }
                playRandomSounds(testName)
            } else {
                waitForCondition(testName)
            }
        }, 1000) // Check every second
    }


    /**
     * True only when neither a wired headset nor a Bluetooth A2DP or SCO output is present.
     */
    private fun isConditionMet(testName: String): Boolean {
        return !AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext()) && !isBluetoothConnected()
    }

    private fun isBluetoothConnected(): Boolean {

        // An empty device array skips the loop and gives false. The loop returns true on the first
        // Bluetooth match.
        val audioDevices = audioManager!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in audioDevices) {
            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true
            }
        }
        return false

    }


    private fun showEarphoneRemoveMessage() {
        requireActivity().runOnUiThread {
            // The toast is posted to the UI thread and skipped if the fragment has been detached
            // in the meantime.
            if (isDetached) return@runOnUiThread
            Toast.makeText(
                requireActivity(),
                resources.getString(R.string.earphone_remove),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showBluetoothDisconnectMessage() {
        requireActivity().runOnUiThread {
            if (isDetached) return@runOnUiThread
            Toast.makeText(
                requireActivity(),
                "Please disconnect Bluetooth device",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    private fun playRandomSounds(testName: String) {

            // A new player is built on each call, with this fragment, a TestCallBack, passed in.
            soundPlayer = SoundPlayer(
                requireActivity().applicationContext,
                this
            )
            soundPlayer!!.playRandomSounds(testName)

    }


    override fun onPause() {
        super.onPause()
        DLog.d(TAG, "Calling onPause")
        if (isWaitingForCondition) {
            handler.removeCallbacksAndMessages(null)
            isWaitingForCondition = false
            endTest(callback!!, "PAUSED", 11, TEST_NAME)
        }
        // A player exists only once playback has started. The test is ended as paused only if the
        // session is not already completed, so pausing after a finished test leaves its result
        // alone.
        if (soundPlayer != null) {
        DLog.e(TAG, "Are all numbers played: " + soundPlayer!!.areAllNumbersPlayed() + isTestInProgress+sessionViewModel!!.isTestCompleted().value.toString())
        if (sessionViewModel?.isTestCompleted?.value == false) {
                soundPlayer!!.pauseTestSound()
                try {
                    soundPlayer!!.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
                endTest(callback!!, "PAUSED", 11, TEST_NAME)
            }
        }
    }

    /**
     * Resets the completed flag so the next test starts unmarked, and releases the jack receiver
     * and the settings observer.
     */
    override fun onDetach() {
        super.onDetach()
        handler.removeCallbacksAndMessages(null)
        sessionViewModel!!.isTestCompleted().value=false
        receiver.unregisterReceiver("headsetJack")
        DLog.d(TAG, "Calling onDetach")
        if (volumeChangeObserver != null) requireActivity().contentResolver.unregisterContentObserver(
            volumeChangeObserver!!
        )
    }


    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<BaseFragment>.onTestEnd(testName, result)
        // Marked completed before forwarding, so a later onPause sees true and does not report a
        // second, PAUSED end.
        sessionViewModel!!.isTestCompleted().value = true
        callback!!.onTestEnd(testName, result)
        if (volumeChangeObserver != null) requireActivity().contentResolver.unregisterContentObserver(
            volumeChangeObserver!!
        )
        isTestInProgress = false
    }


    override fun onHeadsetPlugStateChange(isConnected: Boolean) {
        // Example: a headset is plugged in during playback. The pending checks are dropped, result
        // code 1 is reported, then the sound is paused and stopped.
        if (isConnected && isTestInProgress) {
            // A wait for Bluetooth to go ends here too, so no later playback reports again.
            handler.removeCallbacksAndMessages(null)
            isWaitingForCondition = false
            val result = TestResultDiag()
            result.resultCode = 1
            onTestEnd(TEST_NAME, result)
            if (soundPlayer != null) {
                DLog.e(TAG, "Are all numbers played: " + soundPlayer!!.areAllNumbersPlayed() + isTestInProgress+sessionViewModel!!.isTestCompleted())
                soundPlayer!!.pauseTestSound()
                try {
                    soundPlayer!!.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
            }
            receiver.unregisterReceiver("headsetJack")
        }
    }
}
