/*
 * The settings Heartbeat reports, read as Context functions. Most stand for AppUtils getters.
 * The web-filter window is the bedtime window; location blocks are the Safe Zones that are on;
 * blocked-domain counts are kept in memory by the DNS filter (DnsTask) for this process.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import app.rules.AppUtils
import java.util.concurrent.ConcurrentHashMap

fun Context.settingsPrefs(): SharedPreferences = AppUtils.getPrefs(this)

fun Context.callScreeningMode(): String = AppUtils.getCallMode(this)

fun Context.callScreeningFilter(): String = AppUtils.getCallLevel(this)

/** "block" gives the blocked-call count, "silence" the silenced-call count. */
fun Context.ruleCount(kind: String): Int = AppUtils.getStat(this, kind)

fun Context.isAppScheduleOn(): Boolean = AppUtils.isScheduleOn(this)

fun Context.appScheduleStart(): Int = AppUtils.getSchedStart(this)

fun Context.appScheduleEnd(): Int = AppUtils.getSchedEnd(this)

/** Minutes of the day as "HH:MM". */
fun Int.formatTime(): String = AppUtils.formatMinutes(this)

/** The Safe Zones that are on (there is one zone, kept under "geo_on"). */
fun Context.locationBlocks(): List<String> =
    if (AppUtils.getPrefs(this).getBoolean("geo_on", false)) listOf("safe_zone") else emptyList()

fun Context.isVpnFilterScheduled(): Boolean = AppUtils.isBedtimeOn(this)

fun Context.vpnFilterStart(): Int = AppUtils.getBedtimeStart(this)

fun Context.vpnFilterEnd(): Int = AppUtils.getBedtimeEnd(this)

/** Names the DNS filter answered with 0.0.0.0, most blocked first, and their total. */
class BlockedDomainStats(val entries: List<Map.Entry<String, Int>>, val total: Int)

private val blockedCounts = ConcurrentHashMap<String, Int>()

/** Counts one blocked answer for [domain]. */
fun countBlockedDomain(domain: String) {
    blockedCounts.merge(domain, 1, Int::plus)
}

fun Context.blockedDomainStats(): BlockedDomainStats {
    val entries = blockedCounts.entries.map { java.util.AbstractMap.SimpleImmutableEntry(it.key, it.value) }
        .sortedByDescending { it.value }
    return BlockedDomainStats(entries, entries.sumOf { it.value })
}
