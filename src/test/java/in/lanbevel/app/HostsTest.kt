/*
 * Checks the app's network traffic against host folders served over HTTPS by Phone.host: engine
 * downloads, trip beat and online reports, and the app's own update prompt and install. Each test
 * lays out a host's files, drives MainActivity or TripService, then waits with until. It then
 * reads the bodies the server wrote to ".posted" files, or the TripService log. The @After method
 * stops TripService, so no trip carries over into the next test.
 */
package `in`.lanbevel.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import `in`.lanbevel.app.Phone.app
import `in`.lanbevel.app.Phone.host
import `in`.lanbevel.app.Phone.until
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Engine update, reports to the trip's server and self-update, against the HTTPS stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostsTest {
    /**
     * api is the base of the report URLs. s and k come back in the beat and online bodies. mic
     * false keeps the microphone off.
     */
    private val trip = JSONObject("""{"flight":"AI 101","api":"https://trip-api.example","s":"s1","k":"k1","mic":false}""")

    @After fun end() = TripService.stop(app)

    /**
     * Matches on a prefix because the logged messages carry trailing detail.
     */
    private fun logged(said: String) = ShadowLog.getLogsForTag("TripService").any { it.msg.startsWith(said) }

    @Test fun newerEngineIsDownloadedOnceAndRunsTheNextTrip() {
        // Only the version string of the bundled engine changes, so the downloaded copy is told
        // apart by it alone.
        val code = app.assets.open("engine.js").bufferedReader().readText().replace("version: '1.0'", "version: '1.1'")
        // The host advertises 1.1, above the bundled 1.0.
        val dir = host("engine-host.example", "engine-version.json" to """{"version":"1.1"}""", "engine.js" to code)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val mine = File(app.filesDir, "engine.js")
        until("the download") { mine.exists() }
        TripService.start(app, trip)
        Phone.deliver(null, TripService::class.java)
        // The trip's engine logs that it runs the downloaded 1.1.
        until("the engine") { logged("engine downloaded 1.1") }

        // the same version is not fetched again
        File(dir, "engine.js").writeText(code + "\n// changed")
        Engine.refresh(app)
        // The local copy is still the first download, so refresh goes by the advertised version,
        // not by the file's content.
        assertEquals(code, mine.readText())
    }

    @Test fun tripReportsReachItsServer() {
        val api = host("trip-api.example")
        TripService.start(app, trip)
        Phone.deliver(null, TripService::class.java)
        // Until the service has registered its callback, Phone.network would reach no one.
        until("the network callback") { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty() }
        Phone.network(true)
        val beats = File(api, "trip/beat.posted")
        until("a beat") { beats.exists() }
        val beat = JSONObject(beats.readLines().first())
        // The exact, sorted key set, so any added or dropped field fails.
        assertEquals(listOf("air", "app", "cell", "k", "pos", "s", "stage", "vis"), beat.keys().asSequence().sorted().toList())
        assertEquals("s1", beat.getString("s"))

        // airplane mode owes an online report, which the server's 200 clears
        Phone.airplane(true)
        until("the report owed") { TripStore.owesOnline(app) }
        Phone.airplane(false)
        until("the online report") { !TripStore.owesOnline(app) }
        // single() also checks that exactly one online report was posted.
        val online = JSONObject(File(api, "trip/online.posted").readLines().single())
        assertEquals("k1", online.getString("k"))
        assertTrue(online.getLong("fmAt") > 0)
    }

    @Test fun reportsNotSentOrRefusedStayOwed() {
        // Without the host folder, the server answers the api with 404.
        File(Phone.hosts, "trip-api.example").deleteRecursively() // the api answers 404
        // A plain http api only logs a dry run, and an https api gets a 404. In both cases the
        // owed flag must stay set.
        for ((api, said) in listOf("http://trip-api.example" to "dry run /trip/online", "https://trip-api.example" to "/trip/online -> 404")) {
            TripService.start(app, JSONObject(trip.toString()).put("api", api))
            val s = Phone.deliver(null, TripService::class.java)
            TripStore.setOwesOnline(app, true)
            // networkChanged is called directly, without a network callback.
            s.networkChanged(true)
            until(said) { logged(said) }
            assertTrue(TripStore.owesOnline(app))
        }
    }

    /**
     * 3 counts as newer and 2 as the same version, as the two tests below show.
     */
    private fun version(code: Int, url: String) =
        host("app-host.example", "android/version.json" to """{"versionCode":$code,"versionName":"1.2","url":"$url"}""", "app.apk" to "apk")

    /**
     * The dialog seen before the launch is remembered, so that only a new one ends the wait.
     */
    private fun dialog(): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until("the dialog") { ShadowAlertDialog.getLatestAlertDialog() !== before }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun newerAppIsInstalledAfterTheConfirmation() {
        version(3, "https://app-host.example/app.apk")
        val first = dialog()
        assertEquals("Update available", shadowOf(first).title)
        // installs are not allowed yet: the person is sent to the setting
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // With install permission granted, a second dialog's confirmation commits an install
        // session, and onFinished reports whether it succeeded.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var committed = false
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { committed = success }
        })
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        until("the commit") { committed }
        // Android asks the person to confirm: InstallResult opens its screen
        app.sendBroadcast(Intent(app, UpdateCheck.InstallResult::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        // InstallResult, given STATUS_PENDING_USER_ACTION, starts the intent carried in
        // EXTRA_INTENT.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test fun noUpdateForTheSameVersionOrAnotherHost() {
        // The same version at the allowed host, and a newer one at another host: neither may
        // prompt.
        for ((code, url) in listOf(2 to "https://app-host.example/app.apk", 3 to "https://engine-host.example/app.apk")) {
            version(code, url)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Real time lets the background check finish, then idle() runs its main-thread part
            // before the check for a dialog.
            Thread.sleep(2000)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }
}
