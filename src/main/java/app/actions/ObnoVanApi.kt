/*
 * ObnoVanApi: the app's backend client and its on-device diagnostic log. One singleton, reached as
 * ObnoVanApi.x(..) (Kotlin and Java), ObnoVanApi.instance/sharedInstance/shared/logger/INSTANCE
 * (all the same object) and `val log = ObnoVanApi` (the companion). Every backend action is a JSON
 * POST to Endpoints.actionUrl(action), the session token riding in the body as "token"; a reply is
 * the parsed JSON object, or null when the server cannot be reached. A fresh ObnoVanApi() is also
 * the Play Billing connection listener of the paywall.
 */
package app.actions

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.rules.AppUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ObnoVanApi : BillingClientStateListener {

    /** Appends one line to the diagnostic log. */
    fun appendLog(context: Context, message: String) = Companion.appendLog(context, message)

    /** The paywall's billing connection is up: look up the one product, obnovan_forever. */
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "billing setup failed: ${result.responseCode} ${result.debugMessage}")
            return
        }
        val client = billing.BillingState.billingClient ?: return
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId("obnovan_forever")
            .setProductType(BillingClient.ProductType.INAPP).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { r, list ->
            BillingResultHandler.onProductDetailsResponse(r, list)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.w(TAG, "billing service disconnected")
    }

    companion object {
        private const val TAG = "ObnoVan"
        private const val PREFS = "obnovan_rules"
        private const val LOG_FILE = "obnovan_diag.log"
        private const val CRUMB_FILE = "crash_crumb.txt"
        private const val VERSION_CODE = 137
        private const val VERSION_NAME = "0.15.51"

        @JvmField val instance: ObnoVanApi = ObnoVanApi()
        @JvmField val sharedInstance: ObnoVanApi = instance
        @JvmField val shared: ObnoVanApi = instance
        @JvmField val logger: ObnoVanApi = instance
        @JvmField val INSTANCE: ObnoVanApi = instance

        /** The last successful family_link reply's "unlocked" flag. */
        @JvmField @Volatile var lastLinkUnlocked: Boolean = false

        /** Any context seen, so that calls without one can still write to the log. */
        @Volatile private var appContext: Context? = null
        private val logLock = Any()

        private fun remember(context: Context) {
            if (appContext == null) appContext = context.applicationContext ?: context
        }

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // ---------------------------------------------------------------- the log

        /** Appends "MM-dd/HH:mm:ss message" to the diagnostic log; the log keeps its newest lines. */
        fun appendLog(context: Context, message: String) {
            remember(context)
            Log.i(TAG, message)
            try {
                synchronized(logLock) {
                    val file = File(context.filesDir, LOG_FILE)
                    val stamp = SimpleDateFormat("MM-dd/HH:mm:ss", Locale.US).format(Date())
                    file.appendText("$stamp ${message.replace('\n', ' ')}\n")
                    // Past 128 KB the older half of the lines is dropped.
                    if (file.length() > 128 * 1024) {
                        val lines = file.readLines()
                        file.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "log write failed: $e")
            }
        }

        /** Logs the step and leaves it as the crash breadcrumb. */
        @JvmStatic
        fun trace(context: Context, step: String) {
            appendLog(context, "TRACE: $step")
            writeCrashCrumb(context, step)
        }

        /**
         * A step worth a log line only: MainActivity leaves "main-open" before it reads the
         * breadcrumb of the previous run, so this must not overwrite that file.
         */
        @JvmStatic
        fun breadcrumb(context: Context, step: String) {
            appendLog(context, "CRUMB: $step")
        }

        /**
         * Writes filesDir/crash_crumb.txt: {step, when (ms), installId, model, android}. The next
         * MainActivity.onCreate sends it as a crash report and deletes it.
         */
        @JvmStatic
        fun writeCrashCrumb(context: Context, step: String) {
            try {
                val crumb = JSONObject()
                    .put("step", step)
                    .put("when", System.currentTimeMillis())
                    .put("installId", getInstallId(context))
                    .put("model", Build.MODEL ?: "")
                    .put("android", androidVersion())
                val tmp = File(context.filesDir, "$CRUMB_FILE.tmp")
                tmp.writeText(crumb.toString())
                tmp.renameTo(File(context.filesDir, CRUMB_FILE))
            } catch (e: Exception) {
                Log.w(TAG, "crumb write failed: $e")
            }
        }

        /** The diagnostic log, oldest line first. */
        @JvmStatic
        fun getDiagnosticLog(context: Context): List<String> = try {
            synchronized(logLock) {
                val file = File(context.filesDir, LOG_FILE)
                if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        private fun androidVersion() = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // ---------------------------------------------------------------- account state

        /** The session token, null when none is stored. */
        @JvmStatic
        fun getToken(context: Context): String? {
            remember(context)
            return prefs(context).getString("token", "")?.takeUnless { it.isBlank() }
        }

        @JvmStatic
        fun isSignedIn(context: Context): Boolean = getToken(context) != null

        /** This phone was joined to a family as a child's phone. */
        @JvmStatic
        fun isChildDevice(context: Context): Boolean = prefs(context).getBoolean("is_child", false)

        /** A random id made on first use and kept for the life of the install. */
        @JvmStatic
        fun getInstallId(context: Context): String = synchronized(this) {
            val p = prefs(context)
            p.getString("install_id", null)?.takeUnless { it.isBlank() }
                ?: UUID.randomUUID().toString().also { p.edit().putString("install_id", it).commit() }
        }

        // ---------------------------------------------------------------- calls

        /**
         * POSTs (or sends with [method]) the JSON body to the action and returns the parsed reply,
         * also for an HTTP error status when its body is JSON. Null when the server cannot be
         * reached or the reply is not JSON.
         */
        private fun call(
            action: String,
            token: String?,
            body: Map<String, *>?,
            method: String = "POST",
            logFailure: Boolean = true,
            timeoutMs: Int = 15000,
        ): JSONObject? {
            val json = JSONObject()
            body?.forEach { (k, v) -> json.put(k, JSONObject.wrap(v)) }
            if (token != null) json.put("token", token)
            val url = Endpoints.actionUrl(action)
            var conn: HttpURLConnection? = null
            try {
                conn = open(url, timeoutMs)
                conn.requestMethod = method
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                if (method != "GET") {
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json.toString()) }
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                return try {
                    JSONObject(text)
                } catch (e: Exception) {
                    if (logFailure) logQuietly("API: $action HTTP $code, reply is not JSON")
                    null
                }
            } catch (e: Exception) {
                if (logFailure) logQuietly("API: $action unreachable (${e.javaClass.simpleName}: ${e.message})")
                return null
            } finally {
                conn?.disconnect()
            }
        }

        /** https goes through SecureConnector (with its DNS fallback); plain http directly. */
        private fun open(url: String, timeoutMs: Int): HttpURLConnection =
            if (url.startsWith("https:", ignoreCase = true)) {
                SecureConnector.openSecureConnection(timeoutMs, 0, url)
            } else {
                (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = minOf(timeoutMs, 10000)
                    readTimeout = timeoutMs
                    instanceFollowRedirects = true
                }
            }

        private fun logQuietly(message: String) {
            val ctx = appContext
            if (ctx != null) appendLog(ctx, message) else Log.w(TAG, message)
        }

        /**
         * Kotlin's default-argument form of the call: [mask] 2 leaves the token out, 4 the body,
         * 8 the method (POST).
         */
        @JvmStatic
        fun request(api: ObnoVanApi, action: String, token: String?, body: Map<String, *>?, mask: Int): JSONObject? =
            call(action, if (mask and 2 != 0) null else token, if (mask and 4 != 0) null else body)

        /** The same call as [request]. */
        @JvmStatic
        fun callApi(api: ObnoVanApi, action: String, token: String?, body: Map<String, *>?, mask: Int): JSONObject? =
            request(api, action, token, body, mask)

        /** The same call as [request]. */
        @JvmStatic
        fun fetchJson(api: ObnoVanApi, action: String, token: String?, body: Map<String, *>?, mask: Int): JSONObject? =
            request(api, action, token, body, mask)

        /** The same call as [request]. */
        @JvmStatic
        fun callWithInstance(api: ObnoVanApi, action: String, token: String?, body: Map<String, *>?, mask: Int): JSONObject? =
            request(api, action, token, body, mask)

        /** The call with every part given; [log] writes a failed call to the diagnostic log. */
        @JvmStatic
        fun request(action: String, method: String, token: String?, body: Map<String, *>?, log: Boolean): JSONObject? =
            call(action, token, body, method, log)

        /** Runs [block] on a new thread when called on the main thread, else right here. */
        private fun offMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) Thread(block).start() else block()
        }

        private fun device(context: Context): MutableMap<String, Any?> = mutableMapOf(
            "installId" to getInstallId(context),
            "model" to (Build.MODEL ?: ""),
            "serial" to AppUtils.getDeviceSerial(context),
        )

        // ---------------------------------------------------------------- account

        /**
         * Reads a login / register / join / claim reply: on success stores the token, the email
         * and what the reply's "client" object says about the account.
         */
        @JvmStatic
        fun handleAuthResponse(context: Context, reply: JSONObject?): Session {
            if (reply == null) return Session(false, null, null, null)
            if (!reply.optBoolean("ok", false)) {
                return Session(false, reply.optString("error", "").ifBlank { "Request failed" }, null, null)
            }
            val token = reply.optString("token", "")
            if (token.isBlank()) return Session(false, "The server sent no session", null, null)
            val email = reply.optString("email", "")
            prefs(context).edit().putString("token", token).putString("email", email).commit()
            applyAccount(context, reply.optJSONObject("client"))
            appendLog(context, "ACCOUNT: signed in as $email")
            return Session(true, null, token, email)
        }

        /** Stores what the server says about the account; a local Play purchase is never taken back. */
        private fun applyAccount(context: Context, client: JSONObject?) {
            if (client == null) return
            val e = prefs(context).edit()
            if (client.optBoolean("owned", false)) {
                e.putBoolean("owned", true).putLong("owned_until_ms", client.optLong("owned_until", 0L) * 1000L)
            }
            if (client.has("is_tester")) e.putBoolean("is_tester", client.optBoolean("is_tester"))
            if (client.has("removed")) e.putBoolean("account_removed", client.optBoolean("removed"))
            if (client.has("child")) e.putBoolean("is_child", client.optBoolean("child"))
            e.commit()
        }

        /** Joins the family of the 8-character code; this phone becomes a child's phone. */
        @JvmStatic
        fun pairWithCode(context: Context, code: String): Session {
            val body = device(context)
            body["code"] = code.trim().uppercase(Locale.ROOT)
            val session = handleAuthResponse(context, call("family_join", null, body))
            if (session.ok) {
                prefs(context).edit().putBoolean("is_child", true).commit()
                appendLog(context, "FAMILY: joined with a family code")
            }
            return session
        }

        /** Pulls the account state into the prefs; a session the server no longer knows signs out. */
        @JvmStatic
        fun refreshAccount(context: Context) = offMain {
            val token = getToken(context) ?: return@offMain
            val reply = call("account", token, device(context)) ?: return@offMain
            if (reply.optBoolean("ok", false)) {
                applyAccount(context, reply.optJSONObject("client"))
            } else if (reply.optString("code") == "unauthorized") {
                prefs(context).edit().remove("token").putBoolean("signed_out_notice", true).commit()
                appendLog(context, "ACCOUNT: session ended by the server — signed out")
            }
        }

        /** Mints a QR token for this phone ("unlock" on the child lock screen, else a link / sign-in QR). */
        @JvmStatic
        fun createQrToken(context: Context, purpose: String): QrToken {
            val body = device(context)
            body["purpose"] = purpose
            val reply = call("qr_create", getToken(context), body)
            val token = reply?.optString("token", "")?.takeUnless { it.isBlank() }
            val ok = reply != null && reply.optBoolean("ok", false)
            // A link QR stays pending after its dialog closes, for PairWorkerJob to claim later.
            if (ok && token != null && purpose == "link") prefs(context).edit().putString("pending_link_qr", token).commit()
            return QrToken(ok, token)
        }

        /** True once a signed-in phone has scanned this phone's QR; the session it hands over is stored. */
        @JvmStatic
        fun claimQrToken(context: Context, qrToken: String): Boolean {
            val body = device(context)
            body["qr_token"] = qrToken
            val reply = call("qr_claim", null, body, logFailure = false) ?: return false
            if (!reply.optBoolean("ok", false) || !reply.optBoolean("claimed", false)) return false
            if (reply.has("token")) handleAuthResponse(context, reply)
            if (prefs(context).getString("pending_link_qr", null) == qrToken) prefs(context).edit().remove("pending_link_qr").commit()
            appendLog(context, "FAMILY: QR claimed")
            return true
        }

        /** The parent's lock on this child's phone; kept locked while the server can't say. */
        @JvmStatic
        fun isChildLocked(context: Context): Boolean {
            val reply = call("child_lock", getToken(context), device(context), logFailure = false) ?: return true
            return !reply.optBoolean("ok", false) || reply.optBoolean("locked", true)
        }

        // ---------------------------------------------------------------- reports

        /** The device's status (heartbeat) report; sent off the main thread. */
        @JvmStatic
        fun sendStatusReport(
            context: Context,
            reason: String? = null,
            final: Boolean = false,
            error: String? = null,
            errorDetail: String? = null,
            runningServices: String? = null,
            vpnState: String? = null,
            lastDnsResult: String? = null,
            callScreening: String? = null,
            appBlocking: Int = 0,
            appSilencing: Int = 0,
            appSchedule: String? = null,
            locationBlocks: Int = 0,
            vpnFilter: String? = null,
            blockedDomains: String? = null,
            blockedDomainsTotal: Int = 0,
        ) {
            val body = device(context)
            body.putAll(
                mapOf(
                    "reason" to reason, "final" to final, "error" to error, "errorDetail" to errorDetail,
                    "runningServices" to runningServices, "vpnState" to vpnState, "lastDnsResult" to lastDnsResult,
                    "callScreening" to callScreening, "appBlocking" to appBlocking, "appSilencing" to appSilencing,
                    "appSchedule" to appSchedule, "locationBlocks" to locationBlocks, "vpnFilter" to vpnFilter,
                    "blockedDomains" to blockedDomains, "blockedDomainsTotal" to blockedDomainsTotal,
                    "child" to isChildDevice(context), "email" to prefs(context).getString("email", ""),
                    "versionCode" to VERSION_CODE, "versionName" to VERSION_NAME, "android" to androidVersion(),
                ).filterValues { it != null }
            )
            val token = getToken(context)
            offMain { call("status", token, body) }
        }

        /**
         * The Java form of the call above: a set bit i of [mask] leaves argument i (counting the
         * context as 0) at its default (null, false, 0), as Kotlin's default-argument bridge does.
         */
        @JvmStatic
        fun sendStatusReport(
            context: Context, reason: String?, final: Boolean, error: String?, errorDetail: String?,
            runningServices: String?, vpnState: String?, lastDnsResult: String?, callScreening: String?,
            appBlocking: Int, appSilencing: Int, appSchedule: String?, locationBlocks: Int, vpnFilter: String?,
            blockedDomains: String?, blockedDomainsTotal: Int, mask: Int,
        ) {
            fun <T> pick(i: Int, v: T, d: T) = if (mask and (1 shl i) != 0) d else v
            sendStatusReport(
                context, pick(1, reason, null), pick(2, final, false), pick(3, error, null), pick(4, errorDetail, null),
                pick(5, runningServices, null), pick(6, vpnState, null), pick(7, lastDnsResult, null),
                pick(8, callScreening, null), pick(9, appBlocking, 0), pick(10, appSilencing, 0),
                pick(11, appSchedule, null), pick(12, locationBlocks, 0), pick(13, vpnFilter, null),
                pick(14, blockedDomains, null), pick(15, blockedDomainsTotal, 0),
            )
        }

        /** Sends an uncaught exception as a crash report, waiting at most a few seconds. */
        @JvmStatic
        fun reportCrash(context: Context, error: Throwable, thread: String) {
            appendLog(context, "CRASH in $thread: $error")
            val body = mapOf(
                "log" to "CRASH in thread '$thread': " + Log.getStackTraceString(error).ifBlank { error.toString() },
                "versionCode" to VERSION_CODE,
                "versionName" to VERSION_NAME,
                "email" to (prefs(context).getString("email", "") ?: ""),
                "installId" to getInstallId(context),
                "model" to (Build.MODEL ?: ""),
                "android" to androidVersion(),
                "thread" to thread,
            )
            val sender = Thread { call("crash", null, body, timeoutMs = 3000) }
            sender.start()
            try {
                sender.join(6500L)
            } catch (_: InterruptedException) {
            }
        }

        /** Reports a number the call screen judged a scam caller. */
        @JvmStatic
        fun reportPhoneNumber(context: Context, digits: String) {
            val body = device(context)
            body["number"] = digits
            val token = getToken(context)
            offMain { call("spam_report", token, body) }
        }

        /** The newest announcement {id, created_at, kind, title, body}, or null. */
        @JvmStatic
        fun getAnnouncement(context: Context): JSONObject? {
            val body = device(context)
            body["child"] = isChildDevice(context)
            val reply = call("announcement", getToken(context), body) ?: return null
            return if (reply.optBoolean("ok", false)) reply.optJSONObject("announcement") else null
        }

        /** Saves a picture of the activity's window to filesDir/screenshots/<tag>.png once it is laid out. */
        @JvmStatic
        fun scheduleScreenshot(context: Context, tag: String) {
            val activity = context as? Activity ?: return
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val view = activity.window?.decorView ?: return@postDelayed
                    if (view.width <= 0 || view.height <= 0) return@postDelayed
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val dir = File(activity.filesDir, "screenshots").apply { mkdirs() }
                    File(dir, "$tag.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    appendLog(activity, "SHOT: $tag ${view.width}x${view.height}")
                } catch (e: Exception) {
                    appendLog(activity, "SHOT: $tag failed ${e.javaClass.simpleName}")
                }
            }, 1500L)
        }

        // ---------------------------------------------------------------- rules

        /** Sends this phone's rules, apps and usage to the family; a child's phone takes the family rules back. */
        @JvmStatic
        fun sync(context: Context) = offMain { syncNow(context) }

        /** [sync] on its own thread. */
        @JvmStatic
        fun syncInBackground(context: Context) {
            Thread { syncNow(context) }.start()
        }

        private fun syncNow(context: Context) {
            val token = getToken(context) ?: return
            val body = device(context)
            body["child"] = isChildDevice(context)
            body["rules"] = mapOf(
                "blocked_apps" to AppUtils.getBlockedApps(context).toList(),
                "locked_apps" to AppUtils.getLockedApps(context).toList(),
                "custom_sites" to AppUtils.getCustomSites(context).toList(),
                "unblocked_sites" to AppUtils.getUnblockedSites(context).toList(),
                "daily_limits" to AppUtils.getDailyLimits(context),
            )
            val apps = JSONArray()
            val usage = JSONObject()
            try {
                val pm = context.packageManager
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                for (info in pm.queryIntentActivities(launcher, 0)) {
                    val pkg = info.activityInfo?.packageName ?: continue
                    if (pkg == context.packageName) continue
                    apps.put(JSONObject().put("pkg", pkg).put("label", info.loadLabel(pm).toString()))
                    val minutes = UsageTracker.getUsageMinutes(context, pkg)
                    if (minutes > 0) usage.put(pkg, minutes)
                }
            } catch (e: Exception) {
                appendLog(context, "SYNC: app list failed ${e.javaClass.simpleName}")
            }
            body["apps"] = apps
            body["usage"] = usage
            val reply = call("sync", token, body) ?: return
            if (reply.optBoolean("ok", false) && isChildDevice(context)) {
                applyFamilyRules(context, reply.optJSONObject("app_limits"), reply.optJSONObject("site_rules"))
            }
        }

        /**
         * The parent's rules on a child's phone: {pkg:{blocked, limit_min}} (limit -1 = unlimited)
         * and {domain: blocked}. A rule the parent names replaces this phone's own for that app or site.
         */
        private fun applyFamilyRules(context: Context, appLimits: JSONObject?, siteRules: JSONObject?) {
            val blocked = AppUtils.getBlockedApps(context).toMutableSet()
            val limits = AppUtils.getDailyLimits(context).toMutableMap()
            appLimits?.keys()?.forEach { pkg ->
                val rule = appLimits.optJSONObject(pkg) ?: return@forEach
                if (rule.optBoolean("blocked", false)) blocked.add(pkg) else blocked.remove(pkg)
                val min = rule.optInt("limit_min", 0)
                if (min > 0) limits[pkg] = min else if (min < 0) limits.remove(pkg)
            }
            val custom = AppUtils.getCustomSites(context).toMutableSet()
            val unblocked = AppUtils.getUnblockedSites(context).toMutableSet()
            siteRules?.keys()?.forEach { domain ->
                if (siteRules.optBoolean(domain, false)) {
                    custom.add(domain); unblocked.remove(domain)
                } else {
                    unblocked.add(domain); custom.remove(domain)
                }
            }
            prefs(context).edit()
                .putString("blocked_apps", blocked.joinToString(","))
                .putString("daily_limits", limits.entries.joinToString(",") { "${it.key}=${it.value}" })
                .putString("custom_sites", custom.joinToString(","))
                .putString("unblocked_sites", unblocked.joinToString(","))
                .commit()
        }

        /** Sends the web rules (blocked and allowed sites, school hours, bedtime) for the account's browsers. */
        @JvmStatic
        fun pushBrowserRules(context: Context) = offMain {
            val token = getToken(context) ?: return@offMain
            val p = prefs(context)
            val rules = SiteRuleLists(AppUtils.getCustomSites(context).sorted(), AppUtils.getUnblockedSites(context).sorted())
            val body = device(context)
            body["block"] = rules.block
            body["allow"] = rules.allow
            body["schedule"] = mapOf(
                "on" to AppUtils.isScheduleOn(context), "start" to AppUtils.getSchedStart(context),
                "end" to AppUtils.getSchedEnd(context), "days" to p.getString("sched_days", ""),
            )
            body["bedtime"] = mapOf(
                "on" to AppUtils.isBedtimeOn(context), "start" to AppUtils.getBedtimeStart(context),
                "end" to AppUtils.getBedtimeEnd(context),
            )
            call("browser_rules", token, body)
        }

        /** The filter loop has ended and the tunnel is down: the VPN service stops. */
        @JvmStatic
        fun onStopped(service: Service) {
            appendLog(service, "VPN: stopped")
            try {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } catch (_: Exception) {
            }
            service.stopSelf()
        }
    }
}
