/*
 * Keeps a foreground service registered for GPS and network location updates while a session is
 * saved in private preferences and a location permission is granted. Each fix arrives on the main
 * looper and is appended to pendingFixes. It then starts a task on the single sender thread, which
 * copies the list in comparator order, posts each fix merged into the session JSON, and removes
 * only the fixes that got a 2xx reply. A fix whose post failed stays pending and goes again with
 * the next fix's task. The companion object writes and clears the session, which the service reads
 * again on every start and every send.
 */
package com.cytenix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Foreground location service for field staff: reports each fix, with the session the panel synced,
 * to the panel's live-location endpoint.
 */
class CyteNixTrackingService : Service() {

    /**
     * Set once updates are requested, and read by onDestroy to unregister that same listener.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Shared between the main thread, which appends, and the sender thread, which copies and
     * removes; every access locks on the list itself.
     */
    private val pendingFixes = mutableListOf<Location>()
    /**
     * A single thread, so posts never overlap and each task sees the removals made by the task
     * before it.
     */
    private val sender = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start command, including a restart of the sticky service, so the session and
     * permission are checked again each time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = loadSession(this)
        val fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Either fine or coarse permission is enough; without a saved session there is nobody to
        // report for.
        if (session == null || (!fineGranted && !coarseGranted)) {
            Log.e(TAG, "TRACKING_NOT_STARTED session=${session != null} permission=${fineGranted || coarseGranted}")
            // START_NOT_STICKY keeps the system from restarting a service that would only stop
            // again.
            stopSelf()
            return START_NOT_STICKY
        }

        // Runs before any update is requested, because a service launched through
        // startForegroundService has to enter the foreground soon after it starts.
        startInForeground()

        // A repeated start command reuses the existing listener instead of registering a second
        // one.
        if (locationListener == null) {
            requestLocationUpdates()
        }

        // START_STICKY lets the system restart the service after it is killed, and that restart
        // passes through the checks above again.
        return START_STICKY
    }

    private fun startInForeground() {
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cytenix_tracking)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Canlı konumunuz paylaşılıyor")
            .setOngoing(true)
            .build()

        // ServiceCompat passes the location service type only on versions that accept one.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    private fun requestLocationUpdates() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location -> onFix(location) }

        try {
            // Both providers report to the same listener, so fixes from either are queued alike; a
            // disabled provider is skipped, not waited for.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.isProviderEnabled(provider)) {
                    // Updates come at most every 10 s and only after 5 m of movement, and they are
                    // delivered on the main looper.
                    manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper())
                    Log.e(TAG, "LOCATION_UPDATES_REQUESTED provider=$provider")
                }
            }
        } catch (securityException: SecurityException) {
            // Logged and swallowed. The listener is still stored below, as it is when no provider
            // was enabled, so later start commands do not request updates again.
            Log.e(TAG, "LOCATION_SECURITY_ERROR", securityException)
        }

        locationManager = manager
        locationListener = listener
    }

    private fun onFix(location: Location) {
        // Only the append happens on the main thread; the network work is handed to the sender so
        // the listener never blocks on a post.
        synchronized(pendingFixes) { pendingFixes.add(location) }
        sender.execute { sendPendingFixes() }
    }

    private fun sendPendingFixes() {
        // The session is read again for every task, so once stop has cleared it, queued tasks
        // return and post nothing.
        val session = loadSession(this) ?: return
        // The copy is taken under the lock, so fixes added while posting wait for the next task,
        // and pendingFixes itself keeps arrival order. LiveTrackingTest expects fixes with times
        // 3000, 1000, 2000 (20 m) and 2000 (4 m) to be posted as 1000, 2000 (4 m), 2000 (20 m),
        // 3000.
        val fixes = synchronized(pendingFixes) {
            pendingFixes.sortedWith(LocationThenAccuracyComparator(LocationTimeComparator()))
        }

        for (fix in fixes) {
            if (postFix(session, fix)) {
                // Only a fix with a 2xx reply leaves the list; a failed one is tried again by the
                // next task, together with the newer fixes.
                synchronized(pendingFixes) { pendingFixes.remove(fix) }
            }
        }
    }

    private fun postFix(session: JSONObject, location: Location): Boolean {
        // Copying the session through its string form leaves the loaded object unchanged, and the
        // fix fields replace any session keys of the same name.
        val body = JSONObject(session.toString()).apply {
            put("lat", location.latitude)
            put("lng", location.longitude)
            // A missing accuracy, bearing or speed is sent as JSON null, so these keys are always
            // present in the body.
            put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL)
            put("bearing", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
            put("provider", location.provider ?: "")
            put("time", location.time)
        }

        var connection: HttpURLConnection? = null
        return try {
            // The URL is read for every post, so a change to the system property takes effect on
            // the next post.
            connection = URL(trackingUrl()).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val responseCode = connection.responseCode
            Log.e(TAG, "LIVE_LOCATION_POST code=$responseCode time=${location.time}")
            // Any status outside 200 to 299 leaves the fix pending.
            responseCode in 200..299
        } catch (e: Exception) {
            // Every failure, from a refused connection to a timeout, becomes false instead of
            // ending the task, so the remaining fixes are still tried.
            Log.e(TAG, "LIVE_LOCATION_POST_ERROR", e)
            false
        } finally {
            connection?.disconnect()
        }
    }

    override fun onDestroy() {
        // The listener is removed first, so no further fix is handed to the executor being shut
        // down.
        locationListener?.let { listener -> locationManager?.removeUpdates(listener) }
        locationListener = null
        // shutdown lets already queued send tasks finish but accepts no new ones.
        sender.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RC_NATIVE_TRACKING"
        private const val PREFS = "cytenix_live_tracking"
        private const val SESSION_KEY = "session"
        private const val CHANNEL_ID = "cytenix_live_tracking"
        private const val NOTIFICATION_ID = 4101
        private const val UPDATE_INTERVAL_MS = 10000L
        private const val UPDATE_DISTANCE_M = 5f

        /**
         * Tests point the posts at a local server by setting this property.
         */
        private fun trackingUrl(): String =
            System.getProperty("cytenix.trackingUrl") ?: "https://www.panel-host.example/panel/api/live-location"

        fun saveSession(context: Context, payload: JSONObject): Boolean {
            // optString returns the empty default for a missing key, so a payload without
            // personnelId is refused as well.
            if (payload.optString("personnelId", "").isBlank()) {
                Log.e(TAG, "SESSION_NOT_SAVED personnelId is blank")
                return false
            }
            // apply writes to disk in the background, but loadSession in the same process sees the
            // new value at once.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SESSION_KEY, payload.toString()).apply()
            return true
        }

        internal fun loadSession(context: Context): JSONObject? {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SESSION_KEY, null) ?: return null
            return JSONObject(raw)
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CyteNixTrackingService::class.java))
        }

        fun stop(context: Context) {
            // The session is removed before the service is stopped, so a sticky restart finds none
            // and stops itself.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(SESSION_KEY).apply()
            context.stopService(Intent(context, CyteNixTrackingService::class.java))
        }
    }
}
