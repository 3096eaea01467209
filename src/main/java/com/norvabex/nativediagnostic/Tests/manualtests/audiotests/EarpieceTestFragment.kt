/*
 * Runs the earpiece audio check: once no wired headset or Bluetooth output is attached,
 * SoundPlayer plays a beep and then three random spoken digits on the voice-call stream. If an
 * accessory is present, a toast asks the user to remove it, and a one-second poll on the handler
 * retries until it is gone. Results reach the session's TestCallBack through onTestEnd.
 * SoundPlayer can report one, a headset plug-in can fail the run, or onPause can report PAUSED.
 * isTestInProgress and the session's isTestCompleted flag keep a run from starting twice or
 * reporting after it finishes.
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

class EarpieceTestFragment : BaseFragment(), TestCallBack, Receivers.HeadsetPlugStateListener {

    private var handler: Handler? = null
    private var callback: TestCallBack? = null
    /**
     * Set by startTest and cleared in onTestEnd, so further startTest calls are ignored until a
     * result has been reported.
     */
    private var isTestInProgress = false
    /**
     * True while a poll is queued on handler; onPause reads it to cancel the wait and report
     * PAUSED.
     */
    private var isWaitingForCondition = false
    /**
     * True when a wired headset was attached at start, so the headset-jack receiver was not
     * registered; the poll registers it once the headset is removed.
     */
    private var isPlugReceiverPending = false
    private var audioManager: AudioManager? = null
    lateinit var receiver: Receivers
    private var soundPlayer: SoundPlayer? = null

    companion object {
        /**
         * SoundPlayer matches this exact string to select MODE_IN_COMMUNICATION, turn speakerphone
         * off and use STREAM_VOICE_CALL; any other unknown name makes it throw
         * IllegalArgumentException.
         */
        const val TEST_NAME = "EarpieceTest"
        private const val TAG = "EarpieceTestFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        callback = sessionViewModel!!.testCallBack.value
        receiver = Receivers.getInstance(activity as Context)!!
        receiver.setHeadsetPlugStateListener(this)

        startTest() // Start the test when the fragment is created
    }

    fun startTest() {
        if (isTestInProgress) return
        isTestInProgress = true
        audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext())) {
            isPlugReceiverPending = true
            showEarphoneRemoveMessage()
            waitForCondition(TEST_NAME)
        } else {
            // With no wired headset attached, the receiver is registered at once, so a plug-in
            // reaches onHeadsetPlugStateChange even while the test waits for Bluetooth to
            // disconnect.
            receiver.registerReceiver("headsetJack")
            if (isBluetoothConnected) {
                showBluetoothDisconnectMessage()
                waitForCondition(TEST_NAME)
            } else {
                playRandomSounds(TEST_NAME)
            }
        }
    }

    private fun waitForCondition(testName: String) {
        isWaitingForCondition = true
        // Re-posts itself every 1000 ms until isConditionMet is true; if the headset is removed at
        // 3.5 s, the check at 4 s starts playback.
        handler!!.postDelayed({
            if (isConditionMet(testName)) {
                isWaitingForCondition = false
                if (isPlugReceiverPending) {
                    isPlugReceiverPending = false
                    receiver.registerReceiver("headsetJack")
                }
                playRandomSounds(testName)
            } else {
                waitForCondition(testName)
            }
        }, 1000)
    }

    private fun isConditionMet(testName: String): Boolean {
        // Check if headset is connected
        if (AudioPlayer.isHeadsetConnected(APPIDiag.getAppContext())) {
            return false
        }

        // Check if Bluetooth is connected
        if (isBluetoothConnected) {
            return false
        }

        // If neither headset nor Bluetooth is connected, return true
        return true
    }
    /**
     * Requires audioManager, which startTest assigns before any read.
     */
    private val isBluetoothConnected: Boolean
        get() {
            val devices = audioManager!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true
                }
            }
            return false
        }

    override fun onPause() {
        super.onPause()

        if (isWaitingForCondition) {
            // Polling stops while paused; the PAUSED result lets the user start the test again.
            handler!!.removeCallbacksAndMessages(null)
            isWaitingForCondition = false
            if (sessionViewModel?.getIsTestCompleted() == false) {
                endTest(callback!!, "PAUSED", 11, TEST_NAME)
            }
        }

        // Only reports PAUSED if SoundPlayer has not yet finished, because finishing sets
        // isTestCompleted.
        if (soundPlayer != null) {
            DLog.e(TAG, "Are all numbers played: " + soundPlayer!!.areAllNumbersPlayed() + sessionViewModel!!.isTestCompleted.value + " " + (!soundPlayer!!.areAllNumbersPlayed() && sessionViewModel?.getIsTestCompleted() == true))

            // Send TestCallBack with PAUSED if not completed
            if (sessionViewModel?.getIsTestCompleted() == false) {
                soundPlayer!!.pauseTestSound()
                // Catching here keeps a failing stop from skipping the PAUSED report.
                try {
                    soundPlayer!!.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
                endTest(callback!!, "PAUSED", 11, TEST_NAME)
            }
        }
    }

    private fun showEarphoneRemoveMessage() {
        activity!!.runOnUiThread {
            if (!isDetached) {
                Toast.makeText(activity, resources.getString(R.string.earphone_remove), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showBluetoothDisconnectMessage() {
        activity!!.runOnUiThread {
            if (!isDetached) {
                Toast.makeText(activity, "Please disconnect Bluetooth device", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun playRandomSounds(testName: String) {
        // Passing this as the callback sends SoundPlayer's results through onTestEnd below: 8
        // after all three digits, or 1 if a wired headset appears before a clip.
        soundPlayer = SoundPlayer(activity!!.applicationContext, this)
        soundPlayer!!.playRandomSounds(testName)
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a later run starts as not completed.
        sessionViewModel!!.isTestCompleted.value = false

        receiver.unregisterReceiver("headsetJack")
        DLog.d(TAG, "Calling onDetach")
    }

    /**
     * Marks the session completed before forwarding the result, so onPause skips PAUSED, and then
     * frees startTest for another run.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<BaseFragment>.onTestEnd(testName, result)
        sessionViewModel!!.isTestCompleted.value = true
        callback!!.onTestEnd(testName, result)
        isTestInProgress = false
    }

    override fun onHeadsetPlugStateChange(isConnected: Boolean) {
        // A plug-in during a run fails it with resultCode 1; polling and playback are cancelled
        // first so that nothing reports a second result.
        if (isConnected && isTestInProgress) {
            // A wait for Bluetooth to go ends here too, so no later playback reports again.
            handler!!.removeCallbacksAndMessages(null)
            isWaitingForCondition = false
            if (soundPlayer != null) {
                soundPlayer!!.pauseTestSound()
                try {
                    soundPlayer!!.stopTestSound()
                } catch (e: Exception) {
                    DLog.e(e.message)
                }
            }
            val testResult = TestResultDiag()
            testResult.resultCode = 1
            onTestEnd(TEST_NAME, testResult)
            receiver.unregisterReceiver("headsetJack")
        }
    }
}
