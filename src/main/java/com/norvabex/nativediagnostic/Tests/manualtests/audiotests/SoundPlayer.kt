package com.norvabex.nativediagnostic.Tests.manualtests.audiotests

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

/**
 * Plays a beep and then three random digit clips, with 1000 ms between clips. It reports result
 * code 8 with the digits when the sequence finishes, or code 1 when the wired headset state does
 * not fit the test.
 */
class SoundPlayer(private val context: Context, private val testCallBack: TestCallBack) {
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var handler: Handler
    private var randomNumbers: List<Int> = emptyList()
    private var currentIndex: Int = 0
    private var currentTestName: String? = null

    /**
     * Plays a random set of sound files based on the given test name.
     *
     * @param testName The name of the test.
     */
    fun playRandomSounds(testName: String) {
        this.currentTestName = testName
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        randomNumbers = generateRandomNumbers()
        handler = Handler(Looper.getMainLooper())

        // Raises STREAM_MUSIC to its maximum with flags 0, so no volume UI is shown. The earpiece
        // test plays on STREAM_VOICE_CALL, whose volume is left unchanged.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            0
        )
        // The beep keeps index 0. Its completion calls playNextSound with that same index, so the
        // first digit played is randomNumbers[0].
        playBeepSound(randomNumbers, 0, handler, testName, audioManager)
    }

    /**
     * Plays a beep sound and recursively plays the sequence of random numbers.
     *
     * @param randomNumbers List of random numbers.
     * @param index Current index in the random numbers list.
     * @param handler The handler for posting delayed runnables.
     * @param testName The name of the test.
     * @param audioManager The AudioManager instance to control audio settings.
     */
    private fun playBeepSound(
        randomNumbers: List<Int>,
        index: Int,
        handler: Handler,
        testName: String,
        audioManager: AudioManager
    ) {
        // currentIndex is the next digit to play. resumeTestSound and areAllNumbersPlayed read it.
        currentIndex = index
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
        mediaPlayer = MediaPlayer()

        // Checked before every clip, so a headset change mid-sequence ends the test and stops any
        // further playback.
        if (shouldTerminateTest(testName, audioManager)) {
            mediaPlayer.release()
            return
        }

        mediaPlayer.apply {
            setOnCompletionListener {
                // Each clip gets a fresh MediaPlayer, so this one is released before the next step
                // is scheduled.
                release()
                handler.postDelayed({
                    playNextSound(randomNumbers, index, handler, testName, audioManager)
                }, 1000)
            }

            setOnPreparedListener { start() }

            // The stream type must be set before prepareAsync to take effect. It throws for an
            // unknown test name.
            setAudioStreamType(testName, this, audioManager)
            setDataSource(context, getRawUri(R.raw.beep))
            prepareAsync()
        }
    }

    /**
     * Checks if all random numbers have been played.
     *
     * @return true if all numbers are played, false otherwise.
     */
    fun areAllNumbersPlayed(): Boolean {
        DLog.e("EARPIECE", "indexs: " + currentIndex + " " + randomNumbers.size)
        // Example: with 3 digits, after the last clip playNextSound runs with index 3 and sets
        // currentIndex to 3, so this returns true.
        return (currentIndex >= randomNumbers.size)
    }

    /**
     * Plays the next sound in the sequence of random numbers.
     *
     * @param randomNumbers List of random numbers.
     * @param index Current index in the random numbers list.
     * @param handler The handler for posting delayed runnables.
     * @param testName The name of the test.
     * @param audioManager The AudioManager instance to control audio settings.
     */
    private fun playNextSound(
        randomNumbers: List<Int>,
        index: Int,
        handler: Handler,
        testName: String,
        audioManager: AudioManager
    ) {
        currentIndex = index
        if (shouldTerminateTest(testName, audioManager)) {
            return
        }

        // Past the last digit, for example randomNumbers [5, 2, 7], the additional info becomes
        // "[5, 2, 7]" and the result code is 8.
        if (index >= randomNumbers.size) {
            val diag = TestResultDiag()
            diag.resultCode = 8
            // The additional info is set through the class, not on diag.
            TestResultDiag.setTestAdditionalInfo(randomNumbers.toString())
            testCallBack.onTestEnd(testName, diag)
            val globalConfig = GlobalConfig.getInstance()
            if (globalConfig != null) {
                val sessionViewModel = globalConfig.sessionViewModel
                if (sessionViewModel != null) {
                    sessionViewModel.setIsTestCompleted(true)
                }
            }
            return
        }

        // Values come from generateRandomNumbers, so they stay within 1..8 and getRawResourceId
        // will not throw here.
        val number = randomNumbers[index]
        val soundResId = getRawResourceId(number)

        mediaPlayer = MediaPlayer()
        mediaPlayer.apply {
            setOnCompletionListener {
                release()
                handler.postDelayed({
                    playNextSound(randomNumbers, index + 1, handler, testName, audioManager)
                }, 1000)
            }

            setOnPreparedListener { start() }

            setAudioStreamType(testName, this, audioManager)
            setDataSource(context, getRawUri(soundResId))
            prepareAsync()
        }
    }

    /**
     * Sets the audio stream type based on the test name.
     *
     * @param testName The name of the test.
     * @param mediaPlayer The MediaPlayer instance.
     * @param audioManager The AudioManager instance to control audio settings.
     */
    private fun setAudioStreamType(testName: String, mediaPlayer: MediaPlayer, audioManager: AudioManager) {
        when (testName) {
            EarpieceTestFragment.TEST_NAME -> {
                // Communication mode with the speakerphone off sends the voice call stream to the
                // earpiece rather than the loudspeaker.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = false
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
            }
            "SpeakerTest" -> {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = true
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            "EarphoneTest" -> {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            else -> throw IllegalArgumentException("Invalid testName: $testName")
        }
    }

    /**
     * Generates a list of 3 random numbers between 1 and 8.
     *
     * @return List of random numbers.
     */
    private fun generateRandomNumbers(): List<Int> {
        // The values are distinct because the list is shuffled and then taken, for example [4, 1,
        // 7]. A digit never repeats within one test.
        return (1..8).shuffled().take(3)
    }

    /**
     * Returns the raw resource ID for a given number.
     *
     * @param number The number to convert to a raw resource ID.
     * @return The raw resource ID for the given number.
     */
    private fun getRawResourceId(number: Int): Int {
        return when (number) {
            1 -> R.raw.one
            2 -> R.raw.two
            3 -> R.raw.three
            4 -> R.raw.four
            5 -> R.raw.five
            6 -> R.raw.six
            7 -> R.raw.seven
            8 -> R.raw.eight
            else -> throw IllegalArgumentException("Invalid number: $number")
        }
    }

    /**
     * Checks if the test should be terminated based on the test name and audio state.
     *
     * @param testName The name of the test.
     * @param audioManager The AudioManager instance to control audio settings.
     * @return true if the test should be terminated, false otherwise.
     */
    private fun shouldTerminateTest(testName: String, audioManager: AudioManager): Boolean {
        // Only a wired headset counts here. Bluetooth outputs are not checked.
        val isHeadsetConnected = audioManager.isWiredHeadsetOn
        return when {
            (testName == "SpeakerTest" || testName == EarpieceTestFragment.TEST_NAME) && isHeadsetConnected -> {
                val diag = TestResultDiag()
                diag.resultCode = 1
                testCallBack.onTestEnd(testName, diag)
                true
            }
            testName == "EarphoneTest" && !isHeadsetConnected -> {
                val diag = TestResultDiag()
                diag.resultCode = 1
                testCallBack.onTestEnd(testName, diag)
                true
            }
            else -> false
        }
    }

    /**
     * Stops the test sound and releases resources.
     */
    fun stopTestSound() {
        // mediaPlayer and handler are set only by playRandomSounds, so this must run after it.
        // isPlaying on an already released player throws IllegalStateException.
        mediaPlayer.apply {
            try {
                if (isPlaying) {
                    stop()
                }
            } catch (e: IllegalStateException) {
                DLog.e("SoundPlayer", "MediaPlayer is not in a valid state to stop: ${e.message}")
            }
            release()
        }
        // Drops the pending next-clip runnables so the sequence does not continue after stopping.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Pauses the test sound.
     */
    fun pauseTestSound() {
        if (::mediaPlayer.isInitialized) mediaPlayer.let {
            try {
                if (it.isPlaying) {
                    it.pause()
                }
            } catch (e: IllegalStateException) {
                DLog.e("SoundPlayer", "MediaPlayer is not in a valid state to pause: ${e.message}")
            }
        }
        // handler is not guarded like mediaPlayer, so playRandomSounds must have run first.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Resumes the test sound.
     */
    fun resumeTestSound() {
        // Restarts with a beep at currentIndex. The beep's completion replays that digit, so the
        // interrupted digit is heard again. Does nothing if playback never started.
        currentTestName?.let { testName ->
            playBeepSound(
                randomNumbers,
                currentIndex,
                handler,
                testName,
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            )
        }
    }

    /**
     * Returns the URI for a given raw resource ID.
     *
     * @param resId The raw resource ID.
     * @return The URI for the given raw resource ID.
     */
    private fun getRawUri(resId: Int): Uri {
        // Builds an android.resource URI from the package name and the numeric resource ID.
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }
}
