/*
 * Drives the voice assistant through MainActivity. The session view model is given the current
 * test, the assistant is set up and shown, and its button starts AssistanceService. The test
 * builds that service from the recorded intent and completes the speech engine's start-up by hand.
 * It checks the spoken line, then presses the button again and destroys the service to check that
 * speech is shut down. A second case calls onStartCommand with no intent and expects START_STICKY.
 */
package com.norvabex.nativediagnostic.communication

import android.app.Service
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.Tests.SessionViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @After
    fun tearDown() = StartTestSupport.reset()

    @Test
    fun theAssistantButtonStartsSpeaksAndStops() {
        val activity = StartTestSupport.startMain().get()
        shadowOf(Looper.getMainLooper()).idle()
        // what the manual test list does for its current test
        ViewModelProvider(activity)[SessionViewModel::class.java].setAssistantTest("continue_assist")
        // The key passed here comes back as the action of the intent that starts
        // AssistanceService.
        activity.setUpVoiceAssistant("start_test")
        activity.showAssistant()
        val button = activity.findViewById<View>(R.id.assistant_btn)

        button.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AssistanceService::class.java.name, started.component!!.className)
        assertEquals("start_test", started.action)
        // Robolectric only records the start, so the service is built from that intent and run
        // with startCommand to create its TextToSpeech.
        val service = Robolectric.buildService(AssistanceService::class.java, started).create().startCommand(0, 1)
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // the speech engine reports that it is ready
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Idling after onInit runs the main-looper work queued by the ready engine before the
        // spoken text is read.
        shadowOf(Looper.getMainLooper()).idle()
        // For the "continue_assist" test, the assistant speaks the continue_assistance string.
        assertEquals(activity.getString(R.string.continue_assistance), shadowOf(tts).lastSpokenText)

        // A second press stops the service. Robolectric only records the stop, so destroy is
        // called by hand to run the service's teardown.
        button.performClick()
        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(AssistanceService::class.java.name, stopped.component!!.className)
        service.destroy()
        assertTrue(shadowOf(tts).isShutdown)
    }

    @Test
    fun theAssistantRestartedByTheSystemWithoutAnIntentKeepsRunning() {
        // START_STICKY: after its process is killed the system starts the service again with no intent
        val service: Service = Robolectric.buildService(AssistanceService::class.java).create().get()
        // A null intent with start id 2 must not throw, and the service must ask to be restarted
        // again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    }
}
