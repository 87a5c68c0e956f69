/*
 * Dispatches taps on the main screen's buttons and menu items: each listener is built with a
 * MainActivity and a fixed integer id, and onClick runs the one branch that id selects. Most
 * branches hand off to MainActivity methods such as tab switching, PIN prompts, sign-in and VPN
 * start, or start an activity by Intent. Shared state read here includes the sign-in values in the
 * rules preferences, AdVpnService's static running flag and the driving-pause end time kept by
 * AppUtils. The driving pause (19) and the filter switch (21) build the same alarm PendingIntent,
 * so both must keep the same request code, receiver and flags for the cancel in 21 to match the
 * alarm set in 19.
 */
package app.ui

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.view.View
import android.widget.Toast

import com.renroren.obnovan.vpn.FilterStopper
import com.renroren.obnovan.DrivingPauseReceiver
import com.renroren.obnovan.MainActivity
import com.renroren.obnovan.PaywallActivity
import com.renroren.obnovan.RulesActivity
import com.renroren.obnovan.SquareCaptureActivity
import com.renroren.obnovan.vpn.AdVpnService
import app.actions.MainActivityTask
import app.actions.ObnoVanApi
import app.rules.AppUtils
import com.journeyapps.barcodescanner.ScanOptions

/**
 * One instance serves one control: actionId is fixed at construction and never changes, so a
 * caller creates a separate listener per button or menu item with the id of the branch it wants.
 */
class ActionClickListener2(
    val activity: MainActivity,
    val actionId: Int
) : View.OnClickListener {

    /**
     * Ids 0 to 25 each have a branch, and any other value falls to the last branch, which opens
     * RulesActivity. Some ids lead to the same call: 0 and 14 open the settings tab, and 2, 17 and
     * 18 all start PIN setup.
     */
    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                activity.selectTab(activity.settingsTabIndex)
            }

            // This branch, like 4, 5, 8 and 20, shows the PIN tip and then calls verifyPin with a
            // prompt and a MainMenuAction. The number given to MainMenuAction belongs to that
            // class's own numbering and differs from this listener's actionId (here 6 instead of
            // 1), so the two numberings must not be confused.
            1 -> {
                val gate = MainActivity.gatePassed
                activity.showPinTip()
                activity.verifyPin(
                    "Enter your PIN to change the blocking rules",
                    MainMenuAction(activity, 6)
                )
            }

            2 -> {
                val gate = MainActivity.gatePassed
                activity.askPinSetup()
            }

            3 -> {
                val gate = MainActivity.gatePassed
                activity.requestDeviceAdmin()
            }

            4 -> {
                val gate = MainActivity.gatePassed
                activity.showPinTip()
                activity.verifyPin(
                    "Enter your PIN to change schedules and limits",
                    MainMenuAction(activity, 5)
                )
            }

            5 -> {
                val gate = MainActivity.gatePassed
                activity.showPinTip()
                activity.verifyPin(
                    "Enter your PIN to change call screening",
                    MainMenuAction(activity, 2)
                )
            }

            6 -> {
                val gate = MainActivity.gatePassed
                // If no app can open the link, the exception is caught and the tap does nothing,
                // with no message to the user; branch 7 behaves the same way.
                try {
                    activity.startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://vendor.example/ticket.html")
                        )
                    )
                } catch (e: Exception) {
                }
            }

            7 -> {
                val gate = MainActivity.gatePassed
                try {
                    activity.startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://discord.gg/example")
                        )
                    )
                } catch (e: Exception) {
                }
            }

            8 -> {
                val gate = MainActivity.gatePassed
                activity.showPinTip()
                activity.verifyPin(
                    "Enter your PIN to show your family code",
                    MainMenuAction(activity, 4)
                )
            }

            9 -> {
                val gate = MainActivity.gatePassed
                activity.checkForUpdate(true)
            }

            10 -> {
                val gate = MainActivity.gatePassed
                val backupOptions = arrayOf<CharSequence>("Save a backup", "Restore from a backup")
                androidx.appcompat.app.AlertDialog.Builder(activity).apply {
                    setTitle("Backup & restore")
                    // setItems reports the index of the tapped row, so PinMenuClickListener
                    // receives 0 for saving a backup and 1 for restoring one, and the order of
                    // backupOptions must match what that listener expects.
                    setItems(backupOptions, PinMenuClickListener(activity, 1))
                }.setNegativeButton("Cancel", null as DialogInterface.OnClickListener?).show()
            }

            11 -> {
                val gate = MainActivity.gatePassed
                val sharedPreferences = activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                // The default here is null, while branches 15 and 16 read "token" with an empty
                // default; each check covers both null and blank, so a missing key and an empty
                // value are handled the same way.
                val email = sharedPreferences.getString("email", null as String?)
                if (email == null || email.isBlank()) {
                    // A duration of 1 equals Toast.LENGTH_LONG; branches 16 and 19 use the same
                    // literal.
                    Toast.makeText(
                        activity,
                        "Sign in first — the uninstall confirm asks for your account password",
                        1
                    ).show()
                } else {
                    // The signed-in email is handed to ActionClickListener with id 0, and that
                    // listener runs only when Continue is pressed; Cancel closes the dialog and
                    // does nothing else.
                    AlertDialog.Builder(activity).setTitle("Uninstall ObnoVan")
                        .setMessage(
                            "This removes ObnoVan from this phone.\n\nThe web filter stops, and any apps you locked become openable again.\n\nYou'll be asked for your account password twice, and an email will be sent saying the app was removed."
                        )
                        .setPositiveButton(
                            "Continue",
                            ActionClickListener(activity, 0, email)
                        )
                        .setNegativeButton("Cancel", null as DialogInterface.OnClickListener?)
                        .show()
                }
            }

            12 -> {
                val gate = MainActivity.gatePassed
                activity.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://vendor.example/obnovan-privacy.html")
                    )
                )
            }

            13 -> {
                val gate = MainActivity.gatePassed
                activity.askForName(false)
            }

            14 -> {
                activity.selectTab(activity.settingsTabIndex)
            }

            15 -> {
                val gate = MainActivity.gatePassed
                val sharedPreferences = activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                val token = sharedPreferences.getString("token", "")
                // Without a token the user gets a toast and is sent back to sign-in, and the
                // scanner is not opened.
                if (token == null || token.isBlank()) {
                    Toast.makeText(activity, "Sign in first, then scan.", Toast.LENGTH_LONG).show()
                    activity.showSignInAgain(true)
                } else {
                    // This scan uses SquareCaptureActivity, beeps on success and lets the screen
                    // rotate. Branch 24 uses the same launcher with different options and no token
                    // check, so the result handler behind qrScanLauncher receives results from
                    // both.
                    activity.qrScanLauncher.launch(
                        ScanOptions().apply {
                            setDesiredBarcodeFormats(listOf("QR_CODE"))
                            setPrompt("Point at the QR on the child's phone")
                            setBeepEnabled(true)
                            setOrientationLocked(false)
                            setCaptureActivity(SquareCaptureActivity::class.java)
                        }
                    )
                }
            }

            16 -> {
                val gate = MainActivity.gatePassed
                val sharedPreferences = activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                val token = sharedPreferences.getString("token", "")
                if (token == null || token.isBlank()) {
                    Toast.makeText(
                        activity,
                        "Sign in first — use \"Show my QR code\" on the sign-in screen.",
                        1
                    ).show()
                } else {
                    // The toast is shown before the thread starts. MainActivityTask with id 5 then
                    // runs on a plain new Thread, so this click handler returns at once and does
                    // not wait for the result.
                    Toast.makeText(activity, "Getting QR code…", Toast.LENGTH_SHORT).show()
                    Thread(MainActivityTask(activity, 5)).start()
                }
            }

            17 -> {
                val gate = MainActivity.gatePassed
                activity.askPinSetup()
            }

            18 -> {
                val gate = MainActivity.gatePassed
                activity.askPinSetup()
            }

            19 -> {
                val gate = MainActivity.gatePassed
                val logger = ObnoVanApi.logger
                // The same button both ends and starts the pause: while a pause is active, a tap
                // ends it at once with the given reason.
                if (AppUtils.isDrivePaused(activity)) {
                    activity.endDrivingPause("user tapped resume")
                } else {
                    // When this returns true the handler exits early, so no pause is stored and
                    // updateDrivePauseState is skipped.
                    if (activity.showAccountRemovedIfNeeded()) {
                        return
                    }
                    // the filter resumes on its own after 45 minutes
                    val endMs = System.currentTimeMillis() + 2_700_000L
                    // The end time is saved before the alarm is set, so the pause stays recorded
                    // even if scheduling fails. For example, a tap at 1,000,000 ms stores
                    // 3,700,000 ms.
                    AppUtils.setDrivePauseUntil(activity, endMs)
                    val alarmManager = activity.getSystemService("alarm") as AlarmManager
                    val result = runCatching {
                        // The broadcast to DrivingPauseReceiver is what ends the pause at endMs.
                        // FLAG_IMMUTABLE is required by newer Android versions, and
                        // FLAG_UPDATE_CURRENT makes a second pause reuse the same PendingIntent,
                        // so set replaces the earlier alarm instead of adding one.
                        alarmManager.set(
                            0,
                            endMs,
                            PendingIntent.getBroadcast(
                                activity,
                                4001,
                                Intent(activity, DrivingPauseReceiver::class.java),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                    }
                    // A failure to schedule is only logged; the pause stays stored and the filter
                    // is still stopped below.
                    if (result.exceptionOrNull() != null) {
                        logger.appendLog(
                            activity,
                            "VPN: could not schedule drive resume: ${result.exceptionOrNull()?.message}"
                        )
                    }
                    val isRunning = AdVpnService.isRunning
                    // The filter is stopped only if it is running. Either way the pause is armed
                    // and the same toast is shown.
                    if (AdVpnService.isRunning) {
                        logger.appendLog(
                            activity,
                            "VPN: driving pause — filter off until $endMs"
                        )
                        FilterStopper.stop(activity)
                    } else {
                        logger.appendLog(activity, "VPN: driving pause armed (filter was already off)")
                    }
                    Toast.makeText(
                        activity,
                        "Paused for 45 minutes — the filter comes back on its own",
                        1
                    ).show()
                }
                // This runs after both starting and ending a pause, but not after the early return
                // above, so the screen reflects the pause state saved just before.
                activity.updateDrivePauseState()
            }

            20 -> {
                val gate = MainActivity.gatePassed
                activity.showPinTip()
                activity.verifyPin(
                    "Enter your PIN to change the Safe Zone",
                    MainMenuAction(activity, 3)
                )
            }

            21 -> {
                val gate = MainActivity.gatePassed
                val isRunning = AdVpnService.isRunning
                // Turning the filter off needs a PIN, but turning it on does not, as the else
                // branch shows.
                if (AdVpnService.isRunning) {
                    activity.showPinTip()
                    activity.verifyPin(
                        "Enter your PIN to turn off the web filter",
                        MainMenuAction(activity, 8)
                    )
                } else {
                    val logger = ObnoVanApi.logger
                    logger.appendLog(activity, "VPN: user tapped ON")
                    if (!activity.showAccountRemovedIfNeeded()) {
                        // Switching the filter on while a pause is active ends the pause. Writing
                        // 0 as the end time clears it, and the alarm is cancelled so
                        // DrivingPauseReceiver does not fire later on its own.
                        if (AppUtils.isDrivePaused(activity)) {
                            AppUtils.setDrivePauseUntil(activity, 0L)
                            val alarmManager = activity.getSystemService("alarm") as AlarmManager
                            runCatching {
                                // cancel matches the alarm only because this PendingIntent has the
                                // same request code, receiver class and flags as the one created
                                // in branch 19. The call is wrapped in runCatching, so a failure
                                // here is ignored.
                                alarmManager.cancel(
                                    PendingIntent.getBroadcast(
                                        activity,
                                        4001,
                                        Intent(activity, DrivingPauseReceiver::class.java),
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                    )
                                )
                            }
                            logger.appendLog(activity, "VPN: driving pause ended (filter switched on)")
                        }
                        // When protection is off, the paywall opens instead and neither VPN
                        // consent nor a VPN start is attempted.
                        if (AppUtils.isProtectionOff(activity)) {
                            logger.appendLog(activity, "VPN: blocked by paywall")
                            activity.startActivity(Intent(activity, PaywallActivity::class.java))
                        } else {
                            // Any status text the service has set is shown first as a long toast,
                            // before the consent check.
                            val vpnStatusText = AdVpnService.statusText
                            if (vpnStatusText != null) {
                                Toast.makeText(activity, vpnStatusText, Toast.LENGTH_LONG).show()
                            }
                            // VpnService.prepare returns null once the user has granted VPN
                            // consent, and otherwise returns the system consent Intent to launch.
                            val prepareIntent = VpnService.prepare(activity)
                            val consentState =
                                if (prepareIntent != null) "VPN: asking for consent" else "VPN: consent already granted"
                            logger.appendLog(activity, consentState)
                            if (prepareIntent != null) {
                                // On this path, want_protection is not written and startVpn is not
                                // called here; both are left to whatever handles the
                                // vpnConsentLauncher result.
                                activity.vpnConsentLauncher.launch(prepareIntent)
                            } else {
                                // want_protection is set to true before the VPN starts, and only
                                // on the path where consent is already granted.
                                AppUtils.getPrefs(activity).edit().putBoolean("want_protection", true)
                                    .apply()
                                activity.startVpn()
                            }
                        }
                    }
                }
            }

            22 -> {
                val gate = MainActivity.gatePassed
                activity.selectTab(0)
            }

            23 -> {
                val gate = MainActivity.gatePassed
                // The store app's market scheme is tried first. If startActivity throws, for
                // example when no app handles that scheme, the web page of the same listing is
                // opened instead, and a failure there is ignored.
                val result = runCatching {
                    activity.startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.example.obnovan")
                        )
                    )
                }
                if (result.exceptionOrNull() != null) {
                    runCatching {
                        activity.startActivity(
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.obnovan")
                            )
                        )
                    }
                }
            }

            24 -> {
                // Any open dialog on the activity is closed before the scanner starts. Unlike
                // branch 15, there is no token check, no custom capture activity and no beep, and
                // orientation is locked.
                activity.dialog?.dismiss()
                activity.qrScanLauncher.launch(
                    ScanOptions().apply {
                        setPrompt("Point the camera at the child's QR code")
                        setDesiredBarcodeFormats(listOf("QR_CODE"))
                        setBeepEnabled(false)
                        setOrientationLocked(true)
                    }
                )
            }

            25 -> {
                activity.selectTab(activity.statsTabIndex)
            }

            else -> {
                val gate = MainActivity.gatePassed
                // Animation resource ids of 0 give a transition with no animation when
                // RulesActivity opens.
                activity.startActivity(
                    Intent(activity, RulesActivity::class.java),
                    ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle()
                )
            }
        }
    }
}
