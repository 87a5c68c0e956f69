/*
 * Three PIN- and account-screen jobs run as functions. (MainActivity, pin) exports the settings as
 * a backup encrypted with the PIN and hands the bytes to MultiTaskRunnable 16, which asks where
 * to save them. Kind 1 (AccountActivity, status TextView) shows this phone's QR code on the sign-in
 * screen and waits until a signed-in phone scans it. Kind 2 (MainActivity, DevicePolicyManager)
 * turns uninstall protection off once the PIN has been checked.
 */
package app.actions

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.tasks.MultiTaskRunnable
import app.ui.AccountDialogRunnable
import com.renroren.obnovan.AccountActivity
import com.renroren.obnovan.ChildLockActivity
import com.renroren.obnovan.MainActivity
import com.renroren.obnovan.ObnoVanAdmin

class ActionTask(val target: Any, val kind: Int, val argument: Any?) : () -> Unit {

    constructor(activity: MainActivity, pin: String) : this(activity, 0, pin)

    override fun invoke() {
        when (kind) {
            0 -> {
                // Runs on a background thread (PinDialogClickListener kind 3).
                val activity = target as MainActivity
                val pin = argument as String
                // A failed export hands on null, which MultiTaskRunnable 16 shows as "Backup failed".
                val bytes = runCatching { BackupCrypto.exportBackup(activity, pin) }
                    .onFailure { ObnoVanApi.appendLog(activity, "BACKUP: export failed: $it") }
                    .getOrNull()
                activity.runOnUiThread(MultiTaskRunnable(bytes, 16, activity))
            }

            1 -> {
                // Runs on a background thread (ForgotPasswordClickListener mode 0).
                val activity = target as AccountActivity
                val status = argument as TextView
                val qr = runCatching { ObnoVanApi.createQrToken(activity, "login") }.getOrDefault(QrToken(false, null))
                val token = qr.token
                if (!qr.ok || token.isNullOrBlank()) {
                    activity.runOnUiThread { status.text = "Couldn't reach ObnoVan — check your connection." }
                    return
                }
                val px = minOf(activity.resources.displayMetrics.widthPixels * 78 / 100, 900)
                val bitmap = runCatching { ChildLockActivity.makeQrCode(token, px) }.getOrNull()
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    val image = ImageView(activity)
                    image.setImageBitmap(bitmap)
                    val hint = TextView(activity)
                    hint.text = "On the parent's phone, open ObnoVan and tap \"Scan a QR code\", then point the camera here."
                    hint.gravity = Gravity.CENTER
                    hint.setPadding(0, 16, 0, 8)
                    val content = LinearLayout(activity)
                    content.orientation = LinearLayout.VERTICAL
                    content.gravity = Gravity.CENTER
                    content.addView(image)
                    content.addView(hint)
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle("Sign in with a QR code")
                        .setView(content)
                        .setNegativeButton("Cancel", null)
                        .show()
                    status.text = "Waiting for the other phone to scan the code…"
                    // Polls every 2.5 s while the dialog is open, for at most 10 minutes.
                    Thread {
                        var waited = 0L
                        while (waited < 600_000L && dialog.isShowing) {
                            if (runCatching { ObnoVanApi.claimQrToken(activity, token) }.getOrDefault(false)) {
                                activity.runOnUiThread(AccountDialogRunnable(dialog, activity, 0))
                                return@Thread
                            }
                            Thread.sleep(2500L)
                            waited += 2500L
                        }
                        activity.runOnUiThread(AccountDialogRunnable(dialog, activity, 1))
                    }.start()
                }
            }

            else -> {
                // Runs after verifyPin accepted the PIN.
                val activity = target as MainActivity
                val dpm = argument as DevicePolicyManager
                dpm.removeActiveAdmin(ComponentName(activity, ObnoVanAdmin::class.java))
                ObnoVanApi.appendLog(activity, "ADMIN: uninstall protection turned off with the PIN")
                Toast.makeText(activity, "Uninstall protection is off", Toast.LENGTH_SHORT).show()
                activity.updateProtectionStatus()
            }
        }
    }
}
