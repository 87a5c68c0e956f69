/*
 * Keeps each app's foreground time for the current day from two sources: the system usage
 * statistics counted from local midnight, and the app's own millisecond counters. Buffered
 * milliseconds wait in pendingUsage until saveUsage adds them to "ms_<package>" entries in the
 * "obnovan_usage" preferences. getUsageMinutes reads the system figure, which is cached for 30 s,
 * and compares it with the stored plus buffered time. The stored counters are wiped when the date
 * changes, unless a clock jump was recorded less than two hours earlier.
 */
package app.actions

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.SystemClock
import java.util.HashMap

/** Usage tracking. */
object UsageTracker {
    /**
     * Milliseconds per package not yet written to preferences; the day reset and getUsageMinutes
     * lock on this map while they use it.
     */
    val pendingUsage = HashMap<String, Long>()
    var unsavedMs = 0L
    /**
     * Minutes per package from the last system query, paired with the wall-clock time of that
     * query in lastQueryTime.
     */
    var cachedMinutes = HashMap<String, Int>()
    var lastQueryTime = 0L

    /** Persists pending screentime counters into SharedPreferences. */
    fun saveUsage(context: Context) {
        // With nothing buffered the method returns before the day check, so a date change is acted
        // on only when there is usage to save.
        if (pendingUsage.isEmpty()) return
        val s = context.getSharedPreferences("obnovan_usage", Context.MODE_PRIVATE)
        // Daily counters: the active day is derived from the wall clock. A day change
        // within 2 h of a recorded clock jump ("clock_jump_at", elapsedRealtime) is not
        // trusted and keeps the counters.
        val now = System.currentTimeMillis()
        // Local calendar date as yyyy-MM-dd; Calendar.MONTH is zero-based, so a month index of 2
        // is written as "03".
        val today = "%04d-%02d-%02d".format(*java.util.Calendar.getInstance().apply { timeInMillis = now }
            .let { arrayOf(it.get(java.util.Calendar.YEAR), it.get(java.util.Calendar.MONTH) + 1, it.get(java.util.Calendar.DAY_OF_MONTH)) })
        val stored = s.getString("usage_day", null)
        when {
            // On the first run the day is only recorded and the existing counters stay.
            stored == null -> s.edit().putString("usage_day", today).apply()
            stored == today -> {}
            else -> {
                val clockJumpAt = s.getLong("clock_jump_at", -1L)
                // clock_jump_at is in elapsedRealtime, which ignores wall-clock changes; a jump
                // recorded at 1 000 000 ms with now at 5 000 000 ms gives 4 000 000 < 7 200 000,
                // so the change is refused and usage_day keeps the old date.
                if (clockJumpAt >= 0 && clockJumpAt <= SystemClock.elapsedRealtime() && SystemClock.elapsedRealtime() - clockJumpAt < 2 * 3600_000L) {
                    // Clock jumped within the last 2h and the date moved: keep the counters.
                    ObnoVanApi.sharedInstance.appendLog(context, "USG: refusing an untrusted day change $stored -> $today")
                } else {
                    val e = s.edit().putString("usage_day", today)
                    // Every ms_ counter is removed in the same edit that stores the new date, so
                    // both are applied together.
                    s.all.keys.filter { it.startsWith("ms_") }.forEach { e.remove(it) }
                    e.apply()
                    // The buffer is discarded as well, so the merge below writes nothing and the
                    // usage buffered before the reset is not counted for the new day.
                    synchronized(pendingUsage) { pendingUsage.clear(); unsavedMs = 0L }
                    ObnoVanApi.sharedInstance.appendLog(context, "USG: new day $today — daily counters reset")
                }
            }
        }
        // Add the buffered usage milliseconds to the stored counters
        val prefs = context.getSharedPreferences("obnovan_usage", Context.MODE_PRIVATE)
        // Each stored counter is read and rewritten as a sum; for example, 60 000 stored plus 30
        // 000 buffered writes 90 000.
        val edit = prefs.edit()
        for ((pkg, ms) in pendingUsage) {
            edit.putLong("ms_$pkg", prefs.getLong("ms_$pkg", 0L) + ms)
        }
        edit.apply()
        // Reset the buffer — everything has been committed
        pendingUsage.clear()
        unsavedMs = 0L
    }

    /** Returns usage minutes for the given package. */
    @JvmStatic
    fun getUsageMinutes(context: Context, pkg: String): Int {
        val now = System.currentTimeMillis()
        // The system is queried at most once every 30 s; an empty cache always forces a new query.
        val cache = if (now - lastQueryTime < 30_000 && cachedMinutes.isNotEmpty()) {
            cachedMinutes
        } else {
            // Any exception during the query yields an empty map.
            val newCache = runCatching {
                val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
                cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
                cal.set(java.util.Calendar.MINUTE, 0)
                cal.set(java.util.Calendar.SECOND, 0)
                cal.set(java.util.Calendar.MILLISECOND, 0)
                // The range runs from local midnight to now; the division truncates, so 179 999 ms
                // counts as 2 minutes.
                usm.queryAndAggregateUsageStats(cal.timeInMillis, now)
                    .mapValues { (_, stats) -> (stats.totalTimeInForeground / 60_000).toInt() }
            }.getOrDefault(emptyMap())
            HashMap(newCache).also {
                cachedMinutes = it
                lastQueryTime = now
            }
        }
        val base = cache[pkg] ?: 0
        val pending = context.getSharedPreferences("obnovan_usage", Context.MODE_PRIVATE)
            .getLong("ms_$pkg", 0L)
        val buffered = synchronized(pendingUsage) { pendingUsage[pkg] ?: 0L }
        // The larger source is used rather than their sum, so time seen by both is not counted
        // twice; system 12 min against 540 000 + 120 000 ms (11 min) returns 12.
        return maxOf(base, ((pending + buffered) / 60_000).toInt())
    }
}
