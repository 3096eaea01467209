/*
 * Wraps an Android TextToSpeech engine that starts asynchronously when the object is built. The
 * engine later calls onInit back, which forwards success to an optional listener. Each playText
 * call reconfigures the engine and replaces whatever is being spoken, and shutdown releases it.
 */
package com.norvabex.nativediagnostic.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.norvabex.nativediagnostic.logging.DLog
import java.util.Locale

class TextToSpeechUtil(private val context: Context) : TextToSpeech.OnInitListener {
    private var textToSpeech: TextToSpeech? = null
    private val TAG = TextToSpeechUtil::class.java.simpleName
    private var ttsListener: TTSListener? = null
    var _isSpeaking = false

    interface TTSListener {
        fun onInitSuccess()
    }

    fun setTTSListener(listener: TTSListener?) {
        ttsListener = listener
    }

    init {
        initializeTextToSpeech()
    }

    private fun initializeTextToSpeech() {
        textToSpeech = TextToSpeech(context, this)
    }

    /**
     * A listener set after this callback has already run is not notified, and failure statuses are
     * dropped silently.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            ttsListener?.onInitSuccess()
        }
    }

    /**
     * Null or empty text does nothing. QUEUE_FLUSH discards any utterance that is playing or
     * queued, so rapid calls speak only the latest text.
     */
    fun playText(text: String?) {
        if (textToSpeech != null && text != null && text.isNotEmpty()) {
            textToSpeech!!.setSpeechRate(1.0f)
            textToSpeech!!.setLanguage(Locale.US)
            textToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {
                    DLog.d(TAG, "on Audio Play")
                    _isSpeaking = true
                }

                override fun onDone(utteranceId: String) {
                    DLog.d(TAG, "on Audio Stopped")
                    _isSpeaking = false
                }

                override fun onError(utteranceId: String) {
                    _isSpeaking = false
                }
            })
            textToSpeech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    /**
     * Asks the engine directly rather than reading _isSpeaking, which is only updated from the
     * progress callbacks.
     */
    fun isSpeaking(): Boolean {
        return if (textToSpeech != null && textToSpeech!!.isSpeaking == true) {
            true
        } else false
    }


    fun shutdown() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
    }
}
