package com.norvabex.nativediagnostic.libs.oneDiagLib;

import android.app.Application;
import android.content.Context;

import com.norvabex.nativediagnostic.logging.DLog;

/**
 * Base Application of the diagnostics library: keeps the application context for the library
 * classes that have no context of their own.
 */
public class APPIDiag extends Application {
    public static Context applicationContext;

    public static Context getAppContext() {
        return applicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DLog.logCrash(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
