/*
 * Persists the live trip and its progress in a private SharedPreferences file, storing JSON
 * objects as strings. start wipes every key before writing the trip and its start time, so stage,
 * ph, saved, fmAt and owesOnline fall back to their defaults, and clear wipes everything. Writes
 * use apply, so they reach disk asynchronously.
 */
package `in`.lanbevel.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Live-trip state persistence — the active trip and tracking progress. */
object TripStore {
    private const val PREFS_NAME = "trip"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable JSON yields null instead of throwing.
     */
    fun trip(c: Context): JSONObject? = prefs(c).getString("trip", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun start(c: Context, trip: JSONObject) = prefs(c).edit().clear()
        .putString("trip", trip.toString())
        .putLong("started", System.currentTimeMillis())
        .apply()

    fun clear(c: Context) = prefs(c).edit().clear().apply()
    /**
     * Returns 0 when no trip has been started.
     */
    fun started(c: Context): Long = prefs(c).getLong("started", 0)
    fun stage(c: Context): String = prefs(c).getString("stage", "start") ?: "start"
    fun setStage(c: Context, v: String) { prefs(c).edit().putString("stage", v).apply() }
    /**
     * Returns a fresh empty object when the value is missing or unparsable, and never returns
     * null.
     */
    fun ph(c: Context): JSONObject = prefs(c).getString("ph", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    fun setPh(c: Context, v: JSONObject) { prefs(c).edit().putString("ph", v.toString()).apply() }
    fun saved(c: Context): String? = prefs(c).getString("saved", null)
    fun setSaved(c: Context, v: String) { prefs(c).edit().putString("saved", v).apply() }
    fun fmAt(c: Context): Long = prefs(c).getLong("fmAt", 0)
    fun setFmAt(c: Context, v: Long) { prefs(c).edit().putLong("fmAt", v).apply() }
    fun owesOnline(c: Context): Boolean = prefs(c).getBoolean("owesOnline", false)
    fun setOwesOnline(c: Context, v: Boolean) { prefs(c).edit().putBoolean("owesOnline", v).apply() }
}
