/*
 * Checks that a crash written by DLog.logCrash before start is sent to a local CrashReportServer
 * and then removed. Starting MainActivity only records a start request for
 * CrashReportForegroundService. The test therefore builds and runs that service itself from the
 * recorded intent. It then waits until DLog lists no crash logs before reading what the server
 * received.
 */
package com.norvabex.nativediagnostic.api

import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.stubs.CrashReportServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val server = CrashReportServer()

    @After
    fun tearDown() {
        // The server is stopped and StartTestSupport reset so the next test does not reach this
        // one's backend.
        server.stop()
        StartTestSupport.reset()
    }

    @Test
    fun aCrashFilePresentAtStartReachesTheCrashServerAndIsDeleted() {
        StartTestSupport.useBackend(server.baseUrl())
        // what the uncaught-exception handler kept from the previous run
        DLog.logCrash(IllegalStateException("sensor list was empty"))

        StartTestSupport.startMain()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CrashReportForegroundService::class.java.name, started.component!!.className)
        // Robolectric only records started services, so building one from that intent and calling
        // startCommand is what runs the upload.
        Robolectric.buildService(CrashReportForegroundService::class.java, started).create().startCommand(0, 1)

        StartTestSupport.waitFor("the crash file to be deleted") { DLog.getCrashLogs(false).isEmpty() }
        val reports = server.reports()
        // Exactly one report: one crash file gives one upload.
        assertEquals(1, reports.size)
        // The report carries the exception message in crashDetails.logs and the app's version
        // code, 309, in appDetails.
        assertTrue(reports[0].getAsJsonObject("crashDetails").get("logs").asString.contains("sensor list was empty"))
        assertEquals(309, reports[0].getAsJsonObject("appDetails").get("versionCode").asInt)
    }
}
