/*
 * Logs every page console message with its line number at error level, and returns true to mark it
 * handled.
 */
package com.cytenix.app

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class OpenSahaReportViewerChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        android.util.Log.e("RC_VIEWER_CHROME", "${consoleMessage?.message()} -- ${consoleMessage?.lineNumber()}")
        return true
    }
}
