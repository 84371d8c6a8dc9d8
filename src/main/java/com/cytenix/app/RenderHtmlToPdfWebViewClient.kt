/*
 * Turns a loaded HTML page into a PDF by running staged scripts on printWebView and passing the
 * measured height to the activity. 900 ms after the load, a cleanup script sets a 980-pixel white
 * layout and hides buttons and action bars. Once that script returns, another 900 ms pass before a
 * measuring script forces images to load and computes the full document height. The height travels
 * back through the RcAndroidPrint bridge into onHeightMeasured, which calls drawWebViewToPdf on
 * the main thread. Only the isSahaRaporu flag changes the scripts, adding styles that force report
 * containers and media to be visible.
 */
package com.cytenix.app

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * fileName and lockSinglePage are only passed through to drawWebViewToPdf; isSahaRaporu is written
 * into the cleanup script as a literal true or false.
 */
class RenderHtmlToPdfWebViewClient(
    private val printWebView: WebView,
    private val isSahaRaporu: Boolean,
    private val activity: MainActivity,
    private val fileName: String,
    private val lockSinglePage: Boolean
) : WebViewClient() {

    /**
     * The bridge object appears in the page only after the next load, so this client must be built
     * before printWebView loads the HTML. Otherwise the measuring script's final RcAndroidPrint
     * call fails and no PDF is drawn.
     */
    init {
        // evaluateJavascript hands back the measuring script's promise unsettled, so the script reports its height here
        printWebView.addJavascriptInterface(this, "RcAndroidPrint")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Clean the page for printing, then measure its real height and draw it to a PDF
        printWebView.postDelayed(
{
// The try covers only scheduling the cleanup script. If that throws, the view is removed from
// rootLayout, destroyed, and a toast shows the exception message. The measuring step runs later,
// outside this try.
try {
    // The script swallows its own errors and always returns CLEANED, so the callback below runs
    // either way and ignores the result. The viewport is pinned at scale 1.0 for a stable
    // measurement, the style element is reused by id so reruns replace its rules, and the preview
    // page classes shrink to 900 pixels centred in the 980-pixel body.
    printWebView.evaluateJavascript("""
                            (function(){
                                try{
                                    var isSahaRaporuAndroid = ${if (isSahaRaporu) "true" else "false"};
                                    Array.from(document.querySelectorAll('button')).forEach(function(b){ b.style.display='none'; b.style.visibility='hidden'; });
                                    var meta = document.querySelector('meta[name=viewport]');
                                    if(!meta){
                                        meta = document.createElement('meta');
                                        meta.setAttribute('name','viewport');
                                        document.head.appendChild(meta);
                                    }
                                    meta.setAttribute('content','width=980, initial-scale=1.0, maximum-scale=1.0');
                                    var fixStyle = document.getElementById('rc-android-ek1-size-fix');
                                    if(!fixStyle){
                                        fixStyle = document.createElement('style');
                                        fixStyle.id = 'rc-android-ek1-size-fix';
                                        document.head.appendChild(fixStyle);
                                    }
                                    fixStyle.innerHTML = `
                                        html, body{width:980px!important;max-width:980px!important;min-width:980px!important;margin:0!important;padding:0!important;background:#fff!important;overflow:visible!important;}
                                        .toolbar,.actions,.rc-ek1-print-actions-v228{display:none!important;visibility:hidden!important;}
                                        .page-wrap,.page-inner{width:980px!important;max-width:980px!important;min-width:980px!important;margin:0!important;padding:0!important;background:#fff!important;overflow:visible!important;}
                                        .rc-ek1-preview-page-v226,.rc-ek1-preview-page-v225,.rc-ek1-preview-page-v223{width:900px!important;max-width:900px!important;min-width:900px!important;margin:0 auto!important;box-sizing:border-box!important;box-shadow:none!important;border-radius:0!important;background:#fff!important;overflow:visible!important;}
                                    `;
                                    if (isSahaRaporuAndroid) {
                                        var reportStyle = document.getElementById('rc-android-saha-report-force-render');
                                        if (!reportStyle) {
                                            reportStyle = document.createElement('style');
                                            reportStyle.id = 'rc-android-saha-report-force-render';
                                            document.head.appendChild(reportStyle);
                                        }
                                        reportStyle.innerHTML = `
                                            html, body {height:auto!important;min-height:auto!important;max-height:none!important;overflow:visible!important;}
                                            body, body * {-webkit-print-color-adjust:exact!important;print-color-adjust:exact!important;}
                                            .report,.report-page,.report-container,.report-wrapper,.saha-raporu,.saha-report,.rc-report,.rc-report-page,.rc-report-wrapper,.rc-report-container,.yg-report,.yg-report-page,.yg-report-container,.yg-report-wrapper,.page-wrap,.page-inner,main,section,article{height:auto!important;min-height:auto!important;max-height:none!important;overflow:visible!important;display:block!important;visibility:visible!important;opacity:1!important;}
                                            img,canvas,svg,video{display:block!important;visibility:visible!important;opacity:1!important;max-width:100%!important;height:auto!important;object-fit:contain!important;}
                                        `;
                                    }
                                    document.body.style.background = '#ffffff';
                                    document.documentElement.style.background = '#ffffff';
                                    document.body.style.margin = '0';
                                    document.body.style.padding = '0';
                                    window.scrollTo(0,0);
                                }catch(e){}
                                return 'CLEANED';
                            })();
                        """.trimIndent()
) { result ->
                        printWebView.postDelayed({
                            // Scrolling to the bottom, waiting 350 ms and scrolling back gives
                            // lazy content a chance to load. Each image then counts as done on
                            // load, on error or after 2.5 s, so one broken image cannot stall the
                            // wait. After 450 ms more, the height is the largest of six document
                            // measures and every element's bottom edge in page coordinates. For
                            // example, a body scrollHeight of 3000 with a footer ending at 3120.4
                            // gives 3121. No result callback is passed because the value arrives
                            // through the bridge.
                            printWebView.evaluateJavascript("""
(async function(){
    try {
        window.scrollTo(0, document.body.scrollHeight || document.documentElement.scrollHeight || 0);
        await new Promise(function(resolve){ setTimeout(resolve, 350); });
        window.scrollTo(0, 0);
        var imgs = Array.from(document.images || []);
        await Promise.all(imgs.map(function(img){
            return new Promise(function(resolve){
                try {
                    img.loading = 'eager';
                    if (img.complete) return resolve(true);
                    img.onload = function(){ resolve(true); };
                    img.onerror = function(){ resolve(true); };
                    setTimeout(function(){ resolve(true); }, 2500);
                } catch(e) { resolve(true); }
            });
        }));
        await new Promise(function(resolve){ setTimeout(resolve, 450); });
        var heights = [document.body.scrollHeight || 0, document.documentElement.scrollHeight || 0, document.body.offsetHeight || 0, document.documentElement.offsetHeight || 0, document.body.getBoundingClientRect().height || 0, document.documentElement.getBoundingClientRect().height || 0];
        Array.from(document.querySelectorAll('body *')).forEach(function(el){
            try {
                var r = el.getBoundingClientRect();
                var bottom = r.bottom + (window.scrollY || window.pageYOffset || 0);
                if (bottom > 0) heights.push(bottom);
            } catch(e) {}
        });
        return Math.ceil(Math.max.apply(null, heights));
    } catch(e) {
        return Math.max(document.body.scrollHeight || 0, document.documentElement.scrollHeight || 0);
    }
})().then(function(height){ RcAndroidPrint.onHeightMeasured(JSON.stringify(height)); });
""".trimIndent(), null)
                        },
900
)
                }
} catch (e: Exception) {
    // On failure, the print view is dropped from the screen and freed before the user is told.
    android.util.Log.e("RC_PRINT", "RENDER_CLEAN_ERROR", e)
    activity.rootLayout.removeView(printWebView)
    printWebView.destroy()
    activity.showToast("PDF hazırlama hatası: ${e.message}")
}
},
900
)
    }

    /** The measuring script's height, as JSON, once its promise settles. */
    @JavascriptInterface
    fun onHeightMeasured(heightResult: String) {
        // Bridge methods run on a WebView background thread, so the work is posted to
        // printWebView, where WebView and activity calls can run.
        printWebView.post {
            // Strips JSON quotes and any fraction, then parses, so "3121" gives 3121 and "2987.5"
            // gives 2987. A non-numeric value such as null becomes 0, which is still passed on.
            val realHtmlHeightPx = heightResult.replace("\"", "").substringBefore(".").toIntOrNull() ?: 0
            android.util.Log.e("RC_PRINT", "REAL_HTML_HEIGHT_FROM_JS_FORCE_RENDER = $realHtmlHeightPx")
            activity.drawWebViewToPdf(printWebView, fileName, lockSinglePage, realHtmlHeightPx)
        }
    }
}
