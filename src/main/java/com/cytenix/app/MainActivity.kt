/*
 * Hosts the panel web app in a full-screen WebView and serves the native jobs its pages ask for
 * through the CyteNixAndroid bridge: file picking with a camera option, saving downloads, turning
 * Ek1 print HTML into PDF, showing Saha reports, location fixes and starting or stopping the
 * tracking service. setupWebView configures every WebView, popups included. Its page-finished hook
 * injects the PDF bridge, saves an offline HTML snapshot and, on the main view only, adds the
 * tracking sync script. A network callback keeps cache mode and the connection banners in step
 * with connectivity. Back presses close the report viewer first, then popups, then run a page
 * script that picks an in-page back action.
 */
package com.cytenix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Single activity whose rootLayout stacks, in the order they are added, the main WebView, popups,
 * off-screen render views, the report viewer overlay and the connection banners. Views added later
 * draw on top.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Main panel WebView, created in onCreate. Methods that use it directly assume onCreate has
     * already run: back handling, blob downloads, location dispatch, and the user agent and
     * cache-mode updates.
     */
    private lateinit var webView: WebView
    /**
     * Shared container for every added view. It is internal, so other classes in the same module
     * can reach it.
     */
    internal lateinit var rootLayout: FrameLayout

    /**
     * Pending chooser callback from the page. Each callback is answered once: a new chooser first
     * answers the old one with null, and onActivityResult clears it after answering.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temporary JPEG the camera writes into. It becomes the chooser result when
     * the camera returns RESULT_OK without result data.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Green "connected" banner. It removes itself 2200 ms after being shown, and it is null when
     * no banner is attached.
     */
    private var onlineOverlay: View? = null
    /**
     * Red offline banner. It stays attached until hideOfflineOverlay runs, and at most one exists
     * at a time.
     */
    private var offlineOverlay: View? = null
    /**
     * True once the offline banner has been shown. A later reconnect then shows the green banner
     * instead of silently removing the red one, and the flag is reset when the connection returns.
     */
    private var offlineWasShown: Boolean = false
    /**
     * Kept in a field so onDestroy can unregister exactly the callback that
     * startConnectionBannerWatcher registered.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Previous fix and bearing. They are null until the first fix reaches
     * dispatchCyteNixLocationToWeb, which uses them to compute a heading from movement and falls
     * back to the stored bearing when no new one can be derived.
     */
    private var lastCyteNixGpsLat: Double? = null
    private var lastCyteNixGpsLng: Double? = null
    private var lastCyteNixGpsBearing: Float? = null

    /**
     * A non-null overlay means the Saha report viewer is open. The back handler checks this before
     * anything else.
     */
    private var reportViewerOverlay: FrameLayout? = null
    private var reportViewerWebView: WebView? = null
    /**
     * Popup WebViews in the order they were opened. Back closes the last one first, and
     * closePopupWindow only acts on views found in this list.
     */
    private val popupWebViews = mutableListOf<WebView>()

    /**
     * Request code that ties the chooser launched in onShowFileChooser to its result in
     * onActivityResult.
     */
    private val fileChooserRequestCode = 200

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Permissions asked for at start: location for current-location requests and page
        // geolocation, and camera for the chooser's capture option.
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )

        // POST_NOTIFICATIONS exists as a runtime permission only from Android 13, so older devices
        // must not request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Below Android 10, saveBytesToDownloads writes directly into the public Downloads
        // directory, which needs the storage permissions. From 10 on, it writes through MediaStore
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // The system dialog is only shown when at least one permission is still missing, so a
        // fully granted app starts without a prompt.
        val needPermission = permissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (needPermission) {
            // The request is asynchronous and onCreate carries on before the user answers. For
            // that reason the camera option and the location requests check their permission again
            // at the moment of use.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 100)
        }

        // Cookies are enabled globally so the panel session survives between loads.
        // downloadHttpFileDirect reads the same cookie store to authenticate direct downloads.
        CookieManager.getInstance().setAcceptCookie(true)

        rootLayout = FrameLayout(this)
        webView = WebView(this)

        // The main WebView is the first child, so everything added to rootLayout afterwards draws
        // above it.
        rootLayout.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        setContentView(rootLayout)
        // Third-party cookie acceptance is set per WebView instance, so it can only be set once
        // the main WebView exists.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Setup must come before loadUrl so settings, clients and the bridge already apply to the
        // first page.
        setupWebView(webView)

        // When offline at launch, the view reads from cache first so a previously cached panel can
        // still render. This must follow setupWebView, which resets cacheMode to LOAD_DEFAULT.
        webView.settings.cacheMode = if (hasNetworkConnection()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.loadUrl("https://www.panel-host.example/panel/")
        // Starts the network callback and a 500 ms initial check, so the banner reflects
        // connectivity shortly after the first load begins.
        startConnectionBannerWatcher()

        // Always-enabled callback, so system back never finishes the activity directly. The app
        // only leaves the foreground through moveTaskToBack, which keeps the activity and its page
        // state alive.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The report viewer has priority over popups and the main page because it is
                    // drawn above them.
                    if (reportViewerOverlay != null) {
                        val viewerView = reportViewerWebView
                        // The overlay exists without a viewer WebView, so there is no page to ask
                        // and the overlay is simply removed.
                        if (viewerView == null) {
                            closeSahaReportViewer()
                            return
                        }

                        // Asks the viewer page whether the image lightbox with id
                        // rcAndroidImageLightbox is showing. If it is, the script hides it and
                        // restores body scrolling, so back first closes an enlarged image rather
                        // than the whole report.
                        viewerView.evaluateJavascript(
                            """
                            (function(){
                                try {
                                    var lb = document.getElementById('rcAndroidImageLightbox');
                                    if (lb && lb.style.display !== 'none') {
                                        lb.style.display = 'none';
                                        document.body.style.overflow = '';
                                        return 'IMAGE_LIGHTBOX_CLOSED';
                                    }
                                } catch(e) {}
                                return 'NO_IMAGE_LIGHTBOX';
                            })();
                            """.trimIndent()
                        ) { result ->
                            Log.e("RC_BACK", "REPORT_VIEWER_BACK_RESULT = $result")
                            // evaluateJavascript delivers the script's return value JSON-encoded,
                            // so a returned string arrives with quotes, for example
                            // "\"IMAGE_LIGHTBOX_CLOSED\"". That is why contains is used instead of
                            // equality.
                            if (result.contains("IMAGE_LIGHTBOX_CLOSED")) {
                                return@evaluateJavascript
                            }

                            // Links followed inside the report are undone first. The viewer closes
                            // only when its history is empty.
                            if (viewerView.canGoBack()) {
                                Log.e("RC_BACK", "REPORT_VIEWER_GO_BACK")
                                viewerView.goBack()
                            } else {
                                Log.e("RC_BACK", "REPORT_VIEWER_CLOSE")
                                closeSahaReportViewer()
                            }
                        }

                        // Returns here so the popup and main-page handling below never run while
                        // the viewer is open.
                        return
                    }

                    // Popups are closed newest first, one per back press.
                    if (popupWebViews.isNotEmpty()) {
                        closePopupWindow(popupWebViews.last())
                        return
                    }

                    // The page script's order sets priority. First a task-detail back button; then
                    // the personnel or customer home screen, each recognised only when all its
                    // text markers are present, which returns a marker without clicking. Next,
                    // customer detail screens click a home-back button found by id, then selector
                    // plus label, then label alone, falling back to the bottom nav. After that
                    // come buttons whose whole text equals a back label, and Ek1 detail screens,
                    // which go to the library tab. Other known screens click the home nav item, or
                    // the first bottom-nav entry.
                    webView.evaluateJavascript(
                        """
                    (function() {
                        function getText(el) {
                            return ((el && (el.innerText || el.textContent)) || '').trim().toLowerCase();
                        }

                        function clickByText(text) {
                            var items = Array.from(document.querySelectorAll('button, a, div, span'));
                            var found = items.find(function(el) {
                                return getText(el) === text.toLowerCase();
                            });
                            if (found) { found.click(); return true; }
                            return false;
                        }

                        function clickByContains(text) {
                            var items = Array.from(document.querySelectorAll('button, a, div, span'));
                            var found = items.find(function(el) {
                                return getText(el).indexOf(text.toLowerCase()) !== -1;
                            });
                            if (found) { found.click(); return true; }
                            return false;
                        }

                        function clickNav(label) {
                            var navItems = Array.from(document.querySelectorAll('.yg-bottom-nav button, .yg-bottom-nav a, .yg-bottom-nav div, button, a, div, span'));
                            var found = navItems.find(function(el) {
                                return getText(el).indexOf(label.toLowerCase()) !== -1;
                            });
                            if (found) { found.click(); return true; }
                            return false;
                        }

                        function goLibrary() {
                            if (clickNav('Kütüphane')) return true;
                            if (clickNav('Kutuphane')) return true;
                            if (clickByContains('Kütüphane')) return true;
                            if (clickByContains('Kutuphane')) return true;
                            return false;
                        }

                        function goHome() {
                            var bottomItems = Array.from(document.querySelectorAll('.yg-bottom-nav button, .yg-bottom-nav a, .yg-bottom-nav div, .yg-bottom-nav span'));
                            var homeItem = bottomItems.find(function(el) {
                                var t = getText(el);
                                return t.indexOf('anasayfa') !== -1 || t.indexOf('ana sayfa') !== -1;
                            });

                            if (homeItem) {
                                var clickable = homeItem.closest('button, a, [role=button], div') || homeItem;
                                clickable.click();
                                return true;
                            }

                            var navRoot = document.querySelector('.yg-bottom-nav');
                            if (navRoot) {
                                var firstButton = navRoot.querySelector('button, a, [role=button]');
                                if (firstButton) {
                                    firstButton.click();
                                    return true;
                                }

                                var firstChild = navRoot.children && navRoot.children.length ? navRoot.children[0] : null;
                                if (firstChild) {
                                    firstChild.click();
                                    return true;
                                }
                            }

                            if (clickNav('Anasayfa')) return true;
                            if (clickByContains('Anasayfa')) return true;
                            return false;
                        }

                        var taskBackBtn =
                            document.getElementById('ygTaskBackBtn') ||
                            document.querySelector('#ygTaskBackBtn') ||
                            document.querySelector('.rc-task-back-btn-v11b1');

                        if (taskBackBtn) { taskBackBtn.click(); return 'TASK_DETAIL_BACK_CLICKED'; }

                        var bodyText = (document.body.innerText || document.body.textContent || '').toLowerCase();

                        function isPersonnelHomeScreenClean() {
                            return (
                                bodyText.indexOf('personel görev paneli') !== -1 &&
                                bodyText.indexOf('görev özeti') !== -1 &&
                                bodyText.indexOf('aktif görev yoğunluğu') !== -1 &&
                                bodyText.indexOf('performansım') !== -1
                            );
                        }

                        if (isPersonnelHomeScreenClean()) {
                            return 'PERSONNEL_HOME_BACK';
                        }

                        function isCustomerHomeScreenClean() {
    return (
        bodyText.indexOf('müşteri paneli') !== -1 &&
        bodyText.indexOf('hoş geldiniz') !== -1 &&
        bodyText.indexOf('yaklaşan servis') !== -1 &&
        bodyText.indexOf('aylık ek-1') !== -1 &&
        bodyText.indexOf('toplam rapor') !== -1 &&
        bodyText.indexOf('son uygulama') !== -1
    );
}

                        if (isCustomerHomeScreenClean()) {
                            return 'CUSTOMER_HOME_BACK';
                        }

                        function normalizeCustomerBackText(t) {
                            return String(t || '')
                                .replace(/\s+/g, ' ')
                                .replace(/[’']/g, '')
                                .trim()
                                .toLowerCase();
                        }

                        function realCustomerClick(el) {
                            if (!el) return false;

                            var target = el.closest('button, a, [role=button], [onclick]') || el;

                            try { target.scrollIntoView({block:'center', inline:'center'}); } catch(e) {}

                            try {
                                target.dispatchEvent(new MouseEvent('mousedown', {bubbles:true, cancelable:true, view:window}));
                                target.dispatchEvent(new MouseEvent('mouseup', {bubbles:true, cancelable:true, view:window}));
                                target.dispatchEvent(new MouseEvent('click', {bubbles:true, cancelable:true, view:window}));
                            } catch(e) {}

                            try { target.click(); } catch(e) {}

                            return true;
                        }

                        function isCustomerQuickDetailScreenClean() {
                            var full = normalizeCustomerBackText(document.body.innerText || document.body.textContent || '');

                            return (
                                full.indexOf('firma bilgileri') !== -1 ||
                                full.indexOf('firma evrakları') !== -1 ||
                                full.indexOf('firma evraklari') !== -1 ||
                                full.indexOf('biyosidal') !== -1 ||
                                full.indexOf('mesul müdür') !== -1 ||
                                full.indexOf('mesul mudur') !== -1 ||
                                full.indexOf('uygulayıcı') !== -1 ||
                                full.indexOf('uygulayici') !== -1 ||
                                full.indexOf('ek-1 arşivi') !== -1 ||
                                full.indexOf('ek-1 arsivi') !== -1 ||
                                full.indexOf('ek 1 arşivi') !== -1 ||
                                full.indexOf('ek 1 arsivi') !== -1 ||
                                full.indexOf('ek-1 geçmişi') !== -1 ||
                                full.indexOf('ek-1 gecmisi') !== -1 ||
                                full.indexOf('geçmiş ek-1') !== -1 ||
                                full.indexOf('gecmis ek-1') !== -1 ||
                                full.indexOf('geçmiş ek-1 formları') !== -1 ||
                                full.indexOf('gecmis ek-1 formlari') !== -1 ||
                                full.indexOf('arşiv merkezi') !== -1 ||
                                full.indexOf('arsiv merkezi') !== -1 ||
                                full.indexOf('belge ve rapor arşivi') !== -1 ||
                                full.indexOf('belge ve rapor arsivi') !== -1 ||
                                full.indexOf('rapor arşivi') !== -1 ||
                                full.indexOf('rapor arsivi') !== -1 ||
                                full.indexOf('servis raporları') !== -1 ||
                                full.indexOf('servis raporlari') !== -1
                            );
                        }

                        function clickCustomerHomeBackButtonClean() {
                            var exact =
                                document.getElementById('ygCustomerArchiveHomeBackV561') ||
                                document.querySelector('#ygCustomerArchiveHomeBackV561');

                            if (exact) return realCustomerClick(exact);

                            var selectorHit = document.querySelector(
                                'button[id*="Customer"][id*="HomeBack"],' +
                                'button[id*="customer"][id*="HomeBack"],' +
                                'button[id*="HomeBack"],' +
                                'button[class*="archive-back"],' +
                                'button[class*="home-back"],' +
                                'button[class*="HomeBack"],' +
                                'button.rc-cx-link-btn-v548'
                            );

                            if (selectorHit) {
                                var selectorText = normalizeCustomerBackText(selectorHit.innerText || selectorHit.textContent || '');
                                if (
                                    selectorText.indexOf('ana sayfaya') !== -1 ||
                                    selectorText.indexOf('anasayfaya') !== -1 ||
                                    selectorText.indexOf('ana sayfa') !== -1
                                ) {
                                    return realCustomerClick(selectorHit);
                                }
                            }

                            var clickableItems = Array.from(document.querySelectorAll('button, a, [role=button], [onclick]'));
                            var textHit = clickableItems.find(function(el) {
                                var t = normalizeCustomerBackText(el.innerText || el.textContent || el.getAttribute('aria-label') || el.getAttribute('title') || '');
                                return (
                                    t === 'ana sayfaya dön' ||
                                    t === 'ana sayfaya don' ||
                                    t === 'anasayfaya dön' ||
                                    t === 'anasayfaya don' ||
                                    t.indexOf('ana sayfaya dön') !== -1 ||
                                    t.indexOf('ana sayfaya don') !== -1 ||
                                    t.indexOf('anasayfaya dön') !== -1 ||
                                    t.indexOf('anasayfaya don') !== -1
                                );
                            });

                            if (textHit) return realCustomerClick(textHit);

                            return false;
                        }

                        if (isCustomerQuickDetailScreenClean()) {
                            if (clickCustomerHomeBackButtonClean()) return 'CUSTOMER_HOME_BACK_BUTTON_CLICKED';
                            if (goHome()) return 'CUSTOMER_HOME_BACK_BUTTON_CLICKED';
                            return 'CUSTOMER_HOME_BACK_BUTTON_NOT_FOUND';
                        }

                        if (
                            clickByText('Geri') ||
                            clickByText('Geri Dön') ||
                            clickByText('Listeye Dön') ||
                            clickByText('Kapat')
                        ) {
                            return 'GENERIC_BACK_CLICKED';
                        }

                        var isEk1Detail =
                            bodyText.indexOf('pdf oluştur') !== -1 ||
                            bodyText.indexOf('pdf olustur') !== -1 ||
                            bodyText.indexOf('imzalar hazır') !== -1 ||
                            bodyText.indexOf('imzalar hazir') !== -1 ||
                            bodyText.indexOf('servis formu önizleme') !== -1 ||
                            bodyText.indexOf('servis formu onizleme') !== -1;

                        if (isEk1Detail) {
                            if (goLibrary()) return 'LIBRARY_LOCK_CLICKED';
                        }

                        if (
                            bodyText.indexOf('yüklemeleri göster') !== -1 ||
                            bodyText.indexOf('yüklemeler') !== -1 ||
                            bodyText.indexOf('görevleri gönder') !== -1 ||
                            bodyText.indexOf('tamamlanan görev') !== -1
                        ) {
                            if (goHome()) return 'HOME_NAV_CLICKED';
                        }

                        if (
                            bodyText.indexOf('kütüphane') !== -1 ||
                            bodyText.indexOf('kutuphane') !== -1 ||
                            bodyText.indexOf('msds') !== -1 ||
                            bodyText.indexOf('belgeler') !== -1 ||
                            bodyText.indexOf('servis formu') !== -1 ||
                            bodyText.indexOf('atanan görev') !== -1 ||
                            bodyText.indexOf('aktif görev') !== -1 ||
                            bodyText.indexOf('görev listesi') !== -1 ||
                            bodyText.indexOf('bugünkü görev') !== -1 ||
                            bodyText.indexOf('gorev listesi') !== -1 ||
                            bodyText.indexOf('gorevler') !== -1 ||
                            bodyText.indexOf('görevler') !== -1 ||
                            bodyText.indexOf('harita') !== -1 ||
                            bodyText.indexOf('navigasyon') !== -1 ||
                            bodyText.indexOf('haritada aç') !== -1 ||
                            bodyText.indexOf('haritada ac') !== -1 ||
                            bodyText.indexOf('google maps') !== -1 ||
                            bodyText.indexOf('rota') !== -1 ||
                            bodyText.indexOf('konum') !== -1
                        ) {
                            if (goHome()) return 'HOME_NAV_CLICKED';
                        }

                        return 'NO_BACK_BUTTON';
                    })();
                    """.trimIndent()
                    ) { result ->
                        Log.e("RC_BACK", "BACK_RESULT = $result")

                        // On the personnel home screen there is nothing left to go back to inside
                        // the page, so the task goes to the background like a launcher back press
                        // instead of finishing.
                        if (result.contains("PERSONNEL_HOME_BACK")) {
                            moveTaskToBack(true)
                            return@evaluateJavascript
                        }

                        // Any marker meaning an in-page action was attempted keeps the app in
                        // front, including CUSTOMER_HOME_BACK_BUTTON_NOT_FOUND. Everything else
                        // sends the task back: "\"CUSTOMER_HOME_BACK\"", "\"NO_BACK_BUTTON\"", or
                        // the string null when the script returns nothing. The long markers do not
                        // occur inside "CUSTOMER_HOME_BACK", so the customer home screen falls
                        // through to moveTaskToBack.
                        if (
                            !result.contains("TASK_DETAIL_BACK_CLICKED") &&
                            !result.contains("GENERIC_BACK_CLICKED") &&
                            !result.contains("LIBRARY_LOCK_CLICKED") &&
                            !result.contains("CUSTOMER_HOME_BACK_BUTTON_CLICKED") &&
                            !result.contains("CUSTOMER_HOME_BACK_BUTTON_NOT_FOUND") &&
                            !result.contains("HOME_NAV_CLICKED")
                        ) {
                            moveTaskToBack(true)
                        }
                    }
                }
            }
        )
    }

    /**
     * Feeds the hardware back key into the dispatcher, so key events and system back gestures go
     * through the same callback. Returning true consumes the key so the default activity finish
     * never runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("RC_BACK", "KEYCODE_BACK_CAPTURED")
            onBackPressedDispatcher.onBackPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(targetWebView: WebView, openerOnPanel: Boolean = true) {
        targetWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            // Allowing automatic windows together with multiple-window support makes window.open
            // reach onCreateWindow below, instead of replacing the current page.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // Each WebView gets its own bridge instance, so pageOnPanel follows that view's page
        // rather than the main one.
        val bridge = CyteNixBridge(openerOnPanel)
        targetWebView.addJavascriptInterface(bridge, "CyteNixAndroid")

        // Every download the WebView would start is handed to handleDownloadUrl, which chooses
        // blob, data or HTTP handling from the URL scheme.
        targetWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            Log.e("RC_DOWNLOAD", "URL = $url")
            Log.e("RC_DOWNLOAD", "MIME = $mimeType")
            Log.e("RC_DOWNLOAD", "CONTENT_DISPOSITION = $contentDisposition")
            Log.e("RC_DOWNLOAD", "LENGTH = $contentLength")
            handleDownloadUrl(url, userAgent, contentDisposition, mimeType)
        }

        targetWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Pages the app loads from data keep the bridge's state; a web page gets the bridge only on the panel site
                if (URLUtil.isNetworkUrl(url)) bridge.pageOnPanel = isPanelUrl(url)
            }

            // Runs on every finished load, including data loads. The injected scripts guard
            // themselves with window flags, so repeated finishes on one document do not install
            // twice.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectPdfBridge(targetWebView)
                // Only the main view syncs the tracking session. Popups never start or stop the
                // tracking service through the injected sync script.
                if (targetWebView == webView) {
                    injectNativeLiveTrackingSessionBridge(targetWebView)
                }
                // A snapshot is attempted after every finished page; the script itself drops pages
                // under 500 characters and browser error pages.
                saveLastCyteNixSnapshot(targetWebView)
                Log.e("RC_OFFLINE", "PAGE_FINISHED url=${url} network=${hasNetworkConnection()}")

                // Banner state is reconciled here as well as in the network callback, so a page
                // that finishes while the callback is silent still gets the right banner.
                if (hasNetworkConnection()) {
                    hideOfflineOverlay()
                    offlineWasShown = false
                } else {
                    showOfflineOverlay()
                    offlineWasShown = true
                }
            }

            // Only main-frame failures on the panel domain or its subdomains fall back to the
            // snapshot. Subresource errors and other sites keep the WebView's own error handling.
            // stopLoading comes first so the error page does not replace the snapshot.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val url = request?.url?.toString() ?: ""

                if (request?.isForMainFrame == true && url.contains("panel-host.example", ignoreCase = true)) {
                    view?.stopLoading()
                    loadLastCyteNixSnapshot(view)
                }
            }

            // Older error callback used for the same fallback. It carries no main-frame flag, so
            // any failing URL on the panel domain triggers the snapshot.
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                val url = failingUrl ?: ""

                if (url.contains("panel-host.example", ignoreCase = true)) {
                    view?.stopLoading()
                    loadLastCyteNixSnapshot(view)
                }
            }

            // Returning true means the URL was handled natively and the WebView must not load it.
            // Returning false lets navigation continue in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return handleExternalUrl(url)
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Null or blank URLs are left to the WebView.
                val safeUrl = url ?: return false
                if (safeUrl.isBlank()) return false
                return handleExternalUrl(safeUrl)
            }
        }

        targetWebView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled after logging it with its source and
            // line.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.e("RC_CHROME", "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}")
                return true
            }

            @Suppress("DEPRECATION")
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: android.os.Message?
            ): Boolean {
                // The popup is configured like its opener and added full-screen on top. It is
                // recorded for back handling, and passing it through WebViewTransport plus
                // sendToTarget binds it to the page's window.open result. Returning true tells the
                // WebView a window was created.
                Log.e("RC_POPUP", "POPUP_CREATED_LEGACY")

                val popupWebView = WebView(this@MainActivity)
                // The popup's bridge inherits the opener's current pageOnPanel at the moment of
                // opening.
                setupWebView(popupWebView, bridge.pageOnPanel)
                rootLayout.addView(popupWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                popupWebViews.add(popupWebView)

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = popupWebView
                resultMsg?.sendToTarget()

                return true
            }

            // Called when the popup's page runs window.close. Views not in popupWebViews are
            // ignored by closePopupWindow.
            override fun onCloseWindow(window: WebView?) {
                closePopupWindow(window)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Geolocation is granted only to https origins on the panel domain. The grant is
                // not retained, so the prompt callback runs again for each later request.
                callback?.invoke(origin, isPanelUrl(origin), false)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The WebView keeps waiting on an unanswered callback, so a previous pending
                // chooser is answered with null before the new one is stored.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // createTempFile adds a unique part to the name, so every chooser gets its own
                // image file in the cache directory.
                val cameraFile = File.createTempFile(
                    "cytenix_camera_",
                    ".jpg",
                    cacheDir
                )

                // Shared through FileProvider with authority packageName plus ".fileprovider".
                // This must match the provider declared for the app, otherwise getUriForFile
                // throws.
                cameraImageUri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.fileprovider",
                    cameraFile
                )

                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // With EXTRA_OUTPUT the camera writes the full image to the URI and usually
                // returns no data, which onActivityResult handles by falling back to
                // cameraImageUri.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                // The page's accept settings shape the picker through createIntent; without
                // parameters, any file type is offered.
                val chooserIntent = Intent.createChooser(fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), null)
                // The capture option is only offered when camera permission is held, since
                // launching image capture would fail otherwise for an app that declares CAMERA.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                }
                // The result comes back in onActivityResult under fileChooserRequestCode.
                // Returning true tells the WebView this chooser is being handled.
                startActivityForResult(chooserIntent, fileChooserRequestCode)
                return true
            }
        }
    }

    /**
     * The script installs window.__cyteNixNativeTrackingSyncV1 once per document and runs it again
     * on later injections. The sync reads getSession and, if defined, rcB4J5GetActiveTaskSideInfo.
     * For personnel-like roles it sends a JSON payload with company, personnel and active-task
     * fields; for any other non-empty role it calls stopLiveTracking. An empty role does nothing.
     * It repeats every 8000 ms.
     */
    private fun injectNativeLiveTrackingSessionBridge(targetWebView: WebView) {
        val script = """
            (function(){
                try {
                    if (window.__cyteNixNativeTrackingSyncV1) {
                        window.__cyteNixNativeTrackingSyncV1();
                        return;
                    }

                    function roleIsPersonnel(role) {
                        var value = String(role || '').trim().toLowerCase();
                        return value === 'personnel' || value === 'personel' ||
                            value === 'staff' || value === 'teknisyen' ||
                            value === 'technician' || value === 'saha';
                    }

                    window.__cyteNixNativeTrackingSyncV1 = function(){
                        try {
                            if (!window.CyteNixAndroid) return;
                            var session = (typeof getSession === 'function' ? (getSession() || {}) : {});
                            var role = String(session.role || session.userRole || session.type || '').toLowerCase();

                            if (roleIsPersonnel(role)) {
                                var active = {};
                                try {
                                    active = (typeof rcB4J5GetActiveTaskSideInfo === 'function' ?
                                        (rcB4J5GetActiveTaskSideInfo() || {}) : {});
                                } catch(_activeErr) {}

                                var payload = {
                                    role: role,
                                    companyId: String(session.companyId || (typeof rcCurrentCompanyId === 'function' ? rcCurrentCompanyId() : '') || ''),
                                    personnelId: String(session.userId || session.personnelId || session.uid || session.email || session.username || ''),
                                    personnelUid: String(session.uid || ''),
                                    personnelName: String(session.name || session.personnelName || session.email || session.username || 'Personel'),
                                    email: String(session.email || session.username || ''),
                                    activeTaskId: String(active.activeTaskId || active.taskId || ''),
                                    activeTaskTitle: String(active.activeTaskTitle || active.title || ''),
                                    activeTaskUpdatedAt: String(active.updatedAt || '')
                                };

                                if (typeof window.CyteNixAndroid.syncLiveTrackingSession === 'function') {
                                    window.CyteNixAndroid.syncLiveTrackingSession(JSON.stringify(payload));
                                }
                            } else if (role && typeof window.CyteNixAndroid.stopLiveTracking === 'function') {
                                // A known non-personnel account must never inherit a prior personnel tracker.
                                window.CyteNixAndroid.stopLiveTracking();
                            }
                        } catch(_syncErr) {}
                    };

                    window.__cyteNixNativeTrackingSyncV1();
                    setInterval(window.__cyteNixNativeTrackingSyncV1, 8000);
                } catch(_installErr) {}
            })();
        """.trimIndent()

        // No result callback: every error inside the script is swallowed there.
        targetWebView.evaluateJavascript(script, null)
    }

    /**
     * Installs, once per document, hooks that send PDFs to the native side: window.open, anchor
     * clicks and URL.createObjectURL. Anchor clicks are caught in the capture phase so the page's
     * own handlers never see a PDF link click. Any blob: URL counts as PDF-like, as does any URL
     * containing ".pdf" or "application/pdf".
     */
    private fun injectPdfBridge(targetWebView: WebView) {
        Log.e("RC_DEBUG", "BRIDGE_INJECTED_EK1_LOCK_REPORT_VIEWER")

        // Example: window.open('/files/r.pdf') resolves against the page URL and goes to
        // capturePdfUrl, while a data:application/pdf URL goes to saveBase64File. A blank URL
        // returns a plain object with window-like close, focus, print and document methods that
        // collects document.write output. print(), or 350 ms after document.close, sends that HTML
        // to renderEk1PrintHtml if it is at least 50 characters. PDF blobs are also read 300 ms
        // after createObjectURL and saved as a data URL.
        val js = """
                        (function() {
            if (window.__cyteNixAndroidPdfBridgeInstalledV2) return;
            window.__cyteNixAndroidPdfBridgeInstalledV2 = true;

            function isPdfLikeUrl(url) {
                if (!url) return false;
                var u = String(url).toLowerCase();
                return u.indexOf('.pdf') !== -1 ||
                       u.indexOf('application/pdf') !== -1 ||
                       u.indexOf('blob:') === 0 ||
                       u.indexOf('data:application/pdf') === 0;
            }

            function absoluteUrl(url) {
                try { return new URL(String(url), window.location.href).href; }
                catch(e) { return String(url || ''); }
            }

            function sendPrintHtmlToAndroid(html) {
                try {
                    if (!html || html.length < 50) return false;
                    if (window.CyteNixAndroid) {
                        window.CyteNixAndroid.renderEk1PrintHtml(String(html), 'Ek1_' + Date.now() + '.pdf');
                        return true;
                    }
                } catch(e) {
                    console.log('CyteNix renderEk1PrintHtml error: ' + e.message);
                }
                return false;
            }

            var oldOpen = window.open;
            window.open = function(url, name, specs) {
                try {
                    if (isPdfLikeUrl(url) && window.CyteNixAndroid) {
                        if (String(url).indexOf('data:application/pdf') === 0) {
                            window.CyteNixAndroid.saveBase64File(String(url), 'Ek1_' + Date.now() + '.pdf', 'application/pdf');
                            return null;
                        }
                        window.CyteNixAndroid.capturePdfUrl(absoluteUrl(String(url)), 'Ek1_' + Date.now() + '.pdf');
                        return null;
                    }

                    if ((url === '' || url === 'about:blank' || typeof url === 'undefined' || url === null) && window.CyteNixAndroid) {
                        var buffer = '';
                        var fakeWin = {
                            closed:false,
                            focus:function(){},
                            close:function(){ this.closed = true; },
                            print:function(){
                                try { sendPrintHtmlToAndroid(buffer); } catch(e) {}
                            },
                            document:{
                                open:function(){ buffer = ''; },
                                write:function(s){ buffer += String(s || ''); },
                                writeln:function(s){ buffer += String(s || '') + '\n'; },
                                close:function(){
                                    setTimeout(function(){
                                        sendPrintHtmlToAndroid(buffer);
                                    }, 350);
                                }
                            }
                        };
                        return fakeWin;
                    }
                } catch(e) {}

                return oldOpen ? oldOpen.apply(window, arguments) : null;
            };

            document.addEventListener('click', function(e) {
                try {
                    var el = e.target;
                    while (el && el.tagName && el.tagName.toLowerCase() !== 'a') {
                        el = el.parentElement;
                    }
                    if (!el) return;

                    var href = el.getAttribute('href') || el.href || '';
                    var downloadName = el.getAttribute('download') || ('Ek1_' + Date.now() + '.pdf');

                    if (isPdfLikeUrl(href) && window.CyteNixAndroid) {
                        e.preventDefault();
                        e.stopPropagation();
                        if (String(href).indexOf('data:application/pdf') === 0) {
                            window.CyteNixAndroid.saveBase64File(String(href), String(downloadName), 'application/pdf');
                        } else {
                            window.CyteNixAndroid.capturePdfUrl(absoluteUrl(String(href)), String(downloadName));
                        }
                    }
                } catch(err) {}
            }, true);

            var oldCreateObjectURL = URL.createObjectURL;
            URL.createObjectURL = function(blob) {
                var url = oldCreateObjectURL.apply(URL, arguments);
                try {
                    if (blob && String(blob.type || '').toLowerCase().indexOf('pdf') !== -1) {
                        setTimeout(function() {
                            if (window.CyteNixAndroid) {
                                var reader = new FileReader();
                                reader.onloadend = function() {
                                    window.CyteNixAndroid.saveBase64File(reader.result, 'Ek1_' + Date.now() + '.pdf', blob.type || 'application/pdf');
                                };
                                reader.readAsDataURL(blob);
                            }
                        }, 300);
                    }
                } catch(e) {}
                return url;
            };

            console.log('CyteNix Android bridge installed - EK1 PDF LOCK / SAHA REPORT VIEWER');
        })();
                        """.trimIndent()

        targetWebView.evaluateJavascript(js, null)
    }

    private fun renderHtmlToPdf(printHtml: String, fileNameRaw: String) {
        // Case-insensitive text check: any HTML containing "Saha Rapor" goes to the on-screen
        // viewer instead of becoming a PDF.
        val isSahaReport = printHtml.contains("Saha Raporu", true) ||
                printHtml.contains("Saha Rapor", true)

        // Saha reports get a timestamped name, a blank name becomes Ek1 plus the current millis,
        // and any other name is kept before sanitising.
        val fileName = when {
            isSahaReport -> "Saha_Raporu_${System.currentTimeMillis()}.pdf"
            fileNameRaw.isBlank() -> "Ek1_${System.currentTimeMillis()}.pdf"
            else -> fileNameRaw
        }

        val safeName = sanitizeFileName(fileName)

        if (isSahaReport) {
            showToast("Saha raporu görüntüleme modu açılıyor...")
            Log.e("RC_VIEWER", "SAHA_REPORT_OPEN_VIEWER length=${printHtml.length}")
            // The viewer path returns here, so no render WebView is created for Saha reports.
            openSahaReportViewer(printHtml)
            return
        }

        showToast("Ek-1 PDF hazırlanıyor...")
        Log.e("RC_PRINT", "RENDER_WEB_PRINT_HTML_START length=${printHtml.length} isSahaRaporu=$isSahaReport lockSinglePage=true")

        // A fresh hidden WebView per render, so concurrent renders never share a page.
        val pdfWebView = WebView(this)
        pdfWebView.visibility = View.INVISIBLE
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.domStorageEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.allowContentAccess = true
        pdfWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        pdfWebView.settings.loadWithOverviewMode = true
        pdfWebView.settings.useWideViewPort = true
        // Fixed 100% initial scale, so the rendered width does not depend on overview zoom.
        pdfWebView.setInitialScale(100)

        // Laid out off-screen so the page renders without being visible
        val params = FrameLayout.LayoutParams(
            980,
            1400
        )
        // The 980 px width matches targetWidthPx in drawWebViewToPdf, so the page lays out at the
        // same width it is later drawn at.
        params.leftMargin = -3000
        params.topMargin = 0

        // The view has to be attached to rootLayout to be laid out and rendered. drawWebViewToPdf
        // removes and destroys it afterwards.
        rootLayout.addView(pdfWebView, params)

        pdfWebView.webChromeClient = RenderHtmlToPdfChromeClient()
        // The client receives the render view, the Saha flag, this activity, the sanitised name
        // and true. What happens once loading ends is decided by these client classes.
        pdfWebView.webViewClient = RenderHtmlToPdfWebViewClient(pdfWebView, isSahaReport, this, safeName, true)

        // The panel URL as base makes relative links and resources in the print HTML resolve as
        // they would on the panel page.
        pdfWebView.loadDataWithBaseURL(
            "https://www.panel-host.example/panel/",
            printHtml,
            "text/html",
            "UTF-8",
            null
        )
    }

    private fun openSahaReportViewer(printHtml: String) {
        try {
            // Any viewer already open is torn down first, so at most one viewer exists and the
            // back handler only ever sees one overlay.
            closeSahaReportViewer()

            val overlay = FrameLayout(this)
            overlay.setBackgroundColor(Color.WHITE)

            val viewer = WebView(this)
            // Assigned before the remaining setup, so the failure path below can still stop and
            // destroy it.
            reportViewerWebView = viewer

            viewer.settings.javaScriptEnabled = true
            viewer.settings.domStorageEnabled = true
            viewer.settings.allowFileAccess = true
            viewer.settings.allowContentAccess = true
            viewer.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            viewer.settings.cacheMode = WebSettings.LOAD_DEFAULT
            viewer.settings.loadWithOverviewMode = true
            viewer.settings.useWideViewPort = true
            viewer.settings.builtInZoomControls = true
            viewer.settings.displayZoomControls = false
            // Initial scale 0 keeps the WebView's default scaling, which together with overview
            // mode and built-in zoom lets the user pinch the report.
            viewer.setInitialScale(0)

            // A 44 dp header in pixels; for example, density 3.0 gives 132 px.
            val headerHeight = (44 * resources.displayMetrics.density).toInt()

            overlay.addView(
                viewer,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    // The viewer starts below the header so the header never covers report
                    // content.
                    topMargin = headerHeight
                }
            )

            val header = TextView(this)
            header.text = "←  Saha Raporu"
            header.setTextColor(Color.WHITE)
            header.setBackgroundColor(Color.rgb(11, 24, 38))
            header.textSize = 15f
            header.gravity = Gravity.CENTER_VERTICAL
            header.setPadding((14 * header.resources.displayMetrics.density).toInt(), 0, 0, 0)
            // Tapping the header bar closes the viewer, like a back press with no viewer history.
            header.setOnClickListener {
                closeSahaReportViewer()
            }

            overlay.addView(
                header,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    headerHeight
                )
            )

            // Added last, so the overlay draws over the main WebView and any popups.
            rootLayout.addView(
                overlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            // Set only after the overlay is attached, so the back handler never sees an overlay
            // that is not on screen.
            reportViewerOverlay = overlay

            viewer.webChromeClient = OpenSahaReportViewerChromeClient()
            viewer.webViewClient = OpenSahaReportViewerWebViewClient(viewer, this)

            // Same base URL as the PDF render, so relative resources in the report resolve against
            // the panel.
            viewer.loadDataWithBaseURL(
                "https://www.panel-host.example/panel/",
                printHtml,
                "text/html",
                "UTF-8",
                null
            )
        } catch (e: Exception) {
            // On any setup failure the error is logged and shown, and whatever was created is
            // removed again.
            Log.e("RC_VIEWER", "OPEN_VIEWER_ERROR", e)
            showToast("Saha raporu görüntülenemedi: ${e.message}")
            closeSahaReportViewer()
        }
    }

    /**
     * Each step has its own try, so a failure destroying the WebView still lets the overlay be
     * removed. Clearing both fields makes the back handler move on to popups and the page. Calling
     * this with nothing open does nothing.
     */
    private fun closeSahaReportViewer() {
        try {
            reportViewerWebView?.stopLoading()
            reportViewerWebView?.destroy()
        } catch (e: Exception) {
        }

        try {
            reportViewerOverlay?.let { rootLayout.removeView(it) }
        } catch (e: Exception) {
        }

        reportViewerWebView = null
        reportViewerOverlay = null
    }

    /**
     * Multi-page render path. A hidden 980 × 1400 view with its own bridge (pageOnPanel true)
     * loads the HTML, and after load it is drawn with lockSinglePage false.
     */
    private fun renderSahaReportWithWebPdf(printHtml: String, fileName: String) {
        val documentHeight = 1400

        val pdfWebView = WebView(this)
        pdfWebView.visibility = View.INVISIBLE
        pdfWebView.settings.javaScriptEnabled = true
        pdfWebView.settings.domStorageEnabled = true
        pdfWebView.settings.allowFileAccess = true
        pdfWebView.settings.allowContentAccess = true
        pdfWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        pdfWebView.settings.loadWithOverviewMode = true
        pdfWebView.settings.useWideViewPort = true
        pdfWebView.setInitialScale(100)
        pdfWebView.addJavascriptInterface(CyteNixBridge(), "CyteNixAndroid")

        val params = FrameLayout.LayoutParams(980, documentHeight)
        params.leftMargin = -3000
        params.topMargin = 0
        rootLayout.addView(pdfWebView, params)

        pdfWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.e("RC_PRINT_CHROME", "${consoleMessage?.message()}")
                return true
            }
        }

        pdfWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Minimum total height of 1650 dp in pixels; for example, density 2.0 gives 3300
                // px. drawWebViewToPdf uses the largest of this and the measured heights.
                val realHtmlHeightPx = androidx.core.util.TypedValueCompat.dpToPx(
                    1650f,
                    resources.displayMetrics
                ).toInt()

                Log.e("RC_PRINT", "WEB_PRINT_PAGE_FINISHED isSahaRaporu=true realHtmlHeightPx=$realHtmlHeightPx lockSinglePage=false")

                // Waits 900 ms after the page finishes before drawing, giving the page time to
                // settle.
                Handler(Looper.getMainLooper()).postDelayed({
                    drawWebViewToPdf(pdfWebView, fileName, false, realHtmlHeightPx)
                }, 900)
            }
        }

        pdfWebView.loadDataWithBaseURL(
            "https://www.panel-host.example/panel/",
            printHtml,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Lays the WebView out at full content height and slices it into A4 pages of 595 × 842 points,
     * each showing one band of the page. The bytes are then saved to Downloads and opened. The
     * render view is removed and destroyed on both the success and failure paths.
     */
    internal fun drawWebViewToPdf(targetWebView: WebView, fileName: String, lockSinglePage: Boolean, realHtmlHeightPx: Int) {
        try {
            // Software rendering, so draw() paints the whole view into the PDF page canvas.
            targetWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

            val pageWidthPdf = 595
            val pageHeightPdf = 842

            // Layout width in view pixels, the same width the render views are created with. One
            // page then covers 842 × 980 / 595 = 1386 px after integer division, which clears the
            // 1123 floor.
            val targetWidthPx = 980

            // Web pixels covered by one PDF page at the PDF/web width ratio
            val pageHeightWeb = (pageHeightPdf * targetWidthPx / pageWidthPdf).coerceAtLeast(1123)

            val measureWidth = View.MeasureSpec.makeMeasureSpec(targetWidthPx, View.MeasureSpec.EXACTLY)
            val measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            // Exact width with unspecified height asks the view for its natural full height
            // instead of the 1400 px it was added with.
            targetWebView.measure(measureWidth, measureHeight)

            // A zero measurement falls back to 1123 px.
            val measuredPx = targetWebView.measuredHeight.takeIf { it > 0 } ?: 1123
            // contentHeight is in CSS pixels; multiplying by the current scale converts it to view
            // pixels.
            val contentHeightCssPx = (targetWebView.contentHeight * targetWebView.scale).toInt()
            val inflatedHeight = if (contentHeightCssPx > 0) contentHeightCssPx else measuredPx

            // A locked render is exactly one page band, 1386 px. Unlocked example: real 3300,
            // content 2800, measured 1500 gives max 3300 plus 300 = 3600 px.
            val finalTotalHeightPx = if (lockSinglePage) {
                pageHeightWeb
            } else {
                val requestedHeight = maxOf(realHtmlHeightPx, inflatedHeight, measuredPx, pageHeightWeb)
                requestedHeight + 300
            }

            // Lays the view out at the chosen full height, so drawing covers content below the
            // visible area.
            targetWebView.layout(0, 0, targetWidthPx, finalTotalHeightPx)
            targetWebView.invalidate()

            // Example: 3600 / 1386 = 2.6, rounded up to 3 pages. A locked render always has 1
            // page.
            val totalPages = if (lockSinglePage) 1 else Math.ceil(finalTotalHeightPx.toDouble() / pageHeightWeb.toDouble()).toInt().coerceAtLeast(1)

            Log.e("RC_PRINT", "TRUE_WEB_PRINT_MULTIPAGE width=$targetWidthPx height=$finalTotalHeightPx realHtmlHeight=$realHtmlHeightPx contentHeight=$inflatedHeight measuredHeight=$measuredPx pageHeightWeb=$pageHeightWeb pages=$totalPages lockSinglePage=$lockSinglePage")

            val document = PdfDocument()

            for (pageIndex in 0 until totalPages) {
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidthPdf, pageHeightPdf, pageIndex + 1).create()
                val page = document.startPage(pageInfo)
                val canvas = page.canvas

                // 595 / 980 ≈ 0.607 maps the 980 px layout width onto the 595 pt page width.
                val scale = pageWidthPdf.toFloat() / targetWidthPx.toFloat()
                // Page n starts n × 1386 px into the content. Translating by the negative offset
                // brings that band to the top of the page, and content outside the page is
                // clipped.
                val sourceYOffset = (pageIndex * pageHeightWeb).toFloat()

                // save and restore keep the scale and translate from carrying into the next
                // drawing on this canvas.
                canvas.save()
                canvas.scale(scale, scale)
                canvas.translate(0f, -sourceYOffset)
                targetWebView.draw(canvas)
                canvas.restore()

                document.finishPage(page)
            }

            val output = ByteArrayOutputStream()
            document.writeTo(output)
            // writeTo has already copied everything into memory, so the document can be closed
            // before saving.
            document.close()

            val bytes = output.toByteArray()
            Log.e("RC_PRINT", "TRUE_WEB_PRINT_BYTES = ${bytes.size}")
            logFirstBytes(bytes)

            // The render view is detached and destroyed before saving, so it never lingers
            // off-screen even if saving fails.
            rootLayout.removeView(targetWebView)
            targetWebView.destroy()

            saveBytesToDownloads(bytes, fileName, "application/pdf", true)
        } catch (e: Exception) {
            Log.e("RC_PRINT", "TRUE_WEB_PRINT_ERROR", e)

            // Cleanup in the error path is itself guarded, so a second failure cannot hide the
            // error toast.
            try {
                rootLayout.removeView(targetWebView)
                targetWebView.destroy()
            } catch (innerException: Exception) {
            }

            showToast("PDF oluşturma hatası: ${e.message}")
        }
    }

    private fun handleDownloadUrl(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // Blob and data URLs carry no usable file name, so they get an Ek1 name with the current
        // millis.
        if (url.startsWith("blob:", ignoreCase = true)) {
            downloadBlobUrl(url, "Ek1_${System.currentTimeMillis()}.pdf")
            return
        }

        if (url.startsWith("data:", ignoreCase = true)) {
            saveDataUrlToDownloads(url, "Ek1_${System.currentTimeMillis()}.pdf")
            return
        }

        // Only http and https go to the direct downloader; other schemes are reported as
        // unsupported.
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            downloadHttpFileDirect(url, userAgent, contentDisposition, mimeType)
            return
        }

        showToast("Desteklenmeyen indirme URL'si")
        Log.e("RC_DOWNLOAD", "Unsupported URL = $url")
    }

    private fun downloadHttpFileDirect(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // The name is derived from the URL, Content-Disposition and MIME type. For example, a URL
        // ending in report.pdf with no disposition gives report.pdf.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType ?: "application/pdf")
        val safeName = sanitizeFileName(fileName)
        // With no user agent from the caller, the main WebView's user agent is sent so the server
        // sees the same client as the page.
        val safeUserAgent = userAgent ?: webView.settings.userAgentString
        // Cookies stored by the WebView for this URL are attached, so downloads behind the panel
        // login carry the session.
        val cookie = CookieManager.getInstance().getCookie(url)

        showToast("İndiriliyor: $safeName")
        Log.e("RC_DOWNLOAD", "DIRECT_DOWNLOAD_START = $safeName URL=$url")

        // Network I/O runs on a separate thread. showToast posts to the UI thread, so it can be
        // called from here.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 20000
                connection.readTimeout = 30000
                // HttpURLConnection follows redirects only within the same protocol; an http to
                // https redirect is not followed.
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", safeUserAgent)

                if (!cookie.isNullOrBlank()) {
                    connection.setRequestProperty("Cookie", cookie)
                }

                connection.connect()

                val responseCode = connection.responseCode
                val responseMime = connection.contentType ?: ""
                Log.e("RC_DOWNLOAD", "HTTP_RESPONSE = $responseCode")
                Log.e("RC_DOWNLOAD", "CONTENT_TYPE = $responseMime")

                // Any non-2xx status, for example 403, stops with a toast showing the code and
                // saves nothing.
                if (responseCode !in 200..299) {
                    showToast("İndirme başarısız. Kod: $responseCode")
                    connection.disconnect()
                    return@Thread
                }

                // The whole body is read into memory before saving.
                val bytes = connection.inputStream.use { it.readBytes() }
                Log.e("RC_DOWNLOAD", "DOWNLOADED_BYTES = ${bytes.size}")
                logFirstBytes(bytes)

                // MIME parameters are dropped, for example "application/pdf; charset=binary"
                // becomes "application/pdf". A blank header falls back to the caller's MIME type
                // or application/pdf.
                val finalMime = responseMime.substringBefore(";").ifBlank { mimeType ?: "application/pdf" }
                // saveBytesToDownloads rejects the bytes if this MIME says PDF but the content
                // does not start with the PDF header.
                saveBytesToDownloads(bytes, safeName, finalMime, true)

                connection.disconnect()
            } catch (e: Exception) {
                Log.e("RC_DOWNLOAD", "DIRECT_DOWNLOAD_ERROR", e)
                showToast("İndirme hatası: ${e.message}")
                // Disconnects in the error path too, so the connection is released whether or not
                // the read succeeded.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * A blob URL can only be read inside the page that created it, so the fetch runs as script in
     * the main WebView. The data URL returns through saveBase64File.
     */
    private fun downloadBlobUrl(blobUrl: String, fileName: String) {
        try {
            showToast("PDF hazırlanıyor...")

            // JSONObject.quote wraps the value in quotes and escapes it, so both values drop into
            // the script as valid JavaScript string literals.
            val safeBlobUrl = JSONObject.quote(blobUrl)
            val safeFileName = JSONObject.quote(fileName)

            val js = """
                (async function() {
                    try {
                        const response = await fetch($safeBlobUrl);
                        const blob = await response.blob();
                        const reader = new FileReader();
                        reader.onloadend = function() {
                            CyteNixAndroid.saveBase64File(reader.result, $safeFileName, blob.type || 'application/pdf');
                        };
                        reader.onerror = function() { CyteNixAndroid.showToast('PDF okunamadı'); };
                        reader.readAsDataURL(blob);
                    } catch (e) {
                        CyteNixAndroid.showToast('Blob indirme hatası: ' + e.message);
                    }
                })();
            """.trimIndent()

            // Always runs in the main WebView, whichever view reported the blob.
            webView.evaluateJavascript(js, null)
        } catch (e: Exception) {
            Log.e("RC_DOWNLOAD", "BLOB_DOWNLOAD_ERROR", e)
            showToast("Blob indirme hatası: ${e.message}")
        }
    }

    private fun saveDataUrlToDownloads(dataUrl: String, fileName: String) {
        try {
            // Splits at the first comma; everything after it is decoded as base64 whatever the
            // header says.
            val commaIndex = dataUrl.indexOf(",")
            // Without a comma there is no data payload, so nothing is saved.
            if (commaIndex == -1) {
                showToast("Geçersiz PDF verisi")
                return
            }

            val meta = dataUrl.substring(0, commaIndex)
            val base64 = dataUrl.substring(commaIndex + 1)
            // Example: "data:application/pdf;base64" gives "application/pdf". A header without
            // "data:" falls back to application/pdf.
            val mimeType = meta.substringAfter("data:", "application/pdf").substringBefore(";")
            // Invalid base64 throws here and ends in the catch below with a toast.
            val bytes = Base64.decode(base64, Base64.DEFAULT)

            Log.e("RC_DOWNLOAD", "DATA_BYTES = ${bytes.size}")
            logFirstBytes(bytes)

            saveBytesToDownloads(bytes, sanitizeFileName(fileName), mimeType, true)
        } catch (e: Exception) {
            Log.e("RC_DOWNLOAD", "DATA_URL_SAVE_ERROR", e)
            showToast("PDF kaydedilemedi: ${e.message}")
        }
    }

    private fun saveBytesToDownloads(bytes: ByteArray, fileName: String, mimeType: String, openAfterSave: Boolean) {
        try {
            // Empty content is reported and nothing is written.
            if (bytes.isEmpty()) {
                showToast("Dosya boş geldi")
                return
            }

            // The bytes decide PDF-ness: content starting with %PDF is saved as application/pdf
            // whatever MIME type was declared.
            val isPdf = isPdfBytes(bytes)
            val finalMime = if (isPdf) "application/pdf" else mimeType
            // Example: an HTML error page served as application/pdf fails the header check and is
            // rejected before anything is written. Non-PDF content with another MIME type, such as
            // image/jpeg, is saved as given.
            if (!isPdf && finalMime.lowercase().contains("pdf")) {
                showToast("PDF değil, bozuk içerik geldi")
                Log.e("RC_DOWNLOAD", "NOT_A_PDF_BUT_PDF_MIME")
                return
            }

            // From Android 10 the file goes into the MediaStore Downloads collection. IS_PENDING 1
            // hides the entry from other apps until the bytes are written.
            val savedUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, finalMime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }

                val resolver = contentResolver
                // insert returns null when the entry could not be created, and then nothing else
                // happens.
                val itemUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (itemUri == null) {
                    showToast("Downloads kaydı oluşturulamadı")
                    return
                }

                resolver.openOutputStream(itemUri)?.use { output: OutputStream ->
                    output.write(bytes)
                    output.flush()
                }

                // Clearing first means the update only flips IS_PENDING to 0 and leaves the other
                // columns unchanged.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)

                Log.e("RC_DOWNLOAD", "SAVED_URI = $itemUri")
                itemUri
            } else {
                // Before Android 10 the file is written directly into the public Downloads
                // directory, which is created if missing.
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadDir.exists()) downloadDir.mkdirs()

                val outputFile = File(downloadDir, fileName)
                // FileOutputStream truncates, so an existing file with the same name is
                // overwritten.
                FileOutputStream(outputFile).use { output -> output.write(bytes); output.flush() }

                // The media scan broadcast makes the new file visible to other apps browsing
                // Downloads.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)))

                // Other apps get a FileProvider content URI rather than a file URI. The provider's
                // configured paths must cover the Downloads directory, or getUriForFile throws.
                val fileUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", outputFile)
                Log.e("RC_DOWNLOAD", "SAVED_FILE = ${outputFile.absolutePath}")
                fileUri
            }

            showToast("İndirildi: $fileName")
            // Only real PDFs are opened after saving; other files are only reported with a toast.
            if (openAfterSave && isPdf) openPdf(savedUri)
        } catch (e: Exception) {
            Log.e("RC_DOWNLOAD", "SAVE_BYTES_ERROR", e)
            showToast("Dosya kaydedilemedi: ${e.message}")
        }
    }

    /**
     * Opens through a chooser with a read grant on the URI. A failure, such as no app that views
     * PDFs, only shows a toast because the file is already saved.
     */
    private fun openPdf(uri: Uri) {
        try {
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(openIntent, "PDF aç"))
        } catch (e: Exception) {
            Log.e("RC_DOWNLOAD", "OPEN_PDF_ERROR", e)
            showToast("PDF kaydedildi ama açacak uygulama bulunamadı")
        }
    }

    private fun isPdfBytes(bytes: ByteArray): Boolean {
        // The first four bytes must be the ASCII characters %PDF; anything shorter than 4 bytes is
        // never a PDF.
        if (bytes.size < 4) return false
        return bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte()
    }

    private fun logFirstBytes(bytes: ByteArray) {
        // Logs the first 20 bytes as characters, with control characters shown as '.', so the log
        // reveals whether a PDF or an HTML page arrived.
        val preview = bytes.take(20).map { b -> val c = b.toInt().toChar(); if (c.isISOControl()) '.' else c }.joinToString("")
        Log.e("RC_DOWNLOAD", "FIRST_BYTES = $preview")
    }

    private fun sanitizeFileName(name: String): String {
        // Replaces \ / : * ? " < > | with underscores and trims; for example "a/b:c.pdf" becomes
        // "a_b_c.pdf". A blank result falls back to a timestamped name.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return if (cleaned.isBlank()) "CyteNix_${System.currentTimeMillis()}.pdf" else cleaned
    }

    private fun startConnectionBannerWatcher() {
        Log.e("RC_OFFLINE", "START_CONNECTION_BANNER_WATCHER")
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // These callbacks arrive off the main thread, so every branch moves to the UI thread
        // before touching the WebView or banners.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.e("RC_OFFLINE", "NETWORK_CALLBACK_ON_AVAILABLE")
                runOnUiThread {
                    // Re-checks the active network rather than trusting the callback, so the
                    // banner follows the network actually in use.
                    if (hasNetworkConnection()) {
                        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        // The green banner only follows an outage the user saw. Otherwise the red
                        // banner is just made sure to be gone.
                        if (offlineWasShown || offlineOverlay != null) {
                            hideOfflineOverlay()
                            showOnlineOverlay()
                        } else {
                            hideOfflineOverlay()
                        }
                        offlineWasShown = false
                    }
                }
            }

            override fun onLost(network: Network) {
                Log.e("RC_OFFLINE", "NETWORK_CALLBACK_ON_LOST")
                runOnUiThread {
                    // Another network may already be active when one is lost, so the offline state
                    // is only applied if nothing usable remains.
                    if (!hasNetworkConnection()) {
                        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        showOfflineOverlay()
                    }
                }
            }

            // Capability changes cover transitions onAvailable and onLost miss, such as a network
            // changing transport or validation state, and drive both directions.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Log.e(
                    "RC_OFFLINE",
                    "NETWORK_CALLBACK_ON_CAPABILITIES_CHANGED internet=${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)} validated=${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} wifi=${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} cellular=${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)} ethernet=${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}"
                )
                runOnUiThread {
                    val online = hasNetworkConnection()
                    if (online) {
                        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        if (offlineWasShown || offlineOverlay != null) {
                            hideOfflineOverlay()
                            showOnlineOverlay()
                        } else {
                            hideOfflineOverlay()
                        }
                        offlineWasShown = false
                    } else {
                        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        showOfflineOverlay()
                    }
                }
            }
        }

        try {
            Log.e("RC_OFFLINE", "REGISTER_DEFAULT_NETWORK_CALLBACK")
            // Registration failures are only logged. Banners then update only on page finish and
            // through the initial check below.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
        } catch (e: Exception) {
            Log.e("RC_OFFLINE", "NETWORK_CALLBACK_REGISTER_ERROR", e)
        }

        // Posted on the WebView, so it runs on the main thread 500 ms after start and sets the
        // first banner state.
        webView.postDelayed({
            Log.e("RC_OFFLINE", "INITIAL_500MS_CONNECTION_CHECK")
            if (hasNetworkConnection()) {
                hideOfflineOverlay()
                offlineWasShown = false
            } else {
                showOfflineOverlay()
            }
        }, 500)
    }

    private fun hasNetworkConnection(): Boolean {
        // True when an active network exists and uses Wi-Fi, cellular or Ethernet transport. No
        // active network, no capabilities or any exception gives false.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            val hasInternetCapability = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            val ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            val result = wifi || cellular || ethernet
            Log.e("RC_OFFLINE", "NETWORK_CHECK result=$result internet=$hasInternetCapability wifi=$wifi cellular=$cellular ethernet=$ethernet")
            result
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The page script returns a marker string that is only logged. It skips pages whose outerHTML
     * is under 500 characters and pages with known browser error text, and otherwise saves through
     * saveLastHtmlSnapshot.
     */
    private fun saveLastCyteNixSnapshot(targetWebView: WebView) {
        try {
            val js = """
                (function(){
                    try {
                        var bodyText = (document.body && (document.body.innerText || document.body.textContent) || '').trim();
                        var html = document.documentElement ? document.documentElement.outerHTML : '';
                        if (!html || html.length < 500) return 'SNAPSHOT_EMPTY';
                        var lower = bodyText.toLowerCase();
                        if (lower.indexOf('web sayfası mevcut değil') !== -1 || lower.indexOf('err_name_not_resolved') !== -1 || lower.indexOf('net::') !== -1) return 'SNAPSHOT_ERROR_PAGE_BLOCKED';
                        if (window.CyteNixAndroid && window.CyteNixAndroid.saveLastHtmlSnapshot) {
                            window.CyteNixAndroid.saveLastHtmlSnapshot(html);
                            return 'SNAPSHOT_SAVED';
                        }
                        return 'SNAPSHOT_BRIDGE_NOT_FOUND';
                    } catch(e) {
                        return 'SNAPSHOT_ERROR:' + e.message;
                    }
                })();
            """.trimIndent()
            targetWebView.evaluateJavascript(js) { result -> Log.e("RC_OFFLINE", "SNAPSHOT_RESULT = $result") }
        } catch (e: Exception) {
            Log.e("RC_OFFLINE", "SNAPSHOT_SAVE_CALL_ERROR", e)
        }
    }

    /**
     * Loads the stored snapshot if it has at least 500 characters, the same threshold used when
     * saving. Otherwise it shows a small built-in page. The panel base URL makes relative links in
     * the snapshot resolve against the panel.
     */
    private fun loadLastCyteNixSnapshot(targetWebView: WebView?) {
        try {
            val prefs = getSharedPreferences("cytenix_offline_cache", Context.MODE_PRIVATE)
            val html = prefs.getString("last_html_snapshot", null)
            if (!html.isNullOrBlank() && html.length >= 500) {
                Log.e("RC_OFFLINE", "LOAD_LAST_SNAPSHOT length=${html.length}")
                targetWebView?.loadDataWithBaseURL("https://www.panel-host.example/panel/", html, "text/html", "UTF-8", null)
            } else {
                Log.e("RC_OFFLINE", "NO_LAST_SNAPSHOT")
                val offlineHtml = """
                    <html><head><meta name="viewport" content="width=device-width, initial-scale=1.0"><style>
                    body{margin:0;background:#f3f6fa;font-family:Arial,sans-serif;}.box{margin:90px 24px;padding:28px 18px;background:#fff;border-radius:18px;box-shadow:0 14px 35px rgba(15,23,42,.12);text-align:center;color:#172033;}
                    .title{font-size:20px;font-weight:700;margin-bottom:10px;}.text{font-size:14px;color:#667085;line-height:1.45;}
                    </style></head><body><div class="box"><div class="title">CyteNix</div><div class="text">Panel bağlantı geldiğinde yüklenecek.</div></div></body></html>
                """.trimIndent()
                targetWebView?.loadDataWithBaseURL("https://www.panel-host.example/panel/", offlineHtml, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            Log.e("RC_OFFLINE", "LOAD_LAST_SNAPSHOT_ERROR", e)
        }
    }

    private fun showOfflineOverlay() {
        Log.e("RC_OFFLINE", "SHOW_OFFLINE_OVERLAY_CALLED")
        // Posted to the UI thread so callers on any thread are fine. The flag is set even when the
        // red banner is already up.
        runOnUiThread {
            offlineWasShown = true
            // An online banner still showing is removed, so the red and green banners never appear
            // together.
            onlineOverlay?.let { old ->
                try { rootLayout.removeView(old) } catch (e: Exception) {}
            }
            onlineOverlay = null
            // At most one offline banner: a second call does nothing once it exists.
            if (offlineOverlay != null) return@runOnUiThread
            offlineOverlay = buildConnectionBanner("İnternet Bağlantısı Bulunamadı", Color.rgb(185, 28, 28))
            addConnectionBannerToRoot(offlineOverlay!!)
        }
    }

    private fun showOnlineOverlay() {
        Log.e("RC_OFFLINE", "SHOW_ONLINE_OVERLAY_CALLED")
        runOnUiThread {
            // Replaces any green banner still showing, so repeated reconnects never stack banners.
            onlineOverlay?.let { old -> try { rootLayout.removeView(old) } catch (e: Exception) {} }
            val banner = buildConnectionBanner("Bağlantı Kuruldu", Color.rgb(22, 163, 74))
            onlineOverlay = banner
            addConnectionBannerToRoot(banner)
            // Removed after 2200 ms. The identity check keeps a newer banner's field from being
            // cleared by an older banner's timer.
            banner.postDelayed({
                try { rootLayout.removeView(banner) } catch (e: Exception) {}
                if (onlineOverlay === banner) onlineOverlay = null
            }, 2200)
        }
    }

    private fun buildConnectionBanner(textValue: String, bgColor: Int): TextView {
        val density = resources.displayMetrics.density
        return TextView(this).apply {
            text = textValue
            textSize = 13f
            setTextColor(Color.WHITE)
            setBackgroundColor(bgColor)
            gravity = Gravity.CENTER
            setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
            // A non-clickable view does not consume touches, so taps on the banner reach the
            // WebView beneath it.
            isClickable = false
            isFocusable = false
            // Elevation 12 draws the banner above its non-elevated siblings.
            elevation = 12f
        }
    }

    private fun addConnectionBannerToRoot(banner: View) {
        val density = resources.displayMetrics.density
        // The banner is 34 dp tall; for example, density 3.0 gives 102 px. It is placed just below
        // the status bar height, or 24 dp when that system dimension cannot be found.
        val bannerHeight = (34 * density).toInt()
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val topMargin = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) else (24 * density).toInt()
        try {
            // A view that already has a parent cannot be added again, so an attached banner is
            // left where it is.
            if (banner.parent != null) return
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight)
            params.gravity = Gravity.TOP
            params.topMargin = topMargin
            rootLayout.addView(banner, params)
        } catch (e: Exception) {
            Log.e("RC_OFFLINE", "ADD_CONNECTION_BANNER_ERROR", e)
        }
    }

    private fun hideOfflineOverlay() {
        Log.e("RC_OFFLINE", "HIDE_OFFLINE_OVERLAY_CALLED")
        runOnUiThread {
            // Removes and forgets the red banner on the UI thread; nothing happens if none is
            // showing.
            offlineOverlay?.let { old -> try { rootLayout.removeView(old) } catch (e: Exception) {} }
            offlineOverlay = null
        }
    }

    internal fun showToast(message: String) {
        // Safe to call from any thread because the toast is posted to the UI thread; it always
        // uses the long duration.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    private fun isPanelUrl(url: String?): Boolean {
        // Only https URLs whose host is the panel domain or ends with "." plus that domain count.
        // A null URL, a URL without a host, or http is rejected. A host that merely ends in the
        // domain text without the dot also fails.
        val uri = Uri.parse(url ?: return false)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return uri.scheme == "https" && (host == "panel-host.example" || host.endsWith(".panel-host.example"))
    }

    private fun closePopupWindow(window: WebView?) {
        // Views not in the popup list, such as the main WebView, are ignored. That way
        // window.close on the main page cannot remove it.
        if (window == null || !popupWebViews.remove(window)) return
        rootLayout.removeView(window)
        window.destroy()
    }

    internal fun handleExternalUrl(url: String): Boolean {
        // Cases are tested in order and the first match wins. For example, a blob URL whose text
        // contains ".pdf" is still fetched as a blob. Matching uses the lowercased URL, but the
        // original URL is passed on.
        val lower = url.lowercase(Locale.ROOT)
        return try {
            when {
                lower.startsWith("tel:") -> { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url))); true }
                lower.startsWith("blob:") -> { downloadBlobUrl(url, "Ek1_${System.currentTimeMillis()}.pdf"); true }
                lower.startsWith("data:application/pdf") -> { saveDataUrlToDownloads(url, "Ek1_${System.currentTimeMillis()}.pdf"); true }
                lower.contains(".pdf") || lower.contains("application/pdf") -> { handleDownloadUrl(url, null, null, "application/pdf"); true }
                lower.startsWith("geo:") || lower.startsWith("google.navigation:") || lower.startsWith("comgooglemaps:") -> {
                    // Prefers the maps app package when it can resolve the intent, otherwise falls
                    // back to any app that views the URI.
                    val geoIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)); geoIntent.setPackage("com.google.android.apps.maps")
                    startActivity(if (geoIntent.resolveActivity(packageManager) != null) geoIntent else Intent(Intent.ACTION_VIEW, Uri.parse(url))); true
                }
                lower.contains("google.com/maps") || lower.contains("maps.google.com") || lower.contains("goo.gl/maps") -> {
                    val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)); mapIntent.setPackage("com.google.android.apps.maps")
                    startActivity(if (mapIntent.resolveActivity(packageManager) != null) mapIntent else Intent(Intent.ACTION_VIEW, Uri.parse(url))); true
                }
                // Mail, SMS and WhatsApp links go to whichever app handles the scheme.
                lower.startsWith("mailto:") || lower.startsWith("sms:") || lower.startsWith("whatsapp:") -> { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); true }
                else -> false
            }
        } catch (e: Exception) { Log.e("RC_EXTERNAL", "External URL error: $url", e); false }
    }

    /** pageOnPanel: whether the page the bridge serves is on the panel site; other pages get no native job. */
    inner class CyteNixBridge(@Volatile internal var pageOnPanel: Boolean = true) {
        /**
         * Bridge methods run on a WebView background thread, so view and WebView work is posted
         * with runOnUiThread. pageOnPanel is volatile because onPageStarted writes it on the main
         * thread while these calls read it. callbackName names a window function that may be
         * called twice, with the last known fix and then a fresh one.
         */
        @JavascriptInterface fun requestCurrentLocation(callbackName: String) {
            if (!pageOnPanel) return
            runOnUiThread { requestCyteNixCurrentLocation(callbackName) }
        }

        @JavascriptInterface
        fun syncLiveTrackingSession(rawSession: String) {
            if (!pageOnPanel) return
            try {
                val payload = JSONObject(rawSession)
                // The role is normalised and checked again here, so the native side does not
                // depend on the page's own check.
                val role = payload.optString("role", "").trim().lowercase(Locale.ROOT)
                // Same role set as roleIsPersonnel in the injected sync script.
                val allowedPersonnelRoles = setOf(
                    "personnel", "personel", "staff", "teknisyen", "technician", "saha"
                )
                // Any other role, including an empty one, stops the tracking service.
                if (role !in allowedPersonnelRoles) {
                    CyteNixTrackingService.stop(this@MainActivity)
                    return
                }
                val saved = CyteNixTrackingService.saveSession(
                    this@MainActivity,
                    payload
                )
                // The service is started on the main thread, and only when saveSession reports
                // that the session was stored.
                if (saved) {
                    runOnUiThread {
                        CyteNixTrackingService.start(this@MainActivity)
                    }
                }
            } catch (e: Exception) {
                // Unparseable JSON is only logged; tracking is left as it was.
                Log.w("RC_NATIVE_TRACKING", "Canlı takip oturumu okunamadı", e)
            }
        }

        @JavascriptInterface
        fun stopLiveTracking() {
            if (!pageOnPanel) return
            CyteNixTrackingService.stop(this@MainActivity)
        }
        @JavascriptInterface fun capturePdfUrl(url: String, fileName: String) {
            if (!pageOnPanel) return
            runOnUiThread {
                Log.e("RC_BRIDGE", "CAPTURE_URL = $url")
                // The bridge call carries no user agent, so the main WebView's is used; cookies
                // are added later by downloadHttpFileDirect.
                handleDownloadUrl(url, webView.settings.userAgentString, null, "application/pdf")
            }
        }
        @JavascriptInterface fun saveBase64File(dataUrl: String, fileName: String, mimeType: String) {
            if (!pageOnPanel) return
            runOnUiThread {
                Log.e("RC_BRIDGE", "SAVE_BASE64_FILE = $fileName / $mimeType")
                // A blank name becomes Ek1 plus the current millis. The saved MIME type comes from
                // the data URL itself, and mimeType is only logged.
                saveDataUrlToDownloads(dataUrl, if (fileName.isBlank()) "Ek1_${System.currentTimeMillis()}.pdf" else fileName)
            }
        }

        @JavascriptInterface
        fun renderEk1PrintHtml(html: String, fileName: String) {
            if (!pageOnPanel) return
            runOnUiThread {
                Log.e("RC_BRIDGE", "RENDER_EK1_PRINT_HTML length=${html.length}")
                // Rendering creates views, so it is posted to the UI thread.
                renderHtmlToPdf(html, fileName)
            }
        }

        @JavascriptInterface
        fun saveLastHtmlSnapshot(html: String) {
            if (!pageOnPanel) return
            try {
                // The 500-character minimum matches the load side, so only snapshots that can be
                // loaded are stored. apply writes in the background, so this can run on the bridge
                // thread.
                if (html.isNotBlank() && html.length >= 500) {
                    getSharedPreferences("cytenix_offline_cache", Context.MODE_PRIVATE).edit().putString("last_html_snapshot", html).apply()
                    Log.e("RC_OFFLINE", "LAST_HTML_SNAPSHOT_SAVED length=${html.length}")
                }
            } catch (e: Exception) {
                Log.e("RC_OFFLINE", "LAST_HTML_SNAPSHOT_SAVE_ERROR", e)
            }
        }

        @JavascriptInterface fun showToast(message: String) {
            if (!pageOnPanel) return
            this@MainActivity.showToast(message)
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Resumes the main page and WebView timers when the activity becomes visible again.
            // Exceptions are swallowed so lifecycle handling always continues.
            webView.onResume()
            webView.resumeTimers()
        } catch (_: Exception) {}
    }

    override fun onStop() {
        try {
            webView.onPause()
            // pauseTimers pauses JavaScript timers for all WebViews in the process, including
            // popups and render views, until onStart resumes them.
            webView.pauseTimers()
        } catch (_: Exception) {}
        // Exceptions from the session check are swallowed, so super.onStop always runs.
        try {
            // A saved personnel session keeps its tracking going in the background
            if (CyteNixTrackingService.loadSession(this) == null) stopService(Intent(this, CyteNixTrackingService::class.java))
        } catch (_: Exception) {}
        super.onStop()
    }

    override fun onDestroy() {
        try {
            // Unregisters the same callback object registered at start; clearing the fields
            // afterwards leaves no reference to it.
            networkCallback?.let { cb -> connectivityManager?.unregisterNetworkCallback(cb) }
        } catch (e: Exception) {}

        networkCallback = null
        connectivityManager = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == fileChooserRequestCode) {
            // A picked file arrives in data.data and takes precedence. A camera capture arrives
            // without data and uses cameraImageUri. A cancel gives null, which tells the page no
            // file was chosen.
            val results = if (resultCode == RESULT_OK && data?.data != null) {
                arrayOf(data.data!!)
            } else if (resultCode == RESULT_OK && cameraImageUri != null) {
                arrayOf(cameraImageUri!!)
            } else {
                null
            }

            filePathCallback?.onReceiveValue(results)
            // Cleared after answering, so the next chooser does not answer an already-finished
            // callback.
            filePathCallback = null
        }
    }
    private fun requestCyteNixCurrentLocation(callbackName: String) {
        Log.e("RC_GPS", "REQUEST_CURRENT_LOCATION callback=$callbackName")

        val fineGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either fine or coarse permission is enough; with neither, the page gets an error payload
        // and no provider is queried.
        if (!fineGranted && !coarseGranted) {
            Log.e("RC_GPS", "LOCATION_PERMISSION_MISSING")
            sendCyteNixLocationError(callbackName, "LOCATION_PERMISSION_MISSING")
            return
        }

        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = mutableListOf<String>()

            // The fused provider constant exists from Android 12, so older devices only try GPS
            // and network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                providers.add(LocationManager.FUSED_PROVIDER)
            }

            providers.add(LocationManager.GPS_PROVIDER)
            providers.add(LocationManager.NETWORK_PROVIDER)

            // Picks the best last known fix among enabled providers. Smaller accuracy wins, fixes
            // without accuracy rank last, and ties go to the newer time. Example: GPS at 8 m
            // scores -8 and network at 30 m scores -30, so the GPS fix is chosen.
            val bestLastLocation = providers.mapNotNull { provider ->
                try {
                    if (!locationManager.isProviderEnabled(provider)) null
                    else locationManager.getLastKnownLocation(provider)
                } catch (_: Exception) {
                    null
                }
            }.maxWithOrNull(
                compareBy<Location> { location ->
                    if (location.hasAccuracy()) -location.accuracy else -Float.MAX_VALUE
                }.thenBy { it.time }
            )

            // The cached fix is sent at once, so the page gets a position before the fresh fix
            // below arrives and may receive two callbacks.
            if (bestLastLocation != null) {
                dispatchCyteNixLocationToWeb(callbackName, bestLastLocation, "LAST_LOCATION")
            } else {
                Log.e("RC_GPS", "NO_LAST_LOCATION")
            }

            // The fresh fix uses the first enabled provider in list order: fused, then GPS, then
            // network.
            val freshProvider = providers.firstOrNull { provider ->
                try {
                    locationManager.isProviderEnabled(provider)
                } catch (_: Exception) {
                    false
                }
            }

            if (freshProvider == null) {
                Log.e("RC_GPS", "NO_PROVIDER_ENABLED")

                // An error is sent only if no cached fix went out, so the page never gets an error
                // right after a valid position.
                if (bestLastLocation == null) {
                    sendCyteNixLocationError(callbackName, "NO_PROVIDER_ENABLED")
                }

                return
            }

            // One update, delivered on the main looper, which forwards it to the page with the
            // FRESH_LOCATION label.
            locationManager.requestSingleUpdate(
                freshProvider,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        dispatchCyteNixLocationToWeb(callbackName, location, "FRESH_LOCATION")
                    }
                },
                Looper.getMainLooper()
            )
        } catch (securityException: SecurityException) {
            // Thrown if permission was revoked between the check above and the provider calls; the
            // page receives the error code.
            Log.e("RC_GPS", "LOCATION_SECURITY_ERROR", securityException)
            sendCyteNixLocationError(callbackName, "LOCATION_SECURITY_ERROR")
        } catch (exception: Exception) {
            Log.e("RC_GPS", "LOCATION_ERROR", exception)
            sendCyteNixLocationError(callbackName, "LOCATION_ERROR:${exception.message.orEmpty()}")
        }
    }

    private fun dispatchCyteNixLocationToWeb(
        callbackName: String,
        location: Location,
        logLabel: String
    ) {
        val latitude = location.latitude
        val longitude = location.longitude

        // A provider-reported bearing is normalised to 0 to 360.
        val nativeBearing = if (location.hasBearing()) normalizeBearing(location.bearing) else null
        val computedBearing = calculateCyteNixBearingFromLastPoint(
            latitude,
            longitude
        )
        // Fallback order: provider bearing, then bearing from the previous fix, then the last
        // bearing sent, then 0. Example: no provider bearing and only 2 m moved gives a null
        // computed bearing, so a previous 135 is sent again. On the very first fix this gives 0.
        val finalBearing = nativeBearing ?: computedBearing ?: lastCyteNixGpsBearing ?: 0f

        // Stored after the bearing is computed, so the next fix measures movement from this one.
        lastCyteNixGpsLat = latitude
        lastCyteNixGpsLng = longitude
        lastCyteNixGpsBearing = finalBearing

        // lat/lng and latitude/longitude carry the same values, as do bearing and heading. Missing
        // bearing, accuracy or speed values are sent as JSON null.
        val payload = JSONObject().apply {
            put("ok", true)
            put("lat", latitude)
            put("lng", longitude)
            put("latitude", latitude)
            put("longitude", longitude)
            put("bearing", finalBearing.toDouble())
            put("heading", finalBearing.toDouble())
            put("nativeBearing", nativeBearing?.toDouble() ?: JSONObject.NULL)
            put("computedBearing", computedBearing?.toDouble() ?: JSONObject.NULL)
            put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
            put("provider", location.provider ?: "")
            put("time", location.time)
            put("source", "android_webview_bridge")
        }

        Log.e(
            "RC_GPS",
            "$logLabel lat=$latitude lng=$longitude bearing=$finalBearing nativeBearing=${nativeBearing ?: "null"} computedBearing=${computedBearing ?: "null"} provider=${location.provider} accuracy=${if (location.hasAccuracy()) location.accuracy else -1f}"
        )

        // evaluateJavascript must run on the main thread, so the call is posted there regardless
        // of the caller.
        runOnUiThread {
            val safeCallback = JSONObject.quote(callbackName)
            // The payload object is inserted directly as a JSON object literal. The quoted
            // callback name is looked up on window, with CyteNixReceiveLocation and then
            // cyteNixReceiveLocation as fallbacks.
            val js = """
                (function(){
                    try {
                        var payload = $payload;
                        var cb = $safeCallback;
                        if (cb && typeof window[cb] === 'function') {
                            window[cb](payload);
                            return 'GPS_CALLBACK_OK';
                        }
                        if (typeof window.CyteNixReceiveLocation === 'function') {
                            window.CyteNixReceiveLocation(payload);
                            return 'GPS_CALLBACK_OK_FALLBACK';
                        }
                        if (typeof window.cyteNixReceiveLocation === 'function') {
                            window.cyteNixReceiveLocation(payload);
                            return 'GPS_CALLBACK_OK_FALLBACK_LOWER';
                        }
                        console.log('CyteNix GPS callback missing', cb, payload);
                        return 'GPS_CALLBACK_MISSING';
                    } catch(e) {
                        return 'GPS_CALLBACK_ERROR:' + e.message;
                    }
                })();
            """.trimIndent()

            webView.evaluateJavascript(js) { result ->
                Log.e("RC_GPS", "WEB_CALLBACK_RESULT = $result payload=$payload")
            }
        }
    }

    private fun sendCyteNixLocationError(callbackName: String, errorCode: String) {
        // Error payloads carry ok false and the error code. They try only the named callback and
        // CyteNixReceiveLocation.
        val payload = JSONObject().apply {
            put("ok", false)
            put("error", errorCode)
            put("source", "android_webview_bridge")
        }

        runOnUiThread {
            val safeCallback = JSONObject.quote(callbackName)
            val js = """
                (function(){
                    try {
                        var payload = $payload;
                        var cb = $safeCallback;
                        if (cb && typeof window[cb] === 'function') {
                            window[cb](payload);
                            return 'GPS_ERROR_CALLBACK_OK';
                        }
                        if (typeof window.CyteNixReceiveLocation === 'function') {
                            window.CyteNixReceiveLocation(payload);
                            return 'GPS_ERROR_CALLBACK_OK_FALLBACK';
                        }
                        return 'GPS_ERROR_CALLBACK_MISSING';
                    } catch(e) {
                        return 'GPS_ERROR_CALLBACK_ERROR:' + e.message;
                    }
                })();
            """.trimIndent()

            webView.evaluateJavascript(js) { result ->
                Log.e("RC_GPS", "WEB_ERROR_CALLBACK_RESULT = $result payload=$payload")
            }
        }
    }

    private fun calculateCyteNixBearingFromLastPoint(
        newLat: Double,
        newLng: Double
    ): Float? {
        val oldLat = lastCyteNixGpsLat
        val oldLng = lastCyteNixGpsLng

        // Without a previous fix there is nothing to measure from, so no bearing is computed.
        if (oldLat == null || oldLng == null) return null

        val movedMeters = FloatArray(1)
        // Distance in metres between the previous and the new fix, written into the first array
        // element.
        Location.distanceBetween(oldLat, oldLng, newLat, newLng, movedMeters)

        // Ignore jitter: too little movement gives no usable direction
        if (movedMeters[0] < 3f) return null

        // Initial great-circle bearing from the old point to the new one. Example: moving from (0,
        // 0) to (0, 0.001) gives x = 0 and y > 0, so atan2 yields 90, due east.
        val lat1 = Math.toRadians(oldLat)
        val lat2 = Math.toRadians(newLat)
        val deltaLng = Math.toRadians(newLng - oldLng)

        val y = Math.sin(deltaLng) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLng)

        // atan2 returns degrees in the range -180 to 180, which normalizeBearing maps to 0 to 360.
        val bearing = Math.toDegrees(Math.atan2(y, x)).toFloat()
        return normalizeBearing(bearing)
    }

    private fun normalizeBearing(value: Float): Float {
        // Example: -90 % 360 is -90, and adding 360 gives 270; 450 becomes 90.
        var bearing = value % 360f
        if (bearing < 0f) bearing += 360f
        return bearing
    }

}
