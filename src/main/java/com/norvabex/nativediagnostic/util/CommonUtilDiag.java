/*
 * Static helpers with no shared state: a check of Do Not Disturb policy access, a one-button alert
 * in DialogUtil, and in PermissionUtil the runtime permission list a session requests, rebuilt on
 * each call for the running Android version.
 */
package com.norvabex.nativediagnostic.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Small helpers shared by the screens: permission state, the runtime permission list, alerts. */
public class CommonUtilDiag {

    /** True when the app may change Do Not Disturb (notification policy access). */
    public static boolean isNotificationPolicyAccessPermissionGranted(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not granted instead of throwing.
        return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }

    public static class DialogUtil {
        /** Shows an alert with one button and returns it. */
        public static AlertDialog showAlert(Activity activity, String title, String message, String okText,
                                            DialogInterface.OnClickListener listener) {
            // With setCancelable(false), back presses and touches outside leave the alert open;
            // show() puts it on screen before it is returned.
            return new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(okText, listener)
                    .show();
        }
    }

    public static class PermissionUtil {
        /** The runtime permissions a diagnostics session needs on this Android version. */
        public static String[] getListOfPermissions() {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.CALL_PHONE);
            permissions.add(Manifest.permission.READ_CALL_LOG);
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            // Android 12 (S) and later add the Bluetooth scan and connect permissions on top of
            // the eight above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            // From Android 13 (TIRAMISU) nearby Wi-Fi devices takes the place of storage read, so
            // on API 33 the list has 8 + 2 + 1 = 11 entries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Storage write is added only up to Android 9 (P, API 28): API 28 gets both storage
            // permissions and 10 entries, API 30 only the read one and 9 entries.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return permissions.toArray(new String[0]);
        }
    }
}
