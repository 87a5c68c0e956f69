package app.actions

import android.content.Context

/**
 * PairWorker's check "was this phone just added to a family?": while this phone is not yet a
 * child device and a link QR code it showed is still pending (prefs "obnovan_rules",
 * "pending_link_qr", kept by ObnoVanApi.createQrToken(ctx, "link")), the token is claimed; true
 * once, when a parent has scanned it and the claim gives this phone its session.
 */
class PairWorkerJob(private val context: Context) {

    fun run(): Boolean {
        val prefs = context.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
        val pending = prefs.getString(PENDING_KEY, null)?.takeUnless { it.isBlank() } ?: return false
        if (ObnoVanApi.isChildDevice(context)) {
            prefs.edit().remove(PENDING_KEY).apply()
            return false
        }
        val claimed = runCatching { ObnoVanApi.claimQrToken(context, pending) }.getOrDefault(false)
        if (!claimed) return false
        prefs.edit().remove(PENDING_KEY).apply()
        ObnoVanApi.appendLog(context, "PAIR: linked to a family while in the background")
        return true
    }

    companion object {
        const val PENDING_KEY = "pending_link_qr"
    }
}
