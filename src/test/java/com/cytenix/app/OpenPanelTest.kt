/*
 * Checks that launching MainActivity loads the panel address with JavaScript and DOM storage on,
 * registers the CyteNixAndroid bridge and asks for location and camera permissions.
 */
package com.cytenix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenPanelTest {
    @Test
    fun launchLoadsPanelWithBridgeAndAsksPermissions() {
        val activity = launchMainActivity()
        val webView = activity.panelWebView()

        assertEquals("https://www.panel-host.example/panel/", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("CyteNixAndroid"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The last permission request made during launch has to include both of these permissions.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA)))
    }
}
