/*
 * Robolectric tests that drive TripService the way the app does: through the page's bridge,
 * through a sticky restart that reads TripStore, and through a new trip replacing a running one.
 * Each test waits on observable state with until() rather than fixed delays. GPS fixes go through
 * the shadow LocationManager after the shadow clock moves forward. The @After step stops the
 * service so that TripService.live and the store do not carry into the next test.
 */
package `in`.lanbevel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import `in`.lanbevel.app.Phone.app
import `in`.lanbevel.app.Phone.page
import `in`.lanbevel.app.Phone.until
import `in`.lanbevel.app.Phone.web
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** A live trip started by the page. */
@RunWith(RobolectricTestRunner::class)
class TripServiceTest {
    /**
     * With "test" true, the notification title gets " (test)" appended. The restart test sets it
     * false and expects the bare flight "AI 101".
     */
    private val trip = """{"flight":"AI 101","test":true,"origin":{"la":28.56,"lo":77.1},"mic":false}"""

    @After fun end() = TripService.stop(app)

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * single() throws unless exactly one notification is posted, so a duplicate or missing
     * notification fails the test here.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    // a second apart, as the GPS cadence asks
    private fun fix(la: Double, lo: Double, spd: Float) = ShadowSystemClock.advanceBy(Duration.ofSeconds(1)).let { shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // time and elapsedRealtimeNanos are read after the clock advance, so each fix is
            // stamped one second after the previous one.
            latitude = la; longitude = lo; speed = spd; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }) }

    @Test fun liveTripFollowsTheFlightUntilStopped() {
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(true, page(a.web, "startTrip", trip))
        val s = Phone.deliver(null, TripService::class.java)
        val first = shadowOf(s).lastForegroundNotification
        assertEquals("AI 101 (test)", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Following your flight", text(first))
        assertEquals("Stop", first.actions.single().title)

        // The first fix is sent only after the service reports sensors and has a GPS listener
        // registered; a fix simulated earlier would reach no one.
        until("the engine") { TripService.status(app).getJSONObject("sensors").length() > 0 && fixReady() }
        // A stationary fix at the trip's origin coordinates moves the stage to "airport".
        fix(28.56, 77.1, 0f)
        until("the airport") { TripStore.stage(app) == "airport" }
        // 0.14° of latitude north of the origin, about 15.5 km, at 90 m/s moves the stage to
        // "air".
        fix(28.7, 77.1, 90f)
        until("the air") { TripStore.stage(app) == "air" }
        assertEquals("In the air", text(shown()))
        assertTrue(TripStore.ph(app).getJSONObject("air").getBoolean("sure"))
        until("the page to hear it") { shadowOf(a.web).lastEvaluatedJavascript.contains("\"stage\":\"air\"") }

        // the notification's Stop action ends the trip and clears the store
        first.actions.single().actionIntent.send()
        // The Stop action's intent is delivered to the same service instance s, which then stops
        // itself.
        Phone.deliver(s, TripService::class.java)
        assertNull(TripService.live)
        assertNull(TripStore.trip(app))
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("\"active\":false"))
    }

    private fun fixReady() = shadowOf(app.getSystemService(LocationManager::class.java))
        .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()

    /**
     * The stored trip has "test" false and no intent, so the title and trip must come from
     * TripStore.
     */
    @Test fun restartReadsTheStoredTripAndThePageStopsIt() {
        TripStore.start(app, org.json.JSONObject(trip).put("test", false))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = Robolectric.buildService(TripService::class.java).create().get()
        s.onStartCommand(null, 0, 1) // a sticky restart has no intent
        assertEquals("AI 101", shadowOf(s).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(s, TripService.live)
        page(a.web, "stopTrip")
        assertNull(TripService.live)
        assertNull(TripStore.trip(app))
        // with the store cleared, another restart finds nothing and stops
        val again = Robolectric.buildService(TripService::class.java).create().get()
        again.onStartCommand(null, 0, 1)
        assertNull(TripService.live)
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    /**
     * atOrigin true lets the stage reach "airport" without any fix.
     */
    @Test fun aTripStartedOverAnotherStartsWithoutItsState() {
        TripStore.start(app, org.json.JSONObject(trip).put("atOrigin", true))
        val s = Robolectric.buildService(TripService::class.java).create().get()
        s.onStartCommand(null, 0, 1)
        until("the airport") { TripStore.stage(app) == "airport" }
        // The field is read by reflection, so renaming engineHandler in TripService breaks this
        // test.
        val engine = TripService::class.java.getDeclaredField("engineHandler").apply { isAccessible = true }.get(s) as Handler
        val gate = CountDownLatch(1)
        engine.post { gate.await() } // the old trip's save waits until the new trip is stored
        // The new trip is stored while the blocked engine still holds the old trip's pending save.
        TripService.start(app, org.json.JSONObject(trip).put("flight", "AI 202"))
        gate.countDown()
        Phone.deliver(s, TripService::class.java)
        // The handler runs posts in order, so once this marker runs, all earlier engine work has
        // finished.
        CountDownLatch(1).also { started -> engine.post { started.countDown() } }.await() // the new engine's start
        // "start" shows that the old trip's late save did not overwrite the new trip's state.
        assertEquals("start", TripStore.stage(app))
    }

    @Test fun tripEndsAfterThirtyHours() {
        TripStore.start(app, org.json.JSONObject(trip))
        // Setting "started" 31 hours back puts the stored trip past the 30-hour limit before the
        // service starts.
        app.getSharedPreferences("trip", 0).edit().putLong("started", System.currentTimeMillis() - 31 * 3600_000L).commit()
        val s = Robolectric.buildService(TripService::class.java).create().get()
        s.onStartCommand(null, 0, 1)
        until("the cap") { TripService.live == null }
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
}
