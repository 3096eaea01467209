/*
 * Checks that a failed session's log is uploaded to a local stub server and answered with a link.
 * It also checks that a log whose upload failed is kept and sent when the home screen next starts.
 * A debug line is logged and a manual test is marked FAIL before FailedLogSentUtil is asked for
 * the link. The callback's answer is then polled with StartTestSupport.waitFor.
 */
package com.norvabex.nativediagnostic.logging

import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag
import com.norvabex.nativediagnostic.StartTestSupport
import com.norvabex.nativediagnostic.models.diagnostics.TestInfo
import com.norvabex.stubs.LogUploadServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    private val server = LogUploadServer()

    @After
    fun tearDown() {
        // NorvaBexTestDiag is reached through getInstance, so its result maps would carry into the
        // next test unless they are cleared here together with the backend settings.
        server.stop()
        NorvaBexTestDiag.getInstance().testResult.clear()
        NorvaBexTestDiag.getInstance().manualTestResult.clear()
        StartTestSupport.reset()
    }

    /** A session whose camera test failed asks for the log link; the link, or "error: " and the message. */
    private fun logLinkOfAFailedSession(): String {
        DLog.d("CameraTest", "preview never started")
        NorvaBexTestDiag.getInstance().manualTestResult["RearCameraPictureTest"] =
            TestInfo("RearCameraPictureTest", "Rear Camera").apply { testResult = "FAIL" }

        // Both callbacks set link, so any non-null value means an answer arrived; errors get a
        // prefix so both kinds reach the caller as one string.
        var link: String? = null
        FailedLogSentUtil.getLogFileLink(RuntimeEnvironment.getApplication(), object : FailedLogSentUtil.LogFileCallback {
            override fun onLogFileAvailable(link2: String) { link = link2 }
            override fun onLogFileError(message: String) { link = "error: $message" }
        })
        StartTestSupport.waitFor("the upload answer") { link != null }
        return link!!
    }

    @Test
    fun aSessionWithAFailureUploadsItsLogAndGetsALinkBack() {
        StartTestSupport.useBackend(server.baseUrl())
        val link = logLinkOfAFailedSession()

        // The link itself is the assertion message, so a failure shows what came back.
        assertTrue(link, link.startsWith(server.baseUrl() + "/logs/1/"))
        val uploaded = URL(link).readText()
        assertTrue(uploaded.contains("preview never started"))
        // single() also fails unless exactly one upload reached the server.
        assertEquals(uploaded, server.uploadedContents().single())
    }

    @Test
    fun aLogThatCouldNotBeSentIsSentOnTheNextHomeStart() {
        StartTestSupport.useBackend(server.baseUrl())
        // With the server stopped before the request, the callback is expected to answer with the
        // error message shown.
        server.stop()
        assertEquals("error: Logs will be displayed here", logLinkOfAFailedSession())

        // A second server on a new base URL shows that the kept log goes to whichever backend is
        // current at home start.
        val next = LogUploadServer()
        try {
            StartTestSupport.useBackend(next.baseUrl())
            StartTestSupport.startMain()
            StartTestSupport.waitFor("the kept log") { next.uploadedContents().isNotEmpty() }
            assertTrue(next.uploadedContents().single().contains("preview never started"))
        } finally {
            next.stop()
        }
    }
}
