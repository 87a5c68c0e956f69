/*
 * Runs the app's main screen. On create it may put the PIN lock screen in front, reports a
 * leftover crash breadcrumb, schedules periodic background work and wires every tap target. On
 * each resume it re-reads saved preferences and the running flags of AdVpnService and
 * BlockerService to repaint status text, charts and badges, and to restart those services when
 * they are wanted. Most state lives in the "obnovan_rules" shared preferences, which the activity
 * reads rather than owns. Instance fields limit one-time dialogs and throttles to once per
 * activity instance, while the companion flag lasts for the whole process.
 */
package com.renroren.obnovan

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.renroren.obnovan.vpn.FilterStopper
import com.renroren.obnovan.data.PairWorker
import com.renroren.obnovan.data.UpdateWorker
import com.renroren.obnovan.vpn.AdVpnService
import app.actions.ActionTask
import app.actions.Heartbeat
import app.actions.MainActivityTask
import app.actions.ObnoVanApi
import dialogs.FunctionClickListener
import app.ui.ClearBusyOnDismissListener
import app.ui.CrashHandler
import app.ui.ActionClickListener2
import app.ui.DialogClickHandler
import app.ui.LongClickBlocker
import app.ui.MainActionRunnable
import app.ui.MainMenuAction
import app.ui.UninstallConfirmListener
import app.ui.PinDialogClickListener
import app.ui.ResultCallback
import app.ui.UserNameDialogListener
import app.ui.PinMenuClickListener
import app.ui.WindowInsetsPaddingListener
import org.json.JSONObject
import app.roles.RoleChecker
import app.rules.AppUtils
import app.obnovan.helpers.SharedUtils
import tasks.UiRunnable
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.actions.Endpoints
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult

class MainActivity : AppCompatActivity() {

    /**
     * Set the first time onResume reaches the notification check, so the runtime request is tried
     * at most once per activity instance, even when the user declines it.
     */
    var notificationsRequested = false
    @JvmField
    var pendingBytes: ByteArray? = null
    @Volatile
    @JvmField
    var updateCheckRunning = false // guards against stacking concurrent update checks
    var deviceOwnerChecked = false // the device-owner check runs once per activity instance
    var actionPending = false
    /**
     * Set by MainActivityTask 4 once the signed-out prompt has been handled, so a later account
     * refresh in this activity instance does not prompt again.
     */
    @JvmField
    var signedOutPromptHandled = false
    var dialog: AlertDialog? = null
    /**
     * Set in onResume just before the child-device account task starts on its own thread; while it
     * is true, later resumes start no second task.
     */
    @Volatile
    @JvmField
    var accountRefreshing = false
    /**
     * Holds the time of the last restart in milliseconds; with a 15000 ms window, resumes at 0 s
     * and 10 s start the VPN once, and a resume at 16 s may start it again.
     */
    var lastVpnRestart = 0L // throttles restoring the VPN from onResume

    var accountRemovedHandled = false // the removed-account dialog is handled once per activity instance
    var overlayWarningShown = false // the missing-overlay warning is shown once per activity instance
    var lastBlockerWarn = 0L // throttles the wanted-but-missing blocker log line
    @Volatile
    @JvmField
    var nameDialogOpen = false // the name dialog is shown only once at a time
    /**
     * Set when the uninstall warning opens, so onResume shows it at most once per activity
     * instance.
     */
    var uninstallWarningShown = false

    /**
     * The launchers are registered as field initializers because activity result registration has
     * to happen before the activity is started; each pairs a result contract with a ResultCallback
     * that carries its own integer.
     */
    @JvmField val backupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream"), ResultCallback(this, 0) as ActivityResultCallback<Uri?>)
    @JvmField val restoreBackupLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), ResultCallback(this, 1) as ActivityResultCallback<Uri?>)
    @JvmField val vpnConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 2) as ActivityResultCallback<ActivityResult>)
    @JvmField val qrScanLauncher = registerForActivityResult(ScanContract(), ResultCallback(this, 3) as ActivityResultCallback<ScanIntentResult>)
    /**
     * onResume removes updateRunnable and then posts it, and onPause removes it, so these calls
     * never leave two copies queued on the main looper.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val updateRunnable = UiRunnable(21, this)

    /**
     * Shows one of two password steps; step 1 gets the first title and hint, and any other value
     * gets the second. The field, step, firstPassword and email all go to UninstallConfirmListener on
     * Continue, so any comparison of the two entries happens there; Cancel only closes the dialog.
     */
    fun showPasswordDialog(email: String, step: Int, firstPassword: String?) {
        val input = createPinField(if (step == 1) "Account password" else "Password again")
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setTitle(if (step == 1) "Password — 1 of 2" else "Password — 2 of 2")
            .setView(input)
            .setPositiveButton("Continue", UninstallConfirmListener(input, step, this, firstPassword, email))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Returns false at once when account_removed is missing or false, and shows nothing. When it
     * is true, the method logs, shows a dialog with only an OK button and returns true, so a
     * caller that wants to stop its action has to check the result.
     */
    fun showAccountRemovedIfNeeded(): Boolean {
        val prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        if (!prefs.getBoolean("account_removed", false)) return false
        if (AdVpnService.isRunning) FilterStopper.stop(this)
        ObnoVanApi.appendLog(this, "ACCOUNT: blocked action — account was removed for inactivity")
        AlertDialog.Builder(this)
            .setTitle("Account removed")
            .setMessage(
                "This ObnoVan account was deleted after 60 days of inactivity, so the app no longer filters anything.\n\n" +
                    "The account's data has been removed and the purchase is not refunded. " +
                    "To start again, create a new account."
            )
            .setPositiveButton("OK", null)
            .show()
        return true
    }

    /**
     * Starts one background update check by running MainActionRunnable on a new thread, with
     * showResult passed through. While updateCheckRunning is true, a call starts nothing; with
     * showResult it still shows the working toast, so a repeated manual tap gets feedback without a
     * second thread.
     */
    fun checkForUpdate(showResult: Boolean) {
        if (updateCheckRunning) {
            if (showResult) Toast.makeText(this, R.string.working, Toast.LENGTH_SHORT).show()
            return
        }
        // Set before the thread starts, so a call arriving before the thread gets going is already
        // turned away.
        updateCheckRunning = true
        if (showResult) {
            Toast.makeText(this, R.string.working, Toast.LENGTH_SHORT).show()
        }
        Thread(MainActionRunnable(this, showResult, 0)).start()
    }

    /**
     * Storing 0 as the pause end puts it outside the 1..now range that onResume checks, so the
     * same pause is not ended a second time from there.
     */
    fun endDrivingPause(reason: String) {
        AppUtils.setDrivePauseUntil(this, 0L)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        runCatching {
            // The PendingIntent is rebuilt with the same request code, receiver class and flags so
            // that it matches the one the alarm was set with; AlarmManager.cancel only removes an
            // alarm whose PendingIntent matches. runCatching keeps a failure here from skipping
            // the log line and the VPN restart below.
            alarmManager.cancel(
                PendingIntent.getBroadcast(
                    this, 4001,
                    Intent(this, DrivingPauseReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        ObnoVanApi.appendLog(this, "VPN: driving pause ended ($reason)")
        // start the VPN again only when protection is wanted and the VPN consent is still there
        if (AppUtils.getPrefs(this).getBoolean("want_protection", true)) {
            // The running check prevents a second start, and isProtectionOff keeps the VPN stopped
            // while it returns true. VpnService.prepare returns null only when consent was already
            // given, so no consent screen appears from here.
            if (!AdVpnService.isRunning && !AppUtils.isProtectionOff(this) && VpnService.prepare(this) == null) startVpn()
        }
    }

    /**
     * Asks for a name only when the user_name key is absent and a non-blank token is stored. A
     * saved empty name still counts as present, because contains tests the key and not its value.
     * With no token, nothing happens.
     */
    fun checkAccountSetup() {
        val prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        if (!prefs.contains("user_name")) {
            val token = prefs.getString("token", "")?.takeUnless { it.isBlank() }
            // signed in but no name saved yet: ask for it
            if (!token.isNullOrBlank()) {
                askForName(mustSet = true)
                return
            }
        }
    }

    /**
     * Reports the transport of the underlying connection. It considers only networks that have
     * internet capability and are not VPNs, so the VPN's own network never counts. Wi-Fi is
     * preferred, then cellular, then the first network left; for example, Wi-Fi plus cellular
     * gives "WIFI". No candidate gives "none", a pick with none of the three named transports
     * gives "other", and any exception gives "?".
     */
    fun getNetworkType(): String {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val validNets = cm.allNetworks.mapNotNull { netRef ->
                val caps = cm.getNetworkCapabilities(netRef) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) return@mapNotNull null
                netRef to caps
            }
            val pick = validNets.firstOrNull { (_, c) ->
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } ?: validNets.firstOrNull { (_, c) ->
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } ?: validNets.firstOrNull()
            when {
                pick == null -> "none"
                pick.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                pick.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                pick.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "other"
            }
        } catch (_: Throwable) { "?" }
    }

    // nudges the user to set the app-lock PIN while none is set
    fun showPinTip() {
        val prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        // An empty stored hash counts as no PIN, the same test that verifyPin and askPinSetup
        // apply.
        if (!prefs.getString("pin_hash", null).isNullOrEmpty()) return // already set up
        Toast.makeText(
            this,
            "Tip: set the app-lock PIN and this switch will ask for it",
            Toast.LENGTH_LONG
        ).show()
    }
    /**
     * Builds the entry field used by every PIN and password dialog here. The caller supplies the
     * hint, showPasswordDialog replaces the input type afterwards with a text password type, and
     * the 0.3 letter spacing spreads the typed characters apart.
     */
    fun createPinField(hint: String) = EditText(this).apply { inputType = 18; this.hint = hint; letterSpacing = 0.3f }

    // asks for the PIN before running the action; with no PIN set the action runs straight away
    fun verifyPin(title: String, onConfirmed: () -> Unit) {
        val sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        val stored = sp.getString("pin_hash", null)
        if (stored != null && stored.length != 0) {
            val field = createPinField("PIN")
            val d_ = androidx.appcompat.app.AlertDialog.Builder(this)
            d_.setTitle(title)
            d_.setView(field)
            // onConfirmed is handed to the Confirm listener together with the field, so on this
            // path it runs only through that listener; Cancel has a null listener and just closes
            // the dialog.
            d_.setPositiveButton("Confirm", DialogClickHandler(this, field, onConfirmed, 1))
            d_.setNegativeButton("Cancel", null)
            ObnoVanApi.trace(this, "pin:verify-dialog-shown")
            d_.show()
            return
        }
        // Reached only when the stored hash is null or empty, so the action runs without any
        // dialog.
        onConfirmed()
    }

    /**
     * Opens the first step of choosing a new PIN. Next hands the field to PinDialogClickListener, and
     * Cancel leaves the stored hash untouched.
     */
    fun showSetPinDialog() {
        val p = createPinField("4–8 digits")
        val d_ = androidx.appcompat.app.AlertDialog.Builder(this)
        d_.setTitle("Set app-lock PIN")
        d_.setMessage("Choose a 4–8 digit PIN. You'll enter it to open any locked app.")
        d_.setView(p)
        d_.setPositiveButton("Next", PinDialogClickListener(p, this, 4))
        d_.setNegativeButton("Cancel", null)
        ObnoVanApi.trace(this, "pin:new-dialog-shown")
        d_.show()
    }

    /**
     * Returns quietly when the current layout has no status view. Otherwise it shows on text in
     * green or off text in red, according to isAdminActive.
     */
    fun updateProtectionStatus() {
        val statusView = findViewById<TextView>(R.id.txtUninstallStatus) ?: return
        val active = isAdminActive()
        statusView.setText(if (active) R.string.protection_on else R.string.protection_off)
        statusView.setTextColor(Color.parseColor(if (active) "#35D66F" else "#FF6B6B"))
    }

    /**
     * Both admin-related titles show the needs-PIN text until a hash is stored; this matches
     * requestDeviceAdmin, which will not start activation without a PIN.
     */
    fun updatePinLabels() {
        val hasPin = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("pin_hash", null).isNullOrEmpty().not()
        findViewById<TextView>(R.id.txtPinTitle).text = getString(if (hasPin) R.string.pin_change else R.string.pin_set)
        findViewById<TextView>(R.id.txtAdminTitle).text = getString(if (hasPin) R.string.uninstall_protection else R.string.needs_pin)
        findViewById<TextView>(R.id.txtUninstallTitle).text = getString(if (hasPin) R.string.uninstall_protection else R.string.needs_pin)
    }


    /**
     * Repaints the stats panel from preferences and AppUtils counters, then rebuilds both
     * seven-day charts from scratch, removing the old bars first. It also reattaches the filtering
     * card's click listener and calls resetDailyStats on every call. onResume and selecting the
     * stats tab both call it.
     */
    fun updateStats() {
        findViewById<TextView>(R.id.statBlocked).text =
            AppUtils.getPrefs(this).getInt("blocked_today", 0).toString()
        findViewById<TextView>(R.id.statBlockedApps).text = AppUtils.getBlockedApps(this).size.toString()
        findViewById<TextView>(R.id.statDays).text =
            if (AppUtils.isOwned(this)) "∞" else AppUtils.getTrialDaysLeft(this).toString()
        val rulesLabel = findViewById<TextView>(R.id.lblRules)
        setStatusText(rulesLabel, AdVpnService.isRunning)
        findViewById<LinearLayout>(R.id.cardFiltering).setOnClickListener(ActionClickListener2(this, 21))
        val blockerLabel = findViewById<TextView>(R.id.lblBlockerState)
        setStatusText(blockerLabel, BlockerService.isRunning)

        // 7-day bar chart of blocked attempts
        val history = AppUtils.getBlockHistory(this)
        // Days are whole UTC days since the epoch, so history keys roll over at UTC midnight
        // rather than local midnight; for example, 172800000 ms is day 2.
        val today = System.currentTimeMillis() / 86400000L
        // The list runs from oldest to newest: index 0 is six days ago and index 6 is today. A day
        // missing from the history counts as 0.
        val days = (6 downTo 0).map { history[today - it] ?: 0 }
        val chart = findViewById<LinearLayout>(R.id.dailyChart)
        chart.removeAllViews()
        val hasData = days.any { it > 0 }
        findViewById<View>(R.id.chartEmpty).visibility = if (hasData) View.GONE else View.VISIBLE
        chart.visibility = if (hasData) View.VISIBLE else View.GONE
        if (hasData) {
            // coerceAtLeast(1) guards the division below against zero, although hasData already
            // means some day is above 0.
            val max = (days.maxOrNull() ?: 0).coerceAtLeast(1)
            val density = resources.displayMetrics.density
            val barMaxDp = 78
            for (n in days) {
                val column = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.BOTTOM
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                }
                // Heights scale to at most 78dp on top of an 8dp base. With a maximum of 10, a day
                // with 5 gets 5*78/10 + 8 = 47dp, and a day with 0 gets 8dp drawn at 0.18 alpha.
                val totalDp = (n * barMaxDp / max + 8).coerceAtLeast(8) // at least 8dp so every day shows a mark
                column.addView(View(this).apply {
                    setBackgroundResource(R.drawable.ic_dot)
                    alpha = if (n > 0) 1f else 0.18f
                    // Sizes in dp become pixels by multiplying by the screen density and
                    // truncating to an Int.
                    layoutParams = LinearLayout.LayoutParams((16 * density).toInt(), (totalDp * density).toInt())
                })
                chart.addView(column)
            }
        }

        AppUtils.resetDailyStats(this)

        // call screening state
        val roleAvailable = Build.VERSION.SDK_INT >= 29
        // RoleManager exists only from API 29, so below that it is null and both role checks give
        // false. runCatching also turns any exception from RoleChecker into false.
        val roleManager = if (roleAvailable) getSystemService(RoleManager::class.java) else null
        val roleHeld = runCatching { roleManager != null && RoleChecker.isRoleHeld(roleManager) }.getOrDefault(false)
        val roleSupported = runCatching { roleManager != null && RoleChecker.isRoleAvailable(roleManager) }.getOrDefault(false)
        // Screening counts as on only when the role is held and the call_on preference is true.
        val schedCalls = roleAvailable && roleHeld &&
            getSharedPreferences("obnovan_rules", MODE_PRIVATE).getBoolean("call_on", false)
        val blocked = AppUtils.getStat(this, "block")
        val silenced = AppUtils.getStat(this, "silence")
        findViewById<TextView>(R.id.statSpamBlocked).text = blocked.toString()
        findViewById<TextView>(R.id.statSpamSilenced).text =
            if (silenced > 0) getString(R.string.sched_calls_silenced, silenced) else getString(R.string.sched_calls_silenced_zero)
        findViewById<TextView>(R.id.statBlockedCount).text = getString(R.string.sched_calls_blocked, blocked)
        findViewById<TextView>(R.id.statStopped).text = getString(R.string.sched_calls_stopped, blocked + silenced)
        val badge = findViewById<TextView>(R.id.badgeCalls)
        // The badge checks these conditions in order: Android too old, role not supported, role
        // not held, screening off, and otherwise on. So a held role with call_on false shows the
        // off text.
        badge.text = when {
            !roleAvailable -> getString(R.string.sched_calls_off_badge)
            !roleSupported -> getString(R.string.sched_calls_unavailable_badge)
            !roleHeld -> getString(R.string.badge_role_off)
            !schedCalls -> getString(R.string.status_off)
            else -> getString(R.string.status_on)
        }
        badge.setBackgroundResource(if (schedCalls) R.drawable.badge_on else R.drawable.badge_off)
        badge.setTextColor(Color.parseColor(if (schedCalls) "#35D66F" else "#929EAD"))
        // Uses the same order without a separate role-not-held case; a role that is not held falls
        // into the screening-off branch.
        val emptyText = when {
            !roleAvailable -> R.string.sched_calls_needs_android
            !roleSupported -> R.string.sched_calls_role_blocked
            !schedCalls -> R.string.sched_calls_ready_activity
            else -> R.string.sched_calls_no_activity
        }

        // last 7 days of screened calls as stacked bars
        val daysData = if (schedCalls) {
            val callHistory = AppUtils.getCallHistory(this)
            // Uses the same UTC day index as the first chart; each day holds a pair of counts, and
            // a missing day counts as (0, 0).
            val today_ = System.currentTimeMillis() / 86400000L
            (6 downTo 0).map { callHistory[today_ - it] ?: Pair(0, 0) }
        } else emptyList()
        val bars = findViewById<LinearLayout>(R.id.sched_chart2)
        val emptyLine = findViewById<TextView>(R.id.sched_empty)
        bars.removeAllViews()
        emptyLine.setText(emptyText)
        // Bars are drawn only when at least one day has a nonzero sum; otherwise the code falls
        // past the return and shows the empty line instead.
        if (daysData.any { it.first + it.second != 0 }) {
            bars.visibility = View.VISIBLE
            emptyLine.visibility = View.GONE
            val maxBar = daysData.maxOf { it.first + it.second }.coerceAtLeast(1)
            val density = resources.displayMetrics.density
            val barMaxDp = 78
            // Adds one segment of a fixed 16dp width. A height of 0 or less adds nothing, so a day
            // whose first count is 0 gets only the solid segment.
            fun addBar(column: LinearLayout, dp: Int, background: Int, alpha: Float) {
                if (dp <= 0) return
                val view = View(this)
                view.setBackgroundResource(background)
                view.alpha = alpha
                view.layoutParams = LinearLayout.LayoutParams((16 * density).toInt(), (dp * density).toInt())
                column.addView(view)
            }
            for (a in daysData) {
                val value = a.first + a.second
                val column = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.BOTTOM
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                }
                if (value == 0) {
                    addBar(column, 8, R.drawable.ic_dot, 0.18f)
                } else {
                    // Worked example: first 1, second 3 and a busiest day of 4 give total = 4*78/4
                    // + 8 = 86dp and firstPart = 1*86/4 = 21dp, so the solid segment is 65dp and
                    // the dotted one 21dp. Integer rounding only shrinks firstPart, and the two
                    // parts always add up to total.
                    val total = (value * barMaxDp / maxBar + 8).coerceAtLeast(8)
                    val firstPart = a.first * total / value
                    // A vertical layout stacks children in the order they are added, so the solid
                    // segment for the second count sits above the dotted segment for the first,
                    // and bottom gravity keeps both at the base.
                    addBar(column, total - firstPart, R.drawable.ic_dot_solid, 1f)
                    addBar(column, firstPart, R.drawable.ic_dot, 1f)
                }
                bars.addView(column)
            }
            return
        }
        bars.visibility = View.GONE
        emptyLine.visibility = View.VISIBLE
    }

    /**
     * Whether a pause is running comes from isDrivePaused, not from the stored end time. Minutes
     * left use integer division, so 90 seconds shows as 1 min, and an end time already past shows
     * 0 rather than a negative number.
     */
    fun updateDrivePauseState() {
        val drivePause = findViewById<LinearLayout>(R.id.drivePause)
        val titleView = findViewById<TextView>(R.id.txtDrivePause)
        if (AppUtils.isDrivePaused(this)) {
            val left = ((AppUtils.getPrefs(this).getLong("drive_pause_until", 0L) -
                System.currentTimeMillis()) / 60_000L).coerceAtLeast(0L)
            titleView.text = "Paused for driving — resumes in $left min. Tap to resume now."
            drivePause.setBackgroundResource(R.drawable.bg_bar_cyan)
            return
        }
        titleView.text = "Pause for driving"
        drivePause.setBackgroundResource(R.drawable.bg_card)
    }

    fun setStatusText(view: TextView, active: Boolean) {
        view.text = getString(if (active) R.string.status_on else R.string.status_off)
        view.setTextColor(ContextCompat.getColor(this, if (active) R.color.cyan else R.color.text_off))
    }

    // Asks for the user's name; a forced prompt starts blank and cannot be cancelled.
    fun askForName(mustSet: Boolean) {
        // A second call while the flag is set opens nothing. The flag is set here, and this method
        // does not clear it itself.
        if (nameDialogOpen) return
        nameDialogOpen = true
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        input.hint = getString(R.string.onboarding_name_hint)
        input.setSingleLine(true)
        var saved = ""
        // A voluntary edit starts from the trimmed saved name, with the cursor moved to its end; a
        // forced prompt keeps the empty string.
        if (!mustSet) {
            saved = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("user_name", "").orEmpty().trim()
        }
        input.setText(saved)
        input.setSelection(input.text.length)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(if (mustSet) R.string.onboarding_name_title else R.string.name_dialog_title))
            .setMessage(getString(R.string.onboarding_name_hint2))
            .setView(input)
            .setCancelable(!mustSet)
            .setPositiveButton(
                getString(if (mustSet) R.string.onboarding_name_continue else R.string.name_dialog_save),
                PinDialogClickListener(this, input, 0)
            )
            .setNegativeButton(getString(R.string.name_dialog_skip), UserNameDialogListener(this, mustSet))
            .setOnDismissListener(ClearBusyOnDismissListener(this))
            .show()
    }

    /**
     * Tab index 0 shows the filter panel, statsTabIndex the stats panel and settingsTabIndex the
     * settings panel; any other value hides all three.
     */
    val statsTabIndex = 1
    val settingsTabIndex = 2
    fun selectTab(index: Int) {
        findViewById<View>(R.id.panelFilter).visibility = if (index == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panelStats).visibility = if (index == statsTabIndex) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panelSettings).visibility = if (index == settingsTabIndex) View.VISIBLE else View.GONE
        val tabs = listOf(
            Triple(R.id.tabFilterIcon, R.id.tabFilterText, R.id.tabFilterLine),
            Triple(R.id.tabStatsIcon, R.id.tabStatsText, R.id.tabStatsLine),
            Triple(R.id.tabAppsIcon, R.id.tabAppsText, R.id.tabAppsLine),
            Triple(R.id.tabSettingsIcon, R.id.tabSettingsText, R.id.tabSettingsLine)
        )
        // the stats panel highlights the second tab, the settings panel the fourth, anything else the first
        val selectedTab = when (index) { statsTabIndex -> 1; settingsTabIndex -> 3; else -> 0 }
        // Only row positions 0, 1 and 3 can be selected, so the third tab is never highlighted by
        // this method. For example, index 2 shows settings and colours the fourth tab.
        tabs.forEachIndexed { i, (iconId, textId, lineId) ->
            val on = i == selectedTab
            val color = ContextCompat.getColor(this, if (on) R.color.cyan else R.color.text_off)
            findViewById<ImageView>(iconId).setColorFilter(color)
            findViewById<TextView>(textId).setTextColor(color)
            findViewById<View>(lineId).visibility = if (on) View.VISIBLE else View.INVISIBLE // keeps text from shifting
        }
        // Opening the stats tab repaints it, so its figures are current each time it appears.
        if (index == statsTabIndex) updateStats()
    }

    // ============================================================
    // App Lock UI logic
    // ============================================================

    fun requestDeviceAdmin() {
        // Returns early when the policy service is unavailable. An active admin can be turned off
        // only after the PIN is confirmed, which then runs ActionTask with the policy manager. An
        // inactive admin needs a stored PIN first; without one, the user gets a toast and the PIN
        // setup instead.
        val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
        if (isAdminActive()) {
            // turning the admin off lets Android uninstall ObnoVan — so this asks for the PIN
            verifyPin("Enter your PIN to turn off uninstall protection", ActionTask(this, 2, dpm))
            return
        }
        val prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        if (prefs.getString("pin_hash", null).isNullOrEmpty()) {
            Toast.makeText(this, "Set an app-lock PIN first — it guards this switch", Toast.LENGTH_LONG).show()
            askPinSetup()
            return
        }
        // startActivity can throw when nothing handles the request. runCatching logs the
        // exception's simple class name and shows a toast instead of letting the activity crash.
        runCatching {
            startActivity(
                Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, ObnoVanAdmin::class.java))
                    .putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "With this on, ObnoVan cannot be uninstalled from this phone until it is " +
                            "switched off here — and switching it off here needs your PIN."
                    )
            )
        }.onFailure {
            ObnoVanApi.appendLog(this, "ADMIN: activation dialog refused (${it.javaClass.simpleName})")
            Toast.makeText(this, "This phone refused the request", Toast.LENGTH_SHORT).show()
        }
    }

    // with a PIN already set the current one is asked for first
    fun askPinSetup() {
        val sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        val stored = sp.getString("pin_hash", null)
        if (stored != null && stored.length != 0) {
            val field = createPinField("Current PIN")
            val d_ = androidx.appcompat.app.AlertDialog.Builder(this)
            d_.setTitle("Enter current PIN")
            d_.setView(field)
            // The current PIN goes to PinDialogClickListener, and the change continues from there;
            // showSetPinDialog opens directly only when no hash is stored.
            d_.setPositiveButton("Continue", PinDialogClickListener(this, field, 1))
            d_.setNegativeButton("Cancel", null)
            ObnoVanApi.trace(this, "pin:current-dialog-shown")
            d_.show()
            return
        }
        showSetPinDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result with this request code is handled. No usable token means a toast and
        // finish(), so the screen cannot stay open without an account; with a token, the name
        // check runs.
        if (requestCode == 4101) {
            val token = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("token", "")?.takeUnless { it.isBlank() }
            if (token.isNullOrBlank()) {
                Toast.makeText(this, "An account is required to use ObnoVan", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            checkAccountSetup()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lock screen first, before the main content is drawn
        if (AppUtils.hasPin(this) && !gatePassed) {
            startActivity(
                Intent(this, OverlayActivity::class.java)
                    .putExtra("pkg", "com.renroren.obnovan")
                    .putExtra("mode", "lock")
                    .putExtra("gate", "obnovan")
            )
            overridePendingTransition(0, 0)
        }
        setContentView(R.layout.activity_main)
        val log = ObnoVanApi
        log.appendLog(this, "MAIN: onCreate child=${ObnoVanApi.isChildDevice(this)} pin=${AppUtils.hasPin(this)} gatePassed=$gatePassed")
        log.breadcrumb(this, "main-open")
        // The header's own top padding is captured before any insets listener is attached and is
        // handed to WindowInsetsPaddingListener; below API 30 no listener is added.
        val header = findViewById<LinearLayout>(R.id.header)
        val paddingTop = header.paddingTop
        if (Build.VERSION.SDK_INT >= 30) {
            header.setOnApplyWindowInsetsListener(WindowInsetsPaddingListener(paddingTop))
        }
        // a breadcrumb left by a previous process death is reported once and deleted after a successful send
        Thread { try {
            // The report is POSTed as JSON with 3-second connect and read timeouts, off the main
            // thread. The file is deleted only on a 2xx response; any exception, including a
            // malformed file, is swallowed and the file stays for the next launch.
            val crumbFile = File(filesDir, "crash_crumb.txt")
            if (crumbFile.exists()) {
                val c = JSONObject(crumbFile.readText())
                val body = JSONObject()
                body.put("log", "BREADCRUMB CRASH: process died after step '" + c.optString("step") + "' at " + c.optLong("when") + " with no Java exception reported")
                body.put("versionCode", 137)
                body.put("versionName", "0.15.51")
                body.put("email", getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("email", "") ?: "")
                // Prefers the install id saved in the breadcrumb and falls back to the current
                // one.
                body.put("installId", c.optString("installId", ObnoVanApi.getInstallId(this)))
                body.put("model", c.optString("model"))
                body.put("android", c.optString("android"))
                body.put("thread", "breadcrumb")
                val crashConnection = URL(Endpoints.actionUrl("crash")).openConnection() as HttpURLConnection
                crashConnection.requestMethod = "POST"
                crashConnection.connectTimeout = 3000
                crashConnection.readTimeout = 3000
                crashConnection.doOutput = true
                crashConnection.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(crashConnection.outputStream).use { it.write(body.toString()) }
                val ok = crashConnection.responseCode in 200..299
                crashConnection.disconnect()
                if (ok) crumbFile.delete()
            }
        } catch (_: Exception) {
        } }.start()
        // The previous default handler is read before it is replaced and is passed to
        // CrashHandler, so that handler still has it; an earlier activity's CrashHandler is
        // replaced by the handler it wrapped, so the chain keeps no old activity.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler().let { if (it is CrashHandler) it.previousHandler else it }
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, defaultHandler))
        // the trial starts when the app first runs on this device and is never overwritten
        val prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
        if (!prefs.contains("trial_start_ms")) {
            prefs.edit().putLong("trial_start_ms", System.currentTimeMillis()).apply()
        }
        // Unique periodic work with KEEP leaves an already scheduled request of the same name
        // untouched, so repeated onCreate calls keep the existing schedule instead of restarting
        // it. The update work repeats every 6 hours and the pairing work every 15 minutes, the
        // shortest period WorkManager allows.
        val updateRequest = PeriodicWorkRequest.Builder(
            UpdateWorker::class.java,
            TimeUnit.HOURS.toMillis(6L),
            TimeUnit.MILLISECONDS,
        ).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("updater", ExistingPeriodicWorkPolicy.KEEP, updateRequest)
        val pairingRequest = PeriodicWorkRequest.Builder(PairWorker::class.java, 15L, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("pairing", ExistingPeriodicWorkPolicy.KEEP, pairingRequest)
        // With no token stored, MainActivityTask with 3 runs on a plain new thread.
        val token = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("token", "")?.takeUnless { it.isBlank() }
        if (token.isNullOrBlank()) {
            Thread(MainActivityTask(this, 3)).start()
        }

        // Every tap target gets an ActionClickListener2 with its own integer, so one listener class
        // serves the whole screen.
        findViewById<ImageButton>(R.id.btnNotifications).setOnClickListener(ActionClickListener2(this, 14))
        findViewById<LinearLayout>(R.id.cardScan).setOnClickListener(ActionClickListener2(this, 15))
        findViewById<LinearLayout>(R.id.cardMyQr).setOnClickListener(ActionClickListener2(this, 16))
        findViewById<TextView>(R.id.txtAdminTitle).setOnClickListener(ActionClickListener2(this, 17))
        findViewById<LinearLayout>(R.id.cardPin).setOnClickListener(ActionClickListener2(this, 18))
        updatePinLabels()
        findViewById<LinearLayout>(R.id.drivePause).setOnClickListener(ActionClickListener2(this, 19))
        findViewById<LinearLayout>(R.id.cardSafeZone).setOnClickListener(ActionClickListener2(this, 20))
        findViewById<LinearLayout>(R.id.tabFilter).setOnClickListener(ActionClickListener2(this, 22))
        findViewById<LinearLayout>(R.id.tabStats).setOnClickListener(ActionClickListener2(this, 25))
        findViewById<LinearLayout>(R.id.tabApps).setOnClickListener(ActionClickListener2(this, 26))
        findViewById<LinearLayout>(R.id.tabSettings).setOnClickListener(ActionClickListener2(this, 0))
        findViewById<LinearLayout>(R.id.rowRules).setOnClickListener(ActionClickListener2(this, 1))
        findViewById<LinearLayout>(R.id.rowPin).setOnClickListener(ActionClickListener2(this, 2))
        findViewById<LinearLayout>(R.id.rowAdmin).setOnClickListener(ActionClickListener2(this, 3))
        findViewById<LinearLayout>(R.id.rowSchedule).setOnClickListener(ActionClickListener2(this, 4))
        findViewById<LinearLayout>(R.id.rowCalls).setOnClickListener(ActionClickListener2(this, 5))
        findViewById<LinearLayout>(R.id.rowSupport).setOnClickListener(ActionClickListener2(this, 6))
        findViewById<LinearLayout>(R.id.rowCommunity).setOnClickListener(ActionClickListener2(this, 7))
        findViewById<LinearLayout>(R.id.rowFamily).setOnClickListener(ActionClickListener2(this, 8))
        findViewById<LinearLayout>(R.id.rowUpdate).setOnClickListener(ActionClickListener2(this, 9))
        findViewById<LinearLayout>(R.id.rowBackup).setOnClickListener(ActionClickListener2(this, 10))
        findViewById<LinearLayout>(R.id.rowUninstall).setOnClickListener(ActionClickListener2(this, 11))
        findViewById<LinearLayout>(R.id.rowPrivacy).setOnClickListener(ActionClickListener2(this, 12))
        updateUserName()
        findViewById<TextView>(R.id.userNameTap).setOnClickListener(ActionClickListener2(this, 13))
        updateBadge()
        updateTrialText()
        findViewById<TextView>(R.id.appVersion).text = "ObnoVan v0.15.51 (137)"
        findViewById<TextView>(R.id.txtTrialStatus).setOnLongClickListener(LongClickBlocker())
        // This first check runs without a toast. onResume calls checkForUpdate again right after,
        // and that call starts nothing while updateCheckRunning is still true.
        checkForUpdate(showResult = false)
        updateDrivePauseState()
    }

    /**
     * Passes false to Heartbeat.setVpnOpen, mirroring the true passed in onResume, and removes the
     * queued updateRunnable so it does not run while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        Heartbeat.setVpnOpen(this, false)

        mainHandler.removeCallbacks(updateRunnable)
    }

    override fun onResume() {
        val log = ObnoVanApi
        super.onResume()
        // The child-device account task starts only while accountRefreshing is false, and it runs
        // on a plain thread.
        if (ObnoVanApi.isChildDevice(this) && !accountRefreshing) {
            accountRefreshing = true
            Thread(MainActivityTask(this, 2)).start()
        }
        ObnoVanApi.syncInBackground(this)
        Heartbeat.setVpnOpen(this, true)

        if (AppUtils.isAccountRemoved(this)) {
            if (AdVpnService.isRunning) FilterStopper.stop(this)
            // The removed-account check runs at most once per activity instance, and only while
            // the account is removed; its result is not used here.
            if (!accountRemovedHandled) { accountRemovedHandled = true; showAccountRemovedIfNeeded() }
        }

        // trial over and not owned: stop what is running and show the paywall; child devices skip this gate
        if (!ObnoVanApi.isChildDevice(this) && AppUtils.isProtectionOff(this)) {
            log.appendLog(this, "MAIN: paywall gate — trial over, not owned")
            if (AdVpnService.isRunning) FilterStopper.stop(this)
            SharedUtils.stopBlocker(this)
            // Returning here skips everything below on this resume: the rules refresh, the
            // repaints, the warnings and the service restarts.
            startActivity(Intent(this, PaywallActivity::class.java))
            return
        }

        // the driving pause ran out while the app was away
        val pauseUntil = AppUtils.getPrefs(this).getLong("drive_pause_until", 0L)
        // Zero means no pause, and a time in the future means the pause is still running. Only a
        // stored end within 1..now ends it; for example, an end five minutes ago ends it with the
        // reason "timer elapsed".
        if (pauseUntil in 1L..System.currentTimeMillis()) endDrivingPause("timer elapsed")
        if (ObnoVanApi.isSignedIn(this)) {
            // A daemon thread does not keep the process's JVM alive. Kotlin's thread() starts
            // MainActivityTask 1 at once on another new thread.
            val worker = Thread(MainActivityTask(this, 1))
            worker.isDaemon = true
            worker.start()
            thread(block = MainMenuAction(this, 0))
        }
        checkForUpdate(showResult = false)
        // Removing before posting keeps a single updateRunnable queued, even across repeated
        // resumes.
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
        updateDrivePauseState()
        updateProtectionStatus()
        findViewById<TextView>(R.id.txtPoliciesSummary)?.let { v ->
            val inWindow = mutableListOf<String>()
            if (AppUtils.isScheduleOn(this)) inWindow.add("school hours")
            if (AppUtils.isBedtimeOn(this)) inWindow.add("bedtime")
            // only limits on apps that are currently blocked or locked count
            val active = AppUtils.getDailyLimits(this).count { it.key in AppUtils.combineBlockedAndLocked(this) }
            if (active > 0) inWindow.add("$active limit${if (active == 1) "" else "s"}")
            val anyWindow = inWindow.isNotEmpty()
            v.text = if (anyWindow) inWindow.joinToString(", ").replaceFirstChar { it.uppercase() } else "School hours, bedtime and daily limits"
            v.setTextColor(Color.parseColor(if (anyWindow) "#35D66F" else "#929EAD"))
        }
        findViewById<TextView>(R.id.txtSchedCallsSub)?.let { v ->
            AppUtils.resetDailyStats(this)
            // Below API 29 the role cannot exist, so roleHeld stays false without asking the
            // system. A call_mode of "block" picks the blocked wording, and any other value,
            // including the default "silence", picks the silent wording.
            val sdkOk = Build.VERSION.SDK_INT >= 29
            val roleHeld = if (!sdkOk) false else runCatching {
                val roleManager = getSystemService(RoleManager::class.java)
                roleManager != null && RoleChecker.isRoleHeld(roleManager)
            }.getOrDefault(false)
            val on = roleHeld && getSharedPreferences("obnovan_rules", MODE_PRIVATE).getBoolean("call_on", false)
            v.text = when {
                !sdkOk -> "Needs Android 10 or newer"
                !roleHeld -> "Not set up — tap to turn on"
                !on -> "Ready — turn it on to start screening"
                getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("call_mode", "silence").orEmpty() == "block" ->
                    "On — scam calls blocked before they ring"
                else -> "On — scam calls ring silently"
            }
            v.setTextColor(Color.parseColor(if (on) "#35D66F" else "#929EAD"))
        }
        // The warning shows at most once per activity instance, only while no device admin is
        // active and a non-blank token is stored; "Turn it on" goes to PinMenuClickListener 2.
        if (!isAdminActive() && !uninstallWarningShown) {
            val token = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("token", "")?.takeUnless { it.isBlank() }
            if (!token.isNullOrBlank()) {
                uninstallWarningShown = true
                AlertDialog.Builder(this)
                    .setTitle("Anyone can uninstall ObnoVan")
                    .setMessage("Uninstall protection is OFF.\n\nRight now, holding the ObnoVan icon and tapping Uninstall removes it. No password is asked for and nobody is told.\n\nTurn it on and Android will refuse to uninstall ObnoVan until it is switched off — and switching it off needs your app-lock PIN.")
                    .setPositiveButton("Turn it on", PinMenuClickListener(this, 2))
                    .setNegativeButton("Later", null)
                    .show()
            }
        }
        if (!overlayWarningShown && !Settings.canDrawOverlays(this)) {
            // warn only when the app lock is wanted or something is blocked or locked
            val needsOverlay = AppUtils.getPrefs(this).getBoolean("want_blocker", false) ||
                BlockerService.isRunning ||
                AppUtils.getBlockedApps(this).isNotEmpty() ||
                AppUtils.getLockedApps(this).isNotEmpty()
            if (needsOverlay) {
                // Marked as shown before the dialog opens, so it stays once per activity instance
                // whichever button is tapped.
                overlayWarningShown = true
                AlertDialog.Builder(this)
                    .setTitle("ObnoVan can't show the block screen")
                    .setMessage("The app lock and the blocked-app screen cannot appear right now — \"Display over other apps\" is switched off for ObnoVan.\n\nObnoVan is still running, and your rules are all saved; it just has nothing it is allowed to put on the screen. This permission is cleared whenever the app is reinstalled, and nothing tells you when it happens.\n\nTurn it on and the app lock works again straight away.")
                    .setPositiveButton("Fix it", PinMenuClickListener(this, 0))
                    .setNegativeButton("Later", null)
                    .show()
            }
        }
        if (!notificationsRequested) {
            notificationsRequested = true
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request. runCatching keeps a failed request from ending onResume.
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
            ) {
                runCatching { requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 77) }
            }
        }
        // Counts the blocked apps: one gives "1 app locked" and three give "3 apps locked".
        val lockedCount = AppUtils.getBlockedApps(this).size
        findViewById<TextView>(R.id.txtAppsLocked).text = if (lockedCount == 1) "1 app locked" else "$lockedCount apps locked"
        findViewById<TextView>(R.id.txtBlockedToday).text = AppUtils.getPrefs(this).getInt("blocked_today", 0).toString()
        updateBadge()
        updateTrialText()
        updatePinLabels()
        updateStats()
        thread(block = MainMenuAction(this, 7))
        updateUserName()
        checkAccountSetup()
        // The VPN comes back only if it is not running, is wanted (true when the preference was
        // never set), is not paused for driving and protection is not off. It also needs consent
        // already granted and 15 s since the last restart; lastVpnRestart is updated only when a
        // start really happens.
        if (!AdVpnService.isRunning && AppUtils.getPrefs(this).getBoolean("want_protection", true) &&
            !AppUtils.isDrivePaused(this) && !AppUtils.isProtectionOff(this)
        ) {
            val now = System.currentTimeMillis()
            if (now - lastVpnRestart >= 15000L && VpnService.prepare(this) == null) {
                lastVpnRestart = now
                log.appendLog(this, "VPN: restoring protection on launch")
                startVpn()
            }
        }
        // The app lock is restored only while the account is not removed, and only with both the overlay
        // permission and usage access. checkOpNoThrow reports usage access without throwing.
        // Missing grants are logged at most once per 60 s.
        if (!BlockerService.isRunning && AppUtils.getPrefs(this).getBoolean("want_blocker", false) &&
            !AppUtils.isAccountRemoved(this) && !AppUtils.isProtectionOff(this)
        ) {
            val canDrawOverlays = Settings.canDrawOverlays(this)
            var usageGranted = false
            val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            if (appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED) {
                usageGranted = true
            }
            if (canDrawOverlays && usageGranted) {
                log.appendLog(this, "BLK: restoring app lock on return")
                startService(Intent(this, BlockerService::class.java))
                updateDrivePauseState()
            } else {
                val now = System.currentTimeMillis()
                if (now - lastBlockerWarn > 60000L) {
                    lastBlockerWarn = now
                    log.appendLog(this, "BLK: wanted but grants missing — overlay=$canDrawOverlays usage=$usageGranted")
                }
            }
        }
        // Checked once per activity instance. When the app is the device owner, the policy manager
        // marks its own package as uninstall-blocked; otherwise only a log line is written.
        // runCatching keeps a policy error from ending onResume.
        if (!deviceOwnerChecked) {
            deviceOwnerChecked = true
            runCatching {
                val dpm = getSystemService(DevicePolicyManager::class.java)
                if (dpm != null) {
                    if (!dpm.isDeviceOwnerApp(packageName)) {
                        log.appendLog(this, "OWNER: not device owner — Android will not block removal")
                    } else {
                        dpm.setUninstallBlocked(null, packageName, true)
                        log.appendLog(this, "OWNER: device owner — uninstall blocked by device policy")
                    }
                }
            }
        }
    }

    /**
     * True only when the policy service exists and the ObnoVanAdmin component is an active device
     * admin. requestDeviceAdmin, updateProtectionStatus and the uninstall warning all depend on
     * it.
     */
    fun isAdminActive(): Boolean {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        return dpm != null && dpm.isAdminActive(ComponentName(this, ObnoVanAdmin::class.java))
    }

    /**
     * Text and colour follow this order: owned, tester, trial days left, ended. The background
     * checks tester first, so an owned tester gets the owned text on the tester background.
     */
    fun updateBadge() {
        val badge = findViewById<TextView>(R.id.txtTrialStatus)
        val owned = AppUtils.isOwned(this)
        val inTrial = AppUtils.getTrialDaysLeft(this) > 0L
        val tester = AppUtils.getPrefs(this).getBoolean("is_tester", false)
        badge.text = if (owned) getString(R.string.badge_owned) else if (tester) "Dev" else if (inTrial) getString(R.string.badge_trial) else getString(R.string.badge_ended)
        badge.setTextColor(
            ContextCompat.getColor(
                this,
                if (owned) R.color.cyan else if (tester) R.color.badge_dev_text else if (inTrial) R.color.badge_trial_text else R.color.danger
            )
        )
        badge.background = ContextCompat.getDrawable(
            this,
            if (tester) R.drawable.badge_dev else if (inTrial && !owned) R.drawable.badge_trial else R.drawable.badge_plain
        )
    }

    /**
     * A missing or blank name shows one fixed string; otherwise the trimmed name is formatted into
     * the other.
     */
    fun updateUserName() {
        val name = getSharedPreferences("obnovan_rules", MODE_PRIVATE).getString("user_name", "").orEmpty().trim()
        findViewById<TextView>(R.id.userNameTap).text =
            if (name.isBlank()) getString(R.string.greeting_no_name) else getString(R.string.greeting_name, name)
    }

    /**
     * Uses the same order as the badge text: owned, tester, days left above 0, ended. The days
     * figure is read again for the message itself.
     */
    fun updateTrialText() {
        findViewById<TextView>(R.id.txtTrialText).text = if (AppUtils.isOwned(this)) {
            "Owned — ObnoVan is yours forever."
        } else if (AppUtils.getPrefs(this).getBoolean("is_tester", false)) {
            "Dev build — tester account, trial clock paused is optional"
        } else if (AppUtils.getTrialDaysLeft(this) > 0L) {
            "${AppUtils.getTrialDaysLeft(this)} days left in your free trial"
        } else {
            "Trial ended — own it once for \$12.99"
        }
    }

    /**
     * With explain false, the task built here runs at once. With true, a dialog that cannot be
     * cancelled appears; its only button runs the same task, and back presses or outside taps do
     * not close it.
     */
    fun showSignInAgain(explain: Boolean) {
        val signIn = MainMenuAction(this, 1)
        if (!explain) {
            signIn.invoke()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Please sign in again")
            .setMessage("This device was signed out — the account's password was changed, or it was signed out from the dashboard.\n\nYour blocking rules and locked apps are still set up. Sign in to carry on.")
            .setPositiveButton("Sign in", FunctionClickListener(1, signIn))
            .setCancelable(false)
            .show()
    }

    fun startVpn() {
        // A service started with startForegroundService has to call startForeground within a few
        // seconds of starting; the drive-pause bar is repainted right after.
        startForegroundService(Intent(this, AdVpnService::class.java))
        updateDrivePauseState()
    }

    companion object {
        // set once the app-lock gate has been passed in this process
        @Volatile
        @JvmField
        var gatePassed = false
        // read by other classes only to load this class; their values are never used
        @JvmField val enabled = false
        @JvmField val flag = false
        @JvmField val isActive = false
    }
}
