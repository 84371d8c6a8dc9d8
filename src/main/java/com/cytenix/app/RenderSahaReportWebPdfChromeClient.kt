/*
 * Logs the report page's console output with line numbers at error level, and returns true to mark
 * it handled.
 */
package com.cytenix.app

import android.webkit.WebChromeClient

class RenderSahaReportWebPdfChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
        android.util.Log.e("RC_WEBPDF_CHROME", "${consoleMessage?.message()} -- ${consoleMessage?.lineNumber()}")
        return true
    }
}
