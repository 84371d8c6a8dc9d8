package com.cytenix.app

import android.webkit.WebView
import android.webkit.WebViewClient

class RenderSahaReportWebPdfWebViewClient(
    private val reportWebView: WebView,
    private val activity: MainActivity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        reportWebView.postDelayed(
{
// The script needs a JavaScript interface named CyteNixAndroid. If it is missing, the catch
// returns a WEBPDF_ERROR string instead.
reportWebView.evaluateJavascript("""
(function(){
    try {
        console.log('RC_WEBPDF_START');
        CyteNixAndroid.showToast('Saha raporu PDF hazırlanıyor...');
        return 'WEBPDF_SKIPPED_PLACEHOLDER';
    } catch(e) {
        return 'WEBPDF_ERROR:' + e.message;
    }
})();
""".trimIndent()) { result ->
                    android.util.Log.e("RC_WEBPDF", "RESULT=" + result)
                    // Remove the temporary report view after a fixed delay
                    reportWebView.postDelayed(
{
// Removal runs 12 s after any result, and any exception it throws is ignored.
try {
    activity.rootLayout.removeView(reportWebView)
    reportWebView.destroy()
} catch (e: Exception) {}
},
12000
)
                }
            },
1000
)
    }
}
