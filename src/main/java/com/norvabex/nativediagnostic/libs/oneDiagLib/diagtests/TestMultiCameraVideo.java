package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.norvabex.nativediagnostic.R;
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
public class TestMultiCameraVideo implements ITestCameraVideo {
    private static final String TAG = "TestMultiCameraVideo";

    private final Activity activity;
    private final FrameLayout previewLayout;
    private TestListener testListener;
    private long videoDuration = 5000;

    private String cameraId;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private MediaRecorder mediaRecorder;
    private boolean isRecording;
    private File videoFile;
    private View previewView;
    private TextureView textureView;
    private Size previewSize;

    private final Runnable stopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    public TestMultiCameraVideo(Activity activity, FrameLayout previewLayout) {
        this.activity = activity;
        this.previewLayout = previewLayout;
    }

    @Override
    public void setTestListener(TestListener testListener) {
        this.testListener = testListener;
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
        backgroundThread = new HandlerThread(TAG);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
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
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
            return;
        }
        previewView = LayoutInflater.from(previewLayout.getContext()).inflate(R.layout.preview_layout, previewLayout, false);
        textureView = previewView.findViewById(R.id.camera_preview);
        previewLayout.addView(previewView);
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        try {
            getCameraManager().openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startRecordingSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "Camera error " + error);
                }
            }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
        }
    }

    private void startRecordingSession() {
        try {
            setUpMediaRecorder();
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            Surface recorderSurface = mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            request.addTarget(recorderSurface);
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
                        mediaRecorder.start();
                        isRecording = true;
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
        int rotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(CameraUtil.getOrientation(rotation, false));
        mediaRecorder.prepare();
    }

    private void stopRecording() {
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
            mediaRecorder.reset();
        }
    }

    @Override
    public void stopCamera() {
        mainHandler.removeCallbacks(stopRecordingRunnable);
        if (isRecording) {
            isRecording = false;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "stop while recording: " + e.getMessage());
            }
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        final View view = previewView;
        previewView = null;
        textureView = null;
        if (view != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    previewLayout.removeView(view);
                }
            });
        }
    }

    private CameraManager getCameraManager() {
        return (CameraManager) APPIDiag.getAppContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Results go to the listener on the main thread.
     */
    private void report(int resultCode, String path, String description) {
        Log.d(TAG, "result " + resultCode + " " + description);
        final TestCameraResult result = new TestCameraResult();
        result.setResultCode(resultCode);
        result.setPath(path);
        result.setResultDescription(description);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (testListener != null) {
                    testListener.onTestEnd(result);
                }
            }
        });
    }
}
