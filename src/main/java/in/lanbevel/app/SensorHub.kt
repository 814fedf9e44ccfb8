/*
 * Buffers readings from the phone's motion, pressure and step sensors, GPS fixes and microphone
 * levels, and tracks network-location, satellite, airplane-mode and connectivity state. All
 * callbacks are registered in start on the given handler's thread and removed in stop. Sensor and
 * GPS callbacks append to lists under lock, and drain empties those lists into one JSON snapshot
 * per tick, adding the current network and satellite state. Each GPS fix also picks the next GPS
 * request interval from its distance to the trip endpoints and its speed. The companion's
 * haversine helper serves both this cadence choice and the static atOrigin check.
 */
package `in`.lanbevel.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects accelerometer, gyroscope, barometer and step-detector events, GPS and
 * network location fixes, GNSS satellite counts, the ambient sound level and the
 * airplane-mode / connectivity state. [drain] hands out and clears what was buffered.
 *
 * Recording runs only between [start] and [stop].
 */
class SensorHub(
    private val ctx: Context,
    private val handler: Handler,
    private val trip: JSONObject,                    // for dynamic GPS cadence near endpoints
    private val onAirplane: (Boolean) -> Unit,
    private val onNetwork: (Boolean) -> Unit,
) {
    // --- shared state, guarded by [lock] ---
    private val lock = Object()
    /**
     * GPS fix objects in arrival order; unbounded between drains, emptied by drain.
     */
    private val gps = ArrayList<JSONObject>()
    /**
     * Capped at 120 entries by the accelerometer branch; samples arriving after the cap are
     * dropped until the next drain clears the list.
     */
    private val motion = ArrayList<DoubleArray>(80)   // [t, ax, ay, az, gyro], at most 120 per drain
    var lastMotionAt = 0L; private set
    /**
     * Replaced by each mic callback and nulled by drain, so only the newest sample per drain
     * window is reported.
     */
    private var level: DoubleArray? = null            // last sample reported by the mic meter
    private val pressure = ArrayList<DoubleArray>(8)   // [t, hPa]
    var lastPressureAt = 0L; private set
    /**
     * Step-detector event times in epoch ms; each event adds one entry.
     */
    private val steps = ArrayList<Long>()

    /** Boot-epoch offset (epoch_ms = elapsedRealtimeNanos/1e6 + bootEpoch), set in [start]. */
    private var bootEpoch = 0L
    /**
     * Gyroscope rate magnitude in degrees per second; written by the gyro branch and copied into
     * the next accepted accelerometer sample.
     */
    private var rot = 0.0

    // current GPS request interval (ms); a new request is made only when it changes
    private var gpsEvery = 0L
    /**
     * Set by the GPS listener but never cleared, so it can outlive stop.
     */
    var lastFix: Location? = null; private set        // latest GPS fix
    var lastNetFix: Location? = null; private set     // latest cell/WiFi network fix

    /**
     * Volatile because the receiver writes it while other threads may read it through servingCell
     * or drain.
     */
    @Volatile var airplane = false; private set

    @Volatile var online = false; private set
    @Volatile var netType = "none"; private set
    /**
     * Written only by the GNSS callback; drain reports whatever the last status update gave.
     */
    var satsUsed = 0; private set
    var satsSeen = 0; private set


    private val sm = ctx.getSystemService(SensorManager::class.java)
    private val lm = ctx.getSystemService(LocationManager::class.java)
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    // ambient level samples from the mic meter
    private val mic = MicMeter { lv -> synchronized(lock) { level = lv } }

    /**
     * Mirrors the meter's own state, which stays false unless start passed useMic and RECORD_AUDIO
     * was granted.
     */
    val micActive: Boolean get() = mic.active

    private val sensors = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // e.timestamp is monotonic ns -> epoch ms via the boot-epoch offset
            val tMs = epoch(e.timestamp)
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // at most one sample every 15 ms, max 120 per drain window
                    if (tMs - lastMotionAt >= 15) {
                        synchronized(lock) {
                            lastMotionAt = tMs
                            if (motion.size < 120) motion.add(
                                doubleArrayOf(tMs.toDouble(),
                                    r3(e.values[0]), r3(e.values[1]), r3(e.values[2]), r3(rot.toFloat()))
                            )
                        }
                    }
                }
                // Gyroscope axes are rad/s, so the vector length is converted to degrees; axes
                // (0.3, 0.4, 0) give 0.5 rad/s ≈ 28.65°/s.
                Sensor.TYPE_GYROSCOPE    -> rot = Math.toDegrees(sqrt((e.values[0]*e.values[0]+e.values[1]*e.values[1]+e.values[2]*e.values[2]).toDouble()))
                Sensor.TYPE_PRESSURE     -> synchronized(lock) {
                    lastPressureAt = tMs
                    // Rounds to two decimals: 1013.2567 becomes 101325.67, rounds to 101326 and
                    // returns 1013.26.
                    pressure.add(doubleArrayOf(tMs.toDouble(), (e.values[0]*100).roundToLong()/100.0))
                }
                Sensor.TYPE_STEP_DETECTOR -> synchronized(lock) { steps.add(tMs) }
            }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            lastFix = l
            // The fix's own time is in epoch ms and is stored in seconds; optional fields become
            // JSON null instead of being left out.
            val o = JSONObject()
                .put("t", l.time / 1000.0)
                .put("la", l.latitude).put("lo", l.longitude)
                .put("spd", if (l.hasSpeed()) l.speed.toDouble() else JSONObject.NULL)
                .put("hdg", if (l.hasBearing()) l.bearing.toDouble() else JSONObject.NULL)
                .put("acc", if (l.hasAccuracy()) l.accuracy.toDouble() else JSONObject.NULL)
                .put("alt", if (l.hasAltitude()) l.altitude else JSONObject.NULL)
            synchronized(lock) { gps.add(o) }              // always buffered
            // GPS cadence: dense near an endpoint, relaxed at high speed
            val near = listOf("origin", "dest").any { k ->
                trip.optJSONObject(k)?.let { ep ->
                    ep.has("la") && km(l.latitude, l.longitude,
                        ep.optDouble("la"), ep.optDouble("lo")) < ENDPOINT_ZONE_KM
                } ?: false
            }
            // startLocation re-requests only if the chosen interval differs from the current one,
            // so consecutive fixes in the same regime cost nothing. Example: 120 m/s far from both
            // endpoints gives 5000 ms, 50 m/s gives 2000 ms, and within 15 km of an endpoint gives
            // 1000 ms whatever the speed.
            startLocation(
                if (near)                         ACQUIRE_EVERY_MS
                else if (l.hasSpeed() && l.speed > 100f) FLIGHT_EVERY_MS      // ~360 km/h+ ⇒ cruising
                else                              CLIMB_EVERY_MS
            )
        }
        override fun onProviderEnabled(p: String)  {}
        override fun onProviderDisabled(p: String) {}
        @Deprecated("old API") override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
    }
    // Cell/WiFi network location — a coarse position when GPS has no fix.
    private val netListener = object : LocationListener {
        override fun onLocationChanged(l: Location) { lastNetFix = l }
        override fun onProviderEnabled(p: String)  {}
        override fun onProviderDisabled(p: String) {}
        @Deprecated("old API") override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
    }
    private val gnssCb = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(st: GnssStatus) {
            satsSeen = st.satelliteCount
            // Counts only the satellites the status marks as used in the fix, so satsUsed never
            // exceeds satsSeen.
            satsUsed = (0 until st.satelliteCount).count { st.usedInFix(it) }
        }
    }
    private val airplaneRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Uses the broadcast's "state" extra and falls back to the global setting when the
            // extra is missing; the listener is then told the new value.
            airplane = i.getBooleanExtra("state", Settings.Global.getInt(c.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
            onAirplane(airplane)
        }
    }
    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
            val was = online
            // Online needs both INTERNET and VALIDATED, so a network without validated internet
            // counts as offline.
            online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                     caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Transports are checked in this order, so a network reporting both Wi-Fi and cellular
            // is labelled "wifi".
            netType = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                else -> "other"
            }
            // onNetwork fires only on an online/offline transition, not on every capability
            // update.
            if (was != online) onNetwork(online)
        }
        // onLost resets state and calls onNetwork(false) only if the state was online before.
        override fun onLost(n: Network) { val was = online; online = false; netType = "none"; if (was) onNetwork(false) }
    }

    private fun granted(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    // --- lifecycle ---
    /** Convert a monotonic nano timestamp to epoch ms using the boot-epoch offset
     *  captured at [start]. */
    private fun epoch(nanos: Long) = bootEpoch + nanos / 1_000_000

    fun start(useMic: Boolean) {
        // Must run before any sensor is registered, because epoch() uses this offset for every
        // event timestamp.
        bootEpoch = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        airplane = Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        // 16667 µs sampling period gives about 60 Hz; the 15 ms throttle in the listener keeps
        // nearly all of these samples.
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(sensors, it, 16667, handler) } // ~60 Hz
        sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let       { sm.registerListener(sensors, it, 16667, handler) }
        sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let        { sm.registerListener(sensors, it, SensorManager.SENSOR_DELAY_NORMAL, handler) }
        sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let   { sm.registerListener(sensors, it, SensorManager.SENSOR_DELAY_NORMAL, handler) }
        // Starts at the fastest cadence until the first fix lets the listener choose; gpsEvery
        // is 0 here (stop resets it), so this call always issues a request when permission is
        // granted.
        startLocation(ACQUIRE_EVERY_MS)
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // GNSS status and network location need fine-location permission; runCatching drops
            // any failure from registering.
            runCatching { lm.registerGnssStatusCallback(gnssCb, handler) }
            // network location as a coarse fallback position
            if (LocationManager.NETWORK_PROVIDER in lm.allProviders)
                runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NET_LOC_EVERY_MS, 0f, netListener, handler.looper) }
        }
        // Receiver callbacks run on the handler's thread, like the sensor and location listeners.
        ctx.registerReceiver(airplaneRx, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), null, handler)
        cm.registerDefaultNetworkCallback(netCb, handler)
        // The mic runs only when the caller asks for it and RECORD_AUDIO is granted; otherwise
        // micActive stays false.
        if (useMic && granted(Manifest.permission.RECORD_AUDIO)) mic.start()
    }

    /** Stop all sensors, stop the mic, and unregister every listener; failures are ignored. */
    fun stop() {
        // Unregistering the sensor listener is not wrapped in runCatching, unlike the calls after
        // it.
        sm.unregisterListener(sensors)
        runCatching { lm.removeUpdates(gpsListener); lm.removeUpdates(netListener) }
        gpsEvery = 0L
        runCatching { lm.unregisterGnssStatusCallback(gnssCb) }
        runCatching { ctx.unregisterReceiver(airplaneRx) }
        runCatching { cm.unregisterNetworkCallback(netCb) }
        // Buffers are not cleared here, so a drain after stop still returns what was collected
        // before stopping.
        mic.stop()
    }

    /** Snapshot + drain everything collected since the last tick. */
    fun drain(now: Long): JSONObject = synchronized(lock) {
        // The whole snapshot is built under lock, so no sensor sample can be added between copying
        // a list and clearing it.
        JSONObject().put("t", now / 1000.0).also { o ->
            o.put("gps", JSONArray().apply { gps.forEach { put(it) }; gps.clear() })
            o.put("motion", JSONArray().apply {
                // [t, ax, ay, az, gyro]
                motion.forEach { put(JSONArray().put(sec(it[0])).put(it[1]).put(it[2]).put(it[3]).put(it[4])) }
                motion.clear()
            })
            // barometer samples [t, hPa]
            o.put("p", JSONArray().apply {
                pressure.forEach { put(JSONArray().put(sec(it[0])).put(it[1])) }
                pressure.clear()
            })
            // step-detector event times
            o.put("steps", JSONArray().apply { steps.forEach { put(sec(it.toDouble())) }; steps.clear() })
            // level is added only if the mic reported since the last drain; its first element is
            // converted from ms like the other timestamps.
            level?.let { o.put("level", JSONArray().put(sec(it[0])).put(it[1]).put(it[2]).put(it[3]).put(it[4])) }
            level = null
            // Network and satellite state are read at drain time, not buffered, so each snapshot
            // holds their current values.
            o.put("net", JSONObject().put("online", online).put("airplane", airplane).put("type", netType))
            o.put("sats", JSONObject().put("used", satsUsed).put("seen", satsSeen))
        }
    }

    /**
     * Example: 1234.6 ms rounds to 1235 and becomes 1.235 s.
     */
    private fun sec(ms: Double) = Math.round(ms) / 1000.0   // ms -> seconds, ms resolution

    // sensor-value rounding (avoid serialising float32 noise to 9 dp)
    private fun r3(v: Float) = (v * 1000).roundToLong() / 1000.0

    /** (Re)request GPS updates when the interval changes. */
    private fun startLocation(every: Long) {
        // Leaves the request unchanged when permission is missing or the interval is the same.
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION) && every != gpsEvery) {
            gpsEvery = every
            // Old updates are removed before the new request so the listener is never registered
            // twice.
            runCatching { lm.removeUpdates(gpsListener) }
            // A provider that is off still takes the request, and its updates begin when it is
            // turned on.
            if (LocationManager.GPS_PROVIDER in lm.allProviders)
                runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, every, 0f, gpsListener, handler.looper) }
        }
    }

    companion object {
        /** GPS cadence — near an endpoint, otherwise, and at high speed. */
        private const val ACQUIRE_EVERY_MS  = 1_000L   // within ENDPOINT_ZONE_KM of an endpoint
        private const val CLIMB_EVERY_MS    = 2_000L   // default
        private const val FLIGHT_EVERY_MS   = 5_000L   // speed above 100 m/s
        private const val ENDPOINT_ZONE_KM  = 15.0     // within this of an endpoint ⇒ fastest cadence
        private const val NET_LOC_EVERY_MS  = 30_000L  // cell/WiFi network-location cadence
        /** Great-circle distance in km (haversine). */
        fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat/2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon/2).pow(2)
            return 6371.0 * 2 * asin(sqrt(a))
        }
        /** True if a last known GPS or network fix younger than 10 minutes lies within
         *  5 km of the trip's origin. Requires ACCESS_FINE_LOCATION. */
        @Suppress("MissingPermission")
        fun atOrigin(c: Context, trip: JSONObject): Boolean {
            val o = trip.optJSONObject("origin") ?: return false
            if (!o.has("la")) return false
            if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false
            // A fix must be both younger than ten minutes and within 5 km; either failing rejects
            // it.
            val near = { l: Location ->
                System.currentTimeMillis() - l.time < 10 * 60 * 1000L &&
                    km(l.latitude, l.longitude, o.optDouble("la"), o.optDouble("lo")) < 5.0
            }
            val lm = c.getSystemService(LocationManager::class.java)
            // Providers that return null or throw are dropped, and any() stops at the first
            // qualifying fix, with GPS checked first.
            return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull {
                    runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.any(near)
        }
    }

    /** The registered (serving) cell as radio/mcc/mnc/tac/cid, or null when in airplane
     *  mode, without ACCESS_FINE_LOCATION, or when no registered cell is reported. */
    fun servingCell(): JSONObject? {
        // Returns null early in airplane mode or without fine-location permission, before the
        // telephony service is queried.
        if (airplane || !granted(Manifest.permission.ACCESS_FINE_LOCATION)) return null
        // allCellInfo may throw; treat that as unavailable
        val cells = runCatching { tm.allCellInfo }.getOrNull() ?: return null
        // Only the first registered cell is used; neighbouring, unregistered cells are ignored.
        val ci = cells.firstOrNull { it.isRegistered } ?: return null
        val api28 = Build.VERSION.SDK_INT >= 28
        // string codes from API 28; before that Int.MAX_VALUE means unknown -> null
        fun code(s: () -> String?, i: () -> Int): String? =
            if (api28) s() else i().let { if (it == Int.MAX_VALUE) null else it.toString() }
        val o = JSONObject()
        if (ci is android.telephony.CellInfoLte) {
            val id = ci.cellIdentity
            o.put("radio", "lte")
                .put("mcc", code({ id.mccString }) { id.mcc }).put("mnc", code({ id.mncString }) { id.mnc })
                .put("tac", id.tac).put("cid", id.ci)
        } else if (ci is android.telephony.CellInfoGsm) {
            val id = ci.cellIdentity
            o.put("radio", "gsm")
                .put("mcc", code({ id.mccString }) { id.mcc }).put("mnc", code({ id.mncString }) { id.mnc })
                .put("tac", id.lac).put("cid", id.cid)
        } else if (ci is android.telephony.CellInfoWcdma) {
            val id = ci.cellIdentity
            o.put("radio", "wcdma")
                .put("mcc", code({ id.mccString }) { id.mcc }).put("mnc", code({ id.mncString }) { id.mnc })
                .put("tac", id.lac).put("cid", id.cid)
        } else if (Build.VERSION.SDK_INT >= 29 && ci is android.telephony.CellInfoNr) {
            // NR identities come only from SDK 29 onward and use the string codes directly, with
            // nci as the cell id.
            val id = ci.cellIdentity as android.telephony.CellIdentityNr
            o.put("radio", "nr").put("mcc", id.mccString).put("mnc", id.mncString)
                .put("tac", id.tac).put("cid", id.nci)
        } else return null
        return o
    }
}
