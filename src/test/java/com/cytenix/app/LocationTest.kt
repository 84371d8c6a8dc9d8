/*
 * Tests the bridge's requestCurrentLocation, which answers the page by evaluating a script that
 * passes a JSON payload to the named window callback. The payload holds first the better
 * last-known fix, then a fresh one, or an error code when permission or providers are missing.
 */
package com.cytenix.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /** The payload the app hands to window[callbackName] in its last script. */
    private fun MainActivity.lastPayload(): JSONObject {
        val script = shadowOf(panelWebView()).lastEvaluatedJavascript
        // The callback name given to requestCurrentLocation appears quoted in the script.
        assertTrue(script.contains("var cb = \"onKonum\";"))
        // Pulls out of the script text the JSON object literal that is assigned to payload.
        return JSONObject(Regex("var payload = (\\{.*\\});").find(script)!!.groupValues[1])
    }

    /**
     * Accuracy is set only when given, so a fix built without it reports no accuracy at all.
     */
    private fun location(provider: String, lat: Double, lng: Double, accuracy: Float? = null) = Location(provider).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        accuracy?.let { this.accuracy = it }
    }

    @Test
    fun bestLastFixThenFreshFixWithComputedBearing() {
        val activity = launchMainActivity()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A GPS fix with 5 m accuracy competes with a network fix 0.2° away that has no accuracy;
        // the payload must carry the GPS fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 41.0, 29.0, 5f))
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 41.2, 29.2))

        activity.bridge().requestCurrentLocation("onKonum")
        idleMain()
        val last = activity.lastPayload()
        assertTrue(last.getBoolean("ok"))
        assertEquals(41.0, last.getDouble("lat"), 1e-9)
        assertEquals("gps", last.getString("provider"))
        assertEquals(5.0, last.getDouble("accuracy"), 1e-6)

        // This fix lies 0.001° east of the last one on the same latitude and has no bearing of its
        // own, so the bearing between the two points is due east, about 90°.
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 41.0, 29.001, 4f))
        idleMain()
        val fresh = activity.lastPayload()
        assertEquals(29.001, fresh.getDouble("lng"), 1e-9)
        assertEquals(90.0, fresh.getDouble("bearing"), 1.0)
        assertTrue(fresh.has("speed") && fresh.has("time"))
    }

    @Test
    fun missingPermissionOrProviderIsReportedToThePage() {
        val activity = launchMainActivity()
        // Both location permissions are denied.
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.bridge().requestCurrentLocation("onKonum")
        idleMain()
        assertFalse(activity.lastPayload().getBoolean("ok"))
        assertEquals("LOCATION_PERMISSION_MISSING", activity.lastPayload().getString("error"))

        // Coarse permission alone passes the permission check, so the next error comes from the
        // providers, which are all disabled below.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)!!
        manager.allProviders.forEach { shadowOf(manager).setProviderEnabled(it, false) }
        activity.bridge().requestCurrentLocation("onKonum")
        idleMain()
        assertEquals("NO_PROVIDER_ENABLED", activity.lastPayload().getString("error"))
    }
}
