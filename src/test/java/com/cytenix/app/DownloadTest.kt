/*
 * Drives MainActivity's PDF downloads against a local HTTP server on a free port. The paths
 * covered are a link through the WebView download listener, URLs captured by the page bridge, and
 * data and blob content that the page hands over. A success is checked through the chooser the app
 * starts and the file it saved in Downloads. A failure is checked through the last toast and the
 * absence of any started activity.
 */
package com.cytenix.app

import android.util.Base64
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Real PDF header bytes, which the fake file served below lacks.
     */
    private val pdfBytes = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".toByteArray()
    /**
     * Written by the server thread and read by the test only after the toast shows that the
     * download finished.
     */
    private val requestHeaders = mutableMapOf<String, String?>()
    /**
     * Port 0 lets the system pick a free port; a new server starts for each test instance and is
     * stopped after the test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/files/") { exchange ->
            requestHeaders["Cookie"] = exchange.requestHeaders.getFirst("Cookie")
            requestHeaders["User-Agent"] = exchange.requestHeaders.getFirst("User-Agent")
            val (code, body) = when (exchange.requestURI.path) {
                "/files/rapor.pdf" -> 200 to pdfBytes
                "/files/sahte.pdf" -> 200 to "<html>oturum kapandı</html>".toByteArray()
                else -> 404 to "yok".toByteArray()
            }
            // Every reply, including the HTML page and the 404, claims to be a PDF, so the app has
            // to judge by status and content rather than by this header.
            exchange.responseHeaders.set("Content-Type", "application/pdf")
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/files"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Downloads finish off the main thread, so this idles the main looper and polls for up to 100
     * × 50 ms, about 5 s. The final assertion reports the text that was actually shown.
     */
    private fun awaitToast(text: String) {
        for (attempt in 0 until 100) {
            idleMain()
            if (ShadowToast.getTextOfLatestToast() == text) return
            Thread.sleep(50)
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkedPdfIsDownloadedWithCookieAndUserAgentAndOffered() {
        val activity = launchMainActivity()
        // Clears the activities started at launch, so openedPdf sees only the chooser from this
        // download.
        shadowOf(activity.application).clearNextStartedActivities()
        // The server receives this cookie only if the app copies the WebView cookies for the URL
        // into its own request.
        CookieManager.getInstance().setCookie("$base/rapor.pdf", "sid=abc123")

        // The arguments are the URL, the user agent, no content disposition, the MIME type and an
        // unknown length of 0.
        shadowOf(activity.panelWebView()).downloadListener.onDownloadStart("$base/rapor.pdf", "CyteNixTest/1.0", null, "application/pdf", 0)
        awaitToast("İndirildi: rapor.pdf")

        assertEquals("sid=abc123", requestHeaders["Cookie"])
        assertEquals("CyteNixTest/1.0", requestHeaders["User-Agent"])
        val (name, bytes) = activity.openedPdf()
        assertEquals("rapor.pdf", name)
        assertArrayEquals(pdfBytes, bytes)
    }

    @Test
    fun failedOrNonPdfDownloadsSaveNothing() {
        val activity = launchMainActivity()
        shadowOf(activity.application).clearNextStartedActivities()

        activity.bridge().capturePdfUrl("$base/eksik.pdf", "eksik.pdf")
        idleMain()
        awaitToast("İndirme başarısız. Kod: 404")

        // This path returns status 200 with an HTML body, which the app must refuse as not a PDF.
        activity.bridge().capturePdfUrl("$base/sahte.pdf", "sahte.pdf")
        idleMain()
        awaitToast("PDF değil, bozuk içerik geldi")
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun dataUrlAndBlobFromThePageAreSaved() {
        val activity = launchMainActivity()
        shadowOf(activity.application).clearNextStartedActivities()
        // NO_WRAP keeps the Base64 text on one line, the way a data URL carries it.
        val dataUrl = "data:application/pdf;base64," + Base64.encodeToString(pdfBytes, Base64.NO_WRAP)

        activity.bridge().saveBase64File(dataUrl, "Ek1_form.pdf", "application/pdf")
        idleMain()
        val (name, bytes) = activity.openedPdf()
        assertEquals("Ek1_form.pdf", name)
        assertArrayEquals(pdfBytes, bytes)

        // A blob link: the app asks the page to read the blob, and the page hands it over as a data URL.
        shadowOf(activity.panelWebView()).downloadListener.onDownloadStart("blob:https://www.panel-host.example/9f1", null, null, "application/pdf", 0)
        // The app cannot read a blob URL itself, so it runs a script that reads the blob in the
        // page and passes the result back through the bridge.
        assertTrue(shadowOf(activity.panelWebView()).lastEvaluatedJavascript.contains("CyteNixAndroid.saveBase64File(reader.result"))
        // Plays the page's answer. The empty name makes the app pick one, which only has to match
        // Ek1_ followed by digits.
        activity.bridge().saveBase64File(dataUrl, "", "application/pdf")
        idleMain()
        assertTrue(Regex("Ek1_\\d+\\.pdf").matches(activity.openedPdf().first))

        // A data URL with no comma and no content is refused with a toast, which is already shown
        // once the main looper has been idled.
        activity.bridge().saveBase64File("data:application/pdf;base64", "bozuk.pdf", "application/pdf")
        idleMain()
        assertEquals("Geçersiz PDF verisi", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}
