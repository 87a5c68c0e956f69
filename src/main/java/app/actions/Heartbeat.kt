/*
 * Records which named services are running and the last reported error, and sends that state to
 * the backend together with a summary of the app's settings. markRunning adds a service and starts
 * a reporter thread when none is alive. markStopped removes it, and the removal of the last
 * service sends a final "stopped" report instead. reportError stores the error fields and starts a
 * task for them. currentStatus and sendHeartbeat read those same fields, and sendHeartbeat passes
 * them to ObnoVanApi.sendStatusReport and then pushes browser rules.
 */
package app.actions

import android.app.Service
import android.app.role.RoleManager
import android.content.Context
import android.os.Build
import app.compat.holdsRole
import app.settings.appScheduleEnd
import app.settings.appScheduleStart
import app.settings.blockedDomainStats
import app.settings.callScreeningFilter
import app.settings.callScreeningMode
import app.settings.formatTime
import app.settings.isAppScheduleOn
import app.settings.isVpnFilterScheduled
import app.settings.locationBlocks
import app.settings.ruleCount
import app.settings.settingsPrefs
import app.settings.vpnFilterEnd
import app.settings.vpnFilterStart
import com.renroren.obnovan.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/** Heartbeat reporter. */
object Heartbeat {
    /**
     * A synchronized set of service names; "vpn" is the only name that currentStatus checks.
     */
    val runningServices = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Set by reportError and kept until it is overwritten; while it is non-null, currentStatus
     * reports "error" whatever is running, and a null code passed to reportError clears it.
     */
    @Volatile var errorCode: String? = null
    @Volatile var errorDetail: String? = null
    /**
     * setVpnOpen compares against this so that only a change of state starts a task; heartbeats
     * send it as open or closed.
     */
    @Volatile var vpnOpen = false
    /**
     * The thread started by startReporter; its isAlive state decides whether a new one is started.
     */
    @Volatile var reporterThread: Thread? = null
    var pollCount = 0
    /**
     * Cached result of the last server probe; checkCounter starts at 10 so that the first
     * checkReachable call probes at once.
     */
    @Volatile var reachable = true
    var checkCounter = 10

    /**
     * An error takes precedence over running; when "vpn" is absent, any other running services
     * still report "stopped".
     */
    fun currentStatus(): String = when {
        errorCode != null -> "error"
        runningServices.contains("vpn") -> "running"
        else -> "stopped"
    }

    @Synchronized
    fun checkReachable(): Boolean {
        // Probes once every ten calls: with the counter at 10 it resets to 0, probes, then becomes
        // 1; the next nine calls see 1 to 9 and return the cached value.
        if (checkCounter >= 10) {
            checkCounter = 0
            reachable = isServerReachable()
        }
        checkCounter++
        return reachable
    }

    @Synchronized
    fun markRunning(service: Service, name: String) {
        // Adding a name that is already present changes nothing, but the call still makes sure a
        // reporter runs.
        runningServices.add(name)
        startReporter(service)
    }

    @Synchronized
    fun markStopped(context: Context, service: String) {
        runningServices.remove(service)
        // reachable is reset so that the cached value reads true until the next probe; clearing
        // reporterThread lets a later startReporter start a new thread even if the old one is
        // still alive.
        if (runningServices.isEmpty()) {
            reachable = true
            reporterThread = null
            // Last service gone: send a final "stopped" report.
            runCatching { ObnoVanApi.sendStatusReport(context, "stopped", true) }
            ObnoVanApi.sharedInstance.appendLog(context, "HB: reported stopped")
        } else {
            // Other services are still running: make sure the reporter runs.
            startReporter(context)
        }
    }

    fun setVpnOpen(activity: MainActivity, open: Boolean) {
        // Repeated calls with the same state return early.
        if (vpnOpen == open) return
        vpnOpen = open
        runCatching { Thread(MainActivityTask(activity, 0)).apply { isDaemon = true }.start() }
    }

    @JvmStatic
    fun reportError(ctx: Context, code: String?, detail: String?) {
        errorCode = code
        // The stored and reported detail is cut to 300 characters, while the log line keeps the
        // full text.
        errorDetail = detail?.take(300)
        ObnoVanApi.sharedInstance.appendLog(ctx, "HB: error $code — $detail")
        Thread(TaskRunnable(ctx, 3)).apply { isDaemon = true }.start()
    }

    fun startReporter(ctx: Context) {
        // Returns at once if a reporter is alive; otherwise it starts a daemon thread, which does
        // not keep the process running.
        if (reporterThread?.isAlive == true) return
        val t = Thread(TaskRunnable(ctx, 1))
        t.isDaemon = true
        t.start()
        reporterThread = t
    }

    /**
     * Any exception, a 4 s connect or read timeout, or a non-2xx status counts as unreachable;
     * redirects are followed, so the final response code is the one checked.
     */
    fun isServerReachable(): Boolean = runCatching {
        val base = Endpoints.updateUrl
        val conn = URL(base).openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        val code = conn.responseCode
        conn.disconnect()
        code in 200..299
    }.getOrDefault(false)

    fun sendHeartbeat(ctx: Context, reason: String?, isFinal: Boolean) {
        val api = ObnoVanApi
        val err = errorCode
        val detail = errorDetail
        // Running names are joined with commas; for example, two services give "a,b".
        val running = runningServices.joinToString(",")
        val vpn = if (vpnOpen) "open" else "closed"
        val lastDns = ObnoVanApi.getDiagnosticLog(ctx).lastOrNull()?.let { it.substringAfter(' ').trim() } ?: ""
        // The role check needs API 29; an exception during it counts as no role. The label is
        // unsupported, norole, off when call_on is false, or on:<mode>:<filter>.
        val roleLabel = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) "unsupported"
        else runCatching {
            val rm = ctx.getSystemService(RoleManager::class.java)
            rm != null && rm.holdsRole()
        }.getOrDefault(false).let { on ->
            if (!on) "norole" else if (!ctx.settingsPrefs().getBoolean("call_on", false)) "off"
                else "on:${ctx.callScreeningMode()}:${ctx.callScreeningFilter()}"
        }
        val blockLabel = ctx.ruleCount("block")
        val silenceLabel = ctx.ruleCount("silence")
        // Scheduled windows are sent as on:start-end, or as off when they are disabled.
        val schedLabel = if (ctx.isAppScheduleOn()) "on:${ctx.appScheduleStart().formatTime()}-${ctx.appScheduleEnd().formatTime()}" else "off"
        val locBlockCount = ctx.locationBlocks().size
        val vpnFilterLabel = if (ctx.isVpnFilterScheduled()) "on:${ctx.vpnFilterStart().formatTime()}-${ctx.vpnFilterEnd().formatTime()}" else "off"
        // The joined key:value list is cut to 240 characters, so the last entry can end part-way.
        val blockedDomainsList = ctx.blockedDomainStats().entries.take(12)
            .joinToString(",") { "${it.key}:${it.value}" }
            .take(240)
        val blockedDomainsCount = ctx.blockedDomainStats().total
        api.sendStatusReport(
            ctx, reason, isFinal, error = err, errorDetail = detail,
            runningServices = running, vpnState = vpn, lastDnsResult = lastDns,
            callScreening = roleLabel, appBlocking = blockLabel, appSilencing = silenceLabel,
            appSchedule = schedLabel, locationBlocks = locBlockCount, vpnFilter = vpnFilterLabel,
            blockedDomains = blockedDomainsList, blockedDomainsTotal = blockedDomainsCount
        )
        // Browser rules are pushed on the same thread after every status report.
        api.pushBrowserRules(ctx)
    }
}
