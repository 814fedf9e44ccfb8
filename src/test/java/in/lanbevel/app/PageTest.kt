/*
 * Checks MainActivity's WebChromeClient answers to the page's geolocation, capture and file
 * requests, and the FTNative bridge the page calls. geo, capture and choose call the client
 * directly and log every answer into said, which the assertions compare. Phone.answer plays the
 * system permission dialog in between. FileChooserResult is installed as a shadow for the file
 * picker's result.
 */
package `in`.lanbevel.app

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import `in`.lanbevel.app.Phone.answer
import `in`.lanbevel.app.Phone.app
import `in`.lanbevel.app.Phone.page
import `in`.lanbevel.app.Phone.until
import `in`.lanbevel.app.Phone.web
import `in`.lanbevel.app.start.ImagePicker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's permission and file requests, and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [`in`.lanbevel.app.start.FileChooserResult::class])
class PageTest {
    /**
     * The bridge test starts a trip, which must not outlive it.
     */
    @After fun end() = TripService.stop(app)

    private val a = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * !! fails the test if the activity set no WebChromeClient.
     */
    private val chrome get() = shadowOf(a.web).webChromeClient!!
    private val said = ArrayList<String>()

    /**
     * Each answer is logged as the origin followed by allow.
     */
    private fun geo(origin: String) = chrome.onGeolocationPermissionsShowPrompt(origin,
        GeolocationPermissions.Callback { o, allow, _ -> said.add("$o $allow") })

    /**
     * The request logs whether it was granted, and with which resources, or denied.
     */
    private fun capture(origin: String, vararg res: String) = chrome.onPermissionRequest(object : PermissionRequest() {
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = res
        override fun grant(r: Array<out String>) { said.add("granted ${r.joinToString()}") }
        override fun deny() { said.add("denied") }
    })

    /**
     * A null from the callback shows up as "file null".
     */
    private fun choose() = chrome.onShowFileChooser(a.web, ValueCallback<Array<Uri>> { said.add("file ${it?.toList()}") }, ImagePicker())

    @Test fun pageGetsOnlyWhatOurOriginsMayHave() {
        geo("https://evil.example")
        geo("https://lanbevel.in")
        // The foreign origin is refused at once. lanbevel.in is answered only after the permission
        // dialog, which answer(a, false) then denies.
        assertEquals(listOf("https://evil.example false"), said)
        assertEquals(listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"), answer(a, false))
        Phone.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Coarse location already granted lets this origin through without a dialog.
        geo("https://m.lanbevel.in") // coarse is enough, without asking
        assertEquals(listOf("https://evil.example false", "https://lanbevel.in false", "https://m.lanbevel.in true"), said)

        said.clear()
        Phone.grant(Manifest.permission.RECORD_AUDIO)
        capture("https://lanbevel.in", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Audio is already granted, so the dialog asks for the camera only. With it denied, only
        // audio is granted.
        assertEquals(listOf("CAMERA"), answer(a, false))
        capture("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // The foreign origin's capture request is denied.
        assertEquals(listOf("granted ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}", "denied"), said)
        // No further activity was started, so no other dialog was opened.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun fileChooserIsAnsweredOnce() {
        choose()
        // The second request first answers the open one with null, then opens the picker.
        choose() // the open one is answered first
        val picker = shadowOf(app).nextStartedActivity
        shadowOf(a.get()).receiveResult(picker, Activity.RESULT_CANCELED, null)
        // Delivering the same result twice still gives two answers in all, so no callback is
        // answered twice.
        shadowOf(a.get()).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("file null", "file null"), said)
    }

    @Test fun bridgeAnswersThePageAndStartsTheTripOnceAllowed() {
        assertEquals(true, page(a.web, "available"))
        assertEquals("1.1", page(a.web, "version"))
        // Text that is not JSON, and a trip with no flight, are both refused.
        assertEquals(false, page(a.web, "startTrip", "nope"))
        assertEquals(false, page(a.web, "startTrip", """{"mic":false}"""))
        // tap without a running trip returns null.
        assertNull(page(a.web, "tap"))
        assertEquals(false, JSONObject(page(a.web, "status") as String).getBoolean("active"))

        // The trip is accepted, but the service only starts once the permission dialog is
        // answered.
        assertEquals(true, page(a.web, "startTrip", """{"flight":"AI 101"}"""))
        assertNull(shadowOf(app).nextStartedService) // not before the dialog closes
        assertEquals(listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "RECORD_AUDIO", "POST_NOTIFICATIONS"), answer(a, true))
        Phone.deliver(null, TripService::class.java)
        // A tap during the trip makes the landing sure, as the status then shows.
        assertEquals(true, page(a.web, "tap"))
        until("the landing") { TripStore.stage(app) == "landed" }
        val status = JSONObject(page(a.web, "status") as String)
        assertEquals(true, status.getBoolean("active"))
        assertEquals(true, status.getJSONObject("ph").getJSONObject("landed").getBoolean("sure"))
        // stopTrip ends the trip, so status is no longer active.
        page(a.web, "stopTrip")
        assertEquals(false, JSONObject(page(a.web, "status") as String).getBoolean("active"))
    }
}
