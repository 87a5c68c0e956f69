/*
 * Handles taps on the rules screen, with action choosing what a tap does: close, show info, warn
 * about the VPN, switch the web filter or the app lock, show diagnostics, expand the site list,
 * add a custom site, or save the switches and close. Turning a running protection off always goes
 * through a PIN prompt with ToggleOffCallback. Turning one on checks account removal, the paywall
 * and the permission it needs before starting its foreground service. Steps along the way go to
 * the ObnoVanApi log, which action 8 shows.
 */
package app.ui

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.renroren.obnovan.BlockerService
import com.renroren.obnovan.PaywallActivity
import com.renroren.obnovan.R
import com.renroren.obnovan.RulesActivity
import com.renroren.obnovan.vpn.AdVpnService
import app.actions.ObnoVanApi
import app.rules.AppUtils
import java.util.Locale

class RulesClickListener(private val activity: RulesActivity, private val action: Int) :
  View.OnClickListener {
  override fun onClick(view: View) {
    val activity = activity
    val action = action
    when (action) {
      0 -> {
        activity.finish()
        // Passing 0 for both animations closes the screen with no transition.
        activity.overridePendingTransition(0, 0)
      }

      // Actions 4 and 5 repeat 1 and 2 exactly.
      1 -> activity.showInfo(false)
      2 -> activity.showInfo(true)
      3 -> {
        AlertDialog.Builder(activity)
          .setTitle(R.string.rules_vpn_warn_title)
          .setMessage(R.string.rules_vpn_warn)
          .setPositiveButton(R.string.ok_button, null)
          .show()
      }
      4 -> activity.showInfo(false)
      5 -> activity.showInfo(true)
      6 -> { // web filter
        // A running filter is not stopped here: the PIN prompt decides, using ToggleOffCallback
        // kind 1 for the web filter and kind 0 for the app lock in action 7.
        if (AdVpnService.isRunning) {
          activity.showPinTip()
          activity.askPin(
            "Enter your PIN to turn off the web filter",
            ToggleOffCallback(1, activity)
          )
        } else {
          ObnoVanApi.sharedInstance
            .appendLog(activity, "VPN: user tapped ON")
          // A true result from checkAccountRemoved stops the start.
          if (activity.checkAccountRemoved()) return
          if (AppUtils.isDrivePaused(activity)) {
            AppUtils.setDrivePauseUntil(activity, 0L) // turning the filter on ends driving mode
            ObnoVanApi.sharedInstance
              .appendLog(activity, "VPN: driving pause ended (filter switched on)")
          }
          // Driving pause is cleared before the paywall check, so a tap that is stopped by the
          // paywall still ends driving mode.
          if (AppUtils.isProtectionOff(activity)) {
            ObnoVanApi.sharedInstance
              .appendLog(activity, "VPN: blocked by paywall")
            activity.startActivity(Intent(activity, PaywallActivity::class.java))
            return
          }
          // Any status text from the VPN service is shown before consent is asked for.
          AdVpnService.statusText?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
          // VpnService.prepare returns an Intent when the user must still approve the VPN and null
          // when approval is already held. want_protection is written here only in the null case;
          // the consent launcher handles the other case.
          val consent = VpnService.prepare(activity)
          ObnoVanApi.sharedInstance
            .appendLog(activity, if (consent != null) "VPN: asking for consent" else "VPN: consent already granted")
          if (consent != null) {
            activity.vpnConsentLauncher.launch(consent)
          } else {
            AppUtils.getPrefs(activity)
              .edit()
              .putBoolean("want_protection", true)
              .apply()
            // Started as a foreground service, so the service must call startForeground soon after
            // it starts. refreshStatus then updates the screen.
            activity.startForegroundService(Intent(activity, AdVpnService::class.java))
            activity.refreshStatus()
          }
        }
      }
      7 -> { // app lock
        if (BlockerService.isRunning) {
          activity.showPinTip()
          activity.askPin(
            "Enter your PIN to turn off the app lock",
            ToggleOffCallback(0, activity)
          )
        } else {
          // want_blocker is saved before any check, so the wish is recorded even when a later
          // check stops the start.
          AppUtils.getPrefs(activity).edit().putBoolean("want_blocker", true).apply()
          val revoked = AppUtils.isAccountRemoved(activity)
          val locked = AppUtils.isProtectionOff(activity)
          val canDrawOverlays = Settings.canDrawOverlays(activity)
          val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
          // Reads the usage-stats app op for this app to see whether Usage access is granted. Only
          // MODE_ALLOWED counts, so default, ignored or errored modes are all treated as missing.
          val mode =
            appOps.checkOpNoThrow(
              "android:get_usage_stats",
              android.os.Process.myUid(),
              activity.packageName,
            )
          val usage = mode == AppOpsManager.MODE_ALLOWED
          ObnoVanApi.sharedInstance
            .appendLog(activity, "BLK: start asked — overlay=$canDrawOverlays usage=$usage paywall=$locked revoked=$revoked")
          // Only the first failing check is acted on, in this order: account removal, paywall,
          // overlay, usage access. For example, with overlay=false and usage=false only the
          // overlay dialog appears, and Usage access is asked for on a later tap.
          if (revoked) {
            activity.checkAccountRemoved()
          } else if (locked) {
            activity.startActivity(Intent(activity, PaywallActivity::class.java))
          } else if (!canDrawOverlays) {
            ObnoVanApi.sharedInstance
              .appendLog(activity, "BLK: not started — missing 'Display over other apps'")
            activity.showSettingsDialog(
              "Allow over other apps",
              "ObnoVan needs \"Display over other apps\" so it can put a block screen over a locked app. Next, flip \"Allow display over other apps\" on.",
              Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}"),
              ),
            )
          } else if (!usage) {
            ObnoVanApi.sharedInstance
              .appendLog(activity, "BLK: not started — missing Usage access")
            activity.showSettingsDialog(
              "Allow usage access",
              "ObnoVan needs Usage access so it can tell which app was just opened. Next, tap ObnoVan and switch \"Permit usage access\" on.",
              Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            )
          } else {
            activity.startForegroundService(Intent(activity, BlockerService::class.java))
            ObnoVanApi.sharedInstance
              .appendLog(activity, "BLK: startForegroundService sent")
          }
        }
      }
      8 -> { // filter diagnostics
        // An empty log shows a hint instead of a blank dialog; otherwise the entries are joined
        // one per line. Copy uses ActionClickListener kind 2 to put the same text on the
        // clipboard.
        val log = ObnoVanApi.getDiagnosticLog(activity)
        val text =
          if (log.isEmpty()) "(no diagnostics yet — tap Start filter first)"
          else log.joinToString("\n")
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        builder.setTitle("Filter diagnostics")
        builder.setMessage(text)
        builder.setPositiveButton("Copy", ActionClickListener(activity, 2, text))
        builder.setNegativeButton("Close", null)
        builder.show()
      }
      9 -> { // expand site picker
        val list = activity.findViewById<LinearLayout>(R.id.rules_site_list)
        val arrow = activity.findViewById<ImageView>(R.id.rules_sites_arrow)
        // Any state other than VISIBLE, INVISIBLE included, counts as collapsed, and the arrow
        // rotation follows the list.
        if (list.visibility != View.VISIBLE) {
          list.visibility = View.VISIBLE
          arrow.rotation = 180f
        } else {
          list.visibility = View.GONE
          arrow.rotation = 0f
        }
      }
      10 -> { // add custom site
        val site =
          activity.findViewById<EditText>(R.id.rules_custom_input).text.toString().trim().lowercase(Locale.ROOT).removePrefix("http://")
          .removePrefix("https://").substringBefore("/").trim()
        if (site.isNotEmpty()) {
          AppUtils.getPrefs(activity)
            .edit()
            .putString(
              "custom_sites",
              (AppUtils.getCustomSites(activity) + site.trim().lowercase(Locale.ROOT)).joinToString(",")
            )
            .apply()
          // Clearing the field and rebuilding the list makes the new site show up at once.
          activity.findViewById<EditText>(R.id.rules_custom_input).text.clear()
          activity.rebuildSiteList()
          Toast.makeText(activity, "Added $site", Toast.LENGTH_SHORT).show()
        }
      }
      else -> {
        // Any action above 10 lands here: it saves both switches and closes the screen.
        val sitesEnabled =
          activity.findViewById<SwitchCompat>(R.id.rules_block_sites).isChecked
        AppUtils.getPrefs(activity)
          .edit()
          .putBoolean("block_sites", sitesEnabled)
          .apply()
        val adsEnabled = activity.findViewById<SwitchCompat>(R.id.rules_block_ads).isChecked
        AppUtils.getPrefs(activity)
          .edit()
          .putBoolean("block_ads", adsEnabled)
          .apply()
        // Turning site blocking off also sets all four category flags to false.
        if (!sitesEnabled) {
          AppUtils.getPrefs(activity).edit().putBoolean("cat_social", false).apply()
          AppUtils.getPrefs(activity).edit().putBoolean("cat_video", false).apply()
          AppUtils.getPrefs(activity).edit().putBoolean("cat_gambling", false).apply()
          AppUtils.getPrefs(activity).edit().putBoolean("cat_dating", false).apply()
        }
        Toast.makeText(activity, "Rules saved", Toast.LENGTH_SHORT).show()
        activity.finish()
      }
    }
  }
}
