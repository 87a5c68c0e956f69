/*
 * The main screen's small jobs, one per instance, picked by kind. Kinds 0-3, 5 and 11 run on a
 * background thread and hand their result to the UI thread; kinds 4, 6-10 run on the UI thread.
 */
package app.actions

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.rules.AppUtils
import app.tasks.MultiTaskRunnable
import app.ui.MainActionRunnable
import com.renroren.obnovan.MainActivity
import com.renroren.obnovan.ObnoVanAdmin

/**
 * 0 sends whether the app is open, 1 sends the status on a signed-in resume, 2 checks whether a
 * child phone is locked, 3 asks a phone with no account to sign in, 4 asks again after a sign-out,
 * 5 gets this phone's QR code, 6-9 tell the outcome of an update check, 10 follows a restored
 * backup, 11 reports the uninstall and starts it.
 */
class MainActivityTask(val activity: MainActivity, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Heartbeat.setVpnOpen has already stored the state this report carries.
                runCatching { Heartbeat.sendHeartbeat(activity, if (Heartbeat.vpnOpen) "app_open" else "app_closed", false) }
            }

            1 -> {
                runCatching { Heartbeat.sendHeartbeat(activity, "resume", false) }
            }

            2 -> {
                // A failed check counts as not locked; MainActionRunnable 1 clears accountRefreshing
                // either way.
                val locked = runCatching { ObnoVanApi.isChildLocked(activity) }.getOrDefault(false)
                ObnoVanApi.appendLog(activity, "MAIN: child device locked=$locked")
                activity.runOnUiThread(MainActionRunnable(activity, locked, 1))
            }

            3 -> {
                // ObnoVan needs an account: with no token the sign-in screen comes up, and
                // onActivityResult(4101) closes the app if it still has none.
                ObnoVanApi.appendLog(activity, "MAIN: no account token — asking to sign in")
                activity.runOnUiThread(MainActionRunnable(activity, false))
            }

            4 -> {
                // The account refresh found this phone signed out; ask once per activity instance.
                activity.signedOutPromptHandled = true
                activity.updateUserName()
                MainActionRunnable(activity, false).run()
            }

            5 -> {
                val qr = runCatching { ObnoVanApi.createQrToken(activity, "link") }.getOrDefault(QrToken(false, null))
                activity.runOnUiThread(MultiTaskRunnable(activity, 14, qr))
            }

            6 -> Toast.makeText(activity, "Couldn't check for updates — check your connection and try again.", Toast.LENGTH_LONG).show()

            7 -> Toast.makeText(activity, "ObnoVan is up to date.", Toast.LENGTH_SHORT).show()

            8 -> Toast.makeText(activity, "The update could not be downloaded or did not verify — try again later.", Toast.LENGTH_LONG).show()

            9 -> Toast.makeText(activity, "The update was downloaded but this phone would not open the installer.", Toast.LENGTH_LONG).show()

            10 -> {
                Toast.makeText(activity, "Backup restored", Toast.LENGTH_LONG).show()
                // Every part of the screen reads the restored settings again.
                activity.recreate()
            }

            else -> {
                // Report first, while the app and its token are still here.
                val token = ObnoVanApi.getToken(activity)
                val reported = token != null && runCatching {
                    val body = mapOf("serial" to AppUtils.getDeviceSerial(activity), "installId" to ObnoVanApi.getInstallId(activity))
                    ObnoVanApi.request(ObnoVanApi.instance, "uninstall", token, body, 8)?.optBoolean("ok", false) == true
                }.getOrDefault(false)
                ObnoVanApi.appendLog(activity, if (reported) "UNINSTALL: reported" else "UNINSTALL: report failed")
                activity.runOnUiThread {
                    // Android refuses to uninstall an active device admin, so uninstall
                    // protection goes off first.
                    runCatching {
                        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
                        val admin = ComponentName(activity, ObnoVanAdmin::class.java)
                        if (dpm != null && dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin)
                    }
                    runCatching {
                        activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
                    }.onFailure {
                        Toast.makeText(activity, "Android would not open the uninstall screen — remove ObnoVan in Settings → Apps.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
