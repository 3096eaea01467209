/*
 * Runs a timed manual check of the front or rear camera, which passes either when a cloud image
 * labeler recognises a face or a hand, or when a lit snapshot is bright enough. onCreate registers
 * the camera permission launcher, creates the blink handler and starts a 30-second CountDownTimer.
 * onCreateView then requests the permission, opens the CameraView and installs a frame processor.
 * About every 500 ms that processor converts a YUV byte frame to a rotated bitmap and queues it
 * for labelling. Labels add up across frames in detectedObjects until three names from the
 * matching list are seen. The timer also triggers a torch or full-brightness snapshot at 10
 * seconds left, and retries at 5 seconds if the snapshot was dark; at zero it ends the test as
 * TIMEOUT. The isResultProcessed flag is shared by passResult, the quit dialog and the back
 * dialog.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.camera2.CameraDevice
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler
import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.logging.TestLog
import com.norvabex.nativediagnostic.models.diagnostics.TestAnalysis
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

class CameraPictureTestFragment : BaseFragment(), TestCallBack {
    val TAG = "CameraPictureTestFragment"
    private var testCallBack: TestCallBack? = null
    var mCurrentTest : String? = null
    /**
     * passResult ends the test only while this is false. The quit dialog and the back dialog both
     * set it, so a detection PASS that arrives afterwards only changes the overlay.
     */
    private var isResultProcessed = false
    /**
     * Tracks whether this fragment has opened the camera. onPause and onStop clear it when they
     * close the camera, and onResume reopens the camera only when it is false.
     */
    private var isCameraStarted = false
    private var capturePictureBtn: Button?=null
    private var recordVideoButton: Button?=null
    var timer: TextView?=null
    lateinit var timertext: TextView
    lateinit var cameraView: CameraView
    lateinit var btn_cancel: TextView
    lateinit var preview : FrameLayout
    lateinit var backgroundImage : ImageView
    private var continuousWarning: Handler? = null
    private var countDownTimer: CountDownTimer? = null
    private var previewView: PreviewView? = null
    private var testStopped=false
    private var cameraExecutor: ExecutorService? = null
    private var accessDenied= false
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var enableFaceDetection = false
    /**
     * Set by saveImageToFile when the first snapshot is too dark. The timer reads it to allow
     * exactly one more capture in the last 5 seconds, then clears it.
     */
    var checkSecondTime=false
    var isClicked: Boolean? = null
    /**
     * Starts at 0, so the first frame always passes the 500 ms throttle, because the wall-clock
     * time is far larger than PROCESS_INTERVAL_MILLIS.
     */
    private var lastProcessedFrameTime: Long = 0

    protected var cameraDevice: CameraDevice? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.camera_test_activity, container, false)
        // The launcher is registered in onCreate, which the fragment lifecycle runs before
        // onCreateView, so the !! holds here. The result arrives asynchronously through the
        // callback registered there.
        requestPermissionLauncher!!.launch(arrayOf("android.permission.CAMERA"))
        timertext = rootView.findViewById(R.id.Record_text)
        testStopped=false
        capturePictureBtn=rootView.findViewById(R.id.camera_capture_btn)
        recordVideoButton=rootView.findViewById(R.id.camera_record_btn)
        recordVideoButton!!.setVisibility(View.GONE)
        capturePictureBtn!!.setVisibility(View.GONE)
        backgroundImage = rootView.findViewById(R.id.CameraPictureLayout)
        timer=rootView.findViewById(R.id.timer_text_camera)
        btn_cancel=rootView.findViewById(R.id.btn_mCancel)
        accessDenied=false
        isClicked=false
        cameraView=rootView.findViewById(R.id.previewView)
        rootView.findViewById<TextView>(R.id.timer_btn).setVisibility(View.GONE)
        capturePictureBtn!!.setVisibility(View.GONE)
        // The camera is opened only if it is not open already. Marking it started straight away
        // keeps the first onResume from opening it a second time.
        if(cameraView.isOpened){}
        else{
            cameraView.open()
        }
        isCameraStarted=true
        btn_cancel.setOnClickListener(View.OnClickListener {
            // The cancel button ends the test as FAIL through manualTest.updateTestResult rather
            // than endTest. Before that it stops the timer and the camera, so neither a timeout
            // nor a new frame can report again.
            showQuitDialog(currentActivity) { mStatus ->
                // A PASS that arrived while the dialog was open stands. Set once the user quits so
                // that a pending detection PASS cannot end the test as well.
                if (isResultProcessed) return@showQuitDialog
                isResultProcessed=true
                mCurrentTest?.let {
                    stopTimer()
                    cameraView.clearCameraListeners()
                    cameraView.close() // Stop the camera session

                    manualTest!!.updateTestResult(it, "FAIL", false)
            } }
        })
        testAnalysis= TestAnalysis._getInstance()
        // The listener is added after open() is requested, but the camera opens asynchronously, so
        // onCameraOpened can still run this code once the session is ready.
        cameraView.addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                super.onCameraOpened(options)
                // A fresh labeler is taken on every open because onCameraClosed closes the current
                // one; without this, a camera reopened in onResume would label with a closed
                // instance.
                labeler = FirebaseVision.getInstance().getCloudImageLabeler()
                // The facing and the overlay are chosen by whether the test name contains
                // "RearCameraPictureTest" or "FrontCameraPictureTest". The background change is
                // pushed to the UI thread with runOnUiThread.
                if (mCurrentTest != null && mCurrentTest!!.contains("RearCameraPictureTest")) {
                    cameraView.setFacing(Facing.BACK)
                    currentActivity.runOnUiThread { backgroundImage.setBackground(currentActivity.getDrawable(R.drawable.hand_overlay)) }
                } else if (mCurrentTest != null && mCurrentTest!!.contains("FrontCameraPictureTest")) {
                    cameraView.setFacing(Facing.FRONT)
                    currentActivity.runOnUiThread { backgroundImage.setBackground(currentActivity.getDrawable(R.drawable.face_overlay)) }
                }

                // The frame processor drops every frame that arrives within
                // PROCESS_INTERVAL_MILLIS of the last one it handled. For example, with frames at
                // t, t+200 and t+520 ms, only t and t+520 are converted and labelled.
                cameraView.addFrameProcessor { frame ->
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastProcessedFrameTime >= PROCESS_INTERVAL_MILLIS) {
                        lastProcessedFrameTime = currentTime
                        DLog.d(TAG,"processing")
                        TestLog.d("processing frame")
                        try {
                            // Only frames that carry their data as a ByteArray are handled. Frames
                            // with any other data class fall into the empty else branch and are
                            // ignored.
                            when (frame.dataClass) {
                                ByteArray::class.java -> {
                                    val yuv = frame.getData<ByteArray>()
                                    val size = frame.size
                                    val width = size.width
                                    val height = size.height

                                    var croppedImageWidth: Int = width
                                    var croppedImageHeight: Int = height
                                    val frameBitmap = Bitmap.createBitmap(
                                        convertYUV420888ToARGB8888(yuv, width, height),
                                        croppedImageWidth,
                                        croppedImageHeight,
                                        Bitmap.Config.ARGB_8888
                                    )
                                    var originalBitmap = frameBitmap
                                    // The frame is rotated by getRotationToView degrees, so the
                                    // labeler sees the image upright as it appears in the preview.
                                    // With a rotation of 0 the bitmap is used unchanged.
                                    val rotation: Int = frame.getRotationToView()
                                    if (rotation != 0) {
                                        val matrix = Matrix()
                                        matrix.postRotate(rotation.toFloat())
                                        originalBitmap = Bitmap.createBitmap(
                                            originalBitmap,
                                            0,
                                            0,
                                            croppedImageWidth,
                                            croppedImageHeight,
                                            matrix,
                                            true
                                        )
                                    }

                                    // Detection here needs the test name to equal
                                    // "FrontCameraPictureTest" or "RearCameraPictureTest",
                                    // ignoring case. It sends FACE or HAND as the target, with the
                                    // current count.
                                    if(mCurrentTest.equals("FrontCameraPictureTest",true)){
                                        if(shouldProcessFrames) {
                                            detectObjectInBackground(
                                                originalBitmap,
                                                "FACE",
                                                count
                                            )
                                        }
                                    }
                                    else if(mCurrentTest.equals("RearCameraPictureTest",true)) {
                                        if (shouldProcessFrames) {
                                            detectObjectInBackground(
                                                originalBitmap,
                                                "HAND",
                                                count
                                            )
                                        }
                                    }
                                }

                                else -> {}
                            }
                        } catch (e: Exception) {
                            DLog.e("Camera_Test", e)
                            TestLog.d("Camera_Test"+e.message)
                        }
                    }
                }
            }

            // Closes the labeler whenever the camera session closes. That includes onPause and
            // onStop, and onCameraOpened replaces the labeler on the next open.
            override fun onCameraClosed() {
                super.onCameraClosed()
                try {
                    labeler.close()
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }

        })
        return rootView
    }

    /**
     * Each run makes the warning text white, sets "Capturing hold still...." and flips its
     * visibility, so the text blinks for as long as the runnable keeps reposting.
     */
    private val blinkRunnable: Runnable = object : Runnable {
        override fun run() {
            timertext.setTextColor(currentActivity.getResources().getColor(R.color.whiteDiag))
            toggleVisibility("Capturing hold still....")
            // Reposts itself every 500 ms and flips visibility each time, so the text blinks with
            // a 1-second period. It stops only through stopBlinking, which runs on PASS and on
            // destroy.
            continuousWarning!!.postDelayed(this, 500)
        }
    }

    /**
     * The base fragment handles the end first, then the result is forwarded to the callback taken
     * from the session view model in onCreate, which must be non-null by then.
     */
    override fun onTestEnd(testName: String?, result: TestResultDiag?) {
        super<BaseFragment>.onTestEnd(testName, result)
        testCallBack!!.onTestEnd(testName,result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (currentActivity as MainActivity).hideActionBar()
        // The test name read here from the "test_name" argument decides the facing, the overlay,
        // the detection target and the torch-or-brightness choice everywhere else.
        testCallBack = sessionViewModel!!.testCallBack.value
        mCurrentTest = arguments?.getString("test_name")
        // The permission callback ends the test as ACCESS_DENIED with code 26 on the first denied
        // entry. The break stops further denied entries from ending it again.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionResults: Map<String, Boolean> ->
            for ((key, value) in permissionResults) {
                if (!value) {
                    // Permission denied, handle accordingly
                    accessDenied = true
                    endTest(this, "ACCESS_DENIED", 26, mCurrentTest!!)
                    break
                }
            }
        }
        // A Handler created with no looper argument binds to the current thread's looper, here the
        // main thread, so blinkRunnable touches views on the UI thread.
        continuousWarning = Handler()
        // The timer and the blinking start in onCreate, before the view exists. The first onTick
        // comes about a second later, after onCreateView has usually assigned timer and timertext.
        startTimer()
        startBlinking()
    }

    override fun handleBackPress() {
        if (isCustomDialogSDKInitialized()) {
            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }
        // Any dialog already showing is dismissed first, so each back press leaves exactly one
        // confirmation dialog on screen.
        customDialogSDK = CustomDialogSDK(
            currentActivity,
            getString(R.string.alert),
            getString(R.string.test_back),
            false, false
        )
        customDialogSDK.setYesButtonClickListener {
            customDialogSDK.dismiss()
            // The flag is set before the camera closes, so a labeler result still in flight
            // reaches passResult and changes only the overlay. The test itself then ends as FAIL
            // with code 1.
            isResultProcessed = true
            stopTimer()
            cameraView.clearCameraListeners()
            cameraView.close() // Stop the camera session
            endTest(this@CameraPictureTestFragment, "FAIL",
                1,
                mCurrentTest!!
            )
        }
        customDialogSDK.setNoButtonClickListener {
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }

    /**
     * Posting with a delay of 0 runs blinkRunnable on the next turn of the main looper, and from
     * then on it reposts itself.
     */
    private fun startBlinking() {
        continuousWarning!!.postDelayed(blinkRunnable, 0)
    }

    /**
     * Removing the callback cancels any pending repost, which ends the 500 ms self-rescheduling
     * loop.
     */
    private fun stopBlinking() {
        continuousWarning!!.removeCallbacks(blinkRunnable)
    }

    /**
     * The message is written on every toggle, so the text is always current while it flips between
     * VISIBLE and INVISIBLE.
     */
    private fun toggleVisibility(uiMessage: String){
        timertext.setText(uiMessage)
        if(timertext.visibility==View.VISIBLE){
            timertext.visibility=View.INVISIBLE
        }else{
            timertext.visibility=View.VISIBLE
        }
    }

    /**
     * TORCH keeps the flash lit continuously rather than firing once, so the snapshot taken right
     * after this is lit. onPictureTaken switches it back off.
     */
    private fun turnOnFlashLight() {
        if (cameraView != null) {
            // Turn on the flash
            cameraView.setFlash(Flash.TORCH)
        } else {
            DLog.d(TAG, "flash is null")
        }
    }

    private fun turnOffFlashLight() {
        if (cameraView != null) {
            // Turn off the flash
            cameraView.setFlash(Flash.OFF)
        } else {
            DLog.d(TAG, "flash is null")
        }
    }


    /**
     * Assumes width*height Y bytes followed by interleaved V and U pairs at quarter resolution,
     * so the array must hold at least width*height*3/2 bytes. For 640x480, frameSize is 307200
     * and the VU pairs start at 307200.
     */
    private fun convertYUV420888ToARGB8888(
        yuv420888: ByteArray,
        width: Int,
        height: Int
    ): IntArray {
        // One output pixel is produced per Y sample. yp walks the output row by row, so yp equals
        // j*width+i at each step.
        val frameSize = width * height
        val argb8888 = IntArray(frameSize)
        var j = 0
        var yp = 0
        while (j < height) {
            // Each 2x2 block of pixels shares one chroma sample. For width 640 and row j=3, the
            // offset is (3 shr 1) * 320 = 320 VU pairs into the chroma area.
            val uvRowOffset = (j shr 1) * (width shr 1)
            var i = 0
            while (i < width) {
                var y = (yuv420888[j * width + i].toInt() and 0xff)
                val uvColumn = i shr 1
                // Within each chroma pair the V byte comes first and the U byte second. Both bytes
                // are masked with 0xff so values from 128 to 255 stay positive instead of becoming
                // negative.
                var u = (yuv420888[frameSize + 2 * (uvRowOffset + uvColumn) + 1].toInt() and 0xff)
                var v = (yuv420888[frameSize + 2 * (uvRowOffset + uvColumn)].toInt() and 0xff)

                // YUV byte to RGB int
                y = if (y < 16) 16 else y
                u -= 128
                v -= 128
                // Worked example: Y=16 and U=V=128 give yScaled=18.624 and a chroma offset of 0.
                // R, G and B all become 18, and the pixel is 0xFF121212. Large values such as
                // Y=235 overflow to about 273 before being clamped to 255.
                val yScaled = y * 1.164
                var r = (yScaled + v * 1.596).toInt()
                var g = (yScaled - 0.813 * v - u * 0.391).toInt()
                var b = (yScaled + 2.018 * u).toInt()
                r = if (r < 0) 0 else if (r > 255) 255 else r
                g = if (g < 0) 0 else if (g > 255) 255 else g
                b = if (b < 0) 0 else if (b > 255) 255 else b
                // -0x1000000 is the Int form of 0xFF000000, a fully opaque alpha. Red, green and
                // blue are then packed into bits 16 to 23, 8 to 15 and 0 to 7.
                argb8888[yp] = -0x1000000 or (r shl 16) or (g shl 8) or b
                i++
                yp++
            }
            j++
        }
        return argb8888
    }

    // Firebase Vision API Integration
    private var processingThread: Thread? = null

    /**
     * These are the labeler texts that count toward a FACE pass. Matching is exact and
     * case-sensitive against each returned label text.
     */
    private val faceObjectsList: ArrayList<String> = arrayListOf("Head",
        "Cheek",
        "Eyebrow",
        "Mouth",
        "Neck",
        "Jaw",
        "Facial hair")

    /**
     * These are the label texts counted toward a HAND pass, matched in the same exact way.
     */
    private val handObjectsList: ArrayList<String> = arrayListOf("Hand",
        "Finger",
        "Gesture",
        "Thumb",
        "Nail",
        "Wrist")

    /**
     * The list is never cleared, so labels add up across every processed frame. For example,
     * "Hand" and "Finger" from one frame plus "Wrist" from a later frame reach three matches.
     */
    private val detectedObjects = ArrayList<String>()
    /**
     * The labeler is created when the fragment is constructed, and onCameraOpened replaces it. It
     * is closed on camera close, on PASS, on cancel, in stopTest and in onDestroy.
     */
    var labeler: FirebaseVisionImageLabeler = FirebaseVision.getInstance().getCloudImageLabeler()


    /**
     * Both builders hold comma-separated, duplicate-free summaries that detectObject copies into
     * testAnalysis after each labelled frame.
     */
    var identifiedItemsBuilder : StringBuilder? = StringBuilder()
    var matchedItemsBuilder : StringBuilder? = StringBuilder()

    /**
     * Appends the feature only if the current text does not already contain it, with ", " between
     * entries. For example, "Hand" then "Finger" then "Hand" gives "Hand, Finger". The log line
     * shows the text as it was before the append.
     */
    fun setMatchedItemsBuilder(feature : String)
    {
        if (matchedItemsBuilder == null) {
            matchedItemsBuilder = StringBuilder()
        }
        val featureCount = matchedItemsBuilder.toString()
        if (!featureCount.contains(feature)) {
            if (matchedItemsBuilder!!.length > 0) {
                matchedItemsBuilder!!.append(", ")
            }
            matchedItemsBuilder!!.append(feature)

        }
        TestLog.d("Camera Test matched Features Count : "+featureCount)
    }

    /**
     * Works the same way as setMatchedItemsBuilder, but for every label returned. It logs only
     * when something new is added.
     */
    fun setIdentifiedItemsBuilder(feature : String)
    {
        if (identifiedItemsBuilder == null) {
            identifiedItemsBuilder = StringBuilder()
        }
        val featureCount = identifiedItemsBuilder.toString()
        if (!featureCount.contains(feature)) {
            if (identifiedItemsBuilder!!.length > 0) {
                identifiedItemsBuilder!!.append(", ")
            }
            identifiedItemsBuilder!!.append(feature)
            TestLog.d("Camera Test identified Features Count : "+featureCount)
        }
    }

    private fun detectObject(bitmap: Bitmap, target: String, count: Int) {
        Log.d("DetectObjects", "enter detectObject target $target")
        val image = FirebaseVisionImage.fromBitmap(bitmap)
        var method = ""
        // While enableFaceDetection is false, as it starts, each target is sent to the cloud
        // labeler under OBJECT_DETECT.
        if (enableFaceDetection) {
            if (target.equals("FACE", ignoreCase = true)) {
                method = "FACE"
            } else if (target.equals("HAND", ignoreCase = true)) {
                method = "OBJECT_DETECT"
            }
        } else {
            method = "OBJECT_DETECT"
        }
        if (method.equals("OBJECT_DETECT", ignoreCase = true)) {
            // processImage returns a Task, and the listeners run when the cloud call completes.
            // That happens after DetectObjectTask has returned, so the background task only starts
            // the request.
            labeler.processImage(image)
                .addOnSuccessListener { labels ->
                    TestLog.d("$target onSuccess Case ${labels.size}")
                    for (label in labels) {
                        val text = label.text
                        val entityId = label.entityId
                        val confidence = label.confidence
                        setIdentifiedItemsBuilder(text)
                        TestLog.d("$target onSuccess Case label $text")
                        detectedObjects.add(text)
                    }
                    // Matches are counted over the whole accumulated detectedObjects list, not
                    // just this frame's labels. Each list entry counts at most once, because the
                    // loop goes over the feature list.
                    if (target.equals("FACE", ignoreCase = true)) {
                        var matchCount = 0
                        for (feature in faceObjectsList) {
                            if (detectedObjects.contains(feature)) {
                                matchCount++
                                setMatchedItemsBuilder(feature)
                                TestLog.d("Matched Face Features Count $matchCount feature $feature")
                                DLog.d(
                                    "DetectObjects",
                                    "Matched Face Features Count $matchCount feature $feature"
                                )
                            }
                        }
                        // Three or more of the seven face features are needed. passResult sees
                        // PASS, and shouldProcessFrames=false stops any further tasks from being
                        // queued.
                        if (matchCount >= 3) {
                            testAnalysis!!.identifiedItems =identifiedItemsBuilder.toString()
                            testAnalysis!!.matchedItems = matchedItemsBuilder.toString()
                            passResult("PASS",0)
                            DLog.d(TAG, count.toString() + "PASS")
                            TestLog.d("FACE Detection" + count + "PASS")
                            shouldProcessFrames = false
                        } else {
                            // Below three matches the summaries are still saved and passResult
                            // gets FAIL. That only shows the fail overlay; frames keep being
                            // labelled until the timer or a pass ends the test.
                            testAnalysis!!.identifiedItems = identifiedItemsBuilder.toString()
                            testAnalysis!!.matchedItems = matchedItemsBuilder.toString()

                            passResult("FAIL",1)
                            DLog.d(TAG, count.toString() + "FAIL")
                            TestLog.d("FACE Detection" + count + "FAIL")
                            DLog.d("DetectObjects", "Face Features are less $matchCount")
                            TestLog.d("Face Features are less then 3 $matchCount Fail")
                        }
                    } else if (target.equals("HAND", ignoreCase = true)) {
                        var matchCount = 0
                        for (feature in handObjectsList) {
                            if (detectedObjects.contains(feature)) {
                                matchCount++
                                setMatchedItemsBuilder(feature)
                                Log.d(TAG, "Matched Hand Features Count $matchCount feature $feature")
                                TestLog.d("Matched Hand Features Count $matchCount feature $feature")
                            }
                        }
                        // A hand pass likewise needs at least three of the six hand features seen
                        // so far, and it stops new frames from being queued.
                        if (matchCount >= 3) {
                            DLog.d(TAG, count.toString() + "PASS")
                            TestLog.d("Hand Detection" + count + "PASS")
                            testAnalysis!!.identifiedItems = identifiedItemsBuilder.toString()
                            testAnalysis!!.matchedItems = matchedItemsBuilder.toString()

                            passResult("PASS",0)
                            shouldProcessFrames = false
                        } else {
                            // A short hand count only marks the overlay as failed; detection
                            // continues on later frames.
                            DLog.d(TAG, count.toString() + "FAIL")
                            TestLog.d("Hand Detection" + count + "FAIL")

                            testAnalysis!!.identifiedItems = identifiedItemsBuilder.toString()
                            testAnalysis!!.matchedItems = matchedItemsBuilder.toString()

                            passResult("FAIL",1)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.d("DetectObjects", "calling processNextFrames target $target exception $e")
                }
        }
    }

    /**
     * Holds only the most recently started task, so onDestroy can cancel that one.
     */
    private var detectObjectTask: DetectObjectTask? = null

    /**
     * This counts the detection tasks that have been started. detectObjectInBackground receives it
     * and writes back the incremented value.
     */
    var count = 0
    /**
     * Cleared on a detection PASS. The frame processor and detectObjectInBackground both check it
     * before queuing a bitmap.
     */
    var shouldProcessFrames = true

    /**
     * The parameters arrive in the order of execute(bitmap, target, count) and are cast back to
     * those types. AsyncTask.execute runs tasks on its default serial executor, one after another.
     */
    private inner class DetectObjectTask : AsyncTask<Any?, Void?, Void?>() {
        override fun doInBackground(vararg params: Any?): Void? {
            val bitmap = params[0] as Bitmap
            val target = params[1] as String
            val currentCount = params[2] as Int
            // A task cancelled before it starts skips labelling altogether.
            if (!isCancelled) {
                detectObject(bitmap, target,currentCount)
            }
            return null
        }

        /**
         * Cancelling the task closes the shared labeler, the same one the camera listener uses.
         */
        override fun onCancelled() {
            try {
                labeler.close()
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }


    }

    /**
     * A task is started only while the count is 40 or less and processing is still on. Starting
     * from 0, that allows 41 tasks; at 500 ms spacing that covers about 20 seconds of frames.
     */
    private fun detectObjectInBackground(bitmap: Bitmap, target: String, count: Int) {
        var currentCount: Int = count
        if (currentCount <= 40) {
            if(shouldProcessFrames) {
                detectObjectTask = DetectObjectTask()
                detectObjectTask?.execute(bitmap, target, currentCount)
                currentCount++ // Increment the count
            }
        }
        // The field is written back even when no task started, in which case it keeps the same
        // value.
        this.count=currentCount
        DLog.d(TAG,this.count.toString()+" "+currentCount)
    }



    /**
     * Called from the timer's onFinish before TIMEOUT is reported. It closes the camera session
     * and the labeler, so no further frame can be labelled.
     */
    internal fun stopTest() {
        if (cameraView != null) {
            // Stop the camera and close the session
            cameraView.close()

            try {
                labeler.close()
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }


    /**
     * Any test name that is not FrontCameraPictureTest, ignoring case, gets the hand overlay
     * variants. The views change inside runOnUiThread, so callers on any thread can use it.
     */
    fun resultUI(bool: Boolean) {
        currentActivity.runOnUiThread(Runnable {
            if (bool) {
                if (mCurrentTest.equals("FrontCameraPictureTest", ignoreCase = true)) {
                    backgroundImage!!.setBackground(currentActivity.getDrawable(R.drawable.face_overlay_pass))
                } else {
                    backgroundImage!!.setBackground(currentActivity.getDrawable(R.drawable.hand_overlay_pass))
                }
            } else {
                if (mCurrentTest.equals("FrontCameraPictureTest", ignoreCase = true)) {
                    backgroundImage!!.setBackground(currentActivity.getDrawable(R.drawable.face_overlay_fail))
                } else {
                    backgroundImage!!.setBackground(currentActivity.getDrawable(R.drawable.hand_overlay_fail))
                }
            }
        })
    }

    /**
     * Every call updates the overlay, but only a PASS while isResultProcessed is false ends the
     * test. A FAIL never ends it here.
     */
    fun passResult(result: String, resultCode: Int?) {
        // resultUI already switches to the UI thread itself, so this outer post only changes when
        // the update is queued.
        currentActivity.runOnUiThread(Runnable {
            resultUI(
                result.equals("PASS",true)
            )
        })
        DLog.d("Manual_camera_test",mCurrentTest)
       if(!isResultProcessed){
            if (result == "PASS") {
                stopBlinking()
                try {
                    labeler.close()
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
                isResultProcessed = true
                // The one-second delay leaves the pass overlay on screen before the test ends. The
                // flag is set first, so a second PASS during that second does not post another
                // end.
                Handler().postDelayed({ endTest(this, result, resultCode, mCurrentTest!!) }, 1000)
            }
        }
    }

    /**
     * Cleanup cancels detection, closes the labeler, stops the countdown and the blinking, and
     * detaches the camera listeners before the camera closes. That way no callback reaches this
     * fragment once it is gone.
     */
    override fun onDestroy() {
        DLog.d(TAG,"onDestroy Called Camera Picture Test Activity")
        TestLog.d("onDestroy Called Camera Picture Test Activity")
        // Only the latest task is cancelled, with interruption allowed; tasks still queued behind
        // it are not touched here.
        if (detectObjectTask != null ) {
            if(!detectObjectTask!!.isCancelled) {
                DLog.d(TAG, "onDestroy Called Camera Picture Test Activity Cancelled")
                TestLog.d("onDestroy Called Camera Picture Test Activity Cancelled")
                detectObjectTask!!.cancel(true)
            }
        }

        try {
            DLog.d(TAG, "onDestroy Called Camera Picture Test Activity labeler closed")
            labeler.close()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
        stopTimer()
        stopBlinking()
        cameraView.clearCameraListeners()
        cameraView.close()
        super.onDestroy()
    }

    /**
     * This is a no-op if the timer was never started. Cancelling stops future onTick and onFinish
     * calls, which is what keeps TIMEOUT from firing after a quit.
     */
    private fun stopTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

    private fun startTimer() {
        // The one-element arrays act as mutable flags that the anonymous CountDownTimer can
        // change. Each flag lets its capture fire only once.
        val warningEnabled = booleanArrayOf(true)
        val warningTime = 30000L - 20000 // Last 10 seconds of the 30-second timer
        val checkCondition = 30000L - 25000 // Last 5 seconds of the 30-second timer
        val checkOnce = booleanArrayOf(true)

        // The timer runs 30000 ms and ticks every 1000 ms. The first capture fires on the first
        // tick at or below 10000 ms left, and the second only on a tick at or below 5000 ms left
        // while checkSecondTime is true.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000

                // First capture attempt when there are 10 seconds left
                if (millisUntilFinished <= warningTime && warningEnabled[0]) {
                    warningEnabled[0] = false
                    handleLastTenSeconds()
                }

                // Second capture attempt in the last 5 seconds if the first image was too dark
                if (millisUntilFinished <= checkCondition && checkSecondTime && checkOnce[0]) {
                    handleLastTenSeconds()
                    checkSecondTime = false
                    checkOnce[0] = false
                }

                // The remaining time is shown as minutes:seconds. For example, 29400 ms left gives
                // seconds 29 and the text "00:29".
                val timeRemaining = String.format("%02d:%02d", seconds / 60, seconds % 60)
                timer!!.text = timeRemaining
            }

            // The camera is stopped before TIMEOUT (code 3) is reported, so a frame result
            // arriving late finds the labeler already closed.
            override fun onFinish() {
                stopTest()
                DLog.d("CountDown", "true")
                endTest(
                    this@CameraPictureTestFragment,
                    "TIMEOUT",
                    3,
                    mCurrentTest!!
                )
                timer!!.text = "00:00"
                isClicked = true
            }
        }
        (countDownTimer as CountDownTimer).start()
    }

    /**
     * The test name decides how the scene is lit: the rear test uses the torch, and the front test
     * raises window brightness to the maximum of 1. Either way a snapshot is then taken, and its
     * brightness is checked.
     */
    internal fun handleLastTenSeconds() {
        if (mCurrentTest!!.contains("RearCameraPictureTest")) {
            turnOnFlashLight()
            capturePhotoAndCheckLight()
        } else if (mCurrentTest!!.contains("FrontCameraPictureTest")) {
            // Increase screen brightness

            val layoutParams = currentActivity.getWindow().getAttributes()
            layoutParams.screenBrightness = 1f
            currentActivity.getWindow().setAttributes(layoutParams)
            capturePhotoAndCheckLight()
        }

    }

    /**
     * The snapshot is requested first and the listener is added right after. The picture arrives
     * asynchronously, so the listener is in place by the time onPictureTaken is delivered.
     */
    private fun capturePhotoAndCheckLight() {
        cameraView!!.takePictureSnapshot()
        // On its picture, this listener turns the torch off and hands brightness back to the
        // system setting before the image is checked, then removes itself.
        cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                // The removal is posted to the view's queue, so it takes effect after this
                // callback returns. Each snapshot listener therefore handles exactly one picture.
                cameraView.post { cameraView.removeCameraListener(this) }
                // Turn off flash and reset screen brightness
                turnOffFlashLight()
                val layoutParams = currentActivity.getWindow().getAttributes()
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                currentActivity.getWindow().setAttributes(layoutParams)

                // Save the image to a file
                val imageData = ByteBuffer.wrap(result.data)
                // Only the JPEG bytes are saved; the brightness check reads them back from the
                // file.
                saveImageToFile(imageData)
            }
        })
    }

    /**
     * Writes the snapshot to captured_images/captured_image.jpg in internal storage, replacing the
     * previous one. It passes the test when the image is bright enough, or else arms the second
     * attempt. An IOException is only printed, so it neither passes the test nor sets
     * checkSecondTime.
     */
    private fun saveImageToFile(imageData: ByteBuffer) {
        try {
            val outputDir = File(requireContext().filesDir, "captured_images")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            val outputFile = File(outputDir, "captured_image.jpg")
            val fos = FileOutputStream(outputFile)
            val bytes = ByteArray(imageData.remaining())
            imageData.get(bytes)
            fos.write(bytes)
            fos.close()

            val imagePath = outputFile.absolutePath
            // A bright image goes through the same passResult path as a detection pass, so it is
            // ignored once a result has been processed.
            if (isImageCorrect(imagePath)) {
                passResult("PASS",0)
            } else {
                // Retry logic or handle incorrect image scenario
                checkSecondTime = true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Each pixel's brightness is the integer mean of its red, green and blue values, summed in a
     * Long. The image passes only if the average is strictly above 30. For example, a 100x100
     * image of (30,30,30) pixels averages exactly 30 and fails.
     */
    private fun isImageCorrect(imagePath: String): Boolean {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val width = bitmap.width
        val height = bitmap.height
        var totalBrightness: Long = 0

        for (x in 0 until width) {
            for (y in 0 until height) {
                val pixel = bitmap.getPixel(x, y)

                // Extract RGB components and calculate brightness
                totalBrightness += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
            }
        }

        // Integer division truncates the average. The sum of width*height brightness values is
        // divided by the pixel count, which is at least 1 for any decoded image.
        val averageBrightness = totalBrightness / (width * height)
        val brightnessThreshold = 30

        return averageBrightness > brightnessThreshold

    }

    /**
     * Reopens the camera only if onPause or onStop closed it. When it reopens, onCameraOpened runs
     * again and restores the labeler and the facing.
     */
    override fun onResume() {
        super.onResume()
        testStopped = false
        if (!isCameraStarted) {
            cameraView.open()
            isCameraStarted = true
        }
    }

    /**
     * Closing the camera here fires onCameraClosed, which closes the labeler. Clearing
     * isCameraStarted lets onResume open the camera again.
     */
    override fun onPause() {
        super.onPause()
        if (!testStopped) {
            testStopped = true
        }
        // Close the camera only if it is open
        if (cameraView.isOpened) {
            cameraView.close()
            isCameraStarted = false
        }
    }

    /**
     * Repeats onPause's close for the case where the camera is still open when the fragment stops.
     * isOpened keeps it from closing twice.
     */
    override fun onStop() {
        super.onStop()
        if (!testStopped) {
            testStopped = true
        }
        // Close the camera only if it is open
        if (cameraView.isOpened) {
            cameraView.close()
            isCameraStarted = false
        }
    }

    companion object {

        // Define the processing interval in milliseconds (process every 500ms)
        private const val PROCESS_INTERVAL_MILLIS = 500L
    }
}
