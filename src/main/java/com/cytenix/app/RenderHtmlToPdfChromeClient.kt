/*
 * Logs each console message from the print page, with its line number, at error level, and returns
 * true so it counts as handled.
 */
package com.cytenix.app

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class RenderHtmlToPdfChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        android.util.Log.e("RC_PRINT_CHROME", "${consoleMessage?.message()} -- ${consoleMessage?.lineNumber()}")
        return true
    }
}
