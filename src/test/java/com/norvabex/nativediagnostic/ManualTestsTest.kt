/*
 * Exercises each kind of manual test through the real activity under Robolectric, with
 * permissions, notification policy access and short fake media set up before every test.
 * startSession and openAt bring up the list, and row scrolls a test's row into view and returns
 * its ViewHolder. assertResult checks that one result appears in three places: NorvaBexTestDiag's
 * manual results, TestAnalysis and the row's own text. Time moves only when the main looper is
 * idled, so each wait in a test, whether digit playback, a countdown or a 31-second timeout, is an
 * idle call with a chosen duration. Tests read what the app played or counted from
 * TestResultDiag's additional info and answer with it, or with a value that differs.
 */
package com.norvabex.nativediagnostic

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import com.norvabex.nativediagnostic.Global.DevelopmentTools.Receivers
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.HomeScreenFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.ManualTest
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag
import com.norvabex.nativediagnostic.Main.TestDataValidator
import com.norvabex.nativediagnostic.Tests.manualtests.EarjackTestFragment
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTesTryFragment
import com.norvabex.nativediagnostic.Tests.manualtests.ManualTestTryAdapter
import com.norvabex.nativediagnostic.Tests.manualtests.MicroPhoneTestFragment
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The manual test list of a detailed check and the manual tests started from it, run as a user
 * does: open the list, tap Start or Skip on the current row, give the test its input and answer
 * in the row.
 */
@RunWith(RobolectricTestRunner::class)
class ManualTestsTest {
    private lateinit var app: Application
    /**
     * activity and controller are assigned only by startSession, so a test that calls neither it
     * nor openAt would hit an uninitialized lateinit.
     */
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Singletons that hold the previous test's activity.
        GlobalConfig.instance = null
        GlobalConfig.setValueUpdated(false)
        // Receivers keeps its instance in a static field, reached by reflection and set to null.
        // If that field is renamed, setUp throws NoSuchFieldException.
        Receivers::class.java.getDeclaredField("receiversInstance").apply { isAccessible = true }.set(null, null)
        // Granted up front so that the call, microphone, vibration and notification paths run
        // without a permission prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.VIBRATE, Manifest.permission.POST_NOTIFICATIONS
        )
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Android requires notification policy access before the ringer can be put into silent
        // mode, as yesOnTheSilentModeWarningRerunsTheTest does.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        // Every MediaPlayer source reports a 300 ms duration and no preparation delay, so played
        // clips end soon on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /** Starts a detailed check with the automatic tests skipped, which opens the manual test list. */
    private fun startSession(): ManualTesTryFragment {
        // setup() runs create, start, postCreate, resume and visible, so the home screen is up
        // before the session is configured.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        GlobalConfig.getInstance().setSkipAutotest(true)
        TestDataValidator(activity).initValidations()
        // The list fragment is added through the main looper, so it can be found by tag only after
        // idling.
        idle()
        return list()
    }

    /** Opens the list at testId's row, as the session does when it resumes at a test. */
    private fun openAt(testId: String): ManualTesTryFragment {
        val list = startSession()
        // The scroll position is the index of testId's row in dataList; an id that is not in the
        // list gives -1.
        list.sessionViewModel!!.setScrollPosition(list.dataList.indexOfFirst { it.testImageName == testId })
        // Shows the list again through ManualTest. The fragment is therefore looked up afresh
        // after idling, rather than reusing the one startSession returned.
        ManualTest.getInstance(activity).manualTestFragment(activity, null)
        idle()
        return list()
    }

    private fun list(): ManualTesTryFragment =
        activity.supportFragmentManager.findFragmentByTag(ManualTesTryFragment.TAG) as ManualTesTryFragment

    /**
     * Runs the main looper's due tasks while moving its clock on. The 600 ms default covers posted
     * UI work; longer durations let countdowns and timeouts run out.
     */
    private fun idle(duration: Duration = Duration.ofMillis(600)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun row(testId: String): ManualTestTryAdapter.ViewHolder {
        val list = list()
        val position = list.dataList.indexOfFirst { it.testImageName == testId }
        // Only rows that are laid out have a ViewHolder, so the list is scrolled and idled first.
        // If no holder is found, the cast throws.
        list.recyclerView!!.scrollToPosition(position)
        idle()
        return list.recyclerView!!.findViewHolderForAdapterPosition(position) as ManualTestTryAdapter.ViewHolder
    }

    /** A button of the timeout popup: btnOKe retries, proceedd fails. */
    private fun timeoutPopupButton(id: Int): Button =
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.proceedd) != null }.findViewById(id)!!

    /**
     * Null until the session holds a result for testId.
     */
    private fun recorded(testId: String): String? = NorvaBexTestDiag.getInstance().manualTestResult[testId]?.testResult

    /** The result reaches the session record, the analysis and the list's row. */
    private fun assertResult(testId: String, result: String) {
        idle()
        assertEquals(result, recorded(testId))
        // The test name and the decision must match within one and the same analysis entry.
        assertTrue(TestAnalysis._getInstance().manualTestAnalysis.any { it.test_name == testId && it.decision == result })
        assertEquals(result, row(testId).result.text.toString())
    }

    private fun tapDigits(holder: ManualTestTryAdapter.ViewHolder, digits: List<String>) {
        val buttons = listOf(holder.one, holder.two, holder.three, holder.four, holder.five, holder.six, holder.seven, holder.eight)
        // Each digit selects the first of the eight buttons whose text equals it. A digit that no
        // button shows throws NoSuchElementException.
        for (digit in digits) buttons.first { it.text.toString() == digit }.performClick()
    }

    /** The digits the phone said, as the test keeps them ("[a, b, c]"). */
    private fun heardDigits(): List<String> = TestResultDiag.getTestAdditionalInfo().filter { it.isDigit() }.map { it.toString() }

    @Test
    fun listShowsTheSessionsManualTestsInTheirOrder() {
        val list = startSession()
        // The assertion compares the exact order of ids, so adding, removing or moving any manual
        // test in the session fails it.
        assertEquals(
            listOf(
                "CallTest", "CameraFlashTest", "FrontCameraPictureTest", "FrontCameraVideoTest", "RearCameraPictureTest",
                "RearCameraVideoTest", "SpeakerTest", "DeadPixelTest", "DimmingTest", "DiscolorationTest", "LCDTest",
                "MultiTouchTest", "ScreenBurnTest", "TouchTest", "AccelerometerTest", "FingerPrintSensorTest",
                "LightSensorTest", "ProximityTest", "EarphoneTest", "EarphoneJackTest", "USBManualConnectionTest",
                "WallChargingTest", "EarpieceTest", "FrontFlashTest", "HardKeysTest", "Mic2Test", "MicTest", "SPenTest",
                "VibrationTest", "WirelessChargingTest"
            ),
            list.dataList.map { it.testImageName }
        )
        val first = row("CallTest")
        assertEquals(app.getString(R.string.call_test), first.testName.text.toString())
        assertEquals(View.VISIBLE, first.startBtn.visibility)
        // Only the current test's row shows its controls; a later row keeps mainLayout hidden
        // until it is reached.
        assertEquals(View.GONE, row("CameraFlashTest").mainLayout.visibility)
    }

    @Test
    fun skipRecordsSkippedAndMovesToTheNextTest() {
        startSession()
        row("CallTest").skipBtn.performClick()
        assertResult("CallTest", "SKIPPED")
        // Skipping the first test makes the next row current, so its Start button appears.
        assertEquals(View.VISIBLE, row("CameraFlashTest").startBtn.visibility)
    }

    @Test
    fun speakerPassesWhenTheHeardDigitsAreTapped() {
        openAt("SpeakerTest")
        val holder = row("SpeakerTest")
        holder.startBtn.performClick()
        // Eight seconds covers playback of the spoken digits before the answer pad, numLayout2, is
        // shown.
        idle(Duration.ofSeconds(8))
        assertEquals(View.VISIBLE, holder.numLayout2.visibility)
        // The digits are tapped in reverse, yet a pass is expected, so the order of tapping is not
        // checked.
        tapDigits(holder, heardDigits().reversed())
        assertResult("SpeakerTest", "PASS")
    }

    @Test
    fun speakerTimeoutRetryPlaysTheNumbersAgain() {
        openAt("SpeakerTest")
        row("SpeakerTest").startBtn.performClick()
        // 31 seconds passes the test's timeout, which opens the timeout popup.
        idle(Duration.ofSeconds(31))
        val first = TestResultDiag.getTestAdditionalInfo()
        timeoutPopupButton(R.id.btnOKe).performClick()
        // The stored digits are cleared after first was read. The non-empty check below then
        // proves that the retry played the digits again.
        TestResultDiag.setTestAdditionalInfo("")
        idle(Duration.ofSeconds(8))
        assertTrue(first.isNotEmpty() && TestResultDiag.getTestAdditionalInfo().isNotEmpty())
        // A retry must not record a result on its own.
        assertNull(recorded("SpeakerTest"))
        tapDigits(row("SpeakerTest"), heardDigits())
        assertResult("SpeakerTest", "PASS")
    }

    @Test
    fun speakerLeftUnansweredOffersRetryAndFailAfterTheCountdown() {
        openAt("SpeakerTest")
        val holder = row("SpeakerTest")
        holder.startBtn.performClick()
        // After six seconds the row counts down to the Retry/Fail options. Five seconds more,
        // eleven after Start, shows them.
        idle(Duration.ofSeconds(6))
        assertTrue(holder.priorMessage.text.startsWith("Retry/Fail option will appear in"))
        idle(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, holder.retryLayout.visibility)
        TestResultDiag.setTestAdditionalInfo("")
        holder.retryBtn.performClick()
        // The retry replays the digits; eleven seconds lets them refill the info that was cleared
        // above.
        idle(Duration.ofSeconds(11))
        assertTrue(heardDigits().isNotEmpty())
        holder.failBtn.performClick()
        assertResult("SpeakerTest", "FAIL")
    }

    @Test
    fun speakerPausedAndResumedKeepsItsTimeLeft() {
        openAt("SpeakerTest")
        val holder = row("SpeakerTest")
        holder.startBtn.performClick()
        // Paused as the digits end and the row's countdown begins.
        val listening = holder.priorMessage.text.toString()
        // Polls in 100 ms steps, for at most ten seconds, until the row's message changes from the
        // listening text. This makes the pause land as the countdown begins.
        repeat(100) { if (holder.priorMessage.text.toString() == listening) idle(Duration.ofMillis(100)) }
        controller.pause().resume()
        idle(Duration.ofSeconds(2))
        // Two seconds after the resume, the timer must still read twenty-some seconds and no
        // result may be recorded.
        assertTrue(holder.timerText.text.startsWith("00:00:2"))
        assertNull(recorded("SpeakerTest"))
    }

    @Test
    fun yesOnTheSilentModeWarningRerunsTheTest() {
        // Set before the session, so the Start tap meets the silent mode warning.
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        openAt("SpeakerTest")
        row("SpeakerTest").startBtn.performClick()
        // The last dialog still showing is the warning, and its btnOKe is the yes answer.
        ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<View>(R.id.btnOKe).performClick()
        idle(Duration.ofSeconds(8))
        tapDigits(row("SpeakerTest"), heardDigits())
        assertResult("SpeakerTest", "PASS")
    }

    @Test
    fun earpieceFailsOnADigitThatWasNotSaid() {
        openAt("EarpieceTest")
        val holder = row("EarpieceTest")
        holder.startBtn.performClick()
        idle(Duration.ofSeconds(8))
        // Picks the lowest number from one to eight that was not heard. If all eight were heard,
        // first throws.
        val wrong = (1..8).map { it.toString() }.first { it !in heardDigits() }
        tapDigits(holder, listOf(wrong))
        assertResult("EarpieceTest", "FAIL")
    }

    @Test
    fun vibrationFailsOnAWrongCount() {
        // The device is given a vibrator before the session starts.
        shadowOf(app.getSystemService(Vibrator::class.java)).setHasVibrator(true)
        openAt("VibrationTest")
        val holder = row("VibrationTest")
        holder.startBtn.performClick()
        // Twenty seconds covers the whole vibration pattern; the count that was played is then in
        // TestResultDiag's additional info.
        idle(Duration.ofSeconds(20))
        val count = TestResultDiag.getTestAdditionalInfo()
        // Any of the four buttons whose text differs from the stored count is a wrong answer.
        val wrong = listOf(holder.one, holder.two, holder.three, holder.four).first { it.text.toString() != count }
        wrong.performClick()
        assertResult("VibrationTest", "FAIL")
    }

    @Test
    fun pausedVibrationRowReturnsToStartAndSkip() {
        shadowOf(app.getSystemService(Vibrator::class.java)).setHasVibrator(true)
        openAt("VibrationTest")
        val holder = row("VibrationTest")
        holder.startBtn.performClick()
        idle(Duration.ofSeconds(4))
        // The test expects a pause during the pattern to put the row back to Start/Skip, with the
        // count pad hidden.
        controller.pause()
        idle()
        assertEquals(View.VISIBLE, holder.mainLayout.visibility)
        assertEquals(View.GONE, holder.numLayout1.visibility)
    }

    @Test
    fun earphoneJackPassesOnPlugInThenUnplug() {
        openAt("EarphoneJackTest")
        row("EarphoneJackTest").startBtn.performClick()
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("EarphoneJackTest") as? EarjackTestFragment)
        // Plug in (state 1) and then unplug (state 0). Robolectric delivers both broadcasts as the
        // main looper idles.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        idle(Duration.ofSeconds(2))
        // On a pass, the jack screen is removed and the list is shown again.
        assertNull(activity.supportFragmentManager.findFragmentByTag("EarphoneJackTest"))
        assertResult("EarphoneJackTest", "PASS")
    }

    @Test
    fun earphoneJackFailsFromTheTimeoutWhenNeverUnplugged() {
        openAt("EarphoneJackTest")
        row("EarphoneJackTest").startBtn.performClick()
        // Only plugged in, so the test can end only through the timeout popup.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idle(Duration.ofSeconds(31))
        timeoutPopupButton(R.id.proceedd).performClick()
        assertResult("EarphoneJackTest", "FAIL")
    }

    private fun speak(words: String) {
        openAt("MicTest")
        row("MicTest").startBtn.performClick()
        idle()
        val screen = activity.supportFragmentManager.findFragmentByTag("MicTest") as MicroPhoneTestFragment
        // Starts listening; the shadow recognizer then hands back the given words as its only
        // result.
        screen.requireView().findViewById<Button>(R.id.camera_record_btn_new)!!.performClick()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        idle(Duration.ofSeconds(2))
    }

    @Test
    fun microphonePassesWhenMoreThanFourCharactersAreHeard() {
        // "hello phone" has 11 characters, counting the space, and is expected to pass; "hi" in
        // the next test has 2 and is expected to fail.
        speak("hello phone")
        assertResult("MicTest", "PASS")
    }

    @Test
    fun microphoneFailsOnAShortWord() {
        speak("hi")
        assertResult("MicTest", "FAIL")
    }

    /** A phone with telephony and a dialer that takes ACTION_CALL. */
    private fun installDialer() {
        // Turns on the telephony feature and adds an activity that resolves ACTION_CALL for tel:
        // URIs, so the call test has somewhere to dial.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Call")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            dialer, IntentFilter(Intent.ACTION_CALL).apply { addDataScheme("tel"); addCategory(Intent.CATEGORY_DEFAULT) }
        )
    }

    @Test
    fun callPassesWhenTheUserConfirmsTheEndedCall() {
        installDialer()
        startSession()
        val holder = row("CallTest")
        holder.startBtn.performClick()
        idle()
        // nextStartedActivity also removes the intent from the shadow's queue of started
        // activities.
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Off-hook followed by idle is a call that was placed and then ended; only after that does
        // the row show the pass/fail answer.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
        val answer = row("CallTest")
        assertEquals(View.VISIBLE, answer.answerLayout.visibility)
        answer.passBtn.performClick()
        assertResult("CallTest", "PASS")
    }

    @Test
    fun callTimeoutRetryDialsAgain() {
        installDialer()
        startSession()
        row("CallTest").startBtn.performClick()
        idle(Duration.ofSeconds(31))
        // Consumes the first dial, so the next read can only see the redial that Retry starts.
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
        timeoutPopupButton(R.id.btnOKe).performClick()
        idle()
        // With ?., a missing redial fails as an assertion rather than as a NullPointerException.
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun callFailsWithoutTelephony() {
        // Without FEATURE_TELEPHONY, the Start tap is expected to record FAIL at once, with no
        // dialer set up.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        startSession()
        row("CallTest").startBtn.performClick()
        assertResult("CallTest", "FAIL")
    }

    private fun pressKey(keyCode: Int) {
        // A down and an up event together make one full press, as a physical key sends them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun hardKeysPassWhenVolumeUpDownAndPowerArePressed() {
        openAt("HardKeysTest")
        row("HardKeysTest").startBtn.performClick()
        idle()
        pressKey(KeyEvent.KEYCODE_VOLUME_UP)
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN)
        // The power key is seen as the screen turning off, so a SCREEN_OFF broadcast completes the
        // three keys.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertResult("HardKeysTest", "PASS")
    }

    @Test
    fun hardKeysFailWhenThePowerKeyIsNeverPressed() {
        openAt("HardKeysTest")
        row("HardKeysTest").startBtn.performClick()
        idle()
        pressKey(KeyEvent.KEYCODE_VOLUME_UP)
        pressKey(KeyEvent.KEYCODE_VOLUME_DOWN)
        // Volume keys alone do not pass the test; it waits until the 31-second timeout.
        idle(Duration.ofSeconds(31))
        timeoutPopupButton(R.id.proceedd).performClick()
        assertResult("HardKeysTest", "FAIL")
    }

    @Test
    fun recreatingTheActivityDuringTheHardKeysTestReturnsHome() {
        openAt("HardKeysTest")
        row("HardKeysTest").startBtn.performClick()
        idle()
        // A night-mode or language change recreates the activity and its fragments.
        controller.recreate()
        idle()
        // The recreated activity is expected to land on home rather than to resume the hard keys
        // test.
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeScreenFragment)
    }

    @Test
    fun continueAfterTheLastTestOpensTheResultSummary() {
        openAt("WirelessChargingTest")
        // Skipping the last row ends the list, which then shows the completion panel and its
        // Continue button.
        row("WirelessChargingTest").skipBtn.performClick()
        idle()
        val panel = list().requireView().findViewById<View>(R.id.manualTestComplete)!!
        assertEquals(View.VISIBLE, panel.visibility)
        list().requireView().findViewById<Button>(R.id.continueBtn)!!.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ResultSummeryFragment)
    }
}
