package app.actions

import Z2.G
import Z2.P_2
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.BarcodeView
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

    private fun loadEmojiMetadata() {
        // Both outcomes end in config.b(): success hands the repo to config.h, and any failure,
        // including a non-zero result.e, goes to config.h.H.
        val config = target as androidx.emoji2.text.p_2
        synchronized(config.d) {
            // With no config.h there is nothing to notify, so the fetch is skipped.
            if (config.h == null) {
                return
            }
        }
        try {
            val result = config.c()
            if (result.e == 2) {
                synchronized(config.d) {
                }
            }
            // Any non-zero status becomes an exception, so the catch below reports it through
            // config.h.H rather than building from a failed fetch.
            if (result.e != 0) {
                throw RuntimeException("fetchFonts result is not OK. (${result.e})")
            }
            val metadataRepo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = config.a_3
                val fontInfoArray = arrayOf(result)
                val typeface = C.h.a.k(context, fontInfoArray, 0)
                val byteBuffer = B0.f_2.x(config.a_3, result.a)
                // A null typeface or buffer also goes to the failure path instead of building an
                // empty repo.
                if (byteBuffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                // Nested trace sections are closed in finally blocks so begin and end stay paired
                // even when creation throws.
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    B0.i_2(typeface, B0.f_2.D(byteBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(config.d) {
                val emojiCompat = config.h
                emojiCompat?.I(metadataRepo)
            }
            config.b()
        } catch (e2: Throwable) {
            synchronized(config.d) {
                val emojiCompat = config.h
                emojiCompat?.H(e2)
            }
            config.b()
        }
    }

    private fun runBlockerLoop() {
        val service = target as BlockerService
        val usageStatsManager = service.getSystemService("usagestats") as UsageStatsManager
        val intent = Intent(service, OverlayActivity::class.java)
        // One intent is reused for every block, so its extras are overwritten on each launch.
        intent.setFlags(276889600)
        while (BlockerService.isRunning && !BlockerService.stopRequested) {
            // While disarmed the loop only waits, so a block screen that has just launched is not
            // launched again on every pass.
            if (!service.armed) {
                BlockerService.waitTick()
                continue
            }
            // Once paywalled the service stops itself and the loop ends; it does not keep polling.
            if (AppUtils.isPaywalled(service)) {
                ObnoVanApi.instance.log(service, "BLK: stopping — not usable (paywall=" + AppUtils.isPaywalled(service) + " revoked=" + AppUtils.isRevoked(service) + ")")
                service.stopSelf()
                break
            }
            val app = BlockerService.foregroundApp(usageStatsManager)
            // Only other apps are counted, so time spent on ObnoVan's own screens never counts
            // toward a limit.
            if (app != null && app != service.packageName) {
                val hashMap = UsageTracker.pendingUsage
                // Each pass credits 900 ms to the foreground app. Saving waits until 30000 ms is
                // unsaved, which is the 34th pass, since 33 × 900 = 29700.
                synchronized(hashMap) {
                    val pending = hashMap[app] ?: 0L
                    hashMap[app] = pending + 900L
                    UsageTracker.unsavedMs += 900L
                    if (UsageTracker.unsavedMs >= 30000L) {
                        UsageTracker.saveUsage(service)
                    }
                }
            }
            service.tickCount += 1L
            // The clock check runs on every 12th pass only.
            if (service.tickCount % 12 == 0L) {
                val sp = service.getSharedPreferences("obnovan_usage", 0)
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
                // The time of the jump is stored on the elapsed clock because the wall clock is
                // the one that can no longer be relied on.
                if (jumped) ed.putLong("clock_jump_at", elapsedNow)
                ed.apply()
                ObnoVanApi.instance.log(service, "USG: clock check jumped=$jumped (wall=$wallNow elapsed=$elapsedNow)")
                if (jumped) {
                    Heartbeat.report(service, "CLOCK_JUMP", "The phone's date or time was changed — daily limits will not reset until it is set back")
                }
            }
            if (app != null && app != service.packageName) {
                // An allowance lasts only while that app stays in front; switching to any other
                // app clears it.
                if (app != BlockerService.allowedApp) {
                    BlockerService.allowedApp = null
                }
                // No app is blocked for 6000 ms after graceStartedAt.
                if (System.currentTimeMillis() - BlockerService.graceStartedAt < 6000) {
                    BlockerService.waitTick()
                    continue
                }
                if (app == BlockerService.allowedApp) {
                    BlockerService.waitTick()
                    continue
                }
                val whitelistUntil = AppUtils.getWhitelistUntil(service)
                val expiry = whitelistUntil[app]
                // An expired whitelist entry is removed and the rest are saved again as one
                // comma-joined string, so the entry is not checked on later passes.
                if (expiry != null) {
                    if (expiry >= System.currentTimeMillis()) {
                        BlockerService.waitTick()
                        continue
                    }
                    val updated = LinkedHashMap(AppUtils.getWhitelistUntil(service))
                    updated.remove(app)
                    val packed = updated.entries.joinToString(",", transform = EntryFormatter(4))
                    AppUtils.prefs(service).edit().putString("whitelist_until", packed).apply()
                }
                val blocked = AppUtils.getBlockedApps(service).contains(app)
                val locked = AppUtils.getLockedApps(service).contains(app)
                var reason: String? = null
                // The first matching reason wins
                run {
                    if (blocked || locked) {
                        val now = System.currentTimeMillis()
                        // Bedtime applies to blocked and locked apps alike.
                        if (AppUtils.isBedtimeEnabled(service)) {
                            val cal = Calendar.getInstance()
                            cal.setTimeInMillis(now)
                            val minOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                            val bedtimeStart = AppUtils.getBedtimeStart(service)
                            val bedtimeEnd = AppUtils.getBedtimeEnd(service)
                            // When the start is after the end the window crosses midnight. With
                            // start 1320 (22:00) and end 420 (07:00), minute 30 is inside, and so
                            // is minute 1320; minute 420 is not, because the end is exclusive.
                            val inBedtime = if (bedtimeStart <= bedtimeEnd) minOfDay in bedtimeStart until bedtimeEnd else minOfDay >= bedtimeStart || minOfDay < bedtimeEnd
                            if (inBedtime) {
                                reason = "bedtime"
                                return@run
                            }
                        }
                        if (blocked) {
                            if (app !in AppUtils.getScheduledApps(service)) {
                                reason = "always"
                                return@run
                            }
                            if (AppUtils.isSchoolTime(service, now)) {
                                reason = "school"
                                return@run
                            }
                        }
                        // A limit of 0 or less means no limit. A locked app over its limit is
                        // blocked as "limit" instead of opening in lock mode.
                        val daily = AppUtils.getDailyLimit(service, app)
                        if (daily > 0 && UsageTracker.getUsageMinutes(service, app) >= daily) {
                            reason = "limit"
                        } else if (locked) {
                            reason = "lock"
                        }
                    }
                }
                if (reason != null) {
                    // Only "lock" opens in lock mode; every other reason opens in block mode.
                    val isLock = reason == "lock"
                    intent.putExtra("pkg", app)
                    intent.putExtra("mode", if (isLock) "lock" else "block")
                    intent.putExtra("reason", reason)
                    val logger = ObnoVanApi.instance
                    val blIntent = "BLK: " + app + " reason=" + reason
                    logger.log(service, blIntent + " used=" + UsageTracker.getUsageMinutes(service, app) + "m limit=" + AppUtils.getDailyLimit(service, app) + "m")
                    // Without overlay permission the block screen cannot show, so the failure is
                    // reported instead of launching.
                    if (Settings.canDrawOverlays(service)) {
                        logger.log(service, "BLK: overlay granted, launching")
                        try {
                            service.startActivity(intent)
                            logger.log(service, "BLK: startActivity() returned OK")
                        } catch (th: Throwable) {
                            ObnoVanApi.instance.log(service, "BLK: launch FAILED $th")
                            Heartbeat.report(service, "OVERLAY_LAUNCH", th.javaClass.simpleName + ": " + th.message)
                        }
                    } else {
                        logger.log(service, "BLK: overlay NOT granted — cannot show block screen")
                        // This report is sent on every blocked pass; only the notification below
                        // is throttled.
                        Heartbeat.report(service, "OVERLAY_DENIED", "Overlay permission missing — the block screen cannot show")
                        val nowMillis = System.currentTimeMillis()
                        // The notification is posted at most once every 1800000 ms, which is 30
                        // minutes.
                        if (nowMillis - service.lastOverlayAlertAt >= 1800000L) {
                            service.lastOverlayAlertAt = nowMillis
                            try {
                                val notificationManager = service.getSystemService("notification") as NotificationManager
                                val channel = NotificationChannel("obnovan-alerts", "ObnoVan problems", 4)
                                channel.setShowBadge(true)
                                notificationManager.createNotificationChannel(channel)
                                val openIntent = PendingIntent.getActivity(service, 41, Intent(service, MainActivity::class.java).addFlags(268435456), 201326592)
                                val notification = Notification.Builder(service, "obnovan-alerts")
                                    .setContentTitle("ObnoVan can't block anything")
                                    .setContentText("Tap to turn on \"Display over other apps\"")
                                    .setStyle(Notification.BigTextStyle().bigText("The app lock and the block screen cannot appear because \"Display over other apps\" is off for ObnoVan. Your rules are all saved. Tap here, then tap Fix it."))
                                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                                    .setAutoCancel(true)
                                    .setContentIntent(openIntent)
                                    .build()
                                // Using the same id 41 each time replaces an earlier alert instead
                                // of stacking new ones.
                                notificationManager.notify(41, notification)
                                logger.log(service, "BLK: told the owner the overlay grant is missing")
                            } catch (e2: Throwable) {
                                logger.log(service, "BLK: could not post the alert: $e2")
                            }
                        }
                    }
                    // Lock-mode opens are not counted in blocked_today or in the history.
                    if (!isLock) {
                        // Dividing epoch milliseconds by 86400000 gives a UTC day number, so one
                        // day's count is stored under one key.
                        val day = System.currentTimeMillis() / 86400000
                        val historyMap = LinkedHashMap(AppUtils.getBlockHistory(service))
                        historyMap[day] = (historyMap[day] ?: 0) + 1
                        val keep = E2.f_2.b0(30, historyMap.toList().sortedWith(EntryComparator(0)))
                        AppUtils.prefs(service).edit()
                            .putInt("blocked_today", AppUtils.prefs(service).getInt("blocked_today", 0) + 1)
                            .putString("block_history", keep.joinToString(",", transform = EntryFormatter(3)))
                            .apply()
                    }
                    // Disarming stops any further action until the service is armed again.
                    service.armed = false
                    ServiceThread(1, service).start()
                }
                BlockerService.waitTick()
            } else {
                BlockerService.waitTick()
            }
        }
    }

    override fun run() {
        when (taskId) {
            0 -> (target as ScheduledTask).perform()
            1 -> {
                val vpn = target as AdVpnService
                val logger = ObnoVanApi.instance
                try {
                    val protectedSocket = DatagramSocket()
                    // The upstream socket is protected before the tunnel exists, so its traffic
                    // goes out on the real network rather than back into the tunnel.
                    vpn.protect(protectedSocket)
                    vpn.upstreamSocket = protectedSocket
                    logger.log(vpn, "upstream socket protected")
                    val builder = vpn.Builder()
                    builder.setSession("ObnoVan filter")
                    builder.addAddress("10.66.66.1", 32)
                    builder.addRoute("10.66.66.2", 32)
                    builder.addDnsServer("10.66.66.2")
                    builder.setMtu(1500)
                    val cm = vpn.getSystemService("connectivity") as ConnectivityManager
                    val defaultNet = vpn.findUnderlyingNetwork(cm)
                    if (defaultNet != null) {
                        builder.setUnderlyingNetworks(arrayOf<Network>(defaultNet))
                        logger.log(vpn, "underlying network bound at start")
                    } else {
                        builder.setUnderlyingNetworks(null)
                        logger.log(vpn, "no physical network yet — underlying = system default")
                    }
                    logger.log(vpn, "calling establish()")
                    // establish() returns null when the tunnel can't be started; the message shown
                    // depends on whether another VPN is active.
                    val parcelFileDescriptor = builder.establish()
                    if (parcelFileDescriptor == null) {
                        AdVpnService.lastError = if (vpn.isOtherVpnActive()) "Another VPN is on — stop it first" else "VPN permission missing — tap the filter switch to allow it"
                        logger.log(vpn, "establish() null: ${AdVpnService.lastError}")
                        Log.e("ObnoVanVpn", "establish() null: ${AdVpnService.lastError}")
                        Heartbeat.report(vpn, "TUN_UP", AdVpnService.lastError)
                        // After stopSelf the finally block still runs teardown.
                        vpn.stopSelf()
                    } else {
                        // A successful start clears the last error and the last heartbeat code.
                        AdVpnService.lastError = null
                        Heartbeat.lastCode = null
                        Heartbeat.lastDetail = null
                        vpn.tunDescriptor = parcelFileDescriptor
                        vpn.tunInput = FileInputStream(parcelFileDescriptor.fileDescriptor)
                        vpn.tunOutput = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                        logger.log(vpn, "TUN UP — reading packets")
                        Log.i("ObnoVanVpn", "TUN up, filtering DNS on 10.66.66.2")
                        vpn.watchNetworks(cm)
                        val packetBuffer = ByteArray(4096)
                        while (vpn.running) {
                            // A stop request, the paywall and a closed tunnel each end the loop,
                            // and in every case teardown runs in finally.
                            if (AdVpnService.stopRequested) break
                            if (AppUtils.isPaywalled(vpn)) {
                                logger.log(vpn, "trial over, not owned — stopping")
                                Log.i("ObnoVanVpn", "trial over, not owned — stopping")
                                break
                            }
                            val size = vpn.tunInput?.read(packetBuffer) ?: -1
                            if (size < 0) {
                                logger.log(vpn, "tun read returned $size — tunnel closed")
                                break
                            } else if (size == 0) {
                                // On a zero-length read the loop waits 40 ms before reading again.
                                Thread.sleep(40L)
                            } else {
                                // The read buffer is reused on the next read, so each packet is
                                // copied before it is handed on.
                                val packetCopy = ByteArray(size)
                                System.arraycopy(packetBuffer, 0, packetCopy, 0, size)
                                vpn.handlePacket(packetCopy)
                            }
                        }
                    }
                } catch (e2: Exception) {
                    logger.log(vpn, "LOOP DIED: " + e2.javaClass.simpleName + ": " + e2.message)
                    AdVpnService.lastError = "Filter crash: " + e2.message
                    Heartbeat.report(vpn, "FILTER_CRASH", e2.javaClass.simpleName + ": " + e2.message)
                    Log.e("ObnoVanVpn", "filter loop died", e2)
                } finally {
                    logger.log(vpn, "teardown")
                    vpn.teardown()
                    logger.log(vpn, "teardown done — service stopping")
                    ObnoVanApi.onStopped(vpn)
                }
            }
            2 -> {
                val task = target as ConstraintTrackingWorker
                if (task.j.c !is D0.a_2) {
                    val className = task.d.b.a["androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME"] as? String
                    val log = s0.q_2.d()
                    // A missing or empty class name and a delegate that can't be created both end
                    // with the same result, s0.l_2.
                    if (className != null && className.isNotEmpty()) {
                        task.k = app.work.B_2.a(task.c, className, task.g_2)
                        if (task.k == null) {
                            log.a(F0.a_2.a, "No worker to delegate to.")
                            task.j.j(s0.l_2())
                        } else {
                            val workManager = t0.p_2.O(task.c)
                            val workSpec = workManager.d.t().i(task.d.a.toString())
                            if (workSpec == null) {
                                task.j.j(s0.l_2())
                            } else {
                                val workConstraintsTracker = G0.l_2(workManager.k)
                                val job = x0.i_2.a(workConstraintsTracker, workSpec, workManager.e.d as G, task)
                                // The job is registered before constraints are checked, so it is
                                // already attached whatever path the code takes next.
                                task.j.a(DispatchRunnable(3, job), C0.q_2(0))
                                if (workConstraintsTracker.a(workSpec)) {
                                    log.a(F0.a_2.a, "Constraints met for delegate $className")
                                    try {
                                        val startWork = task.k!!.d()
                                        startWork.a(MultiTaskRunnable(task, 2, startWork), task.d.c)
                                    } catch (th: Throwable) {
                                        val tag = F0.a_2.a
                                        val message = A.c_2.n("Delegated worker ", className, " threw exception in startWork.")
                                        if (log.a <= 3) {
                                            Log.d(tag, message, th)
                                        }
                                        synchronized(task.h) {
                                            // When startWork throws, the task is retried only if
                                            // task.i is set; otherwise it finishes with s0.l_2.
                                            if (task.i) {
                                                log.a(tag, "Constraints were unmet, Retrying.")
                                                task.j.j(s0.m_2())
                                            } else {
                                                task.j.j(s0.l_2())
                                            }
                                        }
                                    }
                                } else {
                                    log.a(F0.a_2.a, "Constraints not met for delegate $className. Requesting retry.")
                                    // Unmet constraints lead to a retry rather than a final
                                    // result.
                                    task.j.j(s0.m_2())
                                }
                            }
                        }
                    } else {
                        log.b(F0.a_2.a, "No worker to delegate to.")
                        task.j.j(s0.l_2())
                    }
                }
            }
            3 -> (target as P_2).b(null)
            4 -> {
                val view = target as View
                A.b_2.b(view.context, InputMethodManager::class.java).showSoftInput(view, 1)
            }
            5 -> {
                val stateTracker = target as M1.e_2
                stateTracker.b = false
                val sideSheetBehavior = stateTracker.e as SideSheetBehavior
                val viewDragHelper = sideSheetBehavior.i
                if (viewDragHelper != null && viewDragHelper.f()) {
                    stateTracker.b(stateTracker.c)
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.r(stateTracker.c)
                }
            }
            6 -> (target as P1.e_2).t(true)
            7 -> {
                val listener = target as P1.k_2
                val isShowing = listener.h.isPopupShowing
                listener.t(isShowing)
                listener.m = isShowing
            }
            8 -> (target as TextInputLayout).f.requestLayout()
            9 -> {
                val host = target as R0.l_2
                (host.d as S0.i_2).l(QueuedTask(10, host))
            }
            10 -> {
                val fullyDrawnReporter = target as androidx.activity.k_2
                val runnable = fullyDrawnReporter.d
                if (runnable != null) {
                    runnable.run()
                    // The reporter's runnable is cleared after it runs, so it runs at most once.
                    fullyDrawnReporter.d = null
                }
            }
            11 -> androidx.activity.p_2.b(target as androidx.activity.p_2)
            12 -> loadEmojiMetadata()
            13 -> {
                val lifecycleController = target as androidx.lifecycle.C_2
                val registry = lifecycleController.h
                // ON_PAUSE is sent before ON_STOP. Stop is sent only once the pause has happened
                // and c is 0.
                if (lifecycleController.d == 0) {
                    lifecycleController.e = true
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE)
                }
                if (lifecycleController.c == 0 && lifecycleController.e) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP)
                    lifecycleController.f = true
                }
            }
            14 -> (target as com.google.android.material.timepicker.e_2).m()
            15 -> {
                val coroutineWorker = target as CoroutineWorker
                if (coroutineWorker.h.c is D0.a_2) {
                    coroutineWorker.g_2.b(null)
                }
            }
            16 -> x2.f_2.a((target as k1.b_2).d_2 as BarcodeView)
            17 -> (target as CarouselLayoutManager).n0()
            18 -> {
                val manager = (target as y2.a_2).a
                manager.b = false
                manager.a()
            }
            19 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val handler = z.d.g
                    val performStopMethod = z.d.f
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 a plain recreate is used. Older versions first try the
                    // reflective path below.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        if (((sdk != 26 && sdk != 27) || performStopMethod != null) && (z.d.e != null || z.d.d != null)) {
                            try {
                                val token = z.d.c.get(activity)
                                if (token != null) {
                                    val activityThread = z.d.b.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = z.c_2(activity)
                                        // The callbacks are registered before the stop or
                                        // recreate, and their removal is posted in finally, so
                                        // they are removed even if invoke throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        handler.post(A0.b_2(callbacks, token, 23, false))
                                        try {
                                            if (sdk == 26 || sdk == 27) {
                                                performStopMethod.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(A0.b_2(application, callbacks, 24, false))
                                        }
                                        // This return skips the plain recreate that would
                                        // otherwise follow the reflective path.
                                        return
                                    }
                                }
                            } catch (th: Throwable) {
                                // falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            20 -> runBlockerLoop()
            21 -> {
                val paywallActivity = target as PaywallActivity
                Toast.makeText(paywallActivity, "Thanks! ObnoVan is yours forever.", 0).show()
                // -1 is RESULT_OK, so the caller sees the purchase as done.
                paywallActivity.setResult(-1)
                paywallActivity.finish()
            }
            else -> {
                val rulesActivity = target as RulesActivity
                val packageManager = rulesActivity.getPackageManager()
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
                    // Apps that already have a block or lock rule stay listed even without a
                    // launch intent, so their rules can still be edited.
                    if (app.packageName in savedRules || app.packageName in lockedApps || packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                        relevantApps.add(app)
                    }
                }
                val sortedApps = relevantApps.sortedWith(AppInfoComparator(1, packageManager))
                // Listing and sorting run off the UI thread; only the sorted result is posted to
                // it.
                rulesActivity.runOnUiThread(MultiTaskRunnable(rulesActivity, 18, sortedApps))
            }
        }
    }
}
