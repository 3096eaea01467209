package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks for an object class in a recorded video, one frame per second. "FACE" is found with the
 * platform face detector in the first frame that holds one; "HAND" is judged by the cloud image
 * labeler, as the camera picture test does: three or more hand labels over all frames pass.
 * Other classes have no detector and, like an unreadable video, are reported through onError.
 */
public class DetectObjects {
    private static final String TAG = "DetectObjects";
    public static final int ERROR_NO_DETECTOR = 1;
    public static final int ERROR_INVALID_VIDEO = 2;
    public static final int ERROR_LABELING_FAILED = 3;
    private static final List<String> HAND_LABELS = Arrays.asList("Hand", "Finger", "Gesture", "Thumb", "Nail", "Wrist");
    private ObjectDetectionCallback objectDetectionCallback;

    public void setObjectDetectionCallbackListener(ObjectDetectionCallback listener) {
        objectDetectionCallback = listener;
    }

    public void detectObjects(Context context, String videoPath, String objectClass) {
        if (objectDetectionCallback == null) {
            return;
        }
        boolean face = "FACE".equalsIgnoreCase(objectClass);
        if (!face && !"HAND".equalsIgnoreCase(objectClass)) {
            objectDetectionCallback.onError(ERROR_NO_DETECTOR, "No detector for " + objectClass);
            return;
        }
        List<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long seconds = duration == null ? 0 : Long.parseLong(duration) / 1000;
            boolean found = false;
            for (long second = 0; second <= seconds && !found; second++) {
                Bitmap frame = retriever.getFrameAtTime(second * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null && face) {
                    found = hasFace(frame);
                } else if (frame != null) {
                    frames.add(frame);
                }
            }
            if (face) {
                Log.d(TAG, objectClass + " found " + found + " in " + videoPath);
                objectDetectionCallback.onObjectDetectionCompleted(new ObjectDetectionResult(found, objectClass));
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read " + videoPath, e);
            objectDetectionCallback.onError(ERROR_INVALID_VIDEO, "Unable to read " + videoPath);
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        if (!face) {
            labelHand(frames, objectClass);
        }
    }

    /**
     * Labels every frame with the cloud labeler; the labels of all frames together must name three
     * or more of HAND_LABELS.
     */
    private void labelHand(List<Bitmap> frames, String objectClass) {
        List<Task<List<FirebaseVisionImageLabel>>> labelings = new ArrayList<>();
        for (Bitmap frame : frames) {
            labelings.add(FirebaseVision.getInstance().getCloudImageLabeler().processImage(FirebaseVisionImage.fromBitmap(frame)));
        }
        Tasks.<List<FirebaseVisionImageLabel>>whenAllSuccess(labelings).addOnSuccessListener(frameLabels -> {
            Set<String> labels = new HashSet<>();
            for (List<FirebaseVisionImageLabel> labelsOfFrame : frameLabels) {
                for (FirebaseVisionImageLabel label : labelsOfFrame) {
                    labels.add(label.getText());
                }
            }
            labels.retainAll(HAND_LABELS);
            Log.d(TAG, objectClass + " labels matched " + labels + " in " + frames.size() + " frames");
            objectDetectionCallback.onObjectDetectionCompleted(new ObjectDetectionResult(labels.size() >= 3, objectClass));
        }).addOnFailureListener(e -> objectDetectionCallback.onError(ERROR_LABELING_FAILED, "Labeling failed: " + e));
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
