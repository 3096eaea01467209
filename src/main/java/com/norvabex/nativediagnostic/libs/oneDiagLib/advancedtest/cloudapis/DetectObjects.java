package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * Looks for an object class in a recorded video, one frame per second, and reports the first
 * frame that holds it. "FACE" is found with the platform face detector; other classes have no
 * detector on the device and are reported through onError.
 */
public class DetectObjects {
    private static final String TAG = "DetectObjects";
    public static final int ERROR_NO_DETECTOR = 1;
    public static final int ERROR_INVALID_VIDEO = 2;
    private ObjectDetectionCallback objectDetectionCallback;

    public void setObjectDetectionCallbackListener(ObjectDetectionCallback listener) {
        objectDetectionCallback = listener;
    }

    public void detectObjects(Context context, String videoPath, String objectClass) {
        if (objectDetectionCallback == null) {
            return;
        }
        if (!"FACE".equalsIgnoreCase(objectClass)) {
            objectDetectionCallback.onError(ERROR_NO_DETECTOR, "No detector for " + objectClass);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long seconds = duration == null ? 0 : Long.parseLong(duration) / 1000;
            boolean found = false;
            for (long second = 0; second <= seconds && !found; second++) {
                Bitmap frame = retriever.getFrameAtTime(second * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                found = frame != null && hasFace(frame);
            }
            Log.d(TAG, objectClass + " found " + found + " in " + videoPath);
            objectDetectionCallback.onObjectDetectionCompleted(new ObjectDetectionResult(found, objectClass));
        } catch (Exception e) {
            Log.e(TAG, "Unable to read " + videoPath, e);
            objectDetectionCallback.onError(ERROR_INVALID_VIDEO, "Unable to read " + videoPath);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The face detector needs an RGB_565 bitmap of even width.
     */
    private static boolean hasFace(Bitmap frame) {
        int width = frame.getWidth() & ~1;
        Bitmap bitmap = Bitmap.createBitmap(frame, 0, 0, width, frame.getHeight()).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        return new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length).findFaces(bitmap, faces) > 0;
    }
}
