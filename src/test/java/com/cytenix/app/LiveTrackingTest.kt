/*
 * Checks how the panel bridge and CyteNixTrackingService work together. A personnel session starts
 * the service, while another role stops it and clears the session. A missing permission or session
 * makes the service stop itself. The last test first sends fixes to a closed port so they stay
 * pending, then switches the URL and checks that one more fix flushes all five, in order, to a
 * stub live-location server.
 */
package com.cytenix.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.cytenix.stubs.LiveLocationServer
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTrackingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * personnelId is set because saveSession refuses a session without one.
     */
    private val session = JSONObject()
        .put("role", "personel").put("companyId", "c7").put("personnelId", "p42").put("personnelName", "Ayşe")
        .put("activeTaskId", "t9")

    @After
    fun clearTrackingUrl() {
        // The tracking URL is a JVM-wide property, so it is cleared to keep later tests on the
        // default.
        System.clearProperty("cytenix.trackingUrl")
    }

    /**
     * Creates the service and delivers one start command, which runs the session and permission
     * checks.
     */
    private fun startedService(): CyteNixTrackingService =
        Robolectric.buildService(CyteNixTrackingService::class.java, Intent(app, CyteNixTrackingService::class.java))
            .create().startCommand(0, 1).get()

    /**
     * Counts fixes so that each one gets a later elapsed time than the one before.
     */
    private var delivered = 0L

    /** A fix whose clock time is given; it arrives 20 s after the previous one, so no update interval drops it. */
    private fun fix(time: Long, accuracy: Float, lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.time = time
        // 20_000_000_000 ns is 20 s, twice the service's 10 s update interval.
        elapsedRealtimeNanos = ++delivered * 20_000_000_000L
        this.accuracy = accuracy
        latitude = lat
        longitude = 29.0
    }

    @Test
    fun personnelSessionStartsTrackingAndOtherRoleStopsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Clears the services started at launch, so the asserts below see only those caused by the
        // bridge.
        shadowOf(app).clearStartedServices()

        // Text that is not JSON starts nothing.
        activity.bridge().syncLiveTrackingSession("not json")
        assertNull(shadowOf(app).nextStartedService)

        activity.bridge().syncLiveTrackingSession(session.toString())
        assertEquals(CyteNixTrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Leaving the app keeps the personnel's tracking going in the background.
        controller.pause().stop()
        // No stop request was recorded when the activity stopped.
        assertNull(shadowOf(app).nextStoppedService)

        // The same session with another role stops the service.
        activity.bridge().syncLiveTrackingSession(JSONObject(session.toString()).put("role", "customer").toString())
        assertEquals(CyteNixTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // The session is forgotten: a restart of the service finds nobody to report for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted, so only the missing session can make the service stop itself.
        assertTrue(shadowOf(startedService()).isStoppedBySelf)
    }

    @Test
    fun withoutLocationPermissionTheServiceStopsItself() {
        // The session is saved, but no location permission has been granted.
        CyteNixTrackingService.saveSession(app, session)
        assertTrue(shadowOf(startedService()).isStoppedBySelf)
    }

    @Test
    fun fixesArePostedInComparatorOrderAndFailedOnesGoAgain() {
        // Port 0 lets the stub pick a free port.
        val server = LiveLocationServer.start(0)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val locationManager = app.getSystemService(LocationManager::class.java)
            // With GPS enabled the service registers its listener, so the simulated fixes reach
            // it.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The bridge saves the session that the service reads on start and on every send.
            launchMainActivity().bridge().syncLiveTrackingSession(session.toString())
            val service = startedService()
            assertEquals("Canlı konumunuz paylaşılıyor", shadowOf(shadowOf(service).lastForegroundNotification).contentText)

            // Nothing listens here: these posts fail and the fixes stay pending.
            System.setProperty("cytenix.trackingUrl", "http://127.0.0.1:9/panel/api/live-location")
            // The times are 3000, 1000, 2000 and 2000 with accuracies of 5, 10, 20 and 4 m. The
            // main looper is idled after each fix so that the listener queues it.
            listOf(fix(3000, 5f, 41.03), fix(1000, 10f, 41.01), fix(2000, 20f, 41.022), fix(2000, 4f, 41.021))
                .forEach { shadowOf(locationManager).simulateLocation(it); idleMain() }
            // Gives the sender thread time to fail every post before the URL changes, so none of
            // the first four fixes reaches the stub early and out of order.
            Thread.sleep(1000)

            val endpoint = "http://127.0.0.1:${server.address.port}${LiveLocationServer.PATH}"
            System.setProperty("cytenix.trackingUrl", endpoint)
            // This fix queues one more task, which sends all five pending fixes to the stub.
            shadowOf(locationManager).simulateLocation(fix(4000, 8f, 41.04))
            idleMain()

            var posted = JSONArray()
            // Reads the stub's list of posted bodies, polling up to 50 × 100 ms until all five
            // have arrived.
            for (attempt in 0 until 50) {
                posted = JSONArray(URL(endpoint).readText())
                if (posted.length() == 5) break
                Thread.sleep(100)
            }
            // The fixes arrive in ascending time, and the two fixes at 2000 come by accuracy, 4 m
            // before 20 m, as the next line checks.
            assertEquals(listOf(1000L, 2000L, 2000L, 3000L, 4000L), (0 until posted.length()).map { posted.getJSONObject(it).getLong("time") })
            assertEquals(4.0, posted.getJSONObject(1).getDouble("accuracy"), 0.01)
            // Session fields and fix fields travel together in one body.
            assertEquals("p42", posted.getJSONObject(0).getString("personnelId"))
            assertEquals("t9", posted.getJSONObject(0).getString("activeTaskId"))
            assertEquals(41.01, posted.getJSONObject(0).getDouble("lat"), 1e-9)
        } finally {
            server.stop(0)
        }
    }
}
