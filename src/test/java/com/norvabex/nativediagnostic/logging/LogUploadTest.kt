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
        server.stop()
        NorvaBexTestDiag.getInstance().testResult.clear()
        NorvaBexTestDiag.getInstance().manualTestResult.clear()
        StartTestSupport.reset()
    }

    @Test
    fun aSessionWithAFailureUploadsItsLogAndGetsALinkBack() {
        StartTestSupport.useBackend(server.baseUrl())
        DLog.d("CameraTest", "preview never started")
        NorvaBexTestDiag.getInstance().manualTestResult["RearCameraPictureTest"] =
            TestInfo("RearCameraPictureTest", "Rear Camera").apply { testResult = "FAIL" }

        var link: String? = null
        FailedLogSentUtil.getLogFileLink(RuntimeEnvironment.getApplication(), object : FailedLogSentUtil.LogFileCallback {
            override fun onLogFileAvailable(link2: String) { link = link2 }
            override fun onLogFileError(message: String) { link = "error: $message" }
        })
        StartTestSupport.waitFor("the upload answer") { link != null }

        assertTrue(link!!, link!!.startsWith(server.baseUrl() + "/logs/1/"))
        val uploaded = URL(link).readText()
        assertTrue(uploaded.contains("preview never started"))
        assertEquals(uploaded, server.uploadedContents().single())
    }
}
