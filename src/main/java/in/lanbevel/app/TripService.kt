/*
 * Runs one trip as a foreground service that carries sensor data into an engine and turns the
 * engine's results into a notification and server reports. start() stores the trip and starts the
 * service, and onStartCommand reads the trip back from TripStore. It takes a wake lock, starts the
 * engine on the engine thread, starts the SensorHub on the sensor thread and schedules the tick.
 * Each tick hands a drained batch to feed() on the engine thread, and took() then stores phase and
 * stage changes, updates the notification and calls onChange. Beats and online reports go through
 * post() on the single network thread, and shutdown() stops and saves everything on the threads
 * that own it.
 */
package `in`.lanbevel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

// The live trip: sensors → engine → notification → beats, run as a foreground service.
class TripService : Service() {

    /**
     * Entry points for the UI; live is the running instance, or null when none is running.
     */
    companion object {
        private const val TAG = "TripService"
        private const val CHANNEL = "trip"
        private const val NOTE_ID = 1
        const val ACTION_STOP = "in.lanbevel.app.STOP"
        const val EXTRA_REPLAY = "replay"
        const val EXTRA_SPEED = "speed"

        // Safety cap on a trip's length; also the wake lock timeout.
        private const val MAX_TRIP_MS = 30L * 3600_000 // 30 hours
        /**
         * Minimum gap between periodic beats, checked against lastBeat by the tick and by
         * Replay.next.
         */
        private const val BEAT_MS = 60_000L

        /**
         * Set in onStartCommand only after a trip is accepted, and cleared first in shutdown; it
         * is volatile because the UI and worker threads read it.
         */
        @Volatile var live: TripService? = null; private set
        /**
         * Called with status() from took() on the engine thread, and from shutdown() on whichever
         * thread runs it.
         */
        @Volatile var onChange: ((JSONObject) -> Unit)? = null

        // Timestamps may come in seconds or in milliseconds: ms() and sec() normalize them.
        fun ms(t: Double): Long = if (t > 1e11) t.toLong() else (t * 1000).toLong()
        /**
         * Example: 2e9 seconds becomes 2e12 in ms(), and 200_000_000_000 ms becomes 200_000_000 in
         * sec(); values already in the target unit pass through.
         */
        fun sec(t: Long): Long = if (t > 100_000_000_000L) t / 1000 else t

        // Whether the tap was posted to the engine; null without a live service.
        fun tap(): Boolean? = live?.tapLanded()

        /**
         * Any running instance is shut down before TripStore.start replaces the stored trip, and
         * the store is written before the service starts because onStartCommand reads the trip
         * from it.
         */
        fun start(c: Context, trip: JSONObject, replay: String? = null, speed: Double = 20.0) {
            live?.shutdown()
            TripStore.start(c, trip)
            val i = Intent(c, TripService::class.java)
            if (replay != null) i.putExtra(EXTRA_REPLAY, replay).putExtra(EXTRA_SPEED, speed)
            c.startForegroundService(i)
        }

        /**
         * The store is cleared first, so shutdown's engine save finds no trip and does not write
         * state back; with no live instance the service is stopped directly.
         */
        fun stop(c: Context) {
            TripStore.clear(c)
            live?.shutdown() ?: c.stopService(Intent(c, TripService::class.java))
        }

        // Snapshot of the trip and sensor state for the UI.
        fun status(c: Context): JSONObject {
            // live is read once so the whole snapshot describes one instance even if shutdown
            // clears live meanwhile.
            val s = live
            val h = s?.hub
            val now = System.currentTimeMillis()
            // Freshness windows: a fix counts within 15 s, pressure and motion within 5 s; a fix
            // 20 s old reports gps false.
            return JSONObject()
                .put("active", s != null)
                .put("stage", TripStore.stage(c))
                .put("ph", TripStore.ph(c))
                .put("sensors", JSONObject()
                    .put("gps", h?.lastFix?.let { now - it.time < 15_000 } ?: false)
                    .put("pressure", h != null && now - h.lastPressureAt < 5_000)
                    .put("motion", h != null && now - h.lastMotionAt < 5_000)
                    .put("mic", h?.micActive ?: false)
                    .put("airplane", h?.airplane ?: false))
        }

        /**
         * Unknown stages fall back to the default text in notification().
         */
        private val STAGE_TEXT = mapOf(
            "start" to "Following your flight",
            "airport" to "At the airport",
            "boarded" to "On board",
            "taxi" to "Taxiing",
            "air" to "In the air",
            "landed" to "Landed"
        )
    }

    private lateinit var sensorThread: HandlerThread   // sensor callbacks and the tick
    private lateinit var sensorHandler: Handler        // hub start and stop run here too
    private lateinit var engineThread: HandlerThread   // engine evaluation only
    private lateinit var engineHandler: Handler        // every engine call goes through here
    private val net = Executors.newSingleThreadExecutor() // HTTP posts (beat, online)

    /**
     * Non-null only between an accepted start and shutdown; feed, beat, Replay.next and onDestroy
     * use it as the running flag.
     */
    private var trip: JSONObject? = null
    private var engine: Engine? = null
    private var engineOk = false   // false until the engine starts, and again after a failed feed
    /**
     * Written by took() on the engine thread and read by beat() on the network thread.
     */
    @Volatile private var stage = "start"
    private var hub: SensorHub? = null
    private var wake: PowerManager.WakeLock? = null
    private var rec: File? = null          // raw batches, one JSON object per line
    private var replay: Replay? = null
    /**
     * Touched only on the engine thread; it throttles engine saves to one every 30 s.
     */
    private var lastSave = 0L
    /**
     * Written from the tick, networkChanged and Replay.next; during replay it holds batch time
     * rather than wall-clock time.
     */
    @Volatile private var lastBeat = 0L
    /**
     * When set, nowMs() uses its timestamp and pos() falls back on its last gps entry.
     */
    @Volatile private var lastReplayBatch: JSONObject? = null

    // Connectivity as recorded in the replayed batches.
    @Volatile private var replayAirplane = false
    @Volatile private var replayOnline = true
    // When the current outage began; 0 while online.
    @Volatile private var offlineSince = 0L

    // Once-a-second tick on sensorHandler: drains the hub into the engine and sends beats.
    private val tick = object : Runnable {
        // Example of the delay: a 300 ms drain gives a 700 ms delay, and a 2000 ms drain is
        // clamped to a 100 ms delay.
        override fun run() {
            // A null hub means shutdown ran, so the tick ends without rescheduling itself.
            val s = hub ?: return
            val now = System.currentTimeMillis()
            val batch = s.drain(now)
            // Feeding on the engine thread keeps a slow engine from delaying sensor callbacks.
            engineHandler.post { feed(batch) }

            // The cap counts from TripStore.started, so it holds across service restarts; the
            // early return stops the tick.
            if (now - TripStore.started(this@TripService) > MAX_TRIP_MS) { shutdown(); return }

            // lastBeat is set before the post so the next tick cannot queue a second beat.
            if (s.online && now - lastBeat >= BEAT_MS) {
                lastBeat = now
                net.execute { beat() }
            }
            // Sleep off the drift, clamped so a slow drain can't spin us.
            sensorHandler.postDelayed(this, 1000 - (System.currentTimeMillis() - now).coerceIn(0, 900))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both threads live as long as this instance and are quit in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        sensorThread = HandlerThread("ft-sensors").apply { start() }
        sensorHandler = Handler(sensorThread.looper)
        engineThread = HandlerThread("ft-engine").apply { start() }
        engineHandler = Handler(engineThread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action clears the store first, just as stop() does.
        if (intent?.action == ACTION_STOP) { TripStore.clear(this); shutdown(); return START_NOT_STICKY }
        // A restart after the store was cleared finds no trip and shuts down.
        val t = TripStore.trip(this) ?: run {
            shutdown()
            return START_NOT_STICKY
        }

        // This runs on every start command, before the duplicate check, because each
        // startForegroundService call must be answered with startForeground.
        val replayFile = intent?.getStringExtra(EXTRA_REPLAY)
        goForeground(t, replaying = replayFile != null)
        // A repeated start must not stand up a second engine or a second SensorHub.
        if (trip != null) return START_STICKY
        trip = t
        stage = TripStore.stage(this)
        // live is published only once trip is set.
        live = this

        val pm = getSystemService(PowerManager::class.java)
        // Without reference counting, the single release in shutdown frees the lock; the timeout
        // bounds it to MAX_TRIP_MS.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanbevel:trip").apply {
            setReferenceCounted(false); acquire(MAX_TRIP_MS)
        }

        // The engine starts on its own thread, and the hub is built here but started on the sensor
        // thread; the first tick runs one second later.
        engineHandler.post { startEngine(t) }
        // A replay plays its file's batches in place of the sensors and the tick.
        if (replayFile != null) {
            val r = Replay(File(replayFile), intent.getDoubleExtra(EXTRA_SPEED, 20.0))
            replay = r
            sensorHandler.post(r::next)
            return START_STICKY
        }
        rec = File(filesDir, "trip-${TripStore.started(this)}.jsonl")
        val s = SensorHub(this, sensorHandler, t, ::airplaneChanged, ::networkChanged)
        hub = s
        sensorHandler.post { s.start(useMic = t.optBoolean("mic", true)) }
        sensorHandler.postDelayed(tick, 1000)
        return START_STICKY
    }

    // Declare only the foreground types whose permissions are granted; data sync needs none.
    private fun goForeground(t: JSONObject, replaying: Boolean) {
        val n = notification(t, stage)
        // Below API 29 startForeground takes no type.
        if (Build.VERSION.SDK_INT < 29) { startForeground(NOTE_ID, n); return }

        val gps = !replaying &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Only while the hub will actually open the mic
        val mic = !replaying && Build.VERSION.SDK_INT >= 30 &&
            t.optBoolean("mic", true) &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Example: location granted and mic disabled gives LOCATION only; neither gives DATA_SYNC.
        var type = 0
        if (gps) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        if (mic) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (type == 0) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        try {
            startForeground(NOTE_ID, n, type)
        } catch (e: Exception) {
            // Anything refused falls back to data sync
            Log.w(TAG, "foreground as $type refused, data sync only", e)
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
    }

    // The system's foreground time limit ran out: shut down rather than be killed.
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Shutting down here stops the service before the system acts on the expired limit.
        Log.w(TAG, "foreground time limit reached ($fgsType)")
        shutdown()
    }

    private fun startEngine(t: JSONObject) {
        // Refresh the engine only while online.
        if (isOnline()) Engine.refresh(this)
        // origin and dest become JSON null when absent, phase defaults to "ground", and atOrigin
        // comes from the trip or from SensorHub.atOrigin.
        val open = JSONObject()
            .put("origin", t.opt("origin") ?: JSONObject.NULL)
            .put("dest", t.opt("dest") ?: JSONObject.NULL)
            .put("phase", t.optString("phase", "ground"))
            .put("atOrigin", if (t.has("atOrigin")) t.optBoolean("atOrigin") else SensorHub.atOrigin(this, t))
        // Saved engine state that fails to parse is dropped, and the engine starts without it.
        TripStore.saved(this)?.let { saved ->
            runCatching { JSONTokener(saved).nextValue() }.getOrNull()?.let { obj -> open.put("saved", obj) }
        }
        // An existing engine is reused, so retries from feed() do not create another one.
        val e = engine ?: Engine(this).also { engine = it }
        val snap = e.start(open)
        // A null snapshot leaves engineOk false, so feed() goes through its retry path.
        engineOk = snap != null
        Log.i(TAG, "engine ${if (engineOk) e.source else "unavailable"}")
        snap?.let { took(t, it) }
    }

    /**
     * The result only says the tap was queued, not that the engine accepted it; the tap time is
     * passed in seconds.
     */
    fun tapLanded(): Boolean = engineHandler.post {
        val t = trip ?: return@post
        val e = engine ?: return@post
        e.tap(System.currentTimeMillis() / 1000.0)?.let { took(t, it) }
    }

    private fun feed(b: JSONObject) {
        // Record the raw batch before the engine sees it
        rec?.let { runCatching { it.appendText("$b\n") } }
        val t = trip ?: return
        if (!engineOk) {
            // Retry starting the engine at most every 30 s
            if (System.currentTimeMillis() > engineRetryAt) {
                engineRetryAt = System.currentTimeMillis() + 30_000
                startEngine(t)
            }
            if (!engineOk) return
        }
        // A null result marks the engine down, so the next batch retries the start.
        val snap = engine?.feed(b.toString()) ?: run { engineOk = false; return }
        took(t, snap)
        val now = System.currentTimeMillis()
        // Saving runs on the engine thread at most once every 30 s.
        if (now - lastSave >= 30_000) {
            lastSave = now
            engine?.save()?.let { TripStore.setSaved(this, it) }
        }
    }
    /**
     * Starts at 0, so the first failed feed retries at once.
     */
    private var engineRetryAt = 0L

    // Store a changed ph and stage, update the notification and tell the listener.
    private fun took(t: JSONObject, snap: JSONObject) {
        // String forms are compared so an unchanged ph is not written again.
        val newPh = snap.optJSONObject("ph")?.takeIf { it.toString() != TripStore.ph(this).toString() }
        newPh?.let { TripStore.setPh(this, it) }
        // A snapshot without a stage keeps the current one.
        val s = snap.optString("stage", stage)
        val notify = s != stage
        if (notify) {
            stage = s
            TripStore.setStage(this, s)
            getSystemService(NotificationManager::class.java).notify(NOTE_ID, notification(t, s))
        }
        // The listener hears only actual changes in ph or stage.
        if (newPh != null || notify) onChange?.invoke(status(this))
    }

    // Records when airplane mode went on; an online report is owed afterwards.
    internal fun airplaneChanged(on: Boolean) {
        // Only the switch to on is recorded, in seconds from nowMs(), so replay stores batch time.
        if (on) {
            TripStore.setFmAt(this, nowMs() / 1000)
            TripStore.setOwesOnline(this, true)
        }
    }

    /**
     * Called by SensorHub and by Replay.next on each connectivity change.
     */
    internal fun networkChanged(online: Boolean) {
        if (!online) {
            // Repeated offline reports keep the earliest start of the outage.
            if (offlineSince == 0L) offlineSince = nowMs()
            return
        }
        // An outage of a minute or more owes an online report.
        val outage = if (offlineSince > 0) nowMs() - offlineSince else 0L
        offlineSince = 0L
        // Example: offline at 100_000 and back at 130_000 is 30 s and owes nothing; back at
        // 170_000 is 70 s and owes a report.
        if (outage >= 60_000) TripStore.setOwesOnline(this, true)

        // Beat right away, but not more than once every ten seconds.
        val now = nowMs()
        // Example: a beat at 0 and reconnects at 6_000 and 12_000 beat only at 12_000.
        val beatNow = now - lastBeat >= 10_000
        if (beatNow) lastBeat = now
        // Both run in order on the network thread, and owesOnline is read there so a report queued
        // earlier can clear it first.
        net.execute { if (TripStore.owesOnline(this)) backOnline(); if (beatNow) beat() }
    }

    // Replay state while replaying, live state otherwise.
    private fun isOnline() = if (replay != null) replayOnline else hub?.online ?: false
    /**
     * Replayed batch time while replaying, otherwise wall-clock time.
     */
    private fun nowMs() = lastReplayBatch?.let { ms(it.optDouble("t")) } ?: System.currentTimeMillis()

    // Most accurate fix of the last ten minutes.
    private fun pos(): JSONObject? {
        val s = hub ?: run {
            // Without a hub, the last fix of the replayed batch
            val gps = lastReplayBatch?.optJSONArray("gps") ?: return null
            // The last gps entry is used, with acc defaulting to 50 and t normalized to seconds.
            val g = gps.optJSONObject(gps.length() - 1) ?: return null
            return JSONObject().put("la", g.optDouble("la")).put("lo", g.optDouble("lo"))
                .put("acc", g.optDouble("acc", 50.0)).put("t", sec(g.optDouble("t").toLong()))
        }
        val now = System.currentTimeMillis()
        // Fixes older than 600_000 ms against the wall clock are dropped, and the smallest
        // accuracy wins; if none remain the result is null.
        return listOfNotNull(s.lastFix, s.lastNetFix)
            .filter { now - it.time < 600_000 }
            .minByOrNull { it.accuracy }
            ?.let { JSONObject().put("la", it.latitude).put("lo", it.longitude).put("acc", it.accuracy.toDouble()).put("t", it.time / 1000) }
    }

    // ── network (off main, through the single-thread pool) ─────────────────

    private fun beat() {
        // A shutdown queued before this beat leaves trip null, and the beat is skipped.
        val t = trip ?: return
        post(t, "/trip/beat", JSONObject()
            .put("s", t.optString("s")).put("k", t.optString("k"))
            .put("stage", stage)
            .put("pos", pos() ?: JSONObject.NULL)
            .put("cell", hub?.servingCell() ?: JSONObject.NULL)
            .put("air", if (replay != null) replayAirplane else hub?.airplane ?: false)
            .put("vis", 1).put("app", "android-${BuildConfig.VERSION_NAME}"))
    }

    // owesOnline is cleared only on a 2xx, so any other status retries on the next change.
    private fun backOnline() {
        // landed is sent only if it has a time; src is "app" when there is no landing or it is
        // sure, otherwise "likely".
        val t = trip ?: return
        val ph = TripStore.ph(this)
        val landed = ph.optJSONObject("landed")?.takeIf { it.has("t") }
        val code = post(t, "/trip/online", JSONObject()
            .put("s", t.optString("s")).put("k", t.optString("k"))
            .put("landed", landed?.let { sec(it.optDouble("t").toLong()) } ?: JSONObject.NULL)
            .put("src", if (landed == null || landed.optBoolean("sure")) "app" else "likely")
            .put("pos", pos() ?: JSONObject.NULL).put("ph", ph)
            .put("fmAt", TripStore.fmAt(this).takeIf { it > 0 } ?: JSONObject.NULL))
        // A dry run returns 0 and a failure returns -1, so either keeps the report owed.
        if (code in 200..299) TripStore.setOwesOnline(this, false)
    }

    /**
     * live and trip are cleared first so tick, feed, beat and Replay.next stop. Pending tick and
     * replay messages are removed before the hub stop is posted on the sensor thread. The engine
     * is saved and closed on its own thread after batches already queued.
     */
    private fun shutdown() {
        live = null
        trip = null
        sensorHandler.removeCallbacksAndMessages(null)
        val s = hub
        if (s != null) sensorHandler.post { s.stop() }
        hub = null
        replay = null
        // Save the engine state only while this trip is still stored, not one started after it.
        val started = TripStore.started(this)
        engineHandler.post {
            val e = engine
            val saved = e?.save()
            // The save is skipped when stop() cleared the store first, so a stopped trip leaves no
            // state behind.
            if (saved != null && TripStore.trip(this) != null && TripStore.started(this) == started)
                TripStore.setSaved(this, saved)
            e?.close()
            engine = null
        }
        // runCatching absorbs a release that fails, for example on a lock that is already
        // released.
        runCatching { wake?.release() }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Listeners receive a status with active false, because live is already null.
        onChange?.invoke(status(this))
    }

    // POSTs body to the trip's api; returns the status code, -1 on failure and 0 on a dry run.
    private fun post(t: JSONObject, path: String, body: JSONObject): Int {
        // A non-https api or an empty s logs the body instead of sending it.
        val api = t.optString("api").trimEnd('/')
        if (!api.startsWith("https://") || t.optString("s").isEmpty()) {
            Log.i(TAG, "dry run $path $body")
            return 0
        }
        return try {
            val http = URL("$api$path").openConnection() as HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            http.connectTimeout = 10_000
            http.readTimeout = 15_000
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = http.responseCode
            // The response body is read and discarded, from errorStream for 400 and above.
            runCatching { (if (code < 400) http.inputStream else http.errorStream)?.use { it.readBytes() } }
            http.disconnect()
            Log.i(TAG, "$path -> $code")
            code
        } catch (e: Exception) {
            Log.w(TAG, "$path failed: ${e.message}")
            -1
        }
    }

    private fun notification(t: JSONObject, s: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once at low importance and then reused.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Flight in progress", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Shown while the app follows your flight"; setShowBadge(false) })

        // Request codes 0 and 1 keep the activity and stop intents distinct.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, TripService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)

        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("${t.optString("flight").ifEmpty { "Your flight" }}${if (t.opt("test") == true || t.opt("test") == 1 || t.opt("test") == "1") " (test)" else ""}")
            .setContentText(STAGE_TEXT[s] ?: "Following your flight")
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    override fun onDestroy() {
        // quitSafely lets the hub stop and engine close, posted by shutdown, run before the
        // threads end.
        if (trip != null) shutdown()
        sensorThread.quitSafely()
        engineThread.quitSafely()
        net.shutdown()
        super.onDestroy()
    }

    // ── replay: a recorded trip played back through the real pipeline ────────

    private inner class Replay(file: File, speed: Double) {
        /**
         * An unreadable file gives no lines, so the first next() reports replay done.
         */
        private val lines = runCatching { file.readLines().filter { it.isNotBlank() } }.getOrDefault(emptyList())
        private var i = 0
        /**
         * Example: speed 20 gives 50 ms; the clamp keeps gap between 10_000 ms and 1 ms.
         */
        private val gap = (1000 / speed.coerceIn(0.1, 1000.0)).toLong()

        init { Log.i(TAG, "replay ${file.name}: ${lines.size} batches every $gap ms") }

        fun next() {
            // Playback ends once shutdown clears trip.
            if (trip == null) return
            if (i >= lines.size) {
                Log.i(TAG, "replay done, stage $stage, ph ${TripStore.ph(this@TripService)}")
                return
            }
            // A malformed line is skipped, but the index still advances and playback goes on.
            val b = runCatching { JSONObject(lines[i++]) }.getOrNull()
            if (b != null) {
                lastReplayBatch = b
                // Apply the recorded connectivity before the batch is fed
                b.optJSONObject("net")?.let { net ->
                    val air = net.optBoolean("airplane")
                    val online = net.optBoolean("online")
                    // lastReplayBatch is set first, so these callbacks time outages and airplane
                    // mode by batch time; they fire only on transitions.
                    if (air != replayAirplane) { replayAirplane = air; airplaneChanged(air) }
                    if (online != replayOnline) { replayOnline = online; networkChanged(online) }
                }

                engineHandler.post { feed(b) }
                val t = ms(b.optDouble("t"))
                // Beats are spaced by batch time, so faster playback also sends beats more often.
                if (replayOnline && t - lastBeat >= BEAT_MS) { lastBeat = t; net.execute { beat() } }
            }
            // The next batch is scheduled on the sensor thread, where shutdown's
            // removeCallbacksAndMessages cancels it.
            sensorHandler.postDelayed(::next, gap)
        }
    }
}
