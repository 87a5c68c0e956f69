/*
 * Runs as a WorkManager job on the IO dispatcher and does two independent steps in order. First
 * the pairing job runs, and a true result posts a "family link" notification. Then an announcement
 * is fetched, and it is notified only when its id is newer than the one recorded in the "obnovan"
 * shared preferences. The announcement step swallows every exception, so the worker reports
 * success whether or not either notification was posted. Each notification channel is created
 * right before its post, which Android 8+ requires, and creating an existing channel again does
 * not reset the user's settings for it.
 */
package com.renroren.obnovan.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.actions.ObnoVanApi
import app.actions.PairWorkerJob
import com.renroren.obnovan.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that posts the "family link" notification and surfaces
 * any brand-new ObnoVan announcement as a notification.
 */
class PairWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    /**
     * The announcement check runs even when pairing returns false. The result is always success,
     * so WorkManager never retries a run because of either step.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        if (PairWorkerJob(context).run()) {
            showPairingNotification(context)
        }
        showAnnouncement(context)
        Result.success()
    }

    private fun showPairingNotification(context: Context) {
        // The literal id "pairing" must stay equal to CHANNEL_PAIRING, which the builder below
        // posts to; otherwise the notification would target a channel that was never created.
        val chan = NotificationChannel(
            "pairing", "Family link",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(chan)

        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 keeps this PendingIntent distinct from the announcement one (request code
        // 1), so FLAG_UPDATE_CURRENT on one never overwrites the other; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12+.
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_PAIRING)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ObnoVan")
            .setContentText("Connected to your family — tap to finish setup.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Your parent added this phone to the family. It's connected — tap to finish setup."))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The fixed id means a repeated pairing result replaces the existing notification instead
        // of stacking a second one.
        nm.notify(NOTIFY_PAIR, notif)
    }

    private fun showAnnouncement(context: Context) {
        try {
            // A null response, or a missing or non-positive id, ends the step without touching the
            // stored marker.
            val ann = ObnoVanApi.getAnnouncement(context) ?: return
            val id = ann.optInt("id", 0)
            if (id <= 0) return
        val prefs = context.getSharedPreferences("obnovan", Context.MODE_PRIVATE)
        // "ann_notified_id" is a high-water mark: only an id strictly greater than it counts as
        // new, so an announcement with a lower id than one already recorded is never shown.
        val lastId = prefs.getInt("ann_notified_id", 0)

        if (id <= lastId) return  // already shown, nothing new

        // Old-announcement guard: if this is the FIRST announcement the app has
        // ever seen (lastId == 0) and it was created more than 3 days ago (or its
        // creation time can't be read), just record it as seen without notifying.
        if (lastId == 0) {
            // A numeric created_at is read as Unix seconds and scaled to milliseconds, and a
            // string is parsed as UTC. Any other type, a null parse or a thrown exception yields
            // 0, which makes the age enormous and so counts as stale.
            val createdMs = try {
                val raw = ann.opt("created_at")
                when (raw) {
                    is Number -> raw.toLong() * 1000L
                    is String -> {
                        val sdf = java.text.SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", java.util.Locale.US
                        ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                        sdf.parse(raw.trim())?.time ?: 0L
                    }
                    else -> 0L
                }
            } catch (_: Throwable) { 0L }
            val ageMs = System.currentTimeMillis() - createdMs
            val threeDaysMs = 3L * 24L * 60L * 60L * 1000L
            // Example: an announcement created 2 days ago has an age of 172,800,000 ms, below the
            // 259,200,000 ms limit, so it is notified; one from 4 days ago (345,600,000 ms) is
            // only recorded.
            if (ageMs > threeDaysMs) {
                prefs.edit().putInt("ann_notified_id", id).apply()
                return  // stale: record-only, no notification
            }
        }
        // The marker is written before the notification is built, so if posting fails into the
        // catch below, the same announcement is not attempted again on the next run.
        prefs.edit().putInt("ann_notified_id", id).apply()

        val chan = NotificationChannel(
            "announcements", "Announcements",
            NotificationManager.IMPORTANCE_HIGH
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(chan)

        val intent = Intent(context, MainActivity::class.java)
        val pi = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The content text falls back to "Tap to read." when the body is blank, while the expanded
        // big text uses the body as given and falls back only when the key is absent.
        val notif = NotificationCompat.Builder(context, CHANNEL_ANNOUNCEMENTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(ann.optString("title", "ObnoVan news"))
            .setContentText(ann.optString("body", "").ifBlank { "Tap to read." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(ann.optString("body", "Tap to read.")))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        nm.notify(NOTIFY_ANNOUNCEMENT, notif)
        ObnoVanApi.appendLog(context, "PAIR: pushed announcement #$id as a notification")
        } catch (_: Throwable) {
            // Notification/API failure must never throw out of the worker.
        }
    }

    /**
     * The two notification ids differ, so a pairing notification and an announcement notification
     * can be shown at the same time.
     */
    companion object {
        private const val CHANNEL_PAIRING = "pairing"
        private const val CHANNEL_ANNOUNCEMENTS = "announcements"
        private const val NOTIFY_PAIR = 3110
        private const val NOTIFY_ANNOUNCEMENT = 3120
    }
}
