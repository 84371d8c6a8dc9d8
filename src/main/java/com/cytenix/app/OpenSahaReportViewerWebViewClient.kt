/*
 * Adapts a report page for viewing inside a WebView and routes its link taps. Half a second after
 * each page load, it runs a script that pins the layout to 980 CSS pixels with pinch zoom up to
 * four times and hides buttons and toolbar classes. The same script binds every image to a
 * full-screen overlay that shows the image enlarged until it is tapped. The script's status string
 * is only logged. Both navigation callbacks pass the URL to the activity's handleExternalUrl, and
 * its answer decides whether the WebView keeps the load.
 */
package com.cytenix.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * viewer is the WebView the script runs in, and onPageFinished ignores its view argument, so this
 * client is tied to that one WebView.
 */
class OpenSahaReportViewerWebViewClient(
    private val viewer: WebView,
    private val activity: MainActivity
) : WebViewClient() {

    /**
     * Repeat calls do not stack work: the script reuses the viewport tag, style element and
     * overlay by id, and flags each bound image, so only newly added images get a handler.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Fit the report to a fixed width, hide controls and add a tap-to-zoom image lightbox
        viewer.postDelayed(
{
// The image handler listens in the capture phase and cancels both the default action and
// propagation, so a tap on a linked image opens the overlay instead of following the link. The
// image source falls back from currentSrc through src and three data attributes; if none is set,
// nothing opens. Opening the overlay sets body overflow to hidden, and a tap anywhere on the
// overlay hides it and clears that overflow. The returned string reaches the callback
// JSON-encoded, so it is logged in quotes.
viewer.evaluateJavascript("""
(function(){
    try {
        var meta = document.querySelector('meta[name=viewport]');
        if(!meta){
            meta = document.createElement('meta');
            meta.setAttribute('name','viewport');
            document.head.appendChild(meta);
        }
        meta.setAttribute('content','width=980, initial-scale=1.0, maximum-scale=4.0, user-scalable=yes');
        Array.from(document.querySelectorAll('button,.toolbar,.actions,.rc-ek1-print-actions-v228')).forEach(function(el){
            try { el.style.display='none'; el.style.visibility='hidden'; } catch(e){}
        });
        var style = document.getElementById('rc-android-report-viewer-fit');
        if(!style){
            style = document.createElement('style');
            style.id = 'rc-android-report-viewer-fit';
            document.head.appendChild(style);
        }
        style.innerHTML = `
            html, body{width:980px!important;max-width:980px!important;min-width:980px!important;margin:0!important;padding:0!important;background:#f4f6f8!important;overflow-x:hidden!important;overflow-y:visible!important;-webkit-text-size-adjust:100%!important;}
            body{padding:10px 0 24px 0!important;}
            body *{box-sizing:border-box!important;-webkit-print-color-adjust:exact!important;print-color-adjust:exact!important;}
            .toolbar,.actions,.rc-ek1-print-actions-v228,button{display:none!important;visibility:hidden!important;}
            .page-wrap,.page-inner,.report,.saha-raporu,.saha-report,.rc-report,.yg-report{width:980px!important;max-width:980px!important;min-width:980px!important;margin:0 auto!important;overflow:visible!important;background:#fff!important;}
            img,canvas,svg{max-width:100%!important;height:auto!important;object-fit:contain!important;image-rendering:auto!important;}
        `;
        if (!document.getElementById('rcAndroidImageLightbox')) {
            var lb = document.createElement('div');
            lb.id = 'rcAndroidImageLightbox';
            lb.style.cssText = 'display:none;position:fixed;z-index:2147483647;left:0;top:0;right:0;bottom:0;background:rgba(0,0,0,.94);align-items:center;justify-content:center;padding:14px;box-sizing:border-box;';
            var closeHint = document.createElement('div');
            closeHint.innerHTML = '×';
            closeHint.style.cssText = 'position:absolute;right:16px;top:10px;color:#fff;font-size:34px;line-height:34px;font-family:Arial,sans-serif;z-index:2;';
            var bigImg = document.createElement('img');
            bigImg.id = 'rcAndroidImageLightboxImg';
            bigImg.style.cssText = 'max-width:100%;max-height:100%;width:auto;height:auto;object-fit:contain;border-radius:10px;box-shadow:0 10px 30px rgba(0,0,0,.45);';
            lb.appendChild(closeHint);
            lb.appendChild(bigImg);
            document.body.appendChild(lb);
            lb.addEventListener('click', function(){
                lb.style.display = 'none';
                document.body.style.overflow = '';
            }, true);
        }
        Array.from(document.images || []).forEach(function(img){
            try {
                if (img.__rcAndroidViewerBound) return;
                img.__rcAndroidViewerBound = true;
                img.style.cursor = 'zoom-in';
                img.addEventListener('click', function(e){
                    try {
                        e.preventDefault(); e.stopPropagation(); e.stopImmediatePropagation();
                        var src = img.currentSrc || img.src || img.getAttribute('data-src') || img.getAttribute('data-original') || img.getAttribute('data-lazy');
                        if (!src) return false;
                        var lb = document.getElementById('rcAndroidImageLightbox');
                        var bigImg = document.getElementById('rcAndroidImageLightboxImg');
                        bigImg.src = src;
                        lb.style.display = 'flex';
                        document.body.style.overflow = 'hidden';
                        return false;
                    } catch(err) { return false; }
                }, true);
            } catch(e){}
        });
        window.scrollTo(0,0);
        return 'VIEWER_FIT_OK_LIGHTBOX';
    } catch(e) {
        return 'VIEWER_FIT_ERROR:' + e.message;
    }
})();
""".trimIndent()) { result ->
                    android.util.Log.e("RC_VIEWER", "FIT_RESULT=$result")
                }
            },
500
        )
    }

    /**
     * Called on API 24 and later; if the request or its URL is missing, it returns false and the
     * WebView loads the link itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        return activity.handleExternalUrl(url)
    }

    /**
     * The older string form is used before API 24; null or blank URLs are left to the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return activity.handleExternalUrl(url)
    }
}
