/*
 * Runs IMEI verification, the speed test and the outdated-apps service, each against its own local
 * HTTP server. backend keeps the server for tearDown to stop and points StartTestSupport at its
 * URL. Each test calls it before building the screen or service it tests. verifyImei walks through
 * the three IMEI screens, building each from the intent the one before it started. It then polls
 * the status text until the please-wait message is gone. The other two cases collect results
 * through callbacks or recorded broadcasts and wait on them with StartTestSupport.waitFor.
 */
package com.norvabex.nativediagnostic.libs

import android.content.Intent
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.libs.imei.IMEIReadChildActivity
import com.norvabex.nativediagnostic.libs.imei.ImeipreverifyActivity
import com.norvabex.nativediagnostic.libs.imei.imeiVerificationActivity
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.OutdatedAppsService
import com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest.SpeedTest
import com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest.TaskCallbacks
import com.norvabex.stubs.ImeiServer
import com.norvabex.stubs.LocalHttpServer
import com.norvabex.stubs.SpeedTestServer
import com.norvabex.stubs.StorePageServer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The checks that ask a server, each against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendChecksTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: LocalHttpServer? = null

    @After
    fun tearDown() {
        // Stops whichever server the test set up. The ?. lets the call pass when none was set.
        server?.stop()
    }

    /**
     * The generic return hands back the caller's own server type, which the speed test needs to
     * reach lastUploadBytes.
     */
    private fun <T : LocalHttpServer> backend(standIn: T): T {
        server = standIn
        StartTestSupport.useBackend(standIn.baseUrl())
        return standIn
    }

    /** Enters the IMEI, goes on from the pre-verify screen and returns the verification screen's answer. */
    private fun verifyImei(imei: String): String {
        val read = Robolectric.buildActivity(IMEIReadChildActivity::class.java, Intent().putExtra("IMEI_AS_SERVICE", true)).setup().get()
        read.findViewById<EditText>(R.id.imeiCapturedText).setText(imei)
        read.findViewById<View>(R.id.continueBtn).performClick()
        // Robolectric only records started activities, so each next screen is built from the
        // intent the previous screen started.
        val preVerify = Robolectric.buildActivity(ImeipreverifyActivity::class.java, shadowOf(read).nextStartedActivity).setup().get()
        preVerify.findViewById<View>(R.id.custom_button).performClick()
        val status = Robolectric.buildActivity(imeiVerificationActivity::class.java, shadowOf(preVerify).nextStartedActivity)
            .setup().get().findViewById<TextView>(R.id.verifyText)
        // The answer arrives asynchronously, so polling stops once the text is no longer the
        // please-wait string, whatever the answer is.
        StartTestSupport.waitFor("the IMEI answer") { status.text.toString() != app.getString(R.string.activity_imei_splash_please_wait) }
        return status.text.toString()
    }

    @Test
    fun imeiCheckVerifiesAValidImeiAndShowsTheServersRefusal() {
        backend(ImeiServer())
        // The first IMEI is accepted and the verified message is shown.
        assertEquals(app.getString(R.string.activity_imei_verification_imei_verified_successfully), verifyImei("490154203237518"))
        // a CDMA phone's own check looks only at the length; the server checks the digits
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        // The two IMEIs differ only in their last digit. With the phone type set to CDMA, the
        // second reaches the server, and its refusal text is shown unchanged.
        assertEquals("IMEI is not valid", verifyImei("490154203237519"))
    }

    @Test
    fun speedTestCountsTheBytesDownloadedAndUploaded() {
        val speedServer = backend(SpeedTestServer())
        var bytes = 0L
        var finished = 0
        // The callbacks keep the latest progress in bytes and count finishes. onError throws
        // AssertionError, so any error fails the test.
        val speedTest = SpeedTest.Builder().setNetworkType(SpeedTest.NetworkType.NONE).setDuration(300).setCallbacks(object : TaskCallbacks {
            override fun onTaskStart() {}
            override fun onTaskProgress(progress: Long) { bytes = progress }
            override fun onFinish(value: Float) { finished++ }
            override fun onError(message: String) = throw AssertionError(message)
        }).create()

        // The phases run one after the other. The upload starts only after the download's onFinish
        // has moved finished to 1, and its own finish moves it to 2.
        speedTest.startDownloadSpeedTest()
        StartTestSupport.waitFor("the download") { finished == 1 }
        assertTrue(bytes > 0)
        speedTest.startUploadSpeedTest()
        StartTestSupport.waitFor("the upload") { finished == 2 }
        assertTrue(bytes > 0)
        // The upload's last progress equals the byte count the server received, so progress is
        // counted in bytes.
        assertEquals(bytes, speedServer.lastUploadBytes())
    }

    @Test
    fun outdatedAppsReportsAnAppUpdatedBeforeItsStoreDateAndNotACurrentOne() {
        // Both packages share one store date, so only each app's last update time decides whether
        // it is outdated.
        backend(StorePageServer(mapOf("com.example.old" to "March 5, 2020", "com.example.current" to "March 5, 2020")))
        // updated June 2019 and January 2021
        for ((name, updated) in mapOf("com.example.old" to 1_560_000_000_000L, "com.example.current" to 1_610_000_000_000L)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; lastUpdateTime = updated })
            app.packageManager.setInstallerPackageName(name, "com.android.vending")
        }

        // startCommand runs the check. Its result comes back as a broadcast that the shadow
        // application records in broadcastIntents.
        Robolectric.buildService(OutdatedAppsService::class.java, Intent()).create().startCommand(0, 1)
        val sent = shadowOf(app).broadcastIntents
        StartTestSupport.waitFor("the outdated apps") { sent.isNotEmpty() }
        // single() also fails if more than one broadcast was sent.
        assertEquals(OutdatedAppsService.OUTDATED_APPS_CALLBACK_ACTION, sent.single().action)
        // Only the app updated before its store date is listed.
        assertEquals(listOf("com.example.old"), sent.single().getStringArrayListExtra("outdatedapps"))

        // the store's English dates are read the same on a phone set to another language
        val phoneLocale = Locale.getDefault()
        // The default locale becomes French for the second run and is restored in finally, so
        // later tests keep the original locale even if an assert fails.
        Locale.setDefault(Locale.FRENCH)
        try {
            Robolectric.buildService(OutdatedAppsService::class.java, Intent()).create().startCommand(0, 2)
            // The same recorded list gains the second broadcast, so the wait is for size 2.
            StartTestSupport.waitFor("the outdated apps in French") { sent.size == 2 }
            assertEquals(listOf("com.example.old"), sent[1].getStringArrayListExtra("outdatedapps"))
        } finally {
            Locale.setDefault(phoneLocale)
        }
    }
}
