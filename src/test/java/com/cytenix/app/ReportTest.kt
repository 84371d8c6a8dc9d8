/*
 * Two Robolectric tests drive the bridge's renderEk1PrintHtml. The Ek-1 form goes into a print
 * WebView appended to the root layout. There it is cleaned and measured by scripts whose replies
 * the test supplies, and it ends as a one-page PDF with that view removed again. The field report
 * instead opens an overlay viewer that turns tel: links into dial intents and closes by its header
 * or by back.
 */
package com.cytenix.app

import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val formHtml = "<html><body><h1>Ek-1 Servis Formu</h1><button>Yazdır</button>" + "<p>Uygulama</p>".repeat(20) + "</body></html>"

    @Test
    fun ek1FormBecomesOnePagePdfInDownloads() {
        val activity = launchMainActivity()
        activity.bridge().renderEk1PrintHtml(formHtml, "")
        assertEquals("Ek-1 PDF hazırlanıyor...", ShadowToast.getTextOfLatestToast())

        val printView = activity.rootLayout.getChildAt(activity.rootLayout.childCount - 1) as WebView
        // Robolectric's WebView loads and renders nothing, so the page-finished callback is called
        // directly to start the print steps.
        printView.webViewClient.onPageFinished(printView, "https://www.panel-host.example/panel/")
        idleMain(900)
        // Evaluated scripts hand back JSON-encoded results, hence the quotes inside the string.
        printView.answerLastScript("\"CLEANED\"")
        idleMain(900)
        // The measuring script is async: the page hands its height over once the promise settles.
        assertTrue(shadowOf(printView).lastEvaluatedJavascript.contains(".then(function(height){ RcAndroidPrint.onHeightMeasured("))
        (shadowOf(printView).getJavascriptInterface("RcAndroidPrint") as RenderHtmlToPdfWebViewClient).onHeightMeasured("3121.4")
        idleMain()
        // The height arrives as the text "3121.4" and is logged as 3121, so the fraction is
        // dropped.
        assertTrue(ShadowLog.getLogsForTag("RC_PRINT").any { it.msg == "REAL_HTML_HEIGHT_FROM_JS_FORCE_RENDER = 3121" })

        val (name, bytes) = activity.openedPdf()
        assertTrue(name, Regex("Ek1_\\d+\\.pdf").matches(name))
        val pdf = String(bytes, Charsets.US_ASCII)
        // 595 by 842 points is A4 portrait, and the space after /Count 1 keeps /Count 10 and up
        // from passing. ShadowPdfDocument writes blank pages, so only page count and size can be
        // checked.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 1 ") && pdf.contains("/MediaBox [0 0 595 842]"))
        // A difference of 1 means the panel WebView is the last child again, so the print WebView
        // was taken out.
        assertEquals(1, activity.rootLayout.childCount - activity.rootLayout.indexOfChild(activity.panelWebView()))
    }

    @Test
    fun fieldReportOpensViewerThatRoutesLinksAndCloses() {
        val activity = launchMainActivity()
        val root = activity.rootLayout
        activity.bridge().renderEk1PrintHtml("<html><body><h1>Saha Raporu</h1><a href='tel:+905551112233'>Ara</a></body></html>", "x.pdf")

        val overlay = root.getChildAt(root.childCount - 1) as FrameLayout
        val viewer = overlay.getChildAt(0) as WebView
        val header = overlay.getChildAt(1) as TextView
        assertEquals("←  Saha Raporu", header.text.toString())
        assertTrue(shadowOf(viewer).lastLoadDataWithBaseURL.data.contains("Saha Raporu"))

        @Suppress("DEPRECATION")
        assertTrue(viewer.webViewClient.shouldOverrideUrlLoading(viewer, "tel:+905551112233"))
        val dial = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+905551112233", dial.dataString)

        header.performClick()
        assertEquals(-1, root.indexOfChild(overlay))

        // "x.pdf" above and "" here both open the viewer, so the filename argument does not pick
        // this path.
        activity.bridge().renderEk1PrintHtml("<html><body>Saha Raporu</body></html>", "")
        val reopened = root.getChildAt(root.childCount - 1) as FrameLayout
        // Back does not close the viewer at once: the test answers its last script with
        // NO_IMAGE_LIGHTBOX before expecting the overlay gone.
        activity.onBackPressedDispatcher.onBackPressed()
        (reopened.getChildAt(0) as WebView).answerLastScript("\"NO_IMAGE_LIGHTBOX\"")
        assertEquals(-1, root.indexOfChild(reopened))
    }
}
