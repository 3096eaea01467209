/*
 * Speaks diagnostic guidance aloud with text-to-speech from a sticky background service. Requests
 * arrive two ways: start intents, whose action picks a message key, and local
 * "update_assistant_test" broadcasts, which carry the key in "new_value". Both paths lead to
 * playAudio. It resolves the key through TestUtil.assistantMap, turns "Name: ... Description: ..."
 * entries into a prompt with getTryMessage, and replaces any current speech engine with a new one.
 * The receiver is registered in onCreate and unregistered in onDestroy, so it listens only while
 * the service exists.
 */
package com.norvabex.nativediagnostic.communication

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.TestUtil
import com.norvabex.nativediagnostic.util.TextToSpeechUtil

import java.util.HashMap
import java.util.regex.Pattern

class AssistanceService : Service() {
    private val TAG = "AssistanceService"
    /**
     * Engine for the message being spoken now; each playAudio call shuts it down and replaces it.
     */
    private var textToSpeechUtil: TextToSpeechUtil? = null
    private var mediaPlayer: MediaPlayer? = null
    private var assistantTest: String? = null


    companion object {
        /**
         * Splits an entry into the map keys "Name" and "Description". The lazy first group stops
         * at the first " Description: ", and the second group runs to the end of the line. For
         * example, "Name: Wifi Description: Checks radio" gives Name="Wifi" and
         * Description="Checks radio". Input with no match returns an empty map.
         */
        fun extractNameAndDescription(formattedString: String): Map<String, String> {
            val resultMap = HashMap<String, String>()

            // Define a regex pattern to match the Name and Description parts
            val pattern = Pattern.compile("Name: (.+?) Description: (.+)")
            val matcher = pattern.matcher(formattedString)

            // If the pattern matches, extract the values
            if (matcher.find()) {
                resultMap["Name"] = matcher.group(1)
                resultMap["Description"] = matcher.group(2)
            }

            return resultMap
        }
        /**
         * Picks one of three wordings. The full prompt with a Skip hint is used when the first
         * test is running and verification is on, the prompt without Skip when only the first test
         * is running, and otherwise just the name and description on two lines.
         */
        fun getTryMessage(testName: String?, testDescription: String?): String {
            // A missing config, view model or LiveData value counts as false here.
            val isFirstTestRunning = GlobalConfig.getInstance()?._sessionViewModel?.isFirstTestRunning()?.value == true
            val tryMessage = if (isFirstTestRunning && GlobalConfig.getInstance()?._isVerification != null && GlobalConfig.getInstance()?._isVerification == true) {
                "Current test is $testName.\n" +
                        "To start the test, click on the \"Start\" button.\n" +
                        "$testDescription\n" +
                        "If you want to attempt the next test, click on \"Skip\"."

            } else if (isFirstTestRunning) {
                "Current test is $testName.\n" +
                        "To start the test, click on the \"Start\" button.\n" +
                        "$testDescription\n"
            } else {
                // Otherwise, only include the testName and testDescription
                "$testName\n$testDescription"
            }
            return tryMessage
        }

    }
    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
        val filter = IntentFilter("update_assistant_test")
        // Registered here and removed in onDestroy, so broadcasts are handled only during the
        // service's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter)

    }
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "update_assistant_test") {
                val newValue = intent.getStringExtra("new_value")
                // Any value other than exactly "auto_test_completed", including a missing extra,
                // turns the assistant flag off before the message plays.
                if(newValue.equals("auto_test_completed", ignoreCase = false)==false) {
                    GlobalConfig.getInstance()?._sessionViewModel?.setIsAssistantEnabled(false)
                }
                DLog.d(TAG,textToSpeechUtil?._isSpeaking.toString())
                // This key stops speech instead of playing it; the match ignores case.
                if(  newValue.equals("StopVoiceAssistant", ignoreCase = true)){
                    DLog.d(TAG, "stop_audio")
                    stopAudio()

                }
                else{
                    // Speech that is still in progress is cut off before the new message starts.
                    if (textToSpeechUtil != null) {
                        if (textToSpeechUtil?._isSpeaking!!) {
                            DLog.d(TAG, "stopping")
                            textToSpeechUtil?.shutdown()
                        }
                    }

                    playAudio(newValue)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // START_STICKY restarts can deliver a null intent; the null check then skips all playback.
        if (intent?.action != null  ) {
            when(intent?.action){
                "start_assistance" -> {
                    playAudio("continue_assist")

                }
                "stop_assistance" -> {
                    stopAudio()

                }
                "start_test" ->{
                    // For "start_test", the spoken key comes from the session's current assistant
                    // test rather than from the intent.
                    val assistantTest = GlobalConfig.getInstance()?._sessionViewModel?.getAssistantTest()?.value;
                    playAudio(assistantTest)

                }
                "manual_test_completed" ->{
                    playAudio("manual_test_completed")
                }
                "auto_test_completed" ->{
                    playAudio("auto_test_completed")
                }
                "permissions" ->{
                    playAudio("permissions")
                }
            }


        }


        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * If the key has no map entry, the key text itself is spoken.
     */
    private fun playAudio(initialStringValue: String?) {
        try {
            var finalStringValue = initialStringValue

            // Check if there is an entry in the assistantMap for the initial string value
                var initialMessage =  TestUtil.assistantMap.get(initialStringValue)
                DLog.d("Test_play_audio1", initialMessage)

                // Entries that do not parse into a name fall back to the raw map text; parsed
                // entries are rewritten by getTryMessage.
                if (initialMessage != null) {

                    // Regex pattern to extract name and description
                    val data = extractNameAndDescription(initialMessage)

                    // Extract values from the map
                    val name = data["Name"]
                    val description = data["Description"]
                    DLog.d("Test_play_audio2", name+ description)

                    // Format the data into the desired string
                    val tryMessage = getTryMessage(name, description)
                    // If a match is found, use the formatted string to override finalStringValue
                    finalStringValue = if (name == null) TestUtil.assistantMap.get(initialStringValue) else tryMessage
                }

            DLog.d("Test_play_audio", finalStringValue)
            // Only one engine is kept: the old one is shut down before the new one is created, so
            // overlapping requests do not speak together.
            textToSpeechUtil?.shutdown()
            val tts = TextToSpeechUtil(this)
            textToSpeechUtil = tts
            // Text can be played only after the engine reports successful initialisation, so
            // playText is deferred to this callback.
            tts.setTTSListener(object : TextToSpeechUtil.TTSListener {
                override fun onInitSuccess() {
                    tts.playText(finalStringValue)
                }
            })


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    private fun stopAudio() {
        textToSpeechUtil?.shutdown() // Stop the audio
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAudio() // Ensure the audio is stopped when the service is destroyed
        // The player is released and set to null so the released instance is not reused.
        mediaPlayer?.release()
        mediaPlayer = null
     LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)

    }

    override fun onBind(intent: Intent): IBinder? {
        // We don't need binding for this case, so return null.
        return null
    }
}
