/*
 * Application startup that initializes Firebase with the static context if one was already set,
 * otherwise with this app's own context, and then requests the remote config manager instance.
 */
package com.norvabex.nativediagnostic.Main;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.norvabex.nativediagnostic.api.RemoteConfigManager;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.logging.DLog;

public class OruApplicationDiag extends APPIDiag {
    private static String TAG = "OruApplicationDiag";
    public static final String CRASH_FILE_NAME = "oru_crash_logs.txt";

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // A context assigned to the static field before onCreate runs takes precedence over the
        // application context.
        if (context != null) {
            DLog.e(TAG, "other context initialise");
            FirebaseApp.initializeApp(context);
        }else {
            DLog.e(TAG, "application context initialise");
            FirebaseApp.initializeApp(this.getApplicationContext());
        }

        // Runs after Firebase initialization; the returned instance is discarded.
        RemoteConfigManager.getInstance();

    }
}
