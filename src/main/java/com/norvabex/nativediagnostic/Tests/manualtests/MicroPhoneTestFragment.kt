/*
 * Runs a manual microphone check: the user taps record, the platform speech recognizer listens,
 * and the test passes when the top transcription is longer than four characters and fails on
 * shorter text or a recognizer error. A countdown started in onCreate limits the attempt; when it
 * runs out, a timeout popup offers a retry through manualTest or a failure. Wired and Bluetooth
 * headsets are checked before recording and watched by a receiver registered in onResume and
 * removed in onPause; a connection fails the test through a warning dialog. The flags
 * isResultSubmitted, isPaused and isRecording, plus timeLeft, coordinate these paths so one result
 * is reported.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.norvabex.nativediagnostic.util.TestUtil
import java.util.Locale

@Suppress("DEPRECATION")
class MicroPhoneTestFragment : BaseFragment(), TestCallBack {
    companion object {
        private const val TAG = "MicroPhoneTestFragment"
    }
    lateinit var mButtonPlay: Button
    lateinit var recordPlayText: TextView
    lateinit var test_title: TextView
    lateinit var testTimer: TextView
    var mCurrentTest: String? = null
    private var isRecording = false
    private lateinit var warningDialog: CustomDialogSDK
    /**
     * Set once a result is sent from the error, back-press or detach paths, so later recognizer
     * callbacks do not report a second result.
     */
    internal var isResultSubmitted = false
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Set by the permission callback when any requested permission is refused; the record button
     * then ignores taps.
     */
    private var accessDenied = false
    /**
     * Set by pauseTimer so onResume knows to restart the countdown from timeLeft.
     */
    private var isPaused = false
    private val ToastHandler = Handler()
    private var headsetplugged = false
    /**
     * Tracks registration so the receiver is registered once per resume and unregistered only when
     * registered, since unregistering an unknown receiver throws.
     */
    private var isReceiverRegistered = false
    private var mButtonRecord: Button? = null
    lateinit var speechRecognizer: SpeechRecognizer
    private var countDownTimer: CountDownTimer? = null
    /**
     * Remaining milliseconds, refreshed on each tick so a paused countdown can resume where it
     * stopped.
     */
    internal var timeLeft: Long = testDuration
    internal var testCallBack: TestCallBack? = null
    var tipsContainer : LinearLayout? = null
    /**
     * Reschedules itself every 500 ms for as long as it stays posted; only stopBlinking removes
     * it.
     */
    private val blinkRunnable = object : Runnable {
        override fun run() {
            if (isRecording) toggleVisibility(resources.getString(R.string.recording))
            else toggleVisibility(resources.getString(R.string.record_toast))
            ToastHandler.postDelayed(this, 500)
        }
    }

    /**
     * Reacts to wired plug events and Bluetooth link events while the fragment is resumed, turning
     * a newly connected headset into a failed result.
     */
    var headsetPlugReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Every broadcast stops the blink loop, including the disconnect and unplug events
            // that otherwise change nothing.
            stopBlinking()
            if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                DLog.e(TAG, "Receiver still working12")
                // If a warning is already on screen, the event is dropped so repeated broadcasts
                // do not stack dialogs.
                if (this@MicroPhoneTestFragment::warningDialog.isInitialized){
                    if(warningDialog.isShowing)return
                }
                warningDialog = CustomDialogSDK(
                    requireContext(),
                    "Warning!!",
                    "Test failed: Bluetooth Headset plugged in.",
                    true,
                    false
                )
                warningDialog.show()
                // Listening and the countdown stop before the user confirms, so no pass or timeout
                // can race the failure.
                stopListening()
                stopTimer()
                headsetplugged = true

                warningDialog.setOkayButtonClickListener(View.OnClickListener {
                    warningDialog.dismiss()
                    stopTimer()
                    // The failure is reported with code 1, the same code the other failure paths
                    // use.
                    endTest(
                        this@MicroPhoneTestFragment,
                        "FAIL",
                        1,
                        mCurrentTest!!
                    )
                })

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
            }
            if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                // The platform sends state 1 for plugged and 0 for unplugged; a missing extra
                // defaults to 0 and is ignored.
                if (intent.getIntExtra("state", 0) == 1) {
                    if (this@MicroPhoneTestFragment::warningDialog.isInitialized){
                        if(warningDialog.isShowing)return

                    }
                    DLog.e(TAG, "Receiver still working11")

                    warningDialog = CustomDialogSDK(
                        requireContext(),
                        "Warning!!",
                        "Test failed: Headset plugged in.",
                        true,
                        false
                    )
                    warningDialog.show()
                    stopTimer()
                    headsetplugged = true
                    stopListening()
                    warningDialog.setOkayButtonClickListener(View.OnClickListener {
                        warningDialog.dismiss()
                        stopTimer()
                        endTest(
                            this@MicroPhoneTestFragment,
                            "FAIL",
                            1,
                            mCurrentTest!!
                        )
                    })
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_record_play, container, false)
        mButtonRecord =
            view.findViewById<View>(R.id.camera_record_btn_new) as Button
        mButtonPlay =
            view.findViewById<View>(R.id.camera_play_btn_new) as Button
        test_title = view.findViewById<TextView>(R.id.current_test_view)
        recordPlayText =
            view.findViewById<TextView>(R.id.record_play_text)
        mButtonRecord!!.visibility = View.VISIBLE
        mButtonPlay.visibility = View.GONE
        testTimer = view.findViewById<TextView>(R.id.timer_microphone)
        test_title.text =
            mCurrentTest?.let { TestUtil.getTestName(it) }


        // Relies on onCreate having registered the launcher first; the result callback there ends
        // the test if RECORD_AUDIO is refused.
        requestPermissionLauncher!!.launch(arrayOf(Manifest.permission.RECORD_AUDIO))

        mButtonRecord!!.setOnClickListener (object  : View.OnClickListener {


            override fun onClick(v: View) {

                // Blocks recording while any headset is attached, since the recognizer would then
                // hear the headset microphone instead of the device one.
                if(isHeadsetPluggedIn()){
                    CustomDialogSDK(requireActivity(), "Warning!!", "Please unplug your earphones or disconnect your bluetooth to perform the test", true, false).show()
                    return
                }

                // A tap while recording only stops the blink loop and hides the button; the
                // recognizer keeps running until it delivers a result or error.
                if (isRecording){
                    stopBlinking()
                    mButtonRecord!!.background = resources.getDrawable(R.drawable.button_camera_selector)
                    mButtonRecord!!.visibility = View.GONE

                }else{
                    if (!accessDenied&& permissionStatusCheck(mCurrentTest!!)) {
                        // The comparison ignores case and is null-tolerant, so "mictest" matches
                        // and a null test name falls through to the toast.
                        if (mCurrentTest.equals("MicTest", true)){
                            DLog.d(TAG,"calling performMicrophoneTest mCurrentTest $mCurrentTest micNumber 1")
                            performMicrophoneTest(this@MicroPhoneTestFragment)
                        }else if (mCurrentTest.equals("Mic2Test", true)) {
                            DLog.d(TAG,"calling performMicrophoneTest mCurrentTest $mCurrentTest micNumber 2")
                            performMicrophoneTest(this@MicroPhoneTestFragment)

                        }else{
                            DLog.d(TAG,"calling performMicrophoneTest mCurrentTest $mCurrentTest")
                            Toast.makeText(activity, "Not Valid Mic Test", Toast.LENGTH_LONG).show()
                        }
                        // Disabling the button for 2000 ms keeps rapid double taps from creating a
                        // second recognizer.
                        mButtonRecord!!.isEnabled = false
                        Handler().postDelayed({
                            mButtonRecord!!.isEnabled = true
                        }, 2000)
                        mButtonRecord!!.background = resources.getDrawable(R.drawable.button_camera_click)
                        isRecording = true
                    }
                }

            }
        })
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as MainActivity).hideAssistant()
        (activity as MainActivity).hideInfo()
        // Takes the callback from the session view model; onTestEnd forwards to it and would throw
        // if it were absent.
        testCallBack = sessionViewModel!!.testCallBack.value
        if (arguments != null) {
            mCurrentTest = requireArguments().getString("test_name")
        }
        startBlinking()
        // Must be registered here, before the fragment is started, because onCreateView launches
        // it immediately.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { isGranted ->
            for (itemBool in isGranted.values) {
                // The first refused permission ends the test with code 26 and stops checking the
                // rest.
                if (!itemBool) {
                    accessDenied = true
                    stopTimer()
                    endTest(this@MicroPhoneTestFragment,"ACCESS_DENIED",26,mCurrentTest!!)
                    break
                }
            }
        }
        // The countdown begins when the fragment is created, not when recording starts, so time
        // spent before tapping counts.
        startTimer(timeLeft)
        accessDenied = false
    }

    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<BaseFragment>.onTestEnd(testName, result)
       // Results reach the session through both the base fragment and the stored callback, in that
       // order.
       testCallBack!!.onTestEnd(testName, result)

    }

    private fun toggleVisibility(toggle: String) {}

    private fun startBlinking() {
        ToastHandler.postDelayed(blinkRunnable, 0)
    }

    private fun stopBlinking() {
        ToastHandler.removeCallbacks(blinkRunnable)
    }

    private fun registerReciever() {
        // IntentFilter combines the wired plug action with both Bluetooth link actions so a single
        // receiver handles all three.
        if (!isReceiverRegistered) {
            val headsetPlugFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            headsetPlugFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            headsetPlugFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            requireActivity().registerReceiver(headsetPlugReceiver, headsetPlugFilter)
            isReceiverRegistered = true
        }
    }

    fun performMicrophoneTest(testCallBack: TestCallBack?) {
        // A new recognizer is created on each call and stored in the field so stopListening and
        // onDestroy can reach it.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity)
        startListening(speechRecognizer)
        val message = Message()
        val bundle = Bundle()
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(bundle: Bundle) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(bytes: ByteArray) {}
             override fun onEndOfSpeech() {
            }

            override fun onError(errno: Int) {
                // Only the first error is reported; the flag is set before endTest so a later
                // error or result is ignored.
                if (testCallBack != null && !isResultSubmitted) {
                    stopTimer()
                    DLog.e(TAG,"MIcrophone Error");
                    isResultSubmitted = true
                    endTest(testCallBack,  "FAIL",1,mCurrentTest!!)
                }
            }

            override fun onResults(results: Bundle) {
                if (isResultSubmitted) return
                // The recognizer returns hypotheses ordered by confidence, so index 0 is the best
                // guess.
                val resultArrayList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (resultArrayList != null && !resultArrayList.isEmpty()) {
                    val eachWord = resultArrayList[0].lowercase(Locale.getDefault())
                    TestLog.d("MicroPhoneTestRecognised Words" + eachWord + "Length" + eachWord.length)
                    DLog.d("MicroPhoneTest", eachWord)
                    // For example "hello" has length 5 and passes, while "test" has length 4 and
                    // fails; the text is stored in TestAnalysis either way.
                    if (eachWord.length > 4) {
                        TestAnalysis.getInstance()!!.matchedItems = eachWord
                        message.data = bundle
                        if (testCallBack != null) {
                            stopTimer()
                            endTest(testCallBack, "PASS",0,mCurrentTest!!)
                        }
                    } else {
                        message.what = 1
                        TestAnalysis.getInstance()!!
                            .matchedItems = "Word length is less then 4: " + eachWord.length + " " + eachWord
                        if (testCallBack != null) {
                            stopTimer()
                            endTest(testCallBack,  "FAIL",1,mCurrentTest!!)
                        }
                    }
                } else {
                    // An empty result ends nothing and the countdown keeps running, so the attempt
                    // ends by timeout, back press or a later callback.
                    TestLog.d("MicroPhoneTestArray List of words came empty")
                    TestAnalysis.getInstance()!!.matchedItems = "Nothing identified"
                }
            }

            override fun onPartialResults(bundle: Bundle) {
            }

            override fun onEvent(i: Int, bundle: Bundle) {
            }
        })
    }

    private fun startListening(speechRecognizer: SpeechRecognizer) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Free-form model with a 3000 ms silence hint, so short pauses are less likely to cut the
        // utterance off, and an en-IN language tag.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale("en", "IN").toLanguageTag())
        speechRecognizer.startListening(intent)
    }

    fun stopListening(){
        // The recognizer exists only after the first record tap, so back press and the receiver
        // may call this before it is set.
        if (this::speechRecognizer.isInitialized){
            speechRecognizer.stopListening()

        }
    }

    private fun unregisterReciever() {
        // isReceiverRegistered is cleared even when nothing was registered, keeping the flag
        // consistent with the receiver's actual state.
        if (headsetPlugReceiver != null) {
            if (isReceiverRegistered) {
                DLog.e(TAG, "Receiver unregistered")
                requireActivity().unregisterReceiver(headsetPlugReceiver)
            }
            isReceiverRegistered = false
        }
    }

    private fun pauseTimer() {
        isPaused = true
        // Cancels without nulling countDownTimer; the non-null reference is what lets onResume
        // tell a paused countdown from a stopped one.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

   private fun isHeadsetPluggedIn(): Boolean {
       val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
       // getDefaultAdapter returns null on devices without Bluetooth, in which case only the wired
       // check decides.
       val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
       return audioManager.isWiredHeadsetOn || (bluetoothAdapter != null &&
               bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
   }

    override fun handleBackPress() {

        // Any dialog already on screen is closed first so the confirmation replaces it rather than
        // stacking on it.
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }

        customDialogSDK = (CustomDialogSDK(
            requireActivity(),
            getString(R.string.alert),
            getString(R.string.test_back),
            false,
            false
        ))
        // Confirming leaves the test as failed, stopping the countdown and recognizer first; the
        // flag makes repeated confirmations report once.
        customDialogSDK.setYesButtonClickListener { v: View? ->
            customDialogSDK.dismiss()
            stopTimer()
            stopListening()
            if (!isResultSubmitted) {
                isResultSubmitted = true
                endTest(
                    this@MicroPhoneTestFragment,  "FAIL",1,mCurrentTest!!
                )

            }
           }
        customDialogSDK.setNoButtonClickListener { v: View? -> customDialogSDK.dismiss() }
        customDialogSDK.show()
    }

    fun startTimer(duration: Long) {

        // Ticks every second; for example 75000 ms left gives 75 seconds, shown as 01:15.
        countDownTimer = object : CountDownTimer(duration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                timeLeft = millisUntilFinished
                testTimer.text = String.format(
                    "%02d:%02d",
                    seconds / 60,
                    seconds % 60
                )
            }

            override fun onFinish() {
                // stopTimer nulls the reference, so a later onResume does not restart a finished
                // countdown.
                stopTimer()
                testTimer!!.text = "00:00"
                val handler = Handler()
                // The popup is delayed 500 ms and shown only while the fragment is still attached,
                // since requireActivity would throw otherwise.
                handler.postDelayed({
                    if (isAdded) {
                        DLog.e(TAG, "MICROPHONE!!")
                        // The first handler retries the test through manualTest with the same name
                        // and callback; the second records a failure with code 1.
                        customDialogSDK = (showTimeOutPopup(
                            mCurrentTest!!,
                            requireActivity(),
                            { v ->
                                manualTest!!.performTest(
                                    mCurrentTest!!, testCallBack!!, sessionViewModel!!
                                )
                            }
                        ) { v ->
                            endTest(this@MicroPhoneTestFragment,  "FAIL",1,mCurrentTest!!)

                        })
                        customDialogSDK.show()
                    }
                }, 500)
            }
        }.start()
    }

    internal fun stopTimer() {
        // Stopping the timer also stops blinking, so every result path that calls this ends the
        // blink loop too.
        stopBlinking()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPaused) {
            isPaused = false
            // Only a paused countdown that was not stopped restarts, using the remaining time
            // saved by onTick.
            if (countDownTimer != null) startTimer(timeLeft)
        }
        registerReciever()
        if (this::testTimer.isInitialized) {
            // A timer showing 00:00 means the countdown ended, possibly while the popup could not
            // be shown; if it is not on screen now, it is rebuilt.
            if (testTimer.text.toString().contains("00:00")) {
                if (isCustomDialogSDKInitialized() && !customDialogSDK.isShowing && isAdded) {
                    DLog.e(TAG, "MICROPHONE!")
                    customDialogSDK = (showTimeOutPopup(
                        mCurrentTest!!,
                        requireActivity(),
                        { v ->
                            manualTest!!.performTest(
                                mCurrentTest!!, testCallBack!!, sessionViewModel!!
                            )
                        }
                    ) { v ->
                        endTest(this@MicroPhoneTestFragment,  "FAIL",1,mCurrentTest!!)
                    })
                    customDialogSDK.show()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The countdown pauses and headset monitoring stops whenever the fragment leaves the
        // foreground.
        pauseTimer()
        unregisterReciever()
    }

    override fun onDetach() {
        super.onDetach()
        // Open dialogs are closed so they do not outlive the fragment's host.
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }
        if (this::warningDialog.isInitialized) {
            if (warningDialog.isShowing) {
                DLog.e(TAG, "Receiver still working1w")
                warningDialog.dismiss()
            }
        }
        // Marks the result as submitted so recognizer callbacks arriving after detach report
        // nothing.
        isResultSubmitted = true

    }

    override fun onDestroy() {
        super.onDestroy()
        stopBlinking()
        stopTimer()
        // Destroying the recognizer releases its connection to the recognition service; it is
        // skipped when recording never started.
        if (this::speechRecognizer.isInitialized) {
            speechRecognizer.destroy()
        }
    }
}
