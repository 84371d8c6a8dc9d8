package com.cytenix.app

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity the way the Android host does, and reaches the views it builds. */
fun launchMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.panelWebView(): WebView = rootLayout.getChildAt(0) as WebView

/** The bridge object the page reaches as window.CyteNixAndroid. */
fun MainActivity.bridge(): MainActivity.CyteNixBridge =
    shadowOf(panelWebView()).getJavascriptInterface("CyteNixAndroid") as MainActivity.CyteNixBridge

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
