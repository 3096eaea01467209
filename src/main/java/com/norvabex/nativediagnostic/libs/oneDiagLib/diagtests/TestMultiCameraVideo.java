/*
 * startVideoRecording checks the camera and microphone permissions, takes the rear camera and
 * starts the background thread. With no layout it opens the camera at once; with a layout it picks
 * a preview size and calls showPreview. When the device is open, startRecordingSession prepares a
 * MediaRecorder and builds a record request on the recorder surface, adding the preview texture's
 * surface when one exists. Once the session is configured, recording starts and a stop is
 * scheduled on mainHandler after videoDuration. stopRecording reports the file, and stopCamera
 * cancels the timer and releases the recorder, camera, thread and preview.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.CameraUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera2 video test with the rear camera: records one clip of videoDuration ms (default 5000)
 * into the app's files and reports code 0 with its path. The preview is shown in previewView when
 * one is given; without it the clip is recorded with no preview. Code 1 when recording fails, 6
 * without the camera or microphone permission, 257 when the camera cannot be started.
 */
public class TestMultiCameraVideo extends Camera2TestBase implements ITestCameraVideo {
    private static final String TAG = "TestMultiCameraVideo";

    /**
     * May be null; the orientation hint then uses display rotation 0.
     */
    private final Activity activity;
    private final FrameLayout previewLayout;
    /**
     * Milliseconds, read only when recording starts, so it must be set before startVideoRecording
     * to apply.
     */
    private long videoDuration = 5000;

    private MediaRecorder mediaRecorder;
    /**
     * True only between mediaRecorder.start and the first stop, so the recorder is stopped once
     * whether the timer or stopCamera comes first.
     */
    private boolean isRecording;
    private File videoFile;

    /**
     * Kept in a field so that stopCamera can remove this same runnable from mainHandler.
     */
    private final Runnable stopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    public TestMultiCameraVideo(Activity activity, FrameLayout previewLayout) {
        super(TAG);
        this.activity = activity;
        this.previewLayout = previewLayout;
    }

    @Override
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    @Override
    public void startVideoRecording() {
        if (!CameraUtil.hasPermissionsGranted(APPIDiag.getAppContext(),
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            report(TestResultDiag.RESULT_PERMISSION_NOT_GRANTED, null, "Camera or microphone permission not granted");
            return;
        }
        int id = CameraUtil.getCameraID(CameraUtil.FACING_REAR, -1);
        if (id < 0) {
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "No rear camera");
            return;
        }
        cameraId = String.valueOf(id);
        startBackgroundThread();
        // Without a layout the camera is opened directly and no preview size is chosen; the
        // session then holds only the recorder surface while textureView is null.
        if (previewLayout == null) {
            openCamera();
            return;
        }
        try {
            StreamConfigurationMap map = getCameraManager().getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            previewSize = CameraUtil.choosePreviewSize(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                    CameraUtil.FACING_REAR, previewLayout);
        } catch (CameraAccessException | RuntimeException e) {
            // A failure reading the stream map reports 257 before the camera is opened.
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
            return;
        }
        showPreview(previewLayout);
    }

    @Override
    protected void onCameraOpened() {
        startRecordingSession();
    }

    private void startRecordingSession() {
        try {
            // Prepared before its surface is read, since MediaRecorder gives a recording surface
            // only after prepare.
            setUpMediaRecorder();
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            Surface recorderSurface = mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            request.addTarget(recorderSurface);
            // Adds the preview surface only when a preview texture exists, so the no-layout path
            // records without one.
            if (textureView != null) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                request.addTarget(previewSurface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(request.build(), null, backgroundHandler);
                        // The repeating request starts before the recorder; if either throws, 1 is
                        // reported and no stop is scheduled.
                        mediaRecorder.start();
                        isRecording = true;
                        // The timed stop runs on mainHandler while the camera callbacks run on
                        // backgroundHandler.
                        mainHandler.postDelayed(stopRecordingRunnable, videoDuration);
                    } catch (CameraAccessException | RuntimeException e) {
                        report(TestResultDiag.RESULT_FAIL, null, e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "Recording session configuration failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IOException | RuntimeException e) {
            // Also covers setUpMediaRecorder, so a directory or prepare failure reports 1.
            report(TestResultDiag.RESULT_FAIL, null, e.getMessage());
        }
    }

    private void setUpMediaRecorder() throws CameraAccessException, IOException {
        StreamConfigurationMap map = getCameraManager().getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size videoSize = CameraUtil.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
        File dir = new File(APPIDiag.getAppContext().getFilesDir(), "camera_test");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        videoFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        // Read from the activity's display once at setup; a rotation during recording does not
        // change the hint.
        int rotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then the output format, then the file, encoding
        // settings and encoders, then prepare; calls out of order throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        // 10,000,000 bits per second, at 30 frames per second below.
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(CameraUtil.getOrientation(rotation, false));
        mediaRecorder.prepare();
    }

    private void stopRecording() {
        // Both the timer and stopCamera can reach a stop; the flag lets only the first one act.
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            mediaRecorder.stop();
            report(TestResultDiag.RESULT_PASS, videoFile.getAbsolutePath(), "PASS");
        } catch (RuntimeException e) {
            // stop() throws when no frame was recorded; the file is then unusable.
            videoFile.delete();
            report(TestResultDiag.RESULT_FAIL, null, e.getMessage());
        } finally {
            // Returns the recorder to its idle state; it is released only in stopCamera.
            mediaRecorder.reset();
        }
    }

    @Override
    public void stopCamera() {
        // Cancels a pending timed stop so that no result is reported after the test has been
        // stopped.
        mainHandler.removeCallbacks(stopRecordingRunnable);
        if (isRecording) {
            isRecording = false;
            try {
                // A stop failure here is only logged; stopCamera itself never reports a result.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "stop while recording: " + e.getMessage());
            }
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        closeCamera();
        // The background thread is quit here as well, so this class needs no separate shutdown
        // call.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        // startRecordingSession adds no preview surface while textureView is null.
        textureView = null;
        removePreview(previewLayout);
    }
}
