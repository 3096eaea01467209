/*
 * Calls go in order: set cameraId and the listener, call startBackgroundThread, then showPreview
 * on the main thread. openCamera runs once the texture surface exists, and its callbacks,
 * including onCameraOpened, run on the background handler. Teardown is closeCamera, then
 * removePreview; report may be called from any thread because it posts to the main looper.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/**
 * The camera2 plumbing the picture and video tests share: a background thread, the preview view
 * in a layout, opening the camera (onCameraOpened follows), closing it, and results to the
 * listener on the main thread.
 */
abstract class Camera2TestBase {
    /**
     * Names both the background thread and the log messages.
     */
    private final String tag;
    protected TestListener testListener;
    /**
     * Must be set before openCamera; a null or unknown id makes openCamera throw, which is
     * reported as a preview error.
     */
    protected String cameraId;
    protected HandlerThread backgroundThread;
    /**
     * Passed to openCamera, so camera state callbacks run on this thread.
     */
    protected Handler backgroundHandler;
    /**
     * report and removePreview post here, so the listener and views are touched only on the main
     * thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession captureSession;
    protected View previewView;
    protected TextureView textureView;
    protected Size previewSize;

    Camera2TestBase(String tag) {
        this.tag = tag;
    }

    public void setTestListener(TestListener testListener) {
        this.testListener = testListener;
    }

    /** The camera is open in cameraDevice. */
    protected abstract void onCameraOpened();

    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread(tag);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /** Adds the preview view to layout and opens the camera once its surface is there. */
    protected void showPreview(ViewGroup layout) {
        // Inflated with attachToRoot false and added on its own below; this touches views, so
        // showPreview must run on the main thread.
        previewView = LayoutInflater.from(layout.getContext()).inflate(R.layout.preview_layout, layout, false);
        textureView = previewView.findViewById(R.id.camera_preview);
        layout.addView(previewView);
        // An already available texture raises no further availability event, so the camera is
        // opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Only availability opens the camera; size changes and frame updates are
                    // ignored.
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    protected void openCamera() {
        try {
            getCameraManager().openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    onCameraOpened();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect closes the device without any report to the listener.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    // Reported with a null path; for example error 2 gives the description "Camera
                    // error 2".
                    report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "Camera error " + error);
                }
            }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            // RuntimeException covers openCamera's SecurityException when camera permission is
            // missing and IllegalArgumentException for a bad id.
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
        }
    }

    /** Closes the capture session and the camera. */
    protected void closeCamera() {
        // The session is closed before the device it runs on.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /** Takes the preview view out of layout on the main thread. */
    protected void removePreview(final ViewGroup layout) {
        // previewView is cleared at once, so a second call does nothing; the actual removal waits
        // for the main thread.
        final View view = previewView;
        previewView = null;
        if (view != null && layout != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    layout.removeView(view);
                }
            });
        }
    }

    protected CameraManager getCameraManager() {
        return (CameraManager) APPIDiag.getAppContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Results go to the listener on the main thread.
     */
    protected void report(int resultCode, String path, String description) {
        Log.d(tag, "result " + resultCode + " " + description);
        final TestCameraResult result = new TestCameraResult();
        result.setResultCode(resultCode);
        result.setPath(path);
        result.setResultDescription(description);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // testListener is read when the post runs, so a listener cleared after report but
                // before that moment gets no result.
                if (testListener != null) {
                    testListener.onTestEnd(result);
                }
            }
        });
    }
}
