/*
 * Hosts a JavaScript engine inside an androidx JavaScriptSandbox isolate and exchanges JSON text
 * with it. start opens a sandbox, tries the cached downloaded script first and falls back to the
 * bundled asset, keeping only an isolate whose FTEngine.start returned parseable JSON. feed, tap
 * and save all go through call, which yields null when no isolate is loaded or evaluation fails or
 * times out. refresh runs on its own: it fetches a newer script over HTTP and writes the script
 * plus a metadata file that cached checks on the next start.
 */
package `in`.lanbevel.app

import android.content.Context
import android.util.Log
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The engine (engine.js) hosted in a JavaScriptSandbox isolate.
 * Source: a cached downloaded copy from the web host, falling back to
 * the APK-bundled asset so it works with no network at all. Isolate
 * errors are logged and reported to the caller as null.
 */
class Engine(private val ctx: Context) {
    /**
     * sandbox and isolate are null until start succeeds and again after close, and call treats a
     * null isolate as not started.
     */
    private var sandbox: JavaScriptSandbox? = null
    private var isolate: JavaScriptIsolate? = null
    var source = ""
        private set

    fun start(cfg: JSONObject): JSONObject? {
        // Closing first means a repeated start releases the previous sandbox and isolate before
        // opening new ones.
        close()
        if (!supported()) return null
        try {
            val sb = JavaScriptSandbox.createConnectedInstanceAsync(ctx.applicationContext)
                .get(15, TimeUnit.SECONDS)
            sandbox = sb
            // A downloaded copy that fails to evaluate or boot falls through to the bundled copy
            // instead of failing start.
            cached(ctx)?.let { code -> load(sb, code, "downloaded", cfg)?.let { return it } }
            // If the bundled copy also fails, close releases the sandbox so both fields end up
            // null together.
            return load(sb, bundled(ctx), "bundled", cfg) ?: run { close(); null }
        } catch (e: Exception) {
            Log.w(TAG, "sandbox", e)
            close()
            return null
        }
    }

    private fun load(sb: JavaScriptSandbox, code: String, src: String, cfg: JSONObject): JSONObject? {
        // Releases any isolate left from an earlier start before a new one is created.
        isolate?.close()
        val iso = sb.createIsolate()
        return try {
            // The trailing void 0 makes the script's completion value undefined rather than
            // whatever its last expression produced.
            iso.evaluateJavaScriptAsync(code + "\n;void 0").get(15, TimeUnit.SECONDS)
            // The config is serialized and then quoted, so the script receives it as a string
            // literal; a result that is not JSON object text makes the constructor throw and
            // rejects this copy.
            val boot = JSONObject(
                iso.evaluateJavaScriptAsync("FTEngine.start(" + JSONObject.quote(cfg.toString()) + ")")
                    .get(15, TimeUnit.SECONDS)
            )
            // isolate is assigned only after boot parsed, so a copy that failed to start never
            // becomes the active one.
            isolate = iso
            // source holds the label, a space and the engine's own version string.
            source = src + " " + iso.evaluateJavaScriptAsync("String(FTEngine.version)").get(5, TimeUnit.SECONDS)
            boot
        } catch (e: Exception) {
            Log.w(TAG, "load " + src, e)
            iso.close()
            null
        }
    }

    /**
     * Any evaluation error or timeout, ten seconds by default, is logged with the first 40
     * characters of the script and returns null.
     */
    private fun call(js: String, secs: Long = 10): String? {
        val iso = isolate ?: return null
        return try {
            iso.evaluateJavaScriptAsync(js).get(secs, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, js.take(40), e)
            null
        }
    }

    /** Feeds one batch to the engine and returns its parsed JSON result, or null. */
    fun feed(batch: String): JSONObject? =
        call("FTEngine.feedJSON(" + JSONObject.quote(batch) + ")")?.let {
            // A result that is not a JSON object also becomes null.
            runCatching { JSONObject(it) }.getOrNull()
        }

    fun tap(nowSec: Double): JSONObject? =
        call("FTEngine.tap(" + nowSec + ")")?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * The literal text null from saveJSON is reported as nothing to save.
     */
    fun save(): String? = call("FTEngine.saveJSON()")?.takeIf { it != "null" }

    fun close() {
        // Each close is wrapped so one failure still lets both fields be cleared.
        runCatching { isolate?.close() }
        isolate = null
        runCatching { sandbox?.close() }
        sandbox = null
    }

    companion object {
        private const val TAG = "FTEngine"
        private const val URL_ENGINE = "https://engine-host.example/engine.js"
        private const val URL_VERSION = "https://engine-host.example/engine-version.json"
        /**
         * Captures the quoted text that follows version: in a script.
         */
        private val VERSION = Regex("version:\\s*['\"]([^'\"]+)['\"]")

        /**
         * Any exception from the support check counts as unsupported.
         */
        fun supported(): Boolean = runCatching { JavaScriptSandbox.isSupported() }.getOrDefault(false)

        private fun bundled(c: Context): String =
            c.assets.open("engine.js").bufferedReader().use { it.readText() }

        private fun versionOf(code: String): String? = VERSION.find(code)?.groupValues?.get(1)
        private fun file(c: Context) = File(c.filesDir, "engine.js")
        private fun meta(c: Context) =
            runCatching { JSONObject(File(c.filesDir, "engine.meta").readText()) }.getOrNull()

        /** Cached download iff its version differs from the bundled asset's and it was stored at or after this build's time. */
        private fun cached(c: Context): String? {
            val v = meta(c) ?: return null
            val f = file(c)
            // A download stored before this build's time is ignored, so after an app update the
            // newer bundled asset is used instead of the older download.
            if (!f.exists() || v.optLong("at") < BuildConfig.BUILD_TIME) return null
            val code = f.readText()
            // When neither script has a readable version, both are null, which also counts as the
            // same.
            if (versionOf(code) == versionOf(bundled(c))) return null  // same version as the asset
            return code
        }

        /** Best-effort engine update from the web host. Failures are only logged. */
        fun refresh(c: Context) {
            try {
                val remote = JSONObject(get(URL_VERSION)).optString("version").takeIf { it.isNotEmpty() } ?: return
                // Compares against the version start would actually load.
                val have = cached(c)?.let { versionOf(it) } ?: versionOf(bundled(c))
                if (remote == have) return
                val code = get(URL_ENGINE)
                // sanity-check: must be our engine file and at the stated version
                if (!code.contains("FTEngine") || versionOf(code) != remote) return
                // The download is written to a temporary file and then renamed, so engine.js is
                // not filled in place.
                val tmp = File(c.filesDir, "engine.js.tmp")
                tmp.writeText(code)
                tmp.renameTo(file(c))
                // The meta file is written after the script, and cached needs both.
                File(c.filesDir, "engine.meta").writeText(
                    JSONObject().put("version", remote).put("at", System.currentTimeMillis()).toString()
                )
                Log.i(TAG, "engine " + remote + " downloaded")
            } catch (e: Exception) {
                Log.i(TAG, "engine.js not refreshed: " + e.message)
            }
        }

        private fun get(url: String): String {
            val con = URL(url).openConnection() as HttpURLConnection
            con.connectTimeout = 10_000
            con.readTimeout = 20_000
            try {
                // Any status other than 200 throws, and refresh catches and logs it.
                check(con.responseCode == 200) { url + " " + con.responseCode }
                return con.inputStream.bufferedReader().use { it.readText() }
            } finally {
                con.disconnect()
            }
        }
    }
}
