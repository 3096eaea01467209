/*
 * Judges whether the camera flash fired by comparing the average brightness of a flash-on photo
 * with that of a flash-off photo. calculateImageAttributes decodes both files, computes a sampled
 * mean luminance for each with calcBrightness, logs dark and bright pixel counts through
 * calculateBrightness, reads exposure time and ISO from each file's EXIF data into public fields,
 * and then reports. The test passes only when the flash-on brightness is strictly greater, and the
 * outcome reaches the registered callback as code 0 for pass or 1 for fail. The public fields keep
 * the latest run's values, so callers can read them after the callback fires.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cameraautomation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common.CameraFlashResultCallback;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag;

import java.io.IOException;

public class CameraFlashUtil {

    private static final String TAG = "CameraFlashUtil";
    private static final int CAMERA_ACCURACY = 65;
    private static final int THRESHOLD_COLOR_DISTANCE = 50;
    CameraFlashResultCallback cameraFlashResultCallback;
    /**
     * Exposure times in seconds parsed from EXIF; set to 0 when the tag is absent.
     */
    public float flashOnExposure = 0;
    public float flashOffExposure = 0;
    /**
     * ISO values from EXIF; left unchanged when the tag is absent, so a reused object can still
     * hold an earlier run's value.
     */
    public int flashOnISO = 0;
    public int flashOffISO = 0;
    public Bitmap flashOnImg;
    public Bitmap flashOffImg;
    public boolean isFlashOn = true;
    /**
     * Mean sampled luminance on a 0 to 255 scale, written by calculateImageAttributes; only these
     * two decide the pass.
     */
    public float flashOnBrightness;
    public float flashOffBrightness;
    public float flashOnBrightnessApproach2;
    public float flashOffBrightnessApproach2;
    /**
     * Outcome of the latest comparison, the same value sent to the callback.
     */
    public boolean isPass = false;
    private long executionTime;
    private long startTime;

    public CameraFlashResultCallback getCameraFlashResultCallback() {
        return cameraFlashResultCallback;
    }

    public void setCameraFlashResultCallback(CameraFlashResultCallback listener) {
        cameraFlashResultCallback = listener;
    }

    /**
     * Converts the boolean into a TestResultDiag code, 0 for pass and 1 for fail, and only logs
     * when no callback is registered.
     */
    private void sendResultToCaller(boolean detectionResult, CameraFlashResultCallback cameraAccuracyResultCallback) {
        long endTime = System.currentTimeMillis();
        executionTime = endTime - startTime;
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
            cameraAccuracyResultCallback.onPorcessingCompleted(result);
        } else
            Log.d(TAG, "enter sendResultToCaller cameraAccuracyResultCallback is null");
    }

    /**
     * Runs synchronously and delivers the result before returning. A file that fails to decode
     * scores brightness 0, so an unreadable flash-on file always fails, while an unreadable
     * flash-off file passes whenever the flash-on image has any brightness.
     */
    public void calculateImageAttributes(String flashOnFileName, String flashOffFileName) {
        startTime = System.currentTimeMillis();
        Bitmap flashOnBitmap = BitmapFactory.decodeFile(flashOnFileName);
        Log.d(TAG, "enter calculateImageAttributes calling calcBrightness flashOnImg");
        flashOnBrightness = calcBrightness(flashOnBitmap, "flashOn");
        Log.i(TAG, "Brightness On : " + flashOnBrightness + " file " + flashOnFileName);

        Bitmap flashOffBitmap = BitmapFactory.decodeFile(flashOffFileName);
        Log.d(TAG, "enter calculateImageAttributes calling calcBrightness flashOffImg");
        flashOffBrightness = calcBrightness(flashOffBitmap, "flashOff");
        Log.i(TAG, "Brightness Off : " + flashOffBrightness + " file " + flashOffFileName);

        // The return values are not used; these calls only log dark and bright pixel counts.
        calculateBrightness(flashOnBitmap, "flashOn");
        calculateBrightness(flashOffBitmap, "flashOff");

        // Each EXIF read is caught on its own, so one unreadable file does not stop the other from
        // being read, and neither affects the pass decision.
        try {
            getExifProperties(flashOnFileName, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            getExifProperties(flashOffFileName, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "flashOnExposure : " + flashOnExposure);
        Log.i(TAG, "flashOffExposure : " + flashOffExposure);
        Log.i(TAG, "flashOnISO : " + flashOnISO);
        Log.i(TAG, "flashOffISO : " + flashOffISO);

        // Pass when the flash-on image is brighter than the flash-off image
        if (flashOnBrightness > flashOffBrightness) {
            isPass = true;
        } else {
            isPass = false;
        }
        sendResultToCaller(isPass, cameraFlashResultCallback);
    }

    /**
     * Returns isFlashOn unchanged; its real output is the exposure and ISO values written to the
     * fields for the chosen photo.
     */
    private boolean getExifProperties(String filePath, boolean isFlashOn) throws IOException {
        Log.d(TAG, "enter getExifProperties " + filePath);
        ExifInterface exifInterface = new ExifInterface(filePath);

        Log.d("FLASHTest", "TAG_IMAGE_WIDTH:" + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
        Log.d("FLASHTest", "hasAttribute TAG_IMAGE_WIDTH:" + exifInterface.hasAttribute(ExifInterface.TAG_IMAGE_WIDTH));

        Log.d("FLASHTest", "TAG_ORIENTATION:" + exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        Log.d("FLASHTest", "hasAttribute TAG_ORIENTATION:" + exifInterface.hasAttribute(ExifInterface.TAG_ORIENTATION));

        Log.d("FLASHTest", "TAG_WHITE_BALANCE:" + exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        Log.d("FLASHTest", "hasAttribute TAG_WHITE_BALANCE:" + exifInterface.hasAttribute(ExifInterface.TAG_WHITE_BALANCE));

        Log.d("FLASHTest", "TAG_EXPOSURE_TIME:" + exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
        Log.d("FLASHTest", "isFlashOn " + isFlashOn + " hasAttribute TAG_EXPOSURE_TIME:" + exifInterface.hasAttribute(ExifInterface.TAG_EXPOSURE_TIME));

        Log.d("FLASHTest", "isFlashOn " + isFlashOn + " TAG_FLASH:" + exifInterface.getAttribute(ExifInterface.TAG_FLASH));
        Log.d("FLASHTest", "isFlashOn " + isFlashOn + " hasAttribute TAG_FLASH:" + exifInterface.hasAttribute(ExifInterface.TAG_FLASH));

        Log.d("FLASHTest", "TAG_MODEL:" + exifInterface.getAttribute(ExifInterface.TAG_MODEL));
        Log.d("FLASHTest", "hasAttribute TAG_MODEL:" + exifInterface.hasAttribute(ExifInterface.TAG_MODEL));

        Log.d("FLASHTest", "isFlashOn " + isFlashOn + " TAG_ISO:" + exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        Log.d("FLASHTest", "isFlashOn " + isFlashOn + " hasAttribute TAG_ISO:" + exifInterface.hasAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));


        Log.d("FLASHTEST", "exif.getAttribute(ExifInterface.TAG_DATETIME) " + exifInterface.getAttribute(ExifInterface.TAG_DATETIME));

        float exposure = 0;
        if (exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
            // An EXIF rational such as 1/60 splits into two parts and gives about 0.0167 s, while
            // a plain 0.01 gives 0.01. Non-numeric text makes Float.valueOf throw a
            // NumberFormatException, which the IOException handlers in the caller do not catch.
            String[] exposureSpinArray = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME).split("/");
            if (exposureSpinArray.length == 1) {
                exposure = Float.valueOf(exposureSpinArray[0]);
            } else if (exposureSpinArray.length >= 2) {
                exposure = Float.valueOf(exposureSpinArray[0]) / Float.valueOf(exposureSpinArray[1]);
            }
        }
        if (isFlashOn) {
            flashOnExposure = exposure;
            if (exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
                flashOnISO = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            return true;
        } else {
            flashOffExposure = exposure;
            if (exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
                flashOffISO = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            return false;
        }
    }


    /**
     * Sums luminance with 0.299, 0.587 and 0.114 weights over every tenth column and row, then
     * divides by a hundredth of the pixel count, which roughly equals the number of samples: a
     * 1000 by 800 image gives 100 by 80 = 8000 samples and a divisor of 8000, so the result is the
     * mean luminance. A null bitmap scores 0.
     */
    public float calcBrightness(Bitmap bitmap, String flash) {
        Log.i("FLASHTest", "calcBrightness flash " + flash);
        if (bitmap == null) {
            return 0;
        }
        float brightness = 0;
        int step = 10;
        int ri, gi, bi;
        double r_weight = 0.299;
        double g_weight = 0.587;
        double b_weight = 0.114;
        for (int i = 0; i < bitmap.getWidth(); i += step)
            for (int j = 0; j < bitmap.getHeight(); j += step) {
                int p = bitmap.getPixel(i, j);
                // OR-ing in every bit except the wanted byte leaves that channel intact, so after
                // the shift and mask ri, gi and bi hold the red, green and blue bytes.
                ri = (p | 0xFF00ffff) >> 16 & 0xFF;
                gi = (p | 0xFFff00ff) >> 8 & 0xFF;
                bi = (p | 0xFFffff00) & 0xFF;
                brightness += r_weight * ri + g_weight * gi + b_weight * bi;
            }
        // The divisor uses integer division, so an image under 100 pixels gives 0 and the float
        // division yields infinity or NaN rather than throwing.
        return brightness / ((bitmap.getWidth() * bitmap.getHeight()) / 100);
    }

    /**
     * Copies every pixel into an array and counts it as dark when its luminance is below 150 and
     * bright otherwise; the counts and a threshold of 45 percent of the pixel count are only
     * logged. The returned value is the luminance of the last pixel in the array, or 0 for a null
     * bitmap.
     */
    public float calculateBrightness(Bitmap bitmap, String flashOptn) {
        Log.d(TAG, "enter calculateBrightness flash " + flashOptn);
        if (bitmap == null) {
            return 0;
        }
        float brightness = 0;
        float threshold = bitmap.getWidth() * bitmap.getHeight() * (0.45f);
        int darkPixCount = 0;
        int brightPixCount = 0;
        int bLength = bitmap.getWidth() * bitmap.getHeight();
        int bitmapArray[] = new int[bLength];
        bitmap.getPixels(bitmapArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int i = 0; i < bLength; i++) {
            float red2 = Color.red(bitmapArray[i]);
            float green2 = Color.green(bitmapArray[i]);
            float blue2 = Color.blue(bitmapArray[i]);
            float luminance2 = (float) (0.299 * red2 + 0.0f + 0.587 * green2 + 0.0f + 0.114 * blue2 + 0.0f);
            brightness = luminance2;
            if (brightness < 150) {
                //DARK
                darkPixCount++;
            } else {
                //BRIGHT
                brightPixCount++;
            }
        }
        Log.d(TAG, "enter calculateBrightness flash case " + flashOptn + "darkPixels "
                + darkPixCount + " darkThreshold " + threshold + " brightPixels "
                + brightPixCount);
        return brightness;
    }
}
