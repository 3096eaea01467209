package com.norvabex.nativediagnostic

import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.FirebaseApp
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.ref.WeakReference

/** What the start-area tests share: the backend setting, waiting for network answers, clean statics. */
object StartTestSupport {
    private val started = ArrayList<ActivityController<MainActivity>>()

    /** Starts the launcher activity as the system does (a device always has an Android id). */
    fun startMain(): ActivityController<MainActivity> {
        Settings.Secure.putString(APPIDiag.getAppContext().contentResolver, Settings.Secure.ANDROID_ID, "5f1e0c2a9b7d4e11")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started.add(controller)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * Activities that other test classes left alive in this process would take part in a night-mode
     * switch (AppCompat recreates every live activity); only the given one should.
     */
    fun forgetOtherActivities(keep: AppCompatActivity) {
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val delegates = field.get(null) as MutableCollection<WeakReference<AppCompatDelegate>>
        val lock = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegatesLock").apply { isAccessible = true }.get(null)!!
        synchronized(lock) {
            delegates.removeAll { it.get() !== keep.delegate }
        }
    }

    fun useBackend(baseUrl: String) {
        APPIDiag.getAppContext().getSharedPreferences(GlobalConfig.SETTINGS, 0).edit()
            .putString(GlobalConfig.KEY_SERVER_BASE_URL, baseUrl).commit()
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Static state outlives a Robolectric test; each test starts the app afresh. */
    fun reset() {
        // Activities left alive would still receive AppCompat's night-mode changes.
        for (controller in started) {
            if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        }
        started.clear()
        MainActivity.instances.clear()
        GlobalConfig.instance = null
        GlobalConfig.logData = null
        GlobalConfig.SHOW_RESULT_SCREEN = false
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        FirebaseApp.clearInstancesForTest()
    }
}
