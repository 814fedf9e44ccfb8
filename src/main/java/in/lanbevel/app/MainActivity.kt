/*
 * Hosts the web app in one WebView and links it to native code. The page calls the FTNative bridge
 * to start, tap, stop or query a trip, and TripService changes come back to the page as 'ftnative'
 * DOM events through tell. Navigation, geolocation and camera or mic capture are allowed only for
 * URLs that pass ours(). Requests that need an Android permission dialog wait in a pending field
 * until onRequestPermissionsResult finishes them by REQ_ code, and the file chooser finishes the
 * same way in onActivityResult.
 */
package `in`.lanbevel.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

/**
 * The app shell: a WebView pinned to lanbevel.in. Links to any other
 * host open outside the app; Back walks the WebView's own history first.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView

    /**
     * Each pending field holds at most one waiting request. A second request of the same kind
     * replaces the first before its dialog returns.
     */
    private var pendingTrip: JSONObject? = null
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    private var pendingMedia: PermissionRequest? = null
    private var fileCb: ValueCallback<Array<Uri>>? = null

    companion object {
        /**
         * The request codes only need to differ, so each result can be routed back to its pending
         * field.
         */
        private const val REQ_TRIP = 1
        private const val REQ_GEO = 2
        private const val REQ_MEDIA = 3
        private const val REQ_FILE = 4
        private const val HOME = "https://lanbevel.in/app"
        private const val HOST = "lanbevel.in"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        setContentView(web)
        web.setBackgroundColor(getColor(R.color.bg))

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            userAgentString = "$userAgentString LanbeVelApp/${BuildConfig.VERSION_NAME}"
        }

        // The bridge the page uses to hand a flight to the foreground service.
        web.addJavascriptInterface(Bridge(), "FTNative")

        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself. Returning true cancels the
            // load after handing the link to another app, and the link is dropped silently if no
            // app can open it.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                if (r.url.ours()) return false
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, r.url).addCategory(Intent.CATEGORY_BROWSABLE)
                    )
                } catch (_: ActivityNotFoundException) {
                }
                return true
            }
        }

        web.webChromeClient = Chrome()

        // The listener hops to the UI thread because evaluateJavascript in tell must run there.
        TripService.onChange = { s -> runOnUiThread { tell(s) } }

        // Restored history takes priority. On a fresh start, a launch link that fails ours() is
        // ignored and HOME loads instead.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            val uri = intent?.data
            web.loadUrl(if (uri != null && uri.ours()) uri.toString() else HOME)
        }

        handleReplay(intent)

        UpdateCheck.run(this)

        // Refresh off the main thread.
        Thread { Engine.refresh(applicationContext) }.start()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // A foreign link leaves the current page in place, while handleReplay still runs.
        i.data?.let { if (it.ours()) web.loadUrl(it.toString()) }
        handleReplay(i)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        web.saveState(out)
    }

    override fun onDestroy() {
        // The listener is cleared before the WebView is destroyed, so later trip changes no longer
        // reach this activity.
        TripService.onChange = null
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("predictive back is not enabled")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    private fun Uri.ours(): Boolean =
        scheme == "https" && (host == HOST || host?.endsWith(".$HOST") == true)

    private fun handleReplay(i: Intent) {
        val file = i.getStringExtra(TripService.EXTRA_REPLAY) ?: return
        TripService.start(this, JSONObject(i.getStringExtra("trip") ?: "{}"), file, i.getDoubleExtra(TripService.EXTRA_SPEED, 20.0))
    }

    private fun tell(s: JSONObject) {
        // JSONObject.toString gives a JSON literal, which is also a valid JavaScript object
        // literal, so it is placed directly as the event detail.
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('ftnative',{detail:$s}))", null
        )
    }

    private fun missing(vararg p: String): List<String> =
        p.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    private fun askForTrip(t: JSONObject) {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).apply {
            // The mic is requested unless the trip sets "mic" to false, and a missing key counts
            // as true. Notification permission exists only from API 33.
            if (t.optBoolean("mic", true)) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val need = missing(*perms.toTypedArray())
        if (need.isEmpty()) { TripService.start(this, t); return }
        pendingTrip = t
        requestPermissions(need.toTypedArray(), REQ_TRIP)
    }

    override fun onRequestPermissionsResult(code: Int, p: Array<String>, g: IntArray) {
        super.onRequestPermissionsResult(code, p, g)
        when (code) {
            // The grant results are not read here. The stashed trip is started once the dialog
            // closes.
            REQ_TRIP -> pendingTrip?.let {
                pendingTrip = null
                TripService.start(this, it)
            }

            REQ_GEO -> pendingGeo?.let { (o, cb) ->
                pendingGeo = null
                // Either location grant is enough. Passing false for retain makes the WebView ask
                // again on the next request.
                val ok = missing(Manifest.permission.ACCESS_FINE_LOCATION).isEmpty()
                        || missing(Manifest.permission.ACCESS_COARSE_LOCATION).isEmpty()
                cb.invoke(o, ok, false)
            }

            REQ_MEDIA -> pendingMedia?.let {
                pendingMedia = null
                grantMedia(it)
            }
        }
    }

    // Maps a WebView capture resource to the Android permission it needs.
    private fun mediaPerm(r: String): String? = when (r) {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        else -> null
    }

    private fun grantMedia(r: PermissionRequest) {
        // Only resources whose Android permission is held are granted. For example, audio plus
        // video with only RECORD_AUDIO held grants audio alone, and resources that mediaPerm does
        // not know are never granted.
        val ok = r.resources.filter { res ->
            val p = mediaPerm(res)
            p != null && missing(p).isEmpty()
        }
        if (ok.isEmpty()) r.deny() else r.grant(ok.toTypedArray())
    }

    @Deprecated("startActivityForResult is enough here")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (code == REQ_FILE) {
            // parseResult gives null on cancel. The callback is then cleared so it is answered
            // only once.
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data))
            fileCb = null
        }
    }

    /**
     * The WebView calls these methods on a background thread, not the UI thread.
     */
    private inner class Bridge {
        @JavascriptInterface fun available(): Boolean = Engine.supported()
        @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun startTrip(json: String): Boolean {
            // The method returns false for bad JSON or an empty "flight". True means only that the
            // permission check was queued, not that the trip started.
            val t = runCatching { JSONObject(json) }.getOrNull() ?: return false
            if (t.optString("flight").isEmpty()) return false
            runOnUiThread { askForTrip(t) }
            return true
        }

        @JavascriptInterface fun tap(): Boolean? = TripService.tap()
        @JavascriptInterface fun stopTrip() = TripService.stop(applicationContext)
        @JavascriptInterface fun status(): String =
            TripService.status(applicationContext).toString()
    }

    private inner class Chrome : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
            if (!Uri.parse(origin).ours()) {
                cb.invoke(origin, false, false); return
            }
            val need = missing(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // need.size < 2 means fine or coarse location is already granted. For example, with
            // coarse held and fine missing, need holds one item and access is allowed without a
            // prompt.
            if (need.size < 2) {
                cb.invoke(origin, true, false)
                return
            }
            pendingGeo = origin to cb
            requestPermissions(need.toTypedArray(), REQ_GEO)
        }

        override fun onPermissionRequest(r: PermissionRequest) {
            // The work runs on the UI thread, where pendingMedia is read and permissions are
            // requested.
            runOnUiThread {
                if (!r.origin.ours()) { r.deny(); return@runOnUiThread }
                // Resources with no mapped permission add nothing here. When every mapped
                // permission is held, grantMedia decides right away.
                val need = r.resources.mapNotNull(::mediaPerm).toTypedArray()
                val miss = missing(*need)
                if (miss.isEmpty()) { grantMedia(r); return@runOnUiThread }
                pendingMedia = r
                requestPermissions(miss.toTypedArray(), REQ_MEDIA)
            }
        }

        override fun onShowFileChooser(
            v: WebView,
            cb: ValueCallback<Array<Uri>>,
            p: FileChooserParams
        ): Boolean {
            // A chooser still open is answered with null first, because each WebView callback must
            // get a reply.
            fileCb?.onReceiveValue(null)
            fileCb = cb
            return try {
                startActivityForResult(p.createIntent(), REQ_FILE)
                true
            } catch (_: ActivityNotFoundException) {
                // Returning false tells the WebView that no chooser was shown, so the stored
                // callback is dropped rather than answered later.
                fileCb = null
                false
            }
        }
    }
}
