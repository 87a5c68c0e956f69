package app.actions

import android.content.Context
import app.work.UpdateChecker
import java.io.File

/**
 * The background update check of UpdateWorker: a newer build than this one (137, the number the
 * in-app check compares against) that downloaded and matched its SHA-256, or null.
 */
class BackgroundUpdateCheck(private val context: Context) {

    fun run(): Pair<File, VersionInfo>? {
        val info = UpdateChecker.fetchManifest()
        if (info == null) {
            ObnoVanApi.appendLog(context, "BKGD: update manifest unavailable (${UpdateChecker.lastSource ?: "unknown"})")
            return null
        }
        if (info.versionCode <= 137) return null
        val file = UpdateChecker.downloadApk(context, info)
        if (file == null) {
            ObnoVanApi.appendLog(context, "BKGD: download/SHA failed for ${info.versionName}")
            return null
        }
        ObnoVanApi.appendLog(context, "BKGD: ${info.versionName} downloaded and verified")
        return file to info
    }
}
