/*
 * Helpers shared by all the test files. They find the panel WebView and its bridge, run the main
 * looper, answer evaluated scripts and read back the file the app offered.
 */
package com.cytenix.app

import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity the way the Android host does, and reaches the views it builds. */
fun launchMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * The panel is always the first child, because banners and overlays are added after it.
 */
fun MainActivity.panelWebView(): WebView = rootLayout.getChildAt(0) as WebView

/** The bridge object the page reaches as window.CyteNixAndroid. */
fun MainActivity.bridge(): MainActivity.CyteNixBridge =
    shadowOf(panelWebView()).getJavascriptInterface("CyteNixAndroid") as MainActivity.CyteNixBridge

/**
 * Advances the main looper clock by millis and runs every task that is then due; the default of 0
 * runs only tasks already due.
 */
fun idleMain(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Plays the page: answers the last script evaluated in the WebView with what the page returned. */
fun WebView.answerLastScript(jsonResult: String) = shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(jsonResult)

/** The file the app saved and offered to a PDF viewer: its name in Downloads and its bytes. */
fun MainActivity.openedPdf(): Pair<String, ByteArray> {
    // Consumes the next started activity, so each call checks a fresh download.
    val chooser = shadowOf(application).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("application/pdf", view.type)
    val uri = view.data!!
    // The display name comes from the MediaStore row behind the content URI.
    val name = contentResolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!
        .use { it.moveToFirst(); it.getString(0) }
    return name to contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
