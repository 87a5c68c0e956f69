/*
 * Runs one of several background jobs chosen by an integer id. Id 1 brings up a local VPN tunnel
 * and feeds its packets to the service until told to stop, id 20 watches the foreground app and
 * shows a block or lock screen when a rule applies, and id 21 closes the paywall with a success
 * result. Any other id builds a sorted app list for the rules screen and posts it back on the UI
 * thread. The blocker loop shares static state on BlockerService and UsageTracker's pending-usage
 * map with other code, and each branch casts target to the type its id expects.
 */
package app.actions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.renroren.obnovan.BlockerService
import com.renroren.obnovan.MainActivity
import com.renroren.obnovan.OverlayActivity
import com.renroren.obnovan.PaywallActivity
import com.renroren.obnovan.RulesActivity
import com.renroren.obnovan.vpn.AdVpnService
import app.rules.AppUtils
import app.sorting.AppInfoComparator
import app.tasks.MultiTaskRunnable
import app.threads.ServiceThread
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.util.Calendar

/**
 * Runs one of several bundled tasks on [target], picked by [taskId].
 */
class DispatchRunnable(val taskId: Int, val target: Any?) : Runnable {

    /**
     * Each pass either waits a tick or handles the app in front, so all the state it reads is
     * re-fetched on every pass. While the service is disarmed, nothing else happens: no usage is
     * counted, no clock check runs and no rule is checked.
     */
    private fun runBlockerLoop() {
        val service = target as BlockerService
        val usageStatsManager = service.getSystemService("usagestats") as UsageStatsManager
        val intent = Intent(service, OverlayActivity::class.java)
        // One intent is reused for every launch; each block overwrites the same three extras.
        // NEW_TASK is required because the activity is started from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        while (BlockerService.isRunning && !BlockerService.stopRequested) {
            if (!service.armed) {
                BlockerService.waitTick()
                continue
            }
            // The log text calls isProtectionOff a second time, so it shows the value at the
            // moment of logging.
            if (AppUtils.isProtectionOff(service)) {
                ObnoVanApi.instance.appendLog(service, "BLK: stopping — not usable (paywall=" + AppUtils.isProtectionOff(service) + " revoked=" + AppUtils.isAccountRemoved(service) + ")")
                service.stopSelf()
                break
            }
            val app = BlockerService.foregroundApp(usageStatsManager)
            // Only other apps are counted, so time spent on ObnoVan's own screens never counts
            // toward a limit.
            if (app != null && app != service.packageName) {
                // The shared map is its own lock, so other code that flushes or reads it must
                // synchronize on the same object. Each counted pass adds 900 ms. After 34 passes
                // unsavedMs reaches 30600, which is at least 30000, so saveUsage runs.
                val hashMap = UsageTracker.pendingUsage
                synchronized(hashMap) {
                    val pending = hashMap[app] ?: 0L
                    hashMap[app] = pending + 900L
                    UsageTracker.unsavedMs += 900L
                    if (UsageTracker.unsavedMs >= 30000L) {
                        UsageTracker.saveUsage(service)
                    }
                }
            }
            // Only armed passes reach here, so the clock check runs on every twelfth armed pass,
            // not on a fixed wall-clock interval.
            service.tickCount += 1L
            if (service.tickCount % 12 == 0L) {
                val sp = service.getSharedPreferences("obnovan_usage", Context.MODE_PRIVATE)
                val wallNow = System.currentTimeMillis()
                val elapsedNow = SystemClock.elapsedRealtime()
                val lastWall = sp.getLong("clock_last_wall", 0L)
                val lastElapsed = sp.getLong("clock_last_elapsed", 0L)
                // Wall clock moved more than five minutes beyond the elapsed time since the last check
                val jumped = lastWall > 0 && elapsedNow >= lastElapsed &&
                    (wallNow - lastWall) - (elapsedNow - lastElapsed) > (5 * 60 * 1000)
                val ed = sp.edit()
                    .putLong("clock_last_wall", wallNow)
                    .putLong("clock_last_elapsed", elapsedNow)
                // The jump time is stored as elapsed time, which a later clock change cannot
                // shift.
                if (jumped) ed.putLong("clock_jump_at", elapsedNow)
                ed.apply()
                ObnoVanApi.instance.appendLog(service, "USG: clock check jumped=$jumped (wall=$wallNow elapsed=$elapsedNow)")
                if (jumped) {
                    Heartbeat.reportError(service, "CLOCK_JUMP", "The phone's date or time was changed — daily limits will not reset until it is set back")
                }
            }
            if (app != null && app != service.packageName) {
                // An unlock only holds while that same package stays in front; switching to any
                // other app clears it.
                if (app != BlockerService.unlockedPackage) {
                    BlockerService.unlockedPackage = null
                }
                // For 6000 ms after graceStartedAt, no app is blocked.
                if (System.currentTimeMillis() - BlockerService.graceStartedAt < 6000) {
                    BlockerService.waitTick()
                    continue
                }
                if (app == BlockerService.unlockedPackage) {
                    BlockerService.waitTick()
                    continue
                }
                // An expired entry is dropped and the rest are saved back under whitelist_until.
                // The app then falls through to the rule checks in the same pass.
                val whitelistUntil = AppUtils.getWhitelistUntil(service)
                val expiry = whitelistUntil[app]
                if (expiry != null) {
                    if (expiry >= System.currentTimeMillis()) {
                        BlockerService.waitTick()
                        continue
                    }
                    val updated = LinkedHashMap(AppUtils.getWhitelistUntil(service))
                    updated.remove(app)
                    val packed = updated.entries.joinToString(",", transform = RuleFunction(4) as (Any?) -> CharSequence)
                    AppUtils.getPrefs(service).edit().putString("whitelist_until", packed).apply()
                }
                val blocked = AppUtils.getBlockedApps(service).contains(app)
                val locked = AppUtils.getLockedApps(service).contains(app)
                var reason: String? = null
                // The first matching reason wins
                run {
                    // Apps that are only locked can still get the bedtime or limit reason, because
                    // both checks come before lock.
                    if (blocked || locked) {
                        val now = System.currentTimeMillis()
                        if (AppUtils.isBedtimeOn(service)) {
                            val cal = Calendar.getInstance()
                            cal.setTimeInMillis(now)
                            val minOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                            val bedtimeStart = AppUtils.getBedtimeStart(service)
                            val bedtimeEnd = AppUtils.getBedtimeEnd(service)
                            // When start is greater than end, the window wraps past midnight. With
                            // start 1320 and end 420, 23:30 (1410) is inside and 12:00 (720) is
                            // outside. Equal start and end give an empty range, so bedtime never
                            // applies.
                            val inBedtime = if (bedtimeStart <= bedtimeEnd) minOfDay in bedtimeStart until bedtimeEnd else minOfDay >= bedtimeStart || minOfDay < bedtimeEnd
                            if (inBedtime) {
                                reason = "bedtime"
                                return@run
                            }
                        }
                        if (blocked) {
                            // A blocked app that is on the schedule, with the schedule on but
                            // outside its hours, falls through to the daily limit. If the limit is
                            // not reached and the app is not locked, reason stays null and the app
                            // is allowed.
                            if (app !in AppUtils.getScheduledApps(service) || !AppUtils.isScheduleOn(service)) {
                                reason = "always"
                                return@run
                            }
                            if (AppUtils.isInSchedule(service, now)) {
                                reason = "school"
                                return@run
                            }
                        }
                        val daily = AppUtils.getDailyLimit(service, app)
                        // A daily limit of zero or less means no limit.
                        if (daily > 0 && UsageTracker.getUsageMinutes(service, app) >= daily) {
                            reason = "limit"
                        } else if (locked) {
                            reason = "lock"
                        }
                    }
                }
                if (reason != null) {
                    // Only the lock reason opens the overlay in lock mode; bedtime, always, school
                    // and limit all use block mode.
                    val isLock = reason == "lock"
                    intent.putExtra("pkg", app)
                    intent.putExtra("mode", if (isLock) "lock" else "block")
                    intent.putExtra("reason", reason)
                    val logger = ObnoVanApi.instance
                    val blIntent = "BLK: " + app + " reason=" + reason
                    logger.appendLog(service, blIntent + " used=" + UsageTracker.getUsageMinutes(service, app) + "m limit=" + AppUtils.getDailyLimit(service, app) + "m")
                    // Without the overlay grant, startActivity is never attempted for this pass.
                    if (Settings.canDrawOverlays(service)) {
                        logger.appendLog(service, "BLK: overlay granted, launching")
                        try {
                            service.startActivity(intent)
                            logger.appendLog(service, "BLK: startActivity() returned OK")
                        } catch (th: Throwable) {
                            ObnoVanApi.instance.appendLog(service, "BLK: launch FAILED $th")
                            Heartbeat.reportError(service, "OVERLAY_LAUNCH", th.javaClass.simpleName + ": " + th.message)
                        }
                    } else {
                        logger.appendLog(service, "BLK: overlay NOT granted — cannot show block screen")
                        Heartbeat.reportError(service, "OVERLAY_DENIED", "Overlay permission missing — the block screen cannot show")
                        val nowMillis = System.currentTimeMillis()
                        // The error is reported on every pass, but the owner notification is
                        // limited to one per 1,800,000 ms (30 minutes). The timestamp is set
                        // before posting, so a failed post also waits 30 minutes before the next
                        // try.
                        if (nowMillis - service.lastOverlayAlertAt >= 1800000L) {
                            service.lastOverlayAlertAt = nowMillis
                            try {
                                val notificationManager = service.getSystemService("notification") as NotificationManager
                                // Importance 4 is NotificationManager.IMPORTANCE_HIGH. Creating a
                                // channel that already exists does not make a second one, so this
                                // is repeated on every alert.
                                val channel = NotificationChannel("obnovan-alerts", "ObnoVan problems", 4)
                                channel.setShowBadge(true)
                                notificationManager.createNotificationChannel(channel)
                                // Request code 41 and notification id 41 are shared with notify
                                // below. Repeat alerts replace the earlier one instead of
                                // stacking.
                                val openIntent = PendingIntent.getActivity(service, 41, Intent(service, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                val notification = Notification.Builder(service, "obnovan-alerts")
                                    .setContentTitle("ObnoVan can't block anything")
                                    .setContentText("Tap to turn on \"Display over other apps\"")
                                    .setStyle(Notification.BigTextStyle().bigText("The app lock and the block screen cannot appear because \"Display over other apps\" is off for ObnoVan. Your rules are all saved. Tap here, then tap Fix it."))
                                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                                    .setAutoCancel(true)
                                    .setContentIntent(openIntent)
                                    .build()
                                notificationManager.notify(41, notification)
                                logger.appendLog(service, "BLK: told the owner the overlay grant is missing")
                            } catch (e2: Throwable) {
                                logger.appendLog(service, "BLK: could not post the alert: $e2")
                            }
                        }
                    }
                    // Lock screens are not counted. Days are whole UTC days since the epoch:
                    // 1,700,000,000,000 ms divided by 86,400,000 gives day 19675. Only the first
                    // 30 entries after sorting with EntryComparator(0) are stored.
                    if (!isLock) {
                        val day = System.currentTimeMillis() / 86400000
                        val historyMap = LinkedHashMap(AppUtils.getBlockHistory(service))
                        historyMap[day] = (historyMap[day] ?: 0) + 1
                        val keep = historyMap.toList().sortedWith(EntryComparator(0)).take(30)
                        // resetDailyStats runs before blocked_today is read, so the increment
                        // applies to whatever value it leaves.
                        AppUtils.resetDailyStats(service)
                        AppUtils.getPrefs(service).edit()
                            .putInt("blocked_today", AppUtils.getPrefs(service).getInt("blocked_today", 0) + 1)
                            .putString("block_history", keep.joinToString(",", transform = RuleFunction(3) as (Any?) -> CharSequence))
                            .apply()
                    }
                    // Disarming stops all further checks in this loop until armed is set true
                    // again elsewhere. This prevents the overlay from being relaunched on every
                    // tick while it is showing.
                    service.armed = false
                    ServiceThread(1, service).start()
                }
                BlockerService.waitTick()
            } else {
                BlockerService.waitTick()
            }
        }
    }

    /**
     * Dispatches on taskId. Ids 1, 20 and 21 each expect a specific target type, and every other
     * id treats target as a RulesActivity, so a mismatched pair fails at the cast.
     */
    override fun run() {
        when (taskId) {
            1 -> {
                val vpn = target as AdVpnService
                val logger = ObnoVanApi.instance
                try {
                    // VpnService.protect sends this socket's traffic outside the tunnel. Upstream
                    // DNS queries therefore cannot loop back into the filter.
                    val protectedSocket = DatagramSocket()
                    vpn.protect(protectedSocket)
                    vpn.upstreamSocket = protectedSocket
                    logger.appendLog(vpn, "upstream socket protected")
                    val builder = vpn.Builder()
                    builder.setSession("ObnoVan filter")
                    builder.addAddress("10.66.66.1", 32)
                    builder.addRoute("10.66.66.2", 32)
                    builder.addDnsServer("10.66.66.2")
                    builder.setMtu(1500)
                    val cm = vpn.getSystemService("connectivity") as ConnectivityManager
                    val defaultNet = vpn.pickUnderlyingNetwork(cm)
                    // With no physical network found, passing null lets the system follow its
                    // default network.
                    if (defaultNet != null) {
                        builder.setUnderlyingNetworks(arrayOf<Network>(defaultNet))
                        logger.appendLog(vpn, "underlying network bound at start")
                    } else {
                        builder.setUnderlyingNetworks(null)
                        logger.appendLog(vpn, "no physical network yet — underlying = system default")
                    }
                    logger.appendLog(vpn, "calling establish()")
                    // establish() returns null when VPN permission is not granted or is revoked.
                    // The status message also checks whether another VPN is the active network.
                    val parcelFileDescriptor = builder.establish()
                    if (parcelFileDescriptor == null) {
                        AdVpnService.statusText = if (vpn.isActiveNetworkVpn()) "Another VPN is on — stop it first" else "VPN permission missing — tap the filter switch to allow it"
                        logger.appendLog(vpn, "establish() null: ${AdVpnService.statusText}")
                        Log.e("ObnoVanVpn", "establish() null: ${AdVpnService.statusText}")
                        Heartbeat.reportError(vpn, "TUN_UP", AdVpnService.statusText)
                        vpn.stopSelf()
                    } else {
                        // A successful start clears any earlier status text and the Heartbeat
                        // error fields.
                        AdVpnService.statusText = null
                        Heartbeat.errorCode = null
                        Heartbeat.errorDetail = null
                        vpn.tunInterface = parcelFileDescriptor
                        vpn.tunInput = FileInputStream(parcelFileDescriptor.fileDescriptor)
                        vpn.tunOutput = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                        logger.appendLog(vpn, "TUN UP — reading packets")
                        Log.i("ObnoVanVpn", "TUN up, filtering DNS on 10.66.66.2")
                        vpn.registerNetworkTracking(cm)
                        // The buffer is reused for every read, so each packet is copied into an
                        // exactly sized array before handlePacket gets it. With an MTU of 1500,
                        // 4096 bytes holds a full packet.
                        val packetBuffer = ByteArray(4096)
                        while (vpn.started) {
                            if (AdVpnService.stopRequested) break
                            if (AppUtils.isProtectionOff(vpn)) {
                                logger.appendLog(vpn, "trial over, not owned — stopping")
                                Log.i("ObnoVanVpn", "trial over, not owned — stopping")
                                break
                            }
                            // A missing input stream is treated like end of stream and ends the
                            // loop.
                            val size = vpn.tunInput?.read(packetBuffer) ?: -1
                            if (size < 0) {
                                logger.appendLog(vpn, "tun read returned $size — tunnel closed")
                                break
                            } else if (size == 0) {
                                // A zero-length read is not an end of stream; the loop sleeps 40
                                // ms to avoid spinning.
                                Thread.sleep(40L)
                            } else {
                                val packetCopy = ByteArray(size)
                                System.arraycopy(packetBuffer, 0, packetCopy, 0, size)
                                vpn.handlePacket(packetCopy)
                            }
                        }
                    }
                } catch (e2: Exception) {
                    // Only Exception is caught here. Errors still pass through the finally block
                    // below.
                    logger.appendLog(vpn, "LOOP DIED: " + e2.javaClass.simpleName + ": " + e2.message)
                    AdVpnService.statusText = "Filter crash: " + e2.message
                    Heartbeat.reportError(vpn, "FILTER_CRASH", e2.javaClass.simpleName + ": " + e2.message)
                    Log.e("ObnoVanVpn", "filter loop died", e2)
                } finally {
                    // Teardown runs on every exit path: a failed establish, a stop request,
                    // protection turning off, a closed tunnel or an exception.
                    logger.appendLog(vpn, "teardown")
                    vpn.stopVpn()
                    logger.appendLog(vpn, "teardown done — service stopping")
                    ObnoVanApi.onStopped(vpn)
                }
            }
            20 -> runBlockerLoop()
            21 -> {
                val paywallActivity = target as PaywallActivity
                Toast.makeText(paywallActivity, "Thanks! ObnoVan is yours forever.", Toast.LENGTH_SHORT).show()
                // -1 is Activity.RESULT_OK.
                paywallActivity.setResult(-1)
                paywallActivity.finish()
            }
            else -> {
                val rulesActivity = target as RulesActivity
                val packageManager = rulesActivity.getPackageManager()
                // 128 is PackageManager.GET_META_DATA.
                val installedPackages = packageManager.getInstalledApplications(128)
                val userApps = ArrayList<ApplicationInfo>()
                for (app in installedPackages) {
                    // ObnoVan's own package is left out of the list.
                    if (app.packageName != rulesActivity.getPackageName()) {
                        userApps.add(app)
                    }
                }
                val savedRules = AppUtils.getBlockedApps(rulesActivity)
                val lockedApps = AppUtils.getLockedApps(rulesActivity)
                val relevantApps = ArrayList<ApplicationInfo>()
                for (app in userApps) {
                    // Apps that already have a block or lock rule stay in the list even without a
                    // launcher entry, so their rules remain visible and editable.
                    if (app.packageName in savedRules || app.packageName in lockedApps || packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                        relevantApps.add(app)
                    }
                }
                val sortedApps = relevantApps.sortedWith(AppInfoComparator(1, packageManager))
                // Listing and sorting run on this thread; only the finished list is passed to the
                // UI thread through MultiTaskRunnable.
                rulesActivity.runOnUiThread(MultiTaskRunnable(rulesActivity, 18, sortedApps))
            }
        }
    }
}
