/*
 * Checks that a live TripService writes each batch to trip-<started>.jsonl, and that a recorded
 * file replays through the trip's pipeline. batch builds one line in the recorded shape. replay
 * writes the lines to a file and starts MainActivity with EXTRA_REPLAY, EXTRA_SPEED and the trip.
 * It then delivers the service, waits for the "replay done" log and returns the last JavaScript
 * the page ran.
 */
package `in`.lanbevel.app

import android.content.Intent
import `in`.lanbevel.app.Phone.app
import `in`.lanbevel.app.Phone.host
import `in`.lanbevel.app.Phone.until
import `in`.lanbevel.app.Phone.web
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A live trip records its batches; a recorded trip replays through the pipeline. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * The origin is set and there is no destination.
     */
    private val trip = """{"flight":"AI 101","origin":{"la":28.56,"lo":77.1},"api":"https://trip-api.example","s":"s1","k":"k1","mic":false}"""

    @After fun end() = TripService.stop(app)

    /**
     * A null la gives no fix and a null p no pressure. online defaults to the opposite of airplane
     * but can be set alone, to model an outage without airplane mode.
     */
    private fun batch(t: Int, la: Double? = null, spd: Int = 0, p: Int? = null, airplane: Boolean = false, online: Boolean = !airplane) =
        """{"t":$t,"gps":[${la?.let { """{"t":$t,"la":$it,"lo":77.1,"spd":$spd,"acc":5}""" } ?: ""}],"p":[${p?.let { "[$t,$it]" } ?: ""}],""" +
            """"net":{"online":$online,"airplane":$airplane,"type":"wifi"}}"""

    private fun replay(vararg lines: String): String? {
        val file = File(app.filesDir, "recorded.jsonl").apply { writeText(lines.joinToString("\n")) }
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)
            .putExtra(TripService.EXTRA_REPLAY, file.path).putExtra(TripService.EXTRA_SPEED, 20.0).putExtra("trip", trip)).setup()
        Phone.deliver(null, TripService::class.java)
        until("the replay's end") { ShadowLog.getLogsForTag("TripService").any { it.msg.startsWith("replay done") } }
        // The page's last update, checked below for the landed stage.
        return shadowOf(a.web).lastEvaluatedJavascript
    }

    @Test fun replayedTripLandsAndReportsWhenBackOnline() {
        val api = host("trip-api.example")
        // The "not json" line sits between valid batches. 900 after 1013 is the pressure drop, and
        // the fix at 150 comes after it.
        val told = replay(batch(100, 28.56, p = 1013), batch(110, airplane = true), "not json",
            batch(120, p = 900, airplane = true), batch(150, 19.09, spd = 20, p = 1010, airplane = true), batch(160))
        assertEquals("landed", TripStore.stage(app))
        assertTrue(told!!.contains("\"stage\":\"landed\""))
        assertEquals(150, TripStore.ph(app).getJSONObject("landed").getInt("t"))
        until("the online report") { File(api, "trip/online.posted").exists() && File(api, "trip/beat.posted").exists() }
        val online = JSONObject(File(api, "trip/online.posted").readLines().single())
        // landed is the landing batch's time, and fmAt is that of the first batch in airplane
        // mode.
        assertEquals(150, online.getInt("landed"))
        assertEquals(110, online.getInt("fmAt"))
    }

    @Test fun onlyAnOutageOfAMinuteOwesAnOnlineReport() {
        val api = host("trip-api.example")
        // Outages run from 10 to 40, 30 s, and from 50 to 120, 70 s.
        replay(batch(0), batch(10, online = false), batch(40), batch(50, online = false), batch(120))
        until("the online report") { File(api, "trip/online.posted").exists() }
        val online = File(api, "trip/online.posted").readLines().single()
        // fmAt is null here, while in the airplane replay it held that batch's time.
        assertEquals(JSONObject.NULL, JSONObject(online).get("fmAt"))
    }

    @Test fun liveTripRecordsItsBatches() {
        TripService.start(app, JSONObject(trip))
        Phone.deliver(null, TripService::class.java)
        val rec = File(app.filesDir, "trip-${TripStore.started(app)}.jsonl")
        until("a recorded batch") { rec.exists() && rec.readLines().size >= 2 }
        // Each recorded line carries the airplane flag in net.
        rec.readLines().forEach { assertTrue(JSONObject(it).getJSONObject("net").has("airplane")) }
    }
}
