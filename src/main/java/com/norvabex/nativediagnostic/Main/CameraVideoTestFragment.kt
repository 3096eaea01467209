/*
 * Runs a timed video-recording test on the front or back camera, chosen by the test name, and
 * hands the recorded file to a result screen. onResume finds the cameras and opens one, and
 * stateCallback then builds a preview-only capture session on the TextureView. Meanwhile
 * CameraCountDownTimer updates the shared timer text and record button. Tapping record rebuilds
 * the session with a MediaRecorder surface that writes into a new MediaStore entry. The recording
 * stops itself after RECORDING_DURATION, and stopRecording resolves the file path and either
 * navigates on or shows a retry/fail dialog. The camera device, capture session, request builder,
 * recorder, video Uri and isRecording flag are shared across these steps, and onPause releases
 * them and pauses the timer.
 */
package com.norvabex.nativediagnostic.Main

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.manualtests.CameraResultFragment
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.VideoViewModel

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * As a TestCallBack it only supplies stopCountDownTimer here, which cancels the running countdown.
 */
class CameraVideoTestFragment : BaseFragment(), TestCallBack {

    /**
     * Internal so CameraCountDownTimer logs under the same tag.
     */
    internal val TAG = "CameraVideoTestFragment"

    /**
     * Set from sessionViewModel in onCreate, then passed to endTest and to the result fragment.
     */
    private lateinit var testCallBack: TestCallBack

    private lateinit var textureView: TextureView
    /**
     * Internal because CameraCountDownTimer toggles it on its two thresholds.
     */
    internal lateinit var recordButton: ImageButton
    internal lateinit var timerTextView: TextView

    private lateinit var cameraManager: CameraManager
    /**
     * Exactly "FrontCameraVideoTest" selects the front camera and a 270° orientation hint; any
     * other value selects the back camera and 90°.
     */
    private lateinit var TESTNAME: String

    private var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private var mediaRecorder: MediaRecorder? = null
    private var videoUri: Uri? = null

    private lateinit var videoViewModel: VideoViewModel
    private lateinit var startRecordingTextView: TextView
    /**
     * Replaced on every start; startCountDownTimer cancels the old instance first so two timers
     * never tick at once.
     */
    private lateinit var countDownTimer: CountDownTimer

    private lateinit var handler: Handler
    private lateinit var blinkHandler: Handler
    /**
     * Kept so stopBlinking can remove the self-reposting runnable from blinkHandler.
     */
    private var blinkRunnable: Runnable? = null
    /**
     * Set by pauseCountDownTimer; resumeCountDownTimer restarts the timer only while this is true.
     */
    private var isPaused: Boolean = false
    private lateinit var dialogSDK: CustomDialogSDK

    /**
     * The same request code is used for the camera request and for the storage request, so
     * onRequestPermissionsResult cannot tell them apart.
     */
    private val REQUEST_VIDEO_CAPTURE = 1
    private var isRecording = false

    private var backCameraId: String? = null
    private var frontCameraId: String? = null
    private var currentCameraId: String? = null
    /**
     * Milliseconds after the record session is requested before the auto-stop fires.
     */
    private val RECORDING_DURATION: Long = 3000
    /**
     * Rewritten on every tick with the milliseconds left, so a restart continues from there; the
     * retry path resets it to 30000.
     */
    internal var TOTAL_TEST_DURATION: Long = 30000

    /**
     * The camera is opened only once the TextureView has a surface, because the preview needs that
     * surface texture.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    /**
     * onOpened stores the device before building the preview, because createCameraPreview reads
     * cameraDevice; on disconnect or error the field is nulled so later ?. calls become no-ops.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            createCameraPreview()
            Log.d(TAG, "Camera opened: $cameraDevice")
        }

        override fun onDisconnected(camera: CameraDevice) {
            cameraDevice?.close()
            cameraDevice = null
            Log.d(TAG, "Camera disconnected")
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraDevice?.close()
            cameraDevice = null
            Log.e(TAG, "Camera error: $error")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires sessionViewModel to hold a callback before this fragment is created; a null
        // anywhere in the chain makes !! throw.
        testCallBack = sessionViewModel?.testCallBack?.value!!

        arguments?.let {
            // toString on a missing key yields the text "null", which falls through to the
            // back-camera choice.
            TESTNAME = it.getString("test_name").toString()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera_video_test, container, false)
        textureView = view.findViewById(R.id.textureView)
        recordButton = view.findViewById(R.id.recordButton)
        timerTextView = view.findViewById(R.id.timerTextView)
        startRecordingTextView = view.findViewById(R.id.startRecordingTextView)

        // The click goes through the storage-permission check before starting or stopping.
        recordButton.setOnClickListener { checkPermissionsAndRecordVideo() }
        cameraManager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        textureView.surfaceTextureListener = textureListener
        // Both handlers post to the main looper, so their runnables can change views directly.
        handler = Handler(Looper.getMainLooper())
        blinkHandler = Handler(Looper.getMainLooper())

        // Initialize ViewModel
        videoViewModel = ViewModelProvider(requireActivity()).get(VideoViewModel::class.java)

        // The Uri is deleted only when isVideoPlaying is exactly false; an unset (null) value also
        // keeps the file.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Only delete the Uri when the video isn't playing
                if (videoViewModel.isVideoPlaying.value == false) {
                    deleteVideoUri()
                }
            }
        })

        // Started when the view is created; resumeCountDownTimer in onResume only restarts it
        // after a pause.
        startCountDownTimer()
        (activity as MainActivity).hideAssistant()
        (activity as MainActivity).hideInfo()
        (activity as MainActivity).hideActionBar()

        return view
    }

    /**
     * Removes the MediaStore row for the last recording; nothing happens while videoUri is null.
     */
    private fun deleteVideoUri() {
        videoUri?.let { uri ->
            requireActivity().contentResolver.delete(uri, null, null)
            Log.d(TAG, "Fragment destroyed, video URI deleted")
        }
    }

    private fun identifyCameras() {
        try {
            val cameraIdList = cameraManager.cameraIdList
            // When several lenses share a facing, the last one listed wins; external or unknown
            // lenses are ignored.
            for (id in cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraId = id
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraId = id
                }
            }
            // Null when no lens of the wanted facing exists; openCamera then falls back to
            // backCameraId.
            currentCameraId = if (TESTNAME == "FrontCameraVideoTest") frontCameraId else backCameraId
            Log.d(TAG, "Current camera ID: $currentCameraId")
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to identify cameras", e)
        }
    }

    /**
     * Below Android Q both storage permissions must be granted before recording; from Q on the
     * MediaStore insert needs neither, so recording starts directly.
     */
    private fun checkPermissionsAndRecordVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val permissionToWriteStorage = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val permissionToReadStorage = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            if (permissionToWriteStorage == PackageManager.PERMISSION_GRANTED &&
                permissionToReadStorage == PackageManager.PERMISSION_GRANTED
            ) {
                toggleRecording()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    REQUEST_VIDEO_CAPTURE
                )
            }
        } else {
            toggleRecording()
        }
    }

    private fun showWaitDialog() {
        if (isCustomDialogSDKInitialized()) {
            if (customDialogSDK.isShowing)
                customDialogSDK.dismiss()
        }
        // The single customDialogSDK field is reused, so any dialog still showing is dismissed
        // first above before it is replaced.
        customDialogSDK =
            CustomDialogSDK(requireActivity(), " ", "Preparing View", true)
        customDialogSDK.show()
        DLog.d(TAG, "SHowing wait..")
    }

    private fun toggleRecording() {
        if (isRecording) {
            stopRecording()
        } else {
            startRecording()
        }
    }

    /**
     * Reached from both onResume and the surface listener; without CAMERA permission it requests
     * it and returns, and a grant lands in onRequestPermissionsResult, which calls
     * toggleRecording.
     */
    private fun openCamera() {
        try {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_VIDEO_CAPTURE)
                return
            }

            // The back camera is the fallback when the requested facing was not found.
            val cameraId = currentCameraId ?: backCameraId

            if (cameraId == null) {
                Log.e(TAG, "No valid camera ID found")
                return
            }

            // With a null handler, stateCallback runs on the calling thread's looper, which here
            // is the main thread.
            cameraManager.openCamera(cameraId, stateCallback, null)
            Log.d(TAG, "Opening camera with ID: $cameraId")
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to open camera", e)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Unexpected null reference", e)
        }
    }


    private fun createCameraPreview() {
        try {
            // Requires an available TextureView; the size lookup also needs a non-null
            // currentCameraId.
            val texture = textureView.surfaceTexture!!
            val previewSize = getOptimalPreviewSize() // Get optimal preview size
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)

            val surface = Surface(texture)

            captureRequestBuilder =
                cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            captureRequestBuilder?.addTarget(surface)

            // Preview sessions carry only the TextureView surface; recording builds a separate
            // session that adds the recorder surface.
            cameraDevice?.createCaptureSession(listOf(surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // The device may have been closed while the session was being configured,
                        // so the session is not kept or used then.
                        if (cameraDevice == null) return
                        cameraCaptureSession = session
                        updatePreview()
                        Log.d(TAG, "Camera preview created")
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "Failed to configure camera preview")
                    }
                }, null)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to create camera preview", e)
        }
    }

    private fun updatePreview() {
        captureRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, 90)
        try {
            // Repeats the current builder's request for every frame; it is also used for the
            // record request.
            cameraCaptureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), null, null)
            Log.d(TAG, "Camera preview updated")
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to update camera preview", e)
        }
    }

    /**
     * Order matters: the preview session is closed first, and the recorder must be prepared before
     * its surface is read and added as a target.
     */
    private fun startRecording() {
        recordButton.visibility = View.VISIBLE
        // Returns silently if the camera is not open yet or the texture has no surface.
        if (cameraDevice == null || !textureView.isAvailable) return

        try {
            closeCameraSession()
            setUpMediaRecorder()
            val texture = textureView.surfaceTexture!!
            val previewSize = getOptimalPreviewSize()
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)

            val previewSurface = Surface(texture)
            // MediaRecorder exposes its input surface only after prepare, which setUpMediaRecorder
            // has done.
            val recorderSurface = mediaRecorder?.surface

            captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            captureRequestBuilder?.addTarget(previewSurface)
            captureRequestBuilder?.addTarget(recorderSurface!!)

            // Stabilization off, auto exposure, continuous video autofocus and auto white balance
            // for the record request.
            captureRequestBuilder?.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)

            // Recording starts only once this session is configured, not when this call returns.
            cameraDevice?.createCaptureSession(
                listOf(previewSurface, recorderSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        cameraCaptureSession = session
                        updatePreview()
                        // Recorder start and view updates are run on the UI thread.
                        requireActivity().runOnUiThread {
                            try {
                                // Set before start so handleMediaRecorderError, reached on any
                                // failure, turns it back off.
                                isRecording = true
                                mediaRecorder?.let { recorder ->
                                    recorder.start()
                                    recordButton.setImageResource(R.drawable.stop_recording)
                                    stopBlinking()
                                    startRecordingTextView.text = "Recording"
                                    // The button stays disabled while recording, so the stop comes
                                    // from the delayed auto-stop below.
                                    recordButton.isEnabled = false
                                    Log.d(TAG, "Recording started")
                                } ?: run {
                                    Log.e(TAG, "MediaRecorder is null, cannot start recording")
                                    handleMediaRecorderError()
                                }
                            } catch (e: IllegalStateException) {
                                Log.e(TAG, "Failed to start MediaRecorder: ${e.message}", e)
                                handleMediaRecorderError()
                            } catch (e: RuntimeException) {
                                Log.e(TAG, "Runtime exception when starting MediaRecorder: ${e.message}", e)
                                handleMediaRecorderError()
                            }
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Toast.makeText(requireContext(), "Failed", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "Failed to configure camera session for recording")
                    }
                },
                null
            )

            // The delay counts from the session request, not from recorder.start; if recording
            // never began, isRecording is false and nothing is stopped.
            handler.postDelayed({
                if (isRecording) {
                    stopRecording()
                }
            }, RECORDING_DURATION)

        } catch (e: IOException) {
            // Setup failed after the MediaStore row may already exist, so that row is removed
            // before recovering.
            Log.e(TAG, "Failed to start recording", e)
            deleteVideoUri()
            handleMediaRecorderError()
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to start recording", e)
            deleteVideoUri()
            handleMediaRecorderError()
        }
    }

    /**
     * Finishes a recording and decides where the test goes next: to the result screen with the
     * file path, or to the retry/fail dialog when no path is found.
     */
    private fun stopRecording() {
        showWaitDialog()
        try {
            recordButton.visibility = View.VISIBLE
            // stop runs only for a recorder that was actually started; MediaRecorder.stop throws
            // RuntimeException when no valid data was captured, which is logged and not rethrown.
            if (isRecording && mediaRecorder != null) {
                try {
                    mediaRecorder?.stop()
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Error stopping media recorder: ${e.message}", e)
                }
                // Returns the recorder to its idle state after stopping.
                mediaRecorder?.reset()
            }
            isRecording = false
            recordButton.setImageResource(R.drawable.button_camera_normal)
            // Rebuilds the preview-only session once the recording session is no longer used.
            createCameraPreview()
            Log.d(TAG, "Recording stopped")

            // The file path comes from the MediaStore DATA column; a missing Uri or path sends the
            // user to retry/fail.
            videoUri?.let { uri ->
                val videoPath = getRealPathFromURI(uri)
                if (videoPath != null) {
                    Log.e(TAG, "Video path: $videoPath")
                    navigateToResultFragment(videoPath)
                } else {
                    Log.e(TAG, "Failed to get video path from URI: $uri")
                    showRetryOrFailDialog()
                }
            } ?: run {
                Log.e(TAG, "Video URI is null")
                showRetryOrFailDialog()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording: ${e.message}", e)
            showRetryOrFailDialog()
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, output format, output
     * file, encoding settings, encoders, then prepare. Any failure releases and nulls the recorder
     * and is rethrown as IOException, which startRecording catches.
     */
    private fun setUpMediaRecorder() {
        // Stays open until prepare() has handed the descriptor to the recorder.
        var outputFile: ParcelFileDescriptor? = null
        try {
            mediaRecorder = MediaRecorder()
            mediaRecorder?.apply {
                // Audio from the microphone and video from a surface that the camera session
                // feeds.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

                // Create a unique filename
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                // The timestamp uses Locale.US so the file name keeps ASCII digits on every device
                // locale.
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_${timeStamp}.mp4")
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    // RELATIVE_PATH exists only from Android Q; older versions use the
                    // collection's default folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/")
                    }
                }

                try {
                    // Inserts the row first; its Uri is what the recorder writes into and what
                    // later cleanup deletes.
                    videoUri = requireActivity().contentResolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues
                    )

                    if (videoUri == null) {
                        Log.e(TAG, "Failed to create video URI")
                        throw IOException("Failed to create video URI")
                    }

                    // Opened in write mode; a null descriptor is turned into an IOException.
                    val fileDescriptor = requireContext().contentResolver.openFileDescriptor(videoUri!!, "w")
                        ?: run {
                            Log.e(TAG, "Failed to get file descriptor")
                            throw IOException("Failed to get file descriptor")
                        }

                    outputFile = fileDescriptor
                    setOutputFile(fileDescriptor.fileDescriptor)
                } catch (e: Exception) {
                    // Every failure here, including the IOExceptions thrown just above, is wrapped
                    // once more as IOException.
                    Log.e(TAG, "Error setting output file: ${e.message}", e)
                    throw IOException("Error setting output file", e)
                }

                // 10,000,000 bit/s at 30 fps and 1920x1080, H.264 video with AAC audio.
                setVideoEncodingBitRate(10000000)
                setVideoFrameRate(30)
                setVideoSize(1920, 1080)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

                // Ensure video is recorded in correct orientation
                if (TESTNAME == "FrontCameraVideoTest") {
                    // The hint is stored as rotation metadata that players apply; the frames
                    // themselves are not rotated.
                    setOrientationHint(270)
                } else {
                    setOrientationHint(90)
                }
            }

            // A RuntimeException from prepare is rethrown as IOException so callers handle a
            // single exception type.
            try {
                mediaRecorder?.prepare()
                Log.d(TAG, "MediaRecorder prepared successfully")
            } catch (e: IOException) {
                Log.e(TAG, "Failed to prepare MediaRecorder: ${e.message}", e)
                throw e
            } catch (e: RuntimeException) {
                Log.e(TAG, "Runtime exception preparing MediaRecorder: ${e.message}", e)
                throw IOException("Runtime exception preparing MediaRecorder", e)
            }
        } catch (e: Exception) {
            // Releases a half-configured recorder so no stale instance stays in the field.
            Log.e(TAG, "Error in setUpMediaRecorder: ${e.message}", e)
            mediaRecorder?.release()
            mediaRecorder = null
            throw IOException("Failed to set up MediaRecorder", e)
        } finally {
            // Closes this process's descriptor after prepare or after a failure.
            outputFile?.close()
        }
    }

    /**
     * Nulls the field so later ?. calls skip the closed session.
     */
    private fun closeCameraSession() {
        cameraCaptureSession?.close()
        cameraCaptureSession = null
        Log.d(TAG, "Camera session closed")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; for the storage request that is write access.
        if (requestCode == REQUEST_VIDEO_CAPTURE) {
            // A grant calls toggleRecording even when the request came from openCamera's CAMERA
            // check.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                toggleRecording()
            } else {
                Toast.makeText(activity, "Permission denied", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Camera permission denied")
            }
        }
    }

    /**
     * Dismisses the wait dialog so it does not outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DLog.d(TAG, "onDestroy View")
        if (isCustomDialogSDKInitialized()) {
            customDialogSDK.dismiss()
            DLog.d(TAG, "dismiss2 wait..")
        }
    }

    /**
     * An active recording is stopped first, which also navigates or shows the dialog, before the
     * device and recorder are closed. This runs from onFinish, onPause, onDetach and the fail
     * button.
     */
    internal fun releaseResources() {
        if (isRecording) {
            stopRecording()
        }
        cameraDevice?.close()
        mediaRecorder?.release()
        Log.d(TAG, "Resources released")
    }


    /**
     * Shown only while attached to a context. Retry resets the duration to 30000 ms, rebuilds the
     * view, reopens the camera and restarts blinking and the timer with the button disabled. Fail
     * releases resources and ends the test as FAIL.
     */
    internal fun showRetryOrFailDialog() {
        if (context != null) {
            dialogSDK = showTestSuggestionCustom(TESTNAME, {
                TOTAL_TEST_DURATION = 30000
                this.relaunchFragment()
                openCamera()
                stopBlinking()
                startBlinking()
                startCountDownTimer()
                recordButton.isEnabled = false
                recordButton.isClickable = false
                dialogSDK.dismiss()
            }, {
                stopBlinking()
                dialogSDK.dismiss()
                releaseResources()
                endTest(testCallBack, "FAIL", 1, TESTNAME)
            })
            dialogSDK.show()
            Log.d(TAG, "Retry or Fail dialog shown")
        } else {
            DLog.d(TAG, "Fragment not attached to context")
        }
    }

    private fun startCountDownTimer() {
        // A timer still running is cancelled so ticks from two timers never interleave.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        countDownTimer = CameraCountDownTimer(this, TOTAL_TEST_DURATION, TOTAL_TEST_DURATION)
        countDownTimer.start()
        Log.d(TAG, "Countdown timer started")
    }

    /**
     * TOTAL_TEST_DURATION already holds the last tick's remaining time, so cancelling is enough to
     * freeze it.
     */
    private fun pauseCountDownTimer() {
        countDownTimer.cancel()
        isPaused = true
        Log.d(TAG, "Countdown timer paused with $TOTAL_TEST_DURATION milliseconds remaining")
    }

    /**
     * Restarts only after a pause, building a new timer from the stored remaining time.
     */
    private fun resumeCountDownTimer() {
        if (isPaused) {
            startCountDownTimer()
            isPaused = false
            Log.d(TAG, "Countdown timer resumed")
        }
    }

    /**
     * Toggles the label every 500 ms through a runnable that reposts itself until stopBlinking
     * removes it.
     */
    private fun startBlinking() {
        blinkRunnable = object : Runnable {
            override fun run() {
                if (startRecordingTextView.visibility == View.VISIBLE) {
                    startRecordingTextView.visibility = View.INVISIBLE
                } else {
                    startRecordingTextView.visibility = View.VISIBLE
                }
                blinkHandler.postDelayed(this, 500)
                Log.d(TAG, "Blinking text view toggled")
            }
        }
        blinkHandler.post(blinkRunnable!!)
        Log.d(TAG, "Blinking started")
    }

    /**
     * Leaves the label visible so it never stays hidden after blinking ends.
     */
    private fun stopBlinking() {
        blinkRunnable?.let { blinkHandler.removeCallbacks(it) }
        startRecordingTextView.visibility = View.VISIBLE
        Log.d(TAG, "Blinking stopped")
    }

    /**
     * Returns null when the query gives no cursor or no row; the cursor is closed by use in both
     * cases.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = requireContext().contentResolver.query(
            contentUri, proj, null, null, null)
        return cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                it.getString(columnIndex)
            } else {
                null
            }
        }
    }

    /**
     * Back asks for confirmation; yes ends the test as FAIL, no only closes the dialog.
     */
    override fun handleBackPress() {
        if (isCustomDialogSDKInitialized()) {
            if (customDialogSDK.isShowing) {
                customDialogSDK.dismiss()
            }
        }
        customDialogSDK =
            CustomDialogSDK(requireActivity(), getString(R.string.alert), getString(R.string.test_back), false, false)
        customDialogSDK.setYesButtonClickListener {
            customDialogSDK.dismiss()
            endTest(testCallBack, "FAIL", 1, TESTNAME)
        }
        customDialogSDK.setNoButtonClickListener {
            customDialogSDK.dismiss()
        }
        customDialogSDK.show()
    }

    /**
     * identifyCameras must run before openCamera because openCamera reads currentCameraId;
     * onResumeUI disables the button until the timer enables it.
     */
    override fun onResume() {
        super.onResume()
        this.relaunchFragment()
        identifyCameras()
        onResumeUI()
        openCamera()
        startBlinking()
        resumeCountDownTimer()
    }

    private fun onResumeUI(){
        startRecordingTextView.visibility = View.VISIBLE
        startRecordingTextView.text = "Start Recording"
        startRecordingTextView.setTextColor(Color.RED)
        recordButton.isEnabled = false
        recordButton.visibility = View.VISIBLE
        recordButton.setImageResource(R.drawable.button_camera_normal)
    }

    /**
     * isRecording is cleared first, so releaseResources skips stopRecording and leaving the screen
     * neither navigates nor shows the retry dialog.
     */
    override fun onPause() {
        super.onPause()
        isRecording = false
        closeCameraSession()
        releaseResources()
        stopBlinking()
        pauseCountDownTimer()
    }

    override fun stopCountDownTimer() {
        countDownTimer.cancel()
    }

    override fun onDetach() {
        super.onDetach()
        releaseResources()
    }

    /**
     * Replaces this fragment in fragment_container with the result screen, passing the test name,
     * file path and callback.
     */
    private fun navigateToResultFragment(videoPath: String) {
        DLog.d(TAG, "dismiss1 wait..")
        DLog.d("CAMERAVIDEO", "path $videoPath")
        val resultFragment = CameraResultFragment().newInstance(TESTNAME, videoPath)
        resultFragment.setTestCallBack(testCallBack)
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, resultFragment)
            .commit()
        Log.d(TAG, "Navigated to result fragment with video path: $videoPath")
    }

    /**
     * Picks the output size whose width/height ratio is closest to the TextureView's, keeping the
     * earlier size on ties. Example: a 1080x2160 view gives 0.5; 640x480 (1.33, diff 0.83) beats
     * 1920x1080 (1.78, diff 1.28).
     */
    private fun getOptimalPreviewSize(): Size {
        val characteristics = cameraManager.getCameraCharacteristics(currentCameraId!!)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val sizes = map.getOutputSizes(SurfaceTexture::class.java)
        // With a zero height this ratio is infinite or NaN, no diff is smaller than
        // Double.MAX_VALUE, and sizes[0] is returned.
        val aspectRatio = textureView.width.toDouble() / textureView.height

        // Choose the size with closest aspect ratio to preview
        var bestSize = sizes[0]
        var bestAspectDiff = Double.MAX_VALUE

        for (size in sizes) {
            val sizeRatio = size.width.toDouble() / size.height
            val diff = Math.abs(sizeRatio - aspectRatio)
            if (diff < bestAspectDiff) {
                bestSize = size
                bestAspectDiff = diff
            }
        }

        Log.d(TAG, "Optimal preview size selected: ${bestSize.width}x${bestSize.height}")
        return bestSize
    }

    /**
     * Detaching and reattaching this fragment tears down and rebuilds its view, which runs
     * onCreateView again.
     */
    private fun relaunchFragment() {
        val fragmentManager = parentFragmentManager
        fragmentManager.beginTransaction().detach(this).attach(this).commit()
        Log.d(TAG, "Fragment relaunched")
    }

    // Helper method to handle MediaRecorder errors
    private fun handleMediaRecorderError() {
        // Cleared first so the pending auto-stop does nothing.
        isRecording = false
        try {
            // Reset MediaRecorder to recover
            mediaRecorder?.reset()
            mediaRecorder?.release()
            mediaRecorder = null

            // Recreate preview
            createCameraPreview()

            // Show error message
            Toast.makeText(requireContext(),
                "Failed to start recording. Please try again.",
                Toast.LENGTH_SHORT).show()

            // Reset UI to initial state
            recordButton.setImageResource(R.drawable.button_camera_normal)
            // Re-enabled here so the user can try again without waiting for the timer.
            recordButton.isEnabled = true
            startRecordingTextView.text = "Tap to start recording"
        } catch (e: Exception) {
            Log.e(TAG, "Error in handleMediaRecorderError: ${e.message}", e)
        }
    }
}
