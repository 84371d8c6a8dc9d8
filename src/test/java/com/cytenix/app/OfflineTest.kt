/*
 * Tests how the panel WebView behaves offline. A failed load shows the last saved page snapshot
 * when one is long enough, and otherwise a built-in offline page. Losing or regaining the default
 * network shows a banner and switches the WebView cache mode.
 */
package com.cytenix.app

import android.net.ConnectivityManager
import android.webkit.WebSettings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * Pads the page with spaces to exactly length characters; a length below that of the base text
     * would make repeat throw.
     */
    private fun panelHtml(length: Int) = "<html><body>Görev listesi</body></html>".let { it + " ".repeat(length - it.length) }

    /**
     * Error code -2 is WebViewClient.ERROR_HOST_LOOKUP.
     */
    @Suppress("DEPRECATION")
    private fun MainActivity.failPanelLoad() = panelWebView().webViewClient.onReceivedError(
        panelWebView(), -2, "net::ERR_INTERNET_DISCONNECTED", "https://www.panel-host.example/panel/")

    private fun MainActivity.shownHtml() = shadowOf(panelWebView()).lastLoadDataWithBaseURL.data

    private fun MainActivity.bannerTexts() = (0 until rootLayout.childCount).mapNotNull { (rootLayout.getChildAt(it) as? TextView)?.text?.toString() }

    @Test
    fun panelErrorShowsLastSnapshotOrOfflinePage() {
        val activity = launchMainActivity()
        activity.failPanelLoad()
        assertTrue(activity.shownHtml().contains("Panel bağlantı geldiğinde yüklenecek."))

        // A finished page asks the page for its snapshot; the page hands its HTML to the bridge.
        val webView = activity.panelWebView()
        // When a panel page finishes, the app evaluates a script that sends the page HTML back
        // through the bridge.
        webView.webViewClient.onPageFinished(webView, "https://www.panel-host.example/panel/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("saveLastHtmlSnapshot(html)"))
        // A 499-character snapshot is still refused while 500 is shown below, so 500 is the
        // smallest length that is kept.
        activity.bridge().saveLastHtmlSnapshot(panelHtml(499))
        activity.failPanelLoad()
        assertTrue(activity.shownHtml().contains("Panel bağlantı geldiğinde yüklenecek."))

        activity.bridge().saveLastHtmlSnapshot(panelHtml(500))
        activity.failPanelLoad()
        assertEquals(panelHtml(500), activity.shownHtml())
    }

    @Test
    fun losingAndRegainingNetworkShowsBannersAndSwitchesCache() {
        val activity = launchMainActivity()
        idleMain(500)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))

        // Reports the default network as inactive, as if the connection had dropped.
        connectivity.setDefaultNetworkActive(false)
        idleMain()
        assertEquals(listOf("İnternet Bağlantısı Bulunamadı"), activity.bannerTexts())
        // While offline the WebView prefers its cache over the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.panelWebView().settings.cacheMode)

        connectivity.setDefaultNetworkActive(true)
        idleMain()
        assertEquals(listOf("Bağlantı Kuruldu"), activity.bannerTexts())
        assertEquals(WebSettings.LOAD_DEFAULT, activity.panelWebView().settings.cacheMode)
        // Another 2.2 s later the reconnection banner has been removed.
        idleMain(2200)
        assertEquals(emptyList<String>(), activity.bannerTexts())
    }
}
