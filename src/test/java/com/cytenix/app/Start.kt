/*
 * Prints four facts from a launched MainActivity: its title, the URL its panel WebView last
 * loaded, whether the CyteNixAndroid JavaScript interface is registered, and the permissions it
 * last requested, which print as null when none were requested.
 */
package com.cytenix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here: launches MainActivity under Robolectric, its Android host, and prints what a
 * person would see. Not part of the normal test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launchMainActivity()
        val webView = activity.panelWebView()
        println("CyteNix started: ${activity.title}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        println("Bridge CyteNixAndroid registered: ${shadowOf(webView).getJavascriptInterface("CyteNixAndroid") != null}")
        println("Permissions asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
    }
}
