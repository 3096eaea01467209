/*
 * Finds camera IDs and counts by lens facing, chooses video and preview sizes, checks runtime
 * permissions, keeps an in-memory bitmap cache and converts display rotation into orientation
 * degrees. The Camera2 lookups walk every ID from the camera service. On API 28 and later, a
 * camera that reports the logical multi-camera capability is represented by its physical
 * sub-camera IDs rather than its own ID, and the physical results win whenever any were found.
 * Preview sizing tries a fixed per-model table first and otherwise takes the largest area. The
 * only shared state is the process-wide CacheUtils singleton, through which a captured image
 * stored under the key "rotated" reaches getCapturedBitmap.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.collection.LruCache;
import androidx.core.app.ActivityCompat;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ITestCameraPicture;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.ITestCameraVideo;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestMultiCameraPicture;
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestMultiCameraVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CameraUtil {

    /**
     * Facing words that getCameraID, getAvailableCams and getCameraId compare ignoring case,
     * whereas getDeviceSpecificPreviewSize compares the literal words "front" and "rear"
     * case-sensitively.
     */
    public static final String FACING_FRONT = "front";
    public static final int FACING_FRONT_INT = 0;
    public static final String FACING_REAR = "rear";
    public static final int FACING_REAR_INT = 1;
    public static final String TAG = "CameraUtil";


    /**
     * Returns the numeric ID of the camNum-th camera with the given facing, counting from 1, or -1
     * when it cannot be resolved; a camNum of -1 skips the ordinal lookup and asks the older
     * Camera API for the first match instead.
     */
    public static int getCameraID(String cameraFace, int camNum) {
        Log.d(TAG, "cameraFace=" + cameraFace + " camNum=" + camNum);
        // Each map goes from a 1-based ordinal to a numeric camera ID, with ordinals following the
        // order in which getCameraIdList and getPhysicalCameraIds return their IDs.
        final HashMap<Integer, Integer> rearCameraIds = new HashMap<>();
        final HashMap<Integer, Integer> frontCameraIds = new HashMap<>();
        final HashMap<Integer, Integer> rearPhysicalCameraIds = new HashMap<>();
        final HashMap<Integer, Integer> frontPhysicalCameraIds = new HashMap<>();
        CameraManager manager = (CameraManager) APPIDiag.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        int rearCount = 0;
        int frontCount = 0;
        int returnCamId = -1;
        int rearPhysicalCount = 0;
        int frontPhysicalCount = 0;
        try {
            String[] cameraIdList = manager.getCameraIdList();
            Log.d(TAG, "cameraId List Size..." + cameraIdList.length);
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = null;
                // A camera whose characteristics cannot be read is left out of every map, so the
                // ordinals of later cameras move down by one.
                try {
                    characteristics = manager.getCameraCharacteristics(cameraId);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (characteristics != null) {
                    int[] cameraCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    Log.d(TAG, "SUPPORTED HARDWARE LEVEL= " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                    boolean lagicalMultiCamsAvailable = false;
                    for (int camCapabilities : cameraCapabilities) {
                        Log.d(TAG, "Capability..." + camCapabilities);
                        if (camCapabilities == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                            lagicalMultiCamsAvailable = true;
                        }
                    }
                    Log.d(TAG, "Build.VERSION.SDK_INT..." + Build.VERSION.SDK_INT);
                    Log.d(TAG, "lagicalMultiCamsAvailable..." + lagicalMultiCamsAvailable);
                    // getPhysicalCameraIds exists only from API 28, so on older devices every
                    // camera takes the else branch and is stored under its own ID.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lagicalMultiCamsAvailable) {
                        Log.d(TAG, "Lagical MultiCams Available...");
                        Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
                        Log.d(TAG, "Physical Cams List Size..." + physicalCameraIds.size());
                        // A logical camera with no physical IDs is added to neither map, so it
                        // cannot be selected by ordinal.
                        if (physicalCameraIds == null || (physicalCameraIds != null && physicalCameraIds.isEmpty())) {
                            Log.d(TAG, "Physical MultiCams Not Available...");
                        } else {
                            for (String physicalCameraId : physicalCameraIds) {
                                Log.d(TAG, "physicalCameraIdsmeraId = " + physicalCameraId);
                                // Any facing other than back, external included, is filed as
                                // front.
                                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                                    rearPhysicalCount++;
                                    // Precondition: the IDs must be numeric strings, because
                                    // Integer.parseInt throws NumberFormatException otherwise and
                                    // only CameraAccessException is caught around this loop.
                                    rearPhysicalCameraIds.put(rearPhysicalCount, Integer.parseInt(physicalCameraId));
                                } else {
                                    frontPhysicalCount++;
                                    frontPhysicalCameraIds.put(frontPhysicalCount, Integer.parseInt(physicalCameraId));
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Lagical MultiCams Not Available...");
                        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            rearCount++;
                            rearCameraIds.put(rearCount, Integer.parseInt(cameraId));
                            Log.d(TAG, "Rear Camera Id ..." + cameraId);
                        } else {
                            frontCount++;
                            frontCameraIds.put(frontCount, Integer.parseInt(cameraId));
                            Log.d(TAG, "Front Camera Id ..." + cameraId);
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Rear Cameras ..." + rearCameraIds.size());
        Log.d(TAG, "Front Cameras ..." + frontCameraIds.size());
        if (camNum == -1) {
            try {
                returnCamId = getCameraId(cameraFace);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (FACING_REAR.equalsIgnoreCase(cameraFace)) {
                    // If even one rear physical ID was found, the plain rear map is ignored.
                    // Example: rear physical IDs "2" and "3" give {1:2, 2:3}, so camNum 2 returns
                    // 3; an ordinal missing from the map yields null, whose unboxing throws, the
                    // exception is caught, and -1 is returned.
                    returnCamId = rearPhysicalCount > 0 ? rearPhysicalCameraIds.get(camNum) : rearCameraIds.get(camNum);
                } else {
                    returnCamId = frontPhysicalCount > 0 ? frontPhysicalCameraIds.get(camNum) : frontCameraIds.get(camNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "returnCamId ..." + returnCamId);
        return returnCamId;
    }

    /**
     * Returns how many cameras have the given facing, using the physical sub-camera count when it
     * is above zero; any face other than "rear" counts front cameras, and a failure to list IDs
     * gives 0.
     */
    public static int getAvailableCams(String cameraFace) {
        CameraManager manager = (CameraManager) APPIDiag.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        int rearCount = 0;
        int frontCount = 0;
        int rearPhysicalCount = 0;
        int frontPhysicalCount = 0;
        int returnCamId = -1;
        try {
            String[] cameraIdList = manager.getCameraIdList();
            Log.d(TAG, "cameraId List Size..." + cameraIdList.length);
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = null;
                try {
                    characteristics = manager.getCameraCharacteristics(cameraId);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (characteristics != null) {
                    int[] cameraCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    Log.d(TAG, "SUPPORTED HARDWARE LEVEL= " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                    boolean lagicalMultiCamsAvailable = false;
                    for (int camCapabilities : cameraCapabilities) {
                        Log.d(TAG, "Capability..." + camCapabilities);
                        if (camCapabilities == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                            lagicalMultiCamsAvailable = true;
                        }
                    }
                    Log.d(TAG, "Build.VERSION.SDK_INT..." + Build.VERSION.SDK_INT);
                    Log.d(TAG, "lagicalMultiCamsAvailable..." + lagicalMultiCamsAvailable);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lagicalMultiCamsAvailable) {
                        Log.d(TAG, "Lagical MultiCams Available...");
                        Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
                        Log.d(TAG, "Physical Cams List Size..." + physicalCameraIds.size());
                        if (physicalCameraIds == null || (physicalCameraIds != null && physicalCameraIds.isEmpty())) {
                            Log.d(TAG, "Physical MultiCams Not Available...");
                            // Unlike getCameraID, a logical camera without physical IDs still
                            // counts once here.
                            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                                rearCount++;
                            } else {
                                frontCount++;
                            }
                        } else {
                            for (String physicalCameraId : physicalCameraIds) {
                                Log.d(TAG, "physicalCameraIdsmeraId = " + physicalCameraId);
                                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                                    rearPhysicalCount++;
                                } else {
                                    frontPhysicalCount++;
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Lagical MultiCams Not Available...");
                        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            rearCount++;
                            Log.d(TAG, "Rear Camera Id ..." + cameraId);
                        } else {
                            frontCount++;
                            Log.d(TAG, "Front Camera Id ..." + cameraId);
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        if (FACING_REAR.equalsIgnoreCase(cameraFace)) {
            // Example: two plain rear cameras plus one logical rear camera with three physical IDs
            // give rearCount 2 and rearPhysicalCount 3, so 3 is returned.
            returnCamId = rearPhysicalCount > 0 ? rearPhysicalCount : rearCount;
        } else {
            returnCamId = frontPhysicalCount > 0 ? frontPhysicalCount : frontCount;
        }
        return returnCamId;
    }

    /**
     * Uses the older Camera API, whose indices run from 0 to getNumberOfCameras minus one, and
     * returns the first index whose facing matches; a face word other than front or rear returns
     * -1.
     */
    public static int getCameraId(String cameraFace) {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int facing = 0;
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            facing = cameraInfo.facing;

            if ((FACING_FRONT.equalsIgnoreCase(cameraFace) && (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) || (FACING_REAR.equalsIgnoreCase(cameraFace) && facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the first size that fits the display or is at most 1088 pixels wide.
     * Falls back to the last size when none matches.
     *
     * @param choices The list of available sizes
     * @return The video size
     */
    public static Size chooseVideoSize(Size[] choices) {

        // getSize reports the display in its current orientation, so in portrait the width is the
        // shorter side.
        Point displaySize = new Point();
        ((WindowManager) APPIDiag.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

        Size choosenSize = null;
        int screenWidth = displaySize.x;
        int sceenHeight = displaySize.y;
        Log.d(TAG, "Display Size: " + displaySize.x + "x" + displaySize.y);
        for (Size size : choices) {
            Log.d(TAG, "Size: " + size.getWidth() + "x" + size.getHeight());
            // Sizes are checked in the given order. Example: on a 1080x2340 portrait display with
            // choices 3840x2160, 1920x1080, 1280x720, each width is above 1080 and above 1088, so
            // no size is chosen in the loop and the last one, 1280x720, is used.
            if ((size.getWidth() <= screenWidth && size.getHeight() <= sceenHeight) || size.getWidth() <= 1088 || size.getWidth() <= 720 || size.getWidth() <= 640 || size.getWidth() <= 480) {
                choosenSize = size;
                break;
            }
        }
        if (choosenSize == null) {
            // An empty choices array throws ArrayIndexOutOfBoundsException here.
            choosenSize = choices[choices.length - 1];
        }
        Log.d(TAG, "Choosen Size: " + choosenSize.getWidth() + "x" + choosenSize.getHeight());

        return choosenSize;
    }


    /**
     * The model table runs first, so a table index that is beyond the list throws before the
     * largest-size fallback is reached; null from the table means the model is not listed.
     */
    public static Size choosePreviewSize(List<Size> sizeMap, String cameraFace, FrameLayout previewView) {
        Size previewSize = getDeviceSpecificPreviewSize(sizeMap, cameraFace, previewView);
        if (previewSize == null) {
            previewSize = getMaxPreviewSize(sizeMap);
        }
        return previewSize;
    }


    /**
     * Returns the size with the largest width times height. Ties keep the earlier entry because
     * the comparison is strict: 640x480, 1280x720 and 960x960 give areas 307200, 921600 and
     * 921600, so 1280x720 is returned. An empty list throws on get(0).
     */
    private static Size getMaxPreviewSize(List<Size> sizeMap) {
        Size returnSize = null;
        if (sizeMap.size() == 1) {
            return sizeMap.get(0);
        }

        returnSize = sizeMap.get(0);
        for (int tmpSizeIndex = 0; tmpSizeIndex < sizeMap.size(); ++tmpSizeIndex) {
            if ((sizeMap.get(tmpSizeIndex).getWidth() * sizeMap.get(tmpSizeIndex).getHeight()) > (returnSize.getWidth() * returnSize.getHeight())) {
                returnSize = sizeMap.get(tmpSizeIndex);
            }
        }
        return returnSize;
    }

    /**
     * Fixed table keyed on Build.MODEL, with indices into the list in the order the caller
     * supplied. Some entries apply whatever the facing. cameraFace is read only after a model
     * matches, because && short-circuits.
     */
    private static Size getDeviceSpecificPreviewSize(List<Size> sizeMap, String cameraFace, FrameLayout previewView) {
        Size returnSize = null;
        if ((Build.MODEL.equalsIgnoreCase("SGH-T989")) && cameraFace.equals("rear")) {
            // Checks the 720p profile of camera ID 0; if it is missing, null is returned and the
            // caller falls back to the largest size.
            if (CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_720P)) {
                returnSize = sizeMap.get(0);
            } else {
                AppUtils.printLog(TAG, "SGH-T989 dont have 720P dont have any option.", null, 3);
            }
        } else if (Build.MODEL.equalsIgnoreCase("SL452") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(4);
        } else if (Build.MODEL.equalsIgnoreCase("Grand X Pro") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(9);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T989") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("SG402") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(9);
        } else if (Build.MODEL.equalsIgnoreCase("LG-E739") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(0);
        } else if (Build.MODEL.equalsIgnoreCase("GT-I8200N") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("GT-I8200N") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(5);
        } else if (Build.MODEL.equalsIgnoreCase("GT-N7000") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("LG-E739") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(7);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T699") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(1);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T679") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T959V") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T959V") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-T879") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I337") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("ALCATEL ONE TOUCH 5020T")) {
            returnSize = sizeMap.get(5);
        } else if (Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(6);
        } else if (Build.MODEL.equalsIgnoreCase("LG-D686")) {
            // This model takes the last listed size.
            int i = sizeMap.size();
            if (i > 0) {
                returnSize = sizeMap.get(i - 1);
            } else {
                returnSize = sizeMap.get(0);
            }
        } else if (Build.MODEL.equalsIgnoreCase("HTC Vision")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("LG-E450B") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("XT615") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(4);
        } else if (Build.MODEL.equalsIgnoreCase("C1904")) {
            // These models fit the size to the preview view, so the view must already be laid out;
            // before layout its height is 0, no ratio falls within tolerance, and the fallback
            // picks the smallest height.
            returnSize = getOptimalPreviewSize(sizeMap, previewView.getWidth(), previewView.getHeight());
        } else if (Build.MODEL.equalsIgnoreCase("ALCATEL ONE TOUCH 6040A")) {
            returnSize = getOptimalPreviewSize(sizeMap, previewView.getWidth(), previewView.getHeight());
        } else if (Build.MODEL.equalsIgnoreCase("Lenovo X2-AP")) {
            returnSize = sizeMap.get(13);
        } else if (Build.MODEL.equalsIgnoreCase("Lenovo A7000-a")) {
            returnSize = getOptimalPreviewSize(sizeMap, previewView.getWidth(), previewView.getHeight());
        } else if (Build.MODEL.equalsIgnoreCase("P-02E") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(1);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-I547C") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(1);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-I717M") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("HTC-A510a") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(0);
        } else if (Build.MODEL.equalsIgnoreCase("STV100-3")) {
            returnSize = sizeMap.get(1);
        } else if (Build.MODEL.equalsIgnoreCase("SCH-I605") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(0);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-I317M") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(1);
        } else if (Build.MODEL.equalsIgnoreCase("SGH-I757M") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("L-01E") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("L-01E") && cameraFace.equals("front")) {
            returnSize = sizeMap.get(2);
        } else if (Build.MODEL.equalsIgnoreCase("LG-E617G") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(4);
        } else if (Build.MODEL.equalsIgnoreCase("L-02E") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(0);
        } else if (Build.MODEL.equalsIgnoreCase("ST26i") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(3);
        } else if (Build.MODEL.equalsIgnoreCase("Pixel 4 XL") && cameraFace.equals("rear")) {
            returnSize = sizeMap.get(7);
        }
        return returnSize;
    }

    // getting the optimal preview size
    private static Size getOptimalPreviewSize(List<Size> sizes, int width, int height) {
        // Prefers sizes whose width-to-height ratio is within 0.1 of the target, then the height
        // nearest the target. Example: for a 1920x1080 view (ratio 1.778), 1280x720 and 1920x1080
        // both match the ratio, with height gaps of 360 and 0, so 1920x1080 wins.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;
        if (sizes == null)
            return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict less-than keeps the first of several sizes that are equally far from the
            // target height.
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Second pass, reached only when no size matched the ratio: the height nearest the
            // target wins regardless of shape.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whatever was stored under "rotated" in the shared cache, or null if nothing was
     * stored or it has been evicted.
     */
    public static Bitmap getCapturedBitmap() {
        return CacheUtils.getInstance().getBitmapFromMemCache("rotated");
    }

    /**
     * Each call builds a new test object; none are reused.
     */
    public static ITestCameraPicture getTestCameraPicture() {
        return new TestMultiCameraPicture();
    }

    public static ITestCameraVideo getTestCameraVideo(Activity activity, FrameLayout previewView) {
        return new TestMultiCameraVideo(activity, previewView);
    }

    /**
     * Process-wide, lazily created LRU cache of bitmaps whose size is measured in kilobytes.
     */
    public static class CacheUtils {
        /**
         * Maximum heap in KB, with one eighth of it used as the cache limit. Example: a 256 MB
         * heap gives 262144 KB, so the cache holds 32768 KB.
         */
        final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
        private final int cacheSize = MAX_MEMORY / 8;
        private LruCache<String, Bitmap> mMemoryCache;
        private static CacheUtils cacheUtils = null;

        private CacheUtils() {
        }

        /**
         * initCache runs on every call but builds the LruCache only once, so the cache object
         * survives clearCache and every instance returned is ready to use.
         */
        public static CacheUtils getInstance() {
            if (cacheUtils == null) {
                cacheUtils = new CacheUtils();
            }
            cacheUtils.initCache();
            return cacheUtils;
        }

        private void initCache() {
            if (mMemoryCache == null) {
                mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // The cache size will be measured in kilobytes rather than
                        // number of items.
                        if (AppUtils.VersionUtils.hasHoneycombMR2()) {
                            // Both branches give the bitmap's byte size divided by 1024, so
                            // entries are weighed in KB, the same unit as cacheSize.
                            return bitmap.getByteCount() / 1024;
                        } else {
                            return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
                        }
                    }
                };
            }
        }

        /**
         * Empties the cache but keeps the LruCache object, so later puts still work.
         */
        public void clearCache() {
            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
            }
        }


        /**
         * Relies on initCache having run, which getInstance guarantees.
         */
        public Bitmap getBitmapFromMemCache(String key) {
            return mMemoryCache.get(key);
        }


        public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            // An existing entry is never replaced, so the first bitmap stored under a key stays
            // until it is evicted or clearCache is called.
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Converts a Surface rotation constant into fixed degrees; for each rotation the front and
     * rear tables differ by 180, and the sensor orientation is never read. Example: rear with
     * ROTATION_90 gives 0. Any value other than the four constants returns 0.
     */
    public static int getOrientation(int rotation, boolean isFront) {
        if (isFront) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return 270;
                case Surface.ROTATION_90:
                    return 180;
                case Surface.ROTATION_180:
                    return 90;
                case Surface.ROTATION_270:
                    return 0;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return 90;
                case Surface.ROTATION_90:
                    return 0;
                case Surface.ROTATION_180:
                    return 270;
                case Surface.ROTATION_270:
                    return 180;
            }
        }
        return 0;
    }
}
