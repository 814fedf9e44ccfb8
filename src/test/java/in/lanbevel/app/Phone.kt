package `in`.lanbevel.app

import android.app.Application
import android.app.Service
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import `in`.lanbevel.app.start.airplaneSetting
import `in`.lanbevel.app.start.answerPermissions
import `in`.lanbevel.app.start.wifi
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock

/** Android's and the page's parts for the tests: the app's own code does the rest. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The outside hosts' folders, served on 127.0.0.1:443 by the HTTPS stand-in (stubs/server). */
    val hosts: File by lazy {
        File("target/hosts-root").absoluteFile.also { root ->
            root.deleteRecursively(); root.mkdirs()
            try { stub.HostServer(root.toPath(), 443, Paths.get("target/stub-keystore.p12")).start() }
            catch (e: java.net.BindException) {} // already serving, for an earlier test class
        }
    }

    /** A fresh folder for one host holding the given files. */
    fun host(name: String, vararg files: Pair<String, String>) = File(hosts, name).also { dir ->
        dir.deleteRecursively(); dir.mkdirs()
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs(); writeText(text) } }
    }

    fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    private val network = ShadowNetwork.newInstance(100)

    /** The phone's validated Wi-Fi comes or goes. */
    fun network(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
        if (on) it.onCapabilitiesChanged(network, wifi()) else it.onLost(network)
    }

    fun airplane(on: Boolean) {
        airplaneSetting(app, on)
        network(!on)
    }

    /** The permission dialog: the person allows or denies what the app asks, and Android returns the result. */
    fun answer(a: ActivityController<MainActivity>, allow: Boolean): List<String> {
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog?.action)
        return answerPermissions(a.get(), dialog, allow).map { it.substringAfterLast('.') }
    }

    val ActivityController<MainActivity>.web: WebView
        get() = get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** The page calls FTNative on the WebView's background thread. */
    fun page(web: WebView, method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("FTNative")
        val m = bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }
        var result: Any? = null
        Thread { result = m.invoke(bridge, *args) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** Android creates the started service or hands the running one its start command. */
    fun <T : Service> deliver(running: T?, type: Class<T>): T {
        val i = shadowOf(app).nextStartedService ?: error("no service started")
        val s = running ?: Robolectric.buildService(type, i).create().get()
        s.onStartCommand(i, 0, 1)
        return s
    }

    /** Lets time pass, half a second a step, until the app has done what is awaited. */
    fun until(what: String, cond: () -> Boolean) {
        repeat(300) {
            if (cond()) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }
}
