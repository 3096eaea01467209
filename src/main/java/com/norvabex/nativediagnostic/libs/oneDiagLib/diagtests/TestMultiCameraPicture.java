/*
 * startCamera resolves the camera id, starts the background thread and reads the sensor
 * orientation. It then sets up a one-image JPEG reader at the largest size, picks a preview size
 * and hands the layout to showPreview. openCamera adds a permission check, and once the device is
 * open the preview session is built with both the preview surface and the reader surface.
 * capture() sends one still request to the reader, and onPictureAvailable, run on the background
 * handler, decodes, rotates, caches, optionally saves and reports. cameraDevice, captureSession,
 * textureView, previewSize and the handlers come from Camera2TestBase and are shared by all these
 * steps. Call startCamera before capture, and stopCamera before shutdownExecutor.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.CameraUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Camera2 picture test for any camera of a facing, including the physical cameras of a logical
 * multi-camera (camNum as CameraUtil.getCameraID counts them). The preview is shown in the given
 * layout; capture() takes one JPEG, keeps it upright in CameraUtil's cache under "rotated" and,
 * when saving is on, writes it to the app's files. Results: 0 with the file path, 1 when the
 * capture fails, 257 when the camera or its preview cannot be started.
 */
public class TestMultiCameraPicture extends Camera2TestBase implements ITestCameraPicture {
    private static final String TAG = "TestMultiCameraPicture";

    private boolean saveToFile;
    private String facing;
    private String testName;
    private boolean flashOn;
    /**
     * Read in startCamera and applied in onPictureAvailable; for example 90 turns a 4000x3000 JPEG
     * into a 3000x4000 bitmap.
     */
    private int sensorOrientation;

    /**
     * Created with room for one image, so each image must be closed before the next capture can be
     * delivered.
     */
    private ImageReader imageReader;
    private ViewGroup previewLayout;

    public TestMultiCameraPicture() {
        super(TAG);
    }

    @Override
    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    @Override
    public void startCamera(String facing, int camNum, ViewGroup previewLayout) {
        // No test name and no flash, so saved files are then named after facing.
        startCamera(facing, camNum, previewLayout, null, false);
    }

    @Override
    public void startCamera(String facing, int camNum, ViewGroup previewLayout, String testName, boolean flashOn) {
        this.facing = facing;
        this.testName = testName;
        this.flashOn = flashOn;
        this.previewLayout = previewLayout;
        // A negative id means CameraUtil found no camera for this facing and number; the test
        // reports 257 and nothing else is set up.
        int id = CameraUtil.getCameraID(facing, camNum);
        if (id < 0) {
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "No " + facing + " camera " + camNum);
            return;
        }
        cameraId = String.valueOf(id);
        // The reader listener below and the session callbacks are posted to backgroundHandler, so
        // the thread is started before any of them is registered.
        startBackgroundThread();
        try {
            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing orientation is taken as 0, so the cached picture is then not rotated.
            sensorOrientation = orientation == null ? 0 : orientation;
            Size jpegSize = largest(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    onPictureAvailable(reader);
                }
            }, backgroundHandler);
            // The layout reaches choosePreviewSize only when it is a FrameLayout; any other
            // ViewGroup passes null there.
            previewSize = CameraUtil.choosePreviewSize(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)), facing,
                    previewLayout instanceof FrameLayout ? (FrameLayout) previewLayout : null);
        } catch (CameraAccessException | RuntimeException e) {
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
            return;
        }
        // Runs last because createPreviewSession reads previewSize and imageReader, which are set
        // just above.
        showPreview(previewLayout);
    }

    @Override
    protected void openCamera() {
        // The permission is checked when the camera is opened, not in startCamera; without it the
        // camera is never opened and RESULT_PERMISSION_NOT_GRANTED is reported.
        if (!CameraUtil.hasPermissionsGranted(APPIDiag.getAppContext(), new String[]{Manifest.permission.CAMERA})) {
            report(TestResultDiag.RESULT_PERMISSION_NOT_GRANTED, null, "Camera permission not granted");
            return;
        }
        super.openCamera();
    }

    @Override
    protected void onCameraOpened() {
        createPreviewSession();
    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizes the preview buffers to previewSize so the stream matches the size chosen in
            // startCamera.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            if (flashOn) {
                previewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            // The reader surface is part of the session from the start, so capture() can target it
            // later without reconfiguring the session.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Until this runs captureSession stays null, and capture() reports 1
                            // with "Camera not ready".
                            captureSession = session;
                            try {
                                // The repeating preview request keeps running until the camera is
                                // closed; no per-frame result callback is used.
                                session.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
                            } catch (CameraAccessException | RuntimeException e) {
                                report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, "Preview configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            report(TestCameraResult.RESULT_EXCEPTION_IN_PREVIEW, null, e.getMessage());
        }
    }

    @Override
    public void capture() {
        if (cameraDevice == null || captureSession == null) {
            report(TestResultDiag.RESULT_FAIL, null, "Camera not ready");
            return;
        }
        try {
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still request targets only the reader surface, so the capture does not draw to
            // the preview.
            request.addTarget(imageReader.getSurface());
            if (flashOn) {
                request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            // Only queues the capture: the result is reported from onPictureAvailable, and only
            // failures while building or sending the request report 1 here.
            captureSession.capture(request.build(), null, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            report(TestResultDiag.RESULT_FAIL, null, e.getMessage());
        }
    }

    private void onPictureAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        // With no image the method returns and nothing is reported.
        if (image == null) {
            return;
        }
        try {
            // A JPEG image carries its whole compressed file in its single plane.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // If decoding fails nothing is cached, yet the bytes are still saved and the test
            // still reports a pass.
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(sensorOrientation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                CameraUtil.CacheUtils cache = CameraUtil.CacheUtils.getInstance();
                // The cache is emptied first so that it holds only this picture under "rotated".
                cache.clearCache();
                cache.addBitmapToMemoryCache("rotated", rotated);
            }
            // The saved file holds the JPEG bytes as received, not the rotated bitmap; with saving
            // off the reported path is null.
            String path = saveToFile ? save(bytes) : null;
            report(TestResultDiag.RESULT_PASS, path, "PASS");
        } catch (IOException | RuntimeException e) {
            report(TestResultDiag.RESULT_FAIL, null, e.getMessage());
        } finally {
            // Closing in finally frees the reader's single slot on both the success and the
            // failure path.
            image.close();
        }
    }

    private String save(byte[] jpeg) throws IOException {
        File dir = new File(APPIDiag.getAppContext().getFilesDir(), "camera_test");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // For example testName "flashTest" gives flashTest_ followed by the current milliseconds
        // and .jpg; without a test name the facing string is the prefix.
        File file = new File(dir, (testName != null ? testName : facing) + "_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    @Override
    public void stopCamera() {
        // Closes the camera before releasing the reader, then removes the preview; the background
        // thread keeps running until shutdownExecutor.
        closeCamera();
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        removePreview(previewLayout);
    }

    @Override
    public void shutdownExecutor() {
        // quitSafely lets messages already queued finish first; the null check makes a second call
        // do nothing.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Compares areas as long so that large sizes cannot overflow int, and on equal areas the first
     * listed size is kept. For example 4000x3000 (12,000,000) beats 4032x2268 (9,144,576).
     */
    private static Size largest(List<Size> sizes) {
        Size best = sizes.get(0);
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }
}
