/*
 * Static helpers shared by the diagnostic tests: a logging entry point used by the other helpers
 * and classes, permission and system-app checks, reflective reads of hidden platform APIs, XML
 * escaping and icon encoding for reports, and storage, audio and release checks. The reflective,
 * storage-size and audio helpers catch their failures and return a fallback value ("", null, 0 or
 * -1) instead of throwing.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

/** Shared helpers of the diagnostics library: logging, permissions, system properties, storage. */
public class AppUtils {

    /** Logs at the given android.util.Log priority, with the throwable's stack when there is one. */
    public static void printLog(String tag, String msg, Throwable throwable, int level) {
        // String.valueOf turns a null msg into the text "null", so a missing message still logs a
        // line.
        String text = String.valueOf(msg);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        // Log.println takes the numeric priority directly, so callers may pass plain ints such as
        // 6 for Log.ERROR.
        Log.println(level, String.valueOf(tag), text);
    }

    public static void printLog(String tag, String msg) {
        printLog(tag, msg, null, Log.DEBUG);
    }

    public static boolean isPermissionGranted(String permission) {
        return isPermissionGranted(APPIDiag.getAppContext(), permission);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // A null context counts as not granted; checkSelfPermission exists only from API 23 on.
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A system property by reflection on android.os.SystemProperties; "" when it can't be read. */
    public static String getSystemProperty(String key) {
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; a
            // missing class or method, or a refused call, ends in the catch and yields "".
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            printLog("AppUtils", "getSystemProperty " + key, e, Log.ERROR);
            return "";
        }
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Either flag counts, so a preinstalled app that was later updated is still a system
            // app.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Escapes a text for the XML reports the tests write. */
    public static String utf8(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        // Each of the five XML special characters becomes its entity; for example, Tom & "Jerry"
        // becomes Tom &amp; &quot;Jerry&quot;.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** The drawable as a Base64 PNG. */
    public static String encodeIcon(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables with no intrinsic size report -1, so each side is clamped to at least 1
            // pixel; createBitmap rejects zero or negative sizes.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Total or available size of the file system at path, in MB; 0 when it can't be read. */
    public static long getMemorySize(String path, boolean total) {
        try {
            StatFs stat = new StatFs(new File(path).getPath());
            long blocks = total ? stat.getBlockCountLong() : stat.getAvailableBlocksLong();
            // The multiplication is done in long and the result is truncated to whole MB; for
            // example, 4096-byte blocks × 262,144 blocks = 1,073,741,824 bytes, which gives 1024.
            return (stat.getBlockSizeLong() * blocks) / (1024 * 1024);
        } catch (Exception e) {
            // StatFs throws for a path it can't read, and that case is reported as 0.
            return 0;
        }
    }

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The removable storage's path from SECONDARY_STORAGE, or null. */
    public static String getExtendedMemoryPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary == null || secondary.isEmpty()) {
            return null;
        }
        // The variable may list several paths separated by colons, and only the first is used; for
        // example, /storage/sdcard1:/storage/usb gives /storage/sdcard1.
        return secondary.split(":")[0];
    }

    /** Length of the audio at uri in ms, -1 when unknown. */
    public static int getAudioDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(APPIDiag.getAppContext(), uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string of milliseconds; a missing value gives -1,
            // and a value that can't be parsed ends in the catch, also -1.
            return duration == null ? -1 : Integer.parseInt(duration);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                // Release runs on every path, success or failure, and its own errors are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void sendHandlerMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            // A null handler makes this a no-op; obtainMessage takes a pooled message with all
            // four fields set.
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    /** The binder interface of a system service (ServiceManager + its Stub.asInterface), or null. */
    public static IInterface getSystemServiceInterface(String name) {
        try {
            // ServiceManager is hidden API reached by reflection; getService returns null for an
            // unknown service name.
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, name);
            if (binder == null) {
                return null;
            }
            String descriptor = binder.getInterfaceDescriptor();
            // The binder's interface descriptor is the AIDL interface's class name, so appending
            // $Stub names the generated stub class, whose asInterface wraps the binder. Any
            // reflective failure is logged and gives null.
            Method asInterface = Class.forName(descriptor + "$Stub").getMethod("asInterface", IBinder.class);
            return (IInterface) asInterface.invoke(null, binder);
        } catch (Exception e) {
            printLog("AppUtils", "getSystemServiceInterface " + name, e, Log.ERROR);
            return null;
        }
    }

    /** Platform level checks. */
    public static class VersionUtils {
        /**
         * Each check is true on the named release and every later one, by comparing the running
         * SDK_INT with that release's version code.
         */
        public static boolean hasHoneycomb() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        }

        public static boolean hasHoneycombMR2() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
        }

        public static boolean hasJellybean() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        }

        public static boolean hasJellybeanMR1() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        }

        public static boolean hasJellybeanMR2() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        }

        public static boolean hasLollipop() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

        public static boolean hasLollipopMR1() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
        }

        public static boolean hasMarshmallow() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        public static boolean hasOreo() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }
    }
}
