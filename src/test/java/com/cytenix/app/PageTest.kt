/*
 * Covers how MainActivity reacts to the page. The cases are the back key, decided by scripts the
 * page answers, and the routing of links to other apps, downloads or the WebView itself. They also
 * include the file chooser with its camera option, popup windows, bridge calls from pages outside
 * the panel, geolocation prompts and page toasts. Script answers are given as JSON-quoted strings,
 * the form in which evaluateJavascript delivers results.
 */
package com.cytenix.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test
    fun backKeyFollowsTheInPageBackScript() {
        val activity = launchMainActivity()
        val webView = activity.panelWebView()

        // Back is consumed and runs a script whose answer decides what happens next;
        // NO_BACK_BUTTON is one of the answers the script can give.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("NO_BACK_BUTTON"))
        // The page handled back itself, so the app stays in front.
        webView.answerLastScript("\"GENERIC_BACK_CLICKED\"")
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // The back dispatcher runs the same script as the key.
        activity.onBackPressedDispatcher.onBackPressed()
        // On the personnel home screen, back sends the task to the background instead of closing
        // the app.
        webView.answerLastScript("\"PERSONNEL_HOME_BACK\"")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backInFieldReportViewerClosesLightboxFirst() {
        val activity = launchMainActivity()
        // The report HTML opens in an overlay, added as the last child of the root layout, that
        // holds its own WebView.
        activity.bridge().renderEk1PrintHtml("<html><body>Saha Raporu <img src='https://x/a.jpg'></body></html>", "")
        val overlay = activity.rootLayout.getChildAt(activity.rootLayout.childCount - 1)
        val viewer = (overlay as android.view.ViewGroup).getChildAt(0) as WebView

        activity.onBackPressedDispatcher.onBackPressed()
        // Back first closes an open image lightbox, and the overlay stays.
        viewer.answerLastScript("\"IMAGE_LIGHTBOX_CLOSED\"")
        assertTrue(activity.rootLayout.indexOfChild(overlay) >= 0)

        // With no lightbox and with history in the viewer, back goes one page back in the viewer,
        // and the overlay still stays.
        shadowOf(viewer).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        viewer.answerLastScript("\"NO_IMAGE_LIGHTBOX\"")
        assertEquals(1, shadowOf(viewer).goBackInvocations)
        assertTrue(activity.rootLayout.indexOfChild(overlay) >= 0)
    }

    @Test
    fun linksBecomeIntentsOrDownloadsOrStayInWebView() {
        val activity = launchMainActivity()
        val webView = activity.panelWebView()
        val client = webView.webViewClient
        val app = shadowOf(activity.application)
        app.clearNextStartedActivities()

        // The deprecated String overload is the one exercised here.
        @Suppress("DEPRECATION")
        fun route(url: String) = client.shouldOverrideUrlLoading(webView, url)

        // tel: links open the dialer with the number.
        assertTrue(route("tel:+902121112233"))
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        // Mail, SMS, WhatsApp, geo and Google Maps links go to other apps as ACTION_VIEW, with the
        // URL unchanged.
        for (url in listOf("mailto:servis@panel-host.example", "sms:+905551112233", "whatsapp://send?phone=905551112233",
                "geo:41.0,29.0", "https://maps.google.com/?q=41.0,29.0")) {
            // The URL serves as the failure message, naming the link that was not routed.
            assertTrue(url, route(url))
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // The app downloads a link ending in .pdf itself and shows the last path segment in the
        // toast. Nothing listens on port 9, but only this first toast is checked.
        assertTrue(route("http://127.0.0.1:9/files/Ek1.pdf"))
        assertEquals("İndiriliyor: Ek1.pdf", ShadowToast.getTextOfLatestToast())
        assertTrue(route("blob:https://www.panel-host.example/1234"))
        // The blob URL is embedded JSON-escaped, with its slashes written as \/, in a fetch that
        // runs inside the page.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fetch(\"blob:https:\\/\\/www.panel-host.example\\/1234\")"))

        // A panel address returns false, so the WebView loads it itself and no activity starts.
        assertFalse(route("https://www.panel-host.example/panel/gorevler"))
        assertNull(app.nextStartedActivity)
    }

    @Test
    @Suppress("DEPRECATION")
    fun cameraPhotoOrPickedFileGoesBackToThePageAndCancelGivesNull() {
        val activity = launchMainActivity()
        val chrome = shadowOf(activity.panelWebView()).webChromeClient
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }

        // With the camera permission, a capture intent is offered beside the file picker.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(activity.panelWebView(), callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo is written to a FileProvider URI under the app's authority.
        val photoUri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.cytenix.app.fileprovider", photoUri.authority)
        // A camera result carries no data, so the app answers with the URI it created for the
        // photo.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photoUri), results.single()!!.toList())

        chrome.onShowFileChooser(activity.panelWebView(), callback, null)
        // Cancelling still calls the callback, with null, which lets the WebView open its next
        // chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(results[1])

        // Without the camera permission only existing files are offered, and the picked one goes to the page.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(activity.panelWebView(), callback, null)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Without the camera permission, the chooser lists no capture intent.
        assertNull(picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val picked = Uri.parse("content://media/external/images/media/7")
        // A picked file comes back as the data of the result intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), results[2]!!.toList())
    }

    @Test
    fun popupWindowGetsAWebViewSetUpLikeTheMainOne() {
        val activity = launchMainActivity()
        val main = activity.panelWebView()
        val transport = main.WebViewTransport()
        // The transport travels as the message object, and the app puts the new WebView into it.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 1, transport)

        // The arguments mean the window is not a dialog and was opened by a user gesture.
        assertTrue(shadowOf(main).webChromeClient.onCreateWindow(main, false, true, message))
        val popup = transport.webView!!
        // The popup gets the same settings and the same bridge as the main WebView.
        assertTrue(popup.settings.javaScriptEnabled && popup.settings.domStorageEnabled)
        assertNotNull(shadowOf(popup).getJavascriptInterface("CyteNixAndroid"))

        // The window is shown over the panel; its window.close() or the back key removes and destroys it.
        assertEquals(popup, activity.rootLayout.getChildAt(activity.rootLayout.childCount - 1))
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(-1, activity.rootLayout.indexOfChild(popup))
        assertTrue(shadowOf(popup).wasDestroyCalled())

        val second = main.WebViewTransport()
        shadowOf(main).webChromeClient.onCreateWindow(main, false, true, Message.obtain(Handler(Looper.getMainLooper()), 1, second))
        // Back closes the topmost popup before anything else.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(-1, activity.rootLayout.indexOfChild(second.webView))
        assertTrue(shadowOf(second.webView).wasDestroyCalled())
    }

    @Test
    fun pagesOutsideThePanelGetNoNativeJobs() {
        val activity = launchMainActivity()
        val main = activity.panelWebView()
        val prefs = activity.getSharedPreferences("cytenix_offline_cache", Context.MODE_PRIVATE)
        // The 500 spaces keep the snapshot above the minimum length shown in OfflineTest, so only
        // the page address can cause a refusal.
        val html = "<html><body>Başka site</body></html>" + " ".repeat(500)

        // The panel host appears only in the query, and the page must still count as outside the
        // panel.
        main.webViewClient.onPageStarted(main, "https://elsewhere.example/?panel-host.example", null)
        activity.bridge().saveLastHtmlSnapshot(html)
        assertNull(prefs.getString("last_html_snapshot", null))

        // A window the outside page opens, even a blank one, gets no native jobs either.
        val transport = main.WebViewTransport()
        shadowOf(main).webChromeClient.onCreateWindow(main, false, true, Message.obtain(Handler(Looper.getMainLooper()), 1, transport))
        (shadowOf(transport.webView).getJavascriptInterface("CyteNixAndroid") as MainActivity.CyteNixBridge).saveLastHtmlSnapshot(html)
        assertNull(prefs.getString("last_html_snapshot", null))

        // Once a panel address starts loading, the same bridge call is accepted.
        main.webViewClient.onPageStarted(main, "https://www.panel-host.example/panel/", null)
        activity.bridge().saveLastHtmlSnapshot(html)
        assertEquals(html, prefs.getString("last_html_snapshot", null))
    }

    @Test
    fun geolocationPromptIsGrantedAndPageToastsShow() {
        val activity = launchMainActivity()
        var granted: Boolean? = null
        // The callback receives the origin, whether to allow, and whether to retain the choice.
        shadowOf(activity.panelWebView()).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://www.panel-host.example", GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        // The panel origin is granted location, and any other origin is refused.
        assertEquals(true, granted)
        shadowOf(activity.panelWebView()).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://elsewhere.example", GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertEquals(false, granted)

        activity.bridge().showToast("Görev kaydedildi")
        // The toast appears only after the main looper runs, because the bridge call posts it to
        // the main thread.
        idleMain()
        assertEquals("Görev kaydedildi", ShadowToast.getTextOfLatestToast())
    }
}
