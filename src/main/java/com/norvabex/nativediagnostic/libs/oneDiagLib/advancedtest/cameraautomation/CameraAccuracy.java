/*
 * Decides whether a camera capture passes an accuracy check by sampling pixels and counting how
 * many lie farther from black than a colour-distance threshold. detectCameraAccuracy either scores
 * one decoded still image or, for an .mp4 path, opens the video and posts a message so the handler
 * scores one frame per second of video. A failing frame makes processNextFrames post the next
 * frame, so the chain runs on the handler's thread until a frame passes or the frames run out.
 * sendResultToCaller ends each run by releasing the retriever, clearing the frame list and sending
 * code 0 for pass or 1 for fail to the registered callback.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis.CameraAccuracyResultCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import java.util.ArrayList;
import java.util.Random;

public class CameraAccuracy {
    private static final String TAG = "CameraAccuracy";
    /**
     * Message code the handler acts on; messages with any other what value are ignored.
     */
    private static final int MSG_DETECT_HAND = 101;
    /**
     * Pass threshold in percent: a frame passes only when more than 65 percent of its sampled
     * pixels exceed the colour distance.
     */
    private static final int CAMERA_ACCURACY = 65;
    private static final int THRESHOLD_COLOR_DISTANCE = 50;
    MediaMetadataRetriever retriever;
    ArrayList<Bitmap> framebmpsInVideo;
    CameraAccuracyResultCallback cameraAccuracyResultCallback;
    ArrayList<Integer> framebmpsInVideoTimeStamps;
    private long executionTime;
    private long startTime;
    /**
     * Distance from black, in RGB units, that a sampled pixel must exceed to be counted; a pixel
     * of (30,30,30) sits at about 52 and counts, while (20,20,20) sits at about 35 and does not.
     */
    private double minColorDistance = THRESHOLD_COLOR_DISTANCE;
    /**
     * Second of video whose frame the handler fetches next; a video run sets it to 1 before the
     * first message, so the frame at 0 seconds is never scored.
     */
    private int currentFrame = 0;

    public CameraAccuracyResultCallback getCameraAccuracyResultCallback() {
        return cameraAccuracyResultCallback;
    }

    public void setCameraAccuracyResultCallback(CameraAccuracyResultCallback listener) {
        Log.d("CameraAccuracy", "setObjectDetectionCallbackListener listener is set");
        cameraAccuracyResultCallback = listener;
    }

    /**
     * The path is chosen only by its .mp4 suffix; any other path is decoded as a still image and
     * scored at once on the calling thread. Register the callback first, because the result
     * arrives only through it.
     */
    public void detectCameraAccuracy(Context context, String testImageFilePath) {
        startTime = System.currentTimeMillis();
        Log.d(TAG, "detectCameraAccuracy startTime " + startTime);
        Log.d(TAG, "detectCameraAccuracy filePath " + testImageFilePath);
        if (testImageFilePath.endsWith(".mp4")) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(testImageFilePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            Log.d(TAG, "detectHandFromVideo duration" + duration);
            Log.d(TAG, "detectHandFromVideo date" + date);
            // If the duration key is absent, parseLong throws a NumberFormatException out of this
            // method.
            long videoDurationInMilliSeconds = Long.parseLong(duration);
            // Integer division drops the partial second: 5500 ms gives 5, so the list gets entries
            // for seconds 0 to 4.
            long secondsDuration = (videoDurationInMilliSeconds) / 1000;
            Log.d(TAG, "detectHandFromVideo duration" + String.valueOf(secondsDuration) + " seconds ");
            framebmpsInVideo = new ArrayList<Bitmap>();
            framebmpsInVideoTimeStamps = new ArrayList<>();
            // Later code reads only the size of this list, as the bound on how many frames
            // processNextFrames will request.
            for (int i = 0; i < secondsDuration; i++) {
                framebmpsInVideoTimeStamps.add(i * 1000000);
            }
            Message message = Message.obtain();
            currentFrame = 0;
            currentFrame++;
            message.what = MSG_DETECT_HAND;
            // Scoring continues asynchronously on the handler's thread, so this method returns
            // before any frame is examined.
            handler.sendMessage(message);
        } else {
            Bitmap imageBitmap = BitmapFactory.decodeFile(testImageFilePath);
            getCameraAccuracy(imageBitmap);
        }
    }

    /**
     * A null bitmap, from an unreadable file or a frame the retriever could not return, ends the
     * run as a fail.
     */
    public void getCameraAccuracy(Bitmap decodeByteArray) {
        if (decodeByteArray == null) {
            Log.e(TAG, "decodeByteArray is null. Cannot process camera accuracy.");
            sendResultToCaller(false, cameraAccuracyResultCallback);
            return;
        }

        int w = decodeByteArray.getWidth();
        int h = decodeByteArray.getHeight();
        Log.d(TAG, "enter getCameraAccuracy  width " + w + " height " + h);

        int iteration = 0;
        int totalDefect = 0;
        int r1, g1, b1;
        double colorDistance;
        float pixelDifferentPer;
        int accuracy = 0;
        boolean isPass = false;
        Random random = new Random();
        // Both loops step a random 5 to 14 pixels, so the sample set, and a score close to the
        // threshold, can differ between runs on the same image.
        for (int y = 0; y < decodeByteArray.getHeight(); y = y + random.nextInt(10) + 5) {
            for (int x = 0; x < decodeByteArray.getWidth(); x = x + random.nextInt(10) + 5) {
                int pixel = decodeByteArray.getPixel(x, y);
                r1 = (pixel >> 16) & 0xff;
                g1 = (pixel >> 8) & 0xff;
                b1 = pixel & 0xff;
                colorDistance = Math.sqrt(r1 * r1 + g1 * g1 + b1 * b1);
                if (colorDistance > minColorDistance) {
                    totalDefect = totalDefect + 1;
                }
                iteration = iteration + 1;
            }
        }
        // Example: 700 of 1000 samples over the distance gives 0.7, accuracy 70 and a pass; 650
        // gives exactly 65, which fails because the comparison is strict.
        pixelDifferentPer = iteration > 0 ? totalDefect / (float) iteration : 0;
        accuracy = (int) (pixelDifferentPer * 100);
        Log.d(TAG, "accuracy " + accuracy);
        if (accuracy > CAMERA_ACCURACY)
            isPass = true;
        if (isPass) {
            sendResultToCaller(isPass, cameraAccuracyResultCallback);
        } else {
            // When no video run is in progress the frame list is null, so a failing still image
            // ends here as a fail.
            processNextFrames();
        }


    }

    private void processNextFrames() {
        if (framebmpsInVideoTimeStamps != null) {
            // With 5 entries and currentFrame at 1, frames 2, 3 and 4 are requested in turn; at 4
            // the check 4 < 4 is false and the run reports a fail.
            if (!framebmpsInVideoTimeStamps.isEmpty() && currentFrame < framebmpsInVideoTimeStamps.size() - 1) {
                Message message = Message.obtain();
                currentFrame++;
                message.what = MSG_DETECT_HAND;
                handler.sendMessage(message);
            } else {
                sendResultToCaller(false, cameraAccuracyResultCallback);
            }
        } else {
            sendResultToCaller(false, cameraAccuracyResultCallback);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread must have one; every frame is then scored there, one message at a time.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_DETECT_HAND) {
                int frameNumberToProcess = currentFrame;
                Log.d(TAG, "handleMessage frameNumber : " + frameNumberToProcess);
                // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested second, so the
                // scored frame may not lie exactly at that time.
                Bitmap frameAtTime = retriever.getFrameAtTime(frameNumberToProcess * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); //unit in microsecond
                getCameraAccuracy(frameAtTime);
            }
        }
    };

    /**
     * Each run ends here once. Releasing the retriever and nulling the frame list stops
     * processNextFrames from requesting more frames if the object is reused for a still image.
     */
    private void sendResultToCaller(boolean detectionResult, CameraAccuracyResultCallback cameraAccuracyResultCallback) {
        long endTime = System.currentTimeMillis();
        executionTime = endTime - startTime;
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "retriever release failed", e);
            }
            retriever = null;
            framebmpsInVideoTimeStamps = null;
        }

        Log.d(TAG, "enter sendResultToCaller executionTime "
                + executionTime + " mSec");
        Log.d(TAG, "enter sendResultToCaller "
                + detectionResult + " " + cameraAccuracyResultCallback);

        if (cameraAccuracyResultCallback != null) {
            final TestResultDiag result = new TestResultDiag();
            if (detectionResult)
                result.setResultCode(0);
            else
                result.setResultCode(1);
            cameraAccuracyResultCallback.onAccuracyDetectionCompleted(result);
        } else
            Log.d(TAG, "enter sendResultToCaller cameraAccuracyResultCallback is null");
    }

}
