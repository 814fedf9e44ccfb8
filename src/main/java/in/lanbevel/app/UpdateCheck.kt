/*
 * Checks a remote JSON manifest on a background thread. When the manifest reports a newer build at
 * an accepted https URL, it shows a confirmation dialog on the UI thread. Accepting calls install,
 * which first checks that the app may request package installs, then streams the APK into a
 * PackageInstaller session on another thread. The session's outcome comes back as a broadcast to
 * InstallResult, which either opens the system confirmation screen or shows the failure message.
 */
package `in`.lanbevel.app

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.io.InputStream
import org.json.JSONObject

/**
 * Self-updater: reads version.json from the site, asks the user to confirm, then installs the
 * downloaded APK through PackageInstaller.
 */
object UpdateCheck {
    private const val TAG = "UpdateCheck"
    private const val VERSION_URL = "https://app-host.example/android/version.json"

    fun run(activity: Activity) {
        Thread {
            // Any network or JSON error becomes null and quietly ends the check; use closes the
            // reader either way.
            val info = runCatching { get(VERSION_URL).bufferedReader().use { JSONObject(it.readText()) } }.getOrNull() ?: return@Thread
            // optInt returns 0 when the key is missing, so a manifest without versionCode is
            // always rejected by the check below.
            val code = info.optInt("versionCode")
            val url = info.optString("url")
            // An update is offered only when versionCode is greater than this build's and the url
            // passes trusted.
            if (code <= BuildConfig.VERSION_CODE || !trusted(url)) return@Thread
            activity.runOnUiThread {
                // The dialog needs the UI thread and is skipped for a finishing activity, because
                // it could not be shown there.
                if (activity.isFinishing) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("Update available")
                    .setMessage("Track My Flight ${info.optString("versionName")} is ready (you have ${BuildConfig.VERSION_NAME}).")
                    .setPositiveButton("Update") { _, _ -> install(activity, url) }
                    .setNegativeButton("Later", null)
                    .show()
            }
        }.start()
    }

    /** https only, host app-host.example. */
    private fun trusted(url: String): Boolean {
        // A parse failure counts as untrusted, and so does any scheme other than https or any
        // other host.
        val u = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return u.scheme == "https" && u.host == "app-host.example"
    }

    private fun get(url: String): InputStream {
        val c = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 10 s to connect and 30 s between reads. The caller owns
        // the returned stream and must close it.
        c.connectTimeout = 10_000; c.readTimeout = 30_000; c.instanceFollowRedirects = true
        return c.inputStream
    }

    private fun install(activity: Activity, url: String) {
        // needs "Install unknown apps" allowed for this app; otherwise open that settings page
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "Allow installs from Track My Flight, then tap Update again", Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        Toast.makeText(activity, "Downloading the update…", Toast.LENGTH_SHORT).show()
        // the install session works on the application context; the activity is only used for the failure toast
        val appCtx = activity.applicationContext
        // The download runs on its own thread so network I/O stays off the UI thread.
        Thread { installUpdate(appCtx, activity, url) }.start()
    }

    /** Receives the install session's status: asks the user to confirm, or reports a failure. */
    class InstallResult : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A status extra that is missing is treated as a failure.
            val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                    // activity.
                    c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS)
                Toast.makeText(c, "Update not installed: ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}", Toast.LENGTH_LONG).show()
        }
    }

    private fun installUpdate(c: Context, activity: Activity, url: String) {
        val installer = c.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(c.packageName)
            })
        try {
            // The APK is fully written and fsynced before commit. After commit the system handles
            // the install, and use closes this app's session handle.
            installer.openSession(sessionId).use { session ->
                get(url).use { input ->
                    session.openWrite("app.apk", 0, -1).use { out ->
                        input.copyTo(out); session.fsync(out)
                    }
                }
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_MUTABLE lets the system add the status extras that
                // InstallResult reads.
                session.commit(PendingIntent.getBroadcast(c, sessionId,
                    Intent(c, InstallResult::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
            }
        } catch (e: Exception) {
            Log.w(TAG, "update failed", e)
            // Abandoning the session discards the partial write. runCatching ignores errors from
            // this cleanup, so the failure toast is still shown.
            runCatching { installer.abandonSession(sessionId) }
            activity.runOnUiThread { Toast.makeText(activity, "Update failed: ${e.message}", Toast.LENGTH_LONG).show() }
        }
    }
}
