/*
 * Runs a background update check and, when it yields an update file with its version info, posts a
 * high-importance notification. Tapping it, or its "Install now" action, launches the package
 * installer on that file. The file is exposed through the app's FileProvider with a read grant so
 * the installer can open it. If no content URI can be made, the step logs and returns without
 * posting.
 */
package com.renroren.obnovan.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.actions.ObnoVanApi
import app.actions.BackgroundUpdateCheck
import app.actions.VersionInfo
import com.renroren.obnovan.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Background update worker: posts a tappable "ObnoVan <ver> is ready"
 * notification for a downloaded, verified update.
 */
class UpdateWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        // run() returns a nullable value destructured into the file and its version info; null
        // means there is nothing to install and no notification is posted.
        BackgroundUpdateCheck(context).run()?.let { (installFile, info) ->
            showUpdateNotification(context, installFile, info)
        }
        Result.success()
    }

    // Tap-to-install notification. The install intent goes through the app's
    // "<packageName>.fileprovider" authority; if the file can't be served, only
    // a log line is written and nothing is posted.
    private fun showUpdateNotification(context: Context, installFile: File, info: VersionInfo) {
        val chan = NotificationChannel(
            CHANNEL_ID, "ObnoVan updates",
            NotificationManager.IMPORTANCE_HIGH
        )
        chan.setShowBadge(true)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(chan)

        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority; that case becomes null here.
        val uri = try {
            val authority = "${context.packageName}.fileprovider"
            FileProvider.getUriForFile(context, authority, installFile)
        } catch (_: Exception) {
            null
        }
        val installer = uri?.let {
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setData(it)
                // The read grant lets the installer open the content URI, which it could not
                // otherwise read from this app's storage.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        if (installer == null) {
            ObnoVanApi.appendLog(context, "BKGD: install intent null")
            return
        }

        installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request codes 3002 and 3003 keep the install and "Later" PendingIntents distinct. The
        // same install PendingIntent serves both the notification tap and the "Install now"
        // action.
        val pi = PendingIntent.getActivity(
            context, 3002,
            installer,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Later" only opens MainActivity; tapping an action does not auto-cancel the
        // notification, so it stays posted.
        val pendingIntent = PendingIntent.getActivity(
            context, 3003,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("ObnoVan ${info.versionName} is ready")
            .setContentText("Tap to install the update (verified)")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(android.R.drawable.ic_menu_save, "Install now", pi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Later", pendingIntent)
        // The fixed id replaces any earlier update notification instead of adding another.
        nm.notify(NOTIFY_APP_UPDATE_AVAILABLE, builder.build())
    }

    companion object {
        private const val CHANNEL_ID = "updates"
        private const val NOTIFY_APP_UPDATE_AVAILABLE = 3102
    }
}
