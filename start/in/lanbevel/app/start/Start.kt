/*
 * The app's start here, where there is no phone: a launcher that plays Android's part under
 * Robolectric and no more. It launches the real MainActivity (with an optional https link, or a
 * replay intent), runs its looper on a clock that follows real time, hands each service the app
 * starts its start command, answers permission dialogs, plays the phone's sensors, network and
 * microphone on command, and plays the web page's side (FTNative calls, page permission requests).
 * It prints what the app shows: the loaded URL, the 'ftnative' events, the notification, dialogs,
 * toasts, activities it opens and the app's log lines. Commands come one a line on stdin; see
 * README.md.
 */
package `in`.lanbevel.app.start

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInstaller
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import `in`.lanbevel.app.MainActivity
import `in`.lanbevel.app.TripService
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class, FileChooserResult::class])
class Start {
    companion object {
        /** Usage: start.sh [https-link] [--replay FILE [--speed N] --trip JSON] */
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("start.args", args.joinToString("\n"))
            val r = JUnitCore.runClasses(Start::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }

        private val APP_TAGS = setOf("TripService", "FTEngine", "UpdateCheck", "MicMeter")
    }

    private lateinit var app: Application
    private lateinit var ctl: ActivityController<MainActivity>
    private val web get() = ctl.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val services = LinkedHashMap<String, Service>()
    private var startId = 0
    private var grant = true
    private var online = true
    private val network = ShadowNetwork.newInstance(100)
    private val told = HashSet<ConnectivityManager.NetworkCallback>()
    @Volatile private var tone = 0.0 to 0.0 // the sound the microphone hears: Hz, amplitude 0..1

    // last things shown, so only changes are printed
    private var url: String? = null
    private var loaded: String? = null
    private var js: String? = null
    private var note: String? = null
    private var dialog: AlertDialog? = null
    private var toasts = 0
    private var logs = 0

    @Test fun run() {
        app = RuntimeEnvironment.getApplication()
        ShadowLog.setLoggable("TripService", android.util.Log.INFO)
        // the phone's motion, pressure and step sensors, and its microphone
        val sm = app.getSystemService(SensorManager::class.java)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_DETECTOR)
            .forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
        ShadowAudioRecord.setSourceProvider { rec -> microphone(rec.sampleRate) }
        // location is on: GPS and the cell/Wi-Fi network provider
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        val args = System.getProperty("start.args", "").split("\n").filter { it.isNotEmpty() }
        val i = Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)
        var k = 0
        while (k < args.size) {
            when (args[k]) {
                "--replay" -> i.putExtra(TripService.EXTRA_REPLAY, args[++k])
                "--speed" -> i.putExtra(TripService.EXTRA_SPEED, args[++k].toDouble())
                "--trip" -> i.putExtra("trip", args[++k])
                else -> i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(args[k]))
            }
            k++
        }
        ctl = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        println("started MainActivity")
        android()

        val input = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach { input.put(it) }
            input.put("quit")
        }.apply { isDaemon = true; start() }

        var waitUntil = 0L
        var last = System.nanoTime()
        while (true) {
            if (System.nanoTime() >= waitUntil) {
                val line = input.poll(20, TimeUnit.MILLISECONDS)?.trim()
                if (line != null && line.isNotEmpty()) {
                    println("> $line")
                    if (line.startsWith("wait ")) {
                        waitUntil = System.nanoTime() + (line.substring(5).toDouble() * 1e9).toLong()
                    } else if (line == "quit") break
                    else runCatching { command(line) }.onFailure { println("! ${it.message ?: it}") }
                }
            } else Thread.sleep(20)
            // the clock follows real time
            val now = System.nanoTime()
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
            last = now
            android()
        }
        ctl.pause().stop().destroy()
        services.values.forEach { it.onDestroy() }
        android()
        // as adb pull would: the trips the app recorded, kept after the run
        app.filesDir.listFiles { f -> f.name.endsWith(".jsonl") }?.forEach {
            println("recorded trip: " + it.copyTo(java.io.File("target/recordings", it.name), true))
        }
    }

    /** What Android does between the app's steps: run the main looper, deliver starts and stops. */
    private fun android() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            while (!looper.isIdle) { looper.runOneTask(); show() }
            // stopSelf or stopService ends a service
            services.entries.removeIf { (_, s) -> shadowOf(s).isStoppedBySelf.also { if (it) s.onDestroy() } }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { stopped ->
                services.remove(stopped.component?.className)?.onDestroy()
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
                val name = i.component!!.className
                @Suppress("UNCHECKED_CAST")
                val s = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().get()
                }
                s.onStartCommand(i, 0, ++startId)
            }
            // the default network callback hears the current network once registered
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).networkCallbacks.filter { told.add(it) }.forEach { if (online) it.onCapabilitiesChanged(network, wifi()) }
            activities()
            installs()
            show()
        } while (!looper.isIdle)
    }

    /** The permission dialog: the person grants (or denies, after "deny") what is asked, and Android returns the result. */
    private fun permissions(dialog: Intent) {
        println("permission dialog: ${dialog.getStringArrayExtra(NAMES)!!.joinToString { it.substringAfterLast('.') }} -> ${if (grant) "allowed" else "denied"}")
        answerPermissions(ctl.get(), dialog, grant)
    }

    /** Activities the app opens: its own goes to onNewIntent; a file picker is cancelled. */
    private fun activities() {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { i ->
            if (i.action == "android.content.pm.action.REQUEST_PERMISSIONS") permissions(i)
            else if (i.component?.className == MainActivity::class.java.name) {
                println("MainActivity gets a new intent")
                ctl.newIntent(i)
            } else if (i.action == Intent.ACTION_CHOOSER || i.action == Intent.ACTION_GET_CONTENT) {
                println("file picker opened; no file here: cancelled")
                shadowOf(ctl.get()).receiveResult(i, Activity.RESULT_CANCELED, null)
            } else println("opens: $i")
        }
    }

    /** A committed install session: Android asks the person to confirm it. */
    private fun installs() {
        while (InstallerSession.committed.isNotEmpty()) {
            println("install session committed; Android asks to confirm it")
            InstallerSession.committed.removeAt(0).sendIntent(app, 0, Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        }
    }

    /** Prints what changed on screen and in the app's log. */
    private fun show() {
        if (!::ctl.isInitialized || ctl.get().isDestroyed) return
        val w = shadowOf(web)
        // a loaded page enters the WebView's history, as it does on a phone
        if (w.lastLoadedUrl !== loaded) { loaded = w.lastLoadedUrl; loaded?.let { w.pushEntryToHistory(it) } }
        if (web.url != url) { url = web.url; println("WebView shows $url") }
        if (w.lastEvaluatedJavascript !== js) { js = w.lastEvaluatedJavascript; println("page is told: $js") }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
        val text = n?.let { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} [${it.actions?.joinToString { a -> a.title } ?: ""}]" }
        if (text != note) { note = text; println("notification: ${text ?: "(none)"}") }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        if (d != null && d !== dialog && d.isShowing) {
            dialog = d
            val sd = shadowOf(d)
            val buttons = listOf(-1, -2, -3).mapNotNull { d.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } }
            println("dialog: ${sd.title} | ${sd.message} [${buttons.joinToString()}]")
        }
        if (ShadowToast.shownToastCount() != toasts) { toasts = ShadowToast.shownToastCount(); println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        val all = ShadowLog.getLogs()
        for (j in logs until all.size) all[j].takeIf { it.tag in APP_TAGS }?.let { println("log ${it.tag}: ${it.msg}") }
        logs = all.size
    }

    private fun command(line: String) {
        val (cmd, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        val a = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        when (cmd) {
            // the page's calls on FTNative, made on a background thread as the WebView does
            "available", "version", "tap", "status", "stopTrip", "startTrip" -> {
                val bridge = shadowOf(web).getJavascriptInterface("FTNative")
                val m = bridge.javaClass.declaredMethods.first { it.name == cmd }
                m.isAccessible = true
                var result: Any? = null
                Thread { result = if (cmd == "startTrip") m.invoke(bridge, rest) else m.invoke(bridge) }
                    .apply { start(); join() }
                println("FTNative.$cmd -> $result")
            }
            // the page asks for geolocation, capture or a file
            "geo" -> (shadowOf(web).webChromeClient)!!.onGeolocationPermissionsShowPrompt(rest,
                GeolocationPermissions.Callback { o, allow, _ -> println("geolocation for $o: ${if (allow) "allowed" else "refused"}") })
            "capture" -> shadowOf(web).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(a[0])
                override fun getResources() = a.drop(1).map { if (it == "audio") RESOURCE_AUDIO_CAPTURE else RESOURCE_VIDEO_CAPTURE }.toTypedArray()
                override fun grant(r: Array<out String>) = println("capture granted: ${r.joinToString()}")
                override fun deny() = println("capture denied")
            })
            "choose" -> shadowOf(web).webChromeClient!!.onShowFileChooser(web,
                ValueCallback<Array<Uri>> { println("file chooser answered: ${it?.joinToString()}") }, ImagePicker())
            // the person
            "grant" -> grant = true
            "deny" -> grant = false
            "allowInstalls" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            "back" -> ctl.get().onBackPressed()
            "open" -> ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "restart" -> { ctl = ctl.recreate(); println("MainActivity recreated") }
            "click" -> {
                val d = ShadowAlertDialog.getLatestAlertDialog()
                val b = d?.takeIf { it.isShowing }?.let { listOf(-1, -2, -3).mapNotNull(it::getButton).firstOrNull { b -> b.text == rest } }
                if (b != null) b.performClick()
                else shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
                    ?.let { n -> if (rest == "notification") n.contentIntent.send() else n.actions.first { it.title == rest }.actionIntent.send() }
                    ?: println("nothing to click called $rest")
            }
            // the phone
            "sensor" -> {
                val type = mapOf("accel" to Sensor.TYPE_ACCELEROMETER, "gyro" to Sensor.TYPE_GYROSCOPE,
                    "pressure" to Sensor.TYPE_PRESSURE, "step" to Sensor.TYPE_STEP_DETECTOR).getValue(a[0])
                val sm = app.getSystemService(SensorManager::class.java)
                val values = a.drop(1).map { it.toFloat() }.ifEmpty { listOf(1f) }.toFloatArray()
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(type)).setValues(values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            }
            "fix" -> {
                val provider = if (a[0] == "network") LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
                val l = Location(provider).apply {
                    latitude = a[1].toDouble(); longitude = a[2].toDouble(); accuracy = if (a[0] == "network") 500f else 8f
                    a.getOrNull(3)?.let { speed = it.toFloat() }
                    a.getOrNull(4)?.let { altitude = it.toDouble() }
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(provider, l)
            }
            "airplane" -> {
                val on = a[0] == "on"
                airplaneSetting(app, on)
                network(!on)
            }
            "net" -> network(a[0] == "on")
            "sats" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateGnssStatus(satellites(a[0].toInt(), a[1].toInt()))
            "cell" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(
                lteCell(a[0], a[1], a[2].toInt(), a[3].toInt(), registered = true)))
            "sound" -> tone = a[0].toDouble() to a[1].toDouble()
            else -> println("unknown command $cmd")
        }
    }

    private fun network(on: Boolean) {
        online = on
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { if (on) it.onCapabilitiesChanged(network, wifi()) else it.onLost(network) }
    }

    /** The microphone hears the current tone, in real time. */
    private fun microphone(rate: Int) = object : ShadowAudioRecord.AudioRecordSource {
        private var n = 0L
        override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size * 1000L / rate)
            val (hz, amp) = tone
            for (j in 0 until size) buf[off + j] = (amp * 32767 * sin(2 * PI * hz * n++ / rate)).toInt().toShort()
            return size
        }
    }
}

/** Android's package installer: a committed session waits for the person's confirmation, as on a phone. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    companion object { val committed = java.util.Collections.synchronizedList(ArrayList<android.content.IntentSender>()) }

    @Implementation override fun commit(statusReceiver: android.content.IntentSender) { committed.add(statusReceiver) }
}

/** The phone's WebView provider reads the file picker's result: the picked file, or null on a cancel. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResult {
    companion object {
        @JvmStatic @Implementation fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

// Android's parts that the start and the tests both play.

/** The phone's validated Wi-Fi. */
fun wifi(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
}

/** Satellites in view, the first [used] of them used in the fix. */
fun satellites(used: Int, seen: Int): GnssStatus = GnssStatus.Builder().apply {
    repeat(seen) { n -> addSatellite(GnssStatus.CONSTELLATION_GPS, n + 1, 30f, 45f, n * 30f, true, true, n < used, false, 0f, false, 0f) }
}.build()

/** An LTE cell that the phone hears, registered (serving) or a neighbour. */
fun lteCell(mcc: String, mnc: String, tac: Int, ci: Int, registered: Boolean): CellInfo = CellInfoLteBuilder.newBuilder()
    .setRegistered(registered).setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setTac(tac).setCi(ci).build()).build()

/** Airplane mode's setting and its broadcast. */
fun airplaneSetting(app: Application, on: Boolean) {
    Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 1 else 0)
    app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on))
}

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** The permission dialog closes: what it asked is allowed or denied, and Android returns the result. */
fun answerPermissions(a: Activity, dialog: Intent, allow: Boolean): Array<String> {
    val perms = dialog.getStringArrayExtra(NAMES)!!
    val app = a.application
    if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
    shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(NAMES, perms)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { if (allow) 0 else -1 }))
    return perms
}

/** The page's file input: one image. */
class ImagePicker : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}
