/*
 * Checks the batches and reports that SensorHub builds from the phone's sensors, location, cells,
 * network and microphone, either inside a started trip or with a SensorHub made directly. trip
 * starts the service and returns its recording file, and batches reads the file's lines back.
 * sensor, at and cells feed Robolectric's shadows: sensor events stamped now, locations of a given
 * age, and LTE cells. Tests with a trip wait with until for the hub's work to show in the
 * recording or the log.
 */
package `in`.lanbevel.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import `in`.lanbevel.app.Phone.app
import `in`.lanbevel.app.Phone.until
import `in`.lanbevel.app.start.lteCell
import `in`.lanbevel.app.start.satellites
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/** The phone's sensors and the sound level, as a trip's SensorHub hands them on. */
@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val sm get() = app.getSystemService(SensorManager::class.java)
    private val gps = LocationManager.GPS_PROVIDER
    /**
     * The destination matters to the GPS cadence, and the origin to atOrigin.
     */
    private val endpoints = JSONObject("""{"flight":"AI 101","origin":{"la":28.56,"lo":77.1},"dest":{"la":19.09,"lo":72.87},"mic":false}""")

    @After fun end() = TripService.stop(app)

    /** A trip started as the page starts it; its recording holds each batch the hub drained. */
    private fun trip(t: JSONObject): File {
        TripService.start(app, t)
        Phone.deliver(null, TripService::class.java)
        return File(app.filesDir, "trip-${TripStore.started(app)}.jsonl")
    }

    /**
     * The file only appears once the hub has drained a batch.
     */
    private fun batches(rec: File) = if (rec.exists()) rec.readLines().map(::JSONObject) else emptyList()

    /**
     * The sensor of that type must already be added to the shadow SensorManager, as the first test
     * does.
     */
    private fun sensor(type: Int, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(type)).setValues(v).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())

    /**
     * time is ageMin minutes in the past, which atOrigin reads as the fix's age.
     */
    private fun at(provider: String, la: Double, lo: Double, spd: Float = 0f, ageMin: Int = 0) = Location(provider).apply {
        latitude = la; longitude = lo; speed = spd; accuracy = 5f; altitude = 300.0
        time = System.currentTimeMillis() - ageMin * 60_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * The cell ids count up from 56789, so the second cell is 56790.
     */
    private fun cells(vararg registered: Boolean) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(
        registered.mapIndexed { n, r -> lteCell("404", "10", 1234, 56789 + n, r) })

    @Test fun tripBatchesCarryEverySensorInItsShape() {
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_DETECTOR)
            .forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
        cells(true)
        val rec = trip(endpoints)
        // Network location is switched on after the hub has started.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // the network callback is the last the hub registers
        until("the hub") { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty() }

        // with only a network fix, the beat's position is that fix; the cell is the serving one
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 28.57, 77.11))
        Phone.network(true)
        // This trip has no api, so the beat is only logged as a dry run, its body after "beat ".
        until("a beat") { ShadowLog.getLogsForTag("TripService").any { it.msg.startsWith("dry run /trip/beat") } }
        val beat = JSONObject(ShadowLog.getLogsForTag("TripService").first { it.msg.startsWith("dry run /trip/beat") }.msg.substringAfter("beat "))
        assertEquals(28.57, beat.getJSONObject("pos").getDouble("la"), 1e-9)
        // Only the registered cell is reported.
        assertEquals("""{"radio":"lte","mcc":"404","mnc":"10","tac":1234,"cid":56789}""", beat.getJSONObject("cell").toString())

        sensor(Sensor.TYPE_GYROSCOPE, 0.3f, 0.4f, 0f)
        sensor(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.2f, 9.8f)
        sensor(Sensor.TYPE_PRESSURE, 1013.2567f)
        sensor(Sensor.TYPE_STEP_DETECTOR, 1f)
        shadowOf(lm).simulateLocation(gps, at(gps, 28.7, 77.1, 50f))
        shadowOf(lm).simulateGnssStatus(satellites(used = 7, seen = 12))
        until("the batch") { batches(rec).any { it.getJSONArray("gps").length() > 0 } }
        val b = batches(rec).first { it.getJSONArray("gps").length() > 0 }
        val motion = b.getJSONArray("motion").getJSONArray(0)
        // The motion sample's time is within 60 of the batch's, so both are in epoch seconds.
        assertEquals(b.getDouble("t"), motion.getDouble(0), 60.0) // epoch seconds, as the batch's
        // After the acceleration comes the gyroscope's magnitude, 0.5 rad/s from (0.3, 0.4, 0), in
        // degrees per second: 28.648.
        assertEquals(listOf(0.1, 0.2, 9.8, 28.648), (1..4).map(motion::getDouble))
        // The pressure is rounded to two decimals: 1013.2567 gives 1013.26 exactly.
        assertEquals(1013.26, b.getJSONArray("p").getJSONArray(0).getDouble(1), 0.0)
        assertEquals(1, b.getJSONArray("steps").length())
        val fix = b.getJSONArray("gps").getJSONObject(0)
        assertEquals(listOf(28.7, 50.0, 5.0, 300.0), listOf("la", "spd", "acc", "alt").map(fix::getDouble))
        assertEquals("""{"used":7,"seen":12}""", b.getJSONObject("sats").toString())
        assertEquals("""{"online":true,"airplane":false,"type":"wifi"}""", b.getJSONObject("net").toString())

        Phone.airplane(true)
        until("airplane mode") { batches(rec).last().getJSONObject("net").getBoolean("airplane") }
        // In airplane mode net reports offline and type none.
        assertEquals("""{"online":false,"airplane":true,"type":"none"}""", batches(rec).last().getJSONObject("net").toString())
    }

    @Test fun gpsCadenceAndServingCellFollowTheirRules() {
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        cells(false, true) // a neighbour, then the serving cell
        // The hub runs on the main looper here, with callbacks that do nothing.
        val hub = SensorHub(app, Handler(Looper.getMainLooper()), endpoints, {}, {})
        shadowOf(lm).setProviderEnabled(gps, false)
        hub.start(useMic = false)
        // Location is off when the hub starts, so the hub must pick it up once it is turned on.
        shadowOf(lm).setProviderEnabled(gps, true) // the person turns location on during the trip
        fun every(la: Double, lo: Double, spd: Float): Long {
            shadowOf(lm).simulateLocation(gps, at(gps, la, lo, spd))
            shadowOf(Looper.getMainLooper()).idle()
            // single() also checks that each new cadence replaces the earlier request.
            return shadowOf(lm).getLocationRequests(gps).single().intervalMillis
        }
        // 120 far from both ends gives 5000 ms, 50 gives 2000 ms, and any speed near the
        // destination gives 1000 ms.
        assertEquals(5000, every(25.0, 75.0, 120f)) // cruising far from both ends
        assertEquals(2000, every(25.0, 75.0, 50f))
        assertEquals(1000, every(19.1, 72.9, 120f)) // near the destination, however fast

        // The registered cell, the second one, is chosen over its neighbour.
        assertEquals(56790, hub.servingCell()!!.getInt("cid"))
        Phone.airplane(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(hub.servingCell())
        hub.stop()
        hub.start(useMic = false) // restarted after the fastest cadence
        // A restarted hub keeps the last cadence, 1000 ms.
        assertEquals(1000, shadowOf(lm).getLocationRequests(gps).single().intervalMillis)
        hub.stop()
    }

    @Test fun micRestartedDuringARecorderReadMetersOnce() {
        Phone.grant(Manifest.permission.RECORD_AUDIO)
        val gate = Object(); val readers = ConcurrentHashMap.newKeySet<Thread>()
        // Each read records its thread and blocks while the test holds gate.
        ShadowAudioRecord.setSourceProvider { _ -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                readers.add(Thread.currentThread())
                synchronized(gate) { return size } // a read that an interrupt does not end
            }
        } }
        val hub = SensorHub(app, Handler(Looper.getMainLooper()), endpoints, {}, {})
        // Holding gate keeps the first reader stuck while the hub stops and starts again.
        synchronized(gate) {
            hub.start(useMic = true)
            while (readers.isEmpty()) Thread.sleep(5)
            hub.stop(); hub.start(useMic = true)
        }
        Thread.sleep(300); readers.clear(); Thread.sleep(300)
        // Once gate is released, only one thread still reads, counted over a fresh 300 ms.
        assertEquals(1, readers.size)
        assertTrue(hub.micActive)
        hub.stop()
    }

    @Test fun atOriginNeedsARecentFixWithinFiveKilometres() {
        fun last(provider: String, la: Double, ageMin: Int) = shadowOf(lm).setLastKnownLocation(provider, at(provider, la, 77.1, ageMin = ageMin))
        // 28.58 is 0.02 degrees, about 2.2 km, from the origin, but without fine location it does
        // not count.
        last(gps, 28.58, 1)
        assertFalse(SensorHub.atOrigin(app, endpoints)) // not without fine location
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(SensorHub.atOrigin(app, endpoints))
        // A GPS fix 11 minutes old is ignored. A fresh network fix at 28.62, about 6.7 km away, is
        // too far, while one at 28.59, about 3.3 km away, counts.
        last(gps, 28.58, 11)
        last(LocationManager.NETWORK_PROVIDER, 28.62, 1)
        assertFalse(SensorHub.atOrigin(app, endpoints))
        last(LocationManager.NETWORK_PROVIDER, 28.59, 1)
        assertTrue(SensorHub.atOrigin(app, endpoints))
    }

    @Test fun micLevelEveryFiveSecondsHearsTheBass() {
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // the microphone hears a loud 100 Hz tone
        ShadowAudioRecord.setSourceProvider { r -> object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Each read takes as long as its samples last, so levels arrive in real time.
                Thread.sleep(size * 1000L / r.sampleRate) // as fast as a microphone hears
                // A 100 Hz sine wave at amplitude 16000.
                for (j in 0 until size) buf[off + j] = (16000 * sin(2 * PI * 100 * n++ / r.sampleRate)).toInt().toShort()
                return size
            }
        } }
        val rec = trip(JSONObject(endpoints.toString()).put("mic", true))
        until("two levels") { batches(rec).count { it.has("level") } >= 2 } // the meter keeps real time
        val (first, second) = batches(rec).filter { it.has("level") }.map { it.getJSONArray("level") }
        // The first value is the level's time: two levels 5 s apart.
        assertEquals(5.0, second.getDouble(0) - first.getDouble(0), 0.5)
        // Each level has five values.
        assertEquals(5, second.length())
        assertTrue(second.getDouble(2) > second.getDouble(4) + 40) // bass well above high
        // The trip's status reports the microphone on.
        assertTrue(TripService.status(app).getJSONObject("sensors").getBoolean("mic"))
    }
}
