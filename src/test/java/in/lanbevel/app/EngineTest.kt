/*
 * Runs engine.js through Engine's start, feed, tap and save, and checks the "stage" and the "ph"
 * record that each call returns. cfg builds the start config. feed and fix assemble batches in
 * which only the time, GPS fixes, pressure samples and airplane mode change. The stages seen run
 * start, airport, boarded, taxi, air, landed, and once in the air they never go back. Saved state
 * handed back under "saved" lets a new Engine carry on where the old one stopped.
 */
package `in`.lanbevel.app

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** engine.js in the sandbox, through Engine. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val e = Engine(Phone.app)

    @After fun close() = e.close()

    /**
     * The origin is fixed and the destination is null. phase and atOrigin choose where the trip
     * begins, as the third test shows.
     */
    private fun cfg(phase: String = "ground", atOrigin: Boolean = false) = JSONObject()
        .put("origin", JSONObject().put("la", 28.56).put("lo", 77.1)).put("dest", JSONObject.NULL)
        .put("phase", phase).put("atOrigin", atOrigin)

    /**
     * Empty gps or p strings give empty arrays. airplane also sets online to its opposite. The !!
     * turns a null answer from Engine into a test failure.
     */
    private fun feed(t: Int, gps: String = "", p: String = "", airplane: Boolean = false) = e.feed(
        """{"t":$t,"gps":[$gps],"motion":[],"p":[$p],"steps":[],"net":{"online":${!airplane},"airplane":$airplane,"type":"wifi"},"sats":{"used":0,"seen":0}}""")!!

    /**
     * Longitude always equals the origin's 77.1, so only latitude and speed change the distance
     * and the motion.
     */
    private fun fix(t: Int, la: Double, spd: Double) = """{"t":$t,"la":$la,"lo":77.1,"spd":$spd,"hdg":null,"acc":5,"alt":null}"""

    @Test fun groundStagesFollowFixesAndAirplaneMode() {
        assertEquals("start", e.start(cfg())!!.getString("stage"))
        // source names where the running engine.js came from, here the bundled asset at version
        // 1.0.
        assertEquals("bundled 1.0", e.source)
        assertEquals("start", feed(10, fix(10, 29.0, 0.0)).getString("stage"))   // 49 km out
        // 28.57 is 0.01 degrees of latitude, about 1.1 km, from the origin.
        assertEquals("airport", feed(20, fix(20, 28.57, 0.0)).getString("stage"))
        // Airplane mode alone, with no fix, moves airport on to boarded.
        assertEquals("boarded", feed(30, airplane = true).getString("stage"))
        assertEquals("taxi", feed(40, fix(40, 28.57, 10.0), airplane = true).getString("stage"))
        assertEquals("air", feed(50, fix(50, 28.6, 70.0), airplane = true).getString("stage"))
        assertEquals("air", feed(60, fix(60, 28.57, 200.0), airplane = true).getString("stage")) // never back
        // With airplane mode off and a slow fix far south of the origin, the landing is stamped
        // with this batch's time and marked sure.
        val landed = feed(70, fix(70, 19.0, 20.0)).getJSONObject("ph").getJSONObject("landed")
        assertEquals(70, landed.getInt("t"))
        assertEquals(true, landed.getBoolean("sure"))
    }

    @Test fun pressureAloneTakesOffAndLandsUnsure() {
        e.start(cfg())
        // This first sample, 1010, is the reference that later pressures are measured against: 984
        // is 26 below it.
        feed(10, p = "[10,1010]")
        assertEquals("air", feed(20, p = "[20,984]").getString("stage"))
        // A fast GPS fix keeps the stage in the air even though the pressure is back near the
        // ground's.
        assertEquals("air", feed(30, fix(30, 20.0, 200.0), p = "[30,1008]").getString("stage")) // gps present
        val snap = feed(40, p = "[40,1008]")
        assertEquals("landed", snap.getString("stage"))
        assertEquals(false, snap.getJSONObject("ph").getJSONObject("landed").getBoolean("sure"))
        // the person's tap makes it sure
        assertEquals(true, e.tap(45.0)!!.getJSONObject("ph").getJSONObject("landed").getBoolean("sure"))
    }

    @Test fun tripsStartAheadAndSavedStateCarriesOver() {
        assertEquals("airport", e.start(cfg(atOrigin = true))!!.getString("stage"))
        Engine(Phone.app).run { assertEquals("air", start(cfg(phase = "air"))!!.getString("stage")); close() }
        // The airport entry takes the time of the first batch fed after the start.
        assertEquals(15, feed(15).getJSONObject("ph").getJSONObject("airport").getInt("t"))
        feed(16, p = "[16,1000]")
        // save returns JSON text, which the next engine reads back from the config's "saved"
        // field.
        val saved = e.save()!!
        val next = Engine(Phone.app)
        // cfg() alone would begin at start, so the airport stage here comes from the saved state.
        assertEquals("airport", next.start(cfg().put("saved", JSONObject(saved)))!!.getString("stage"))
        // the first pressure sample came back with it: 25 hPa below it is the air
        assertEquals("air", next.feed(JSONObject().put("t", 17).put("p", org.json.JSONArray("[[17,975]]")).toString())!!.getString("stage"))
        next.close()
    }
}
