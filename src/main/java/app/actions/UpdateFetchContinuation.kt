package app.actions

import android.content.Context
import app.work.StreamReader
import java.io.File

/**
 * The background update check of UpdateWorker: a newer build than this one (137, the number the
 * in-app check compares against) that downloaded and matched its SHA-256, or null.
 */
class UpdateFetchContinuation(private val context: Context) {

    fun run(): Pair<File, VersionInfo>? {
        val info = StreamReader.fetchManifest()
        if (info == null) {
            ObnoVanApi.appendLog(context, "BKGD: update manifest unavailable (${StreamReader.lastSource ?: "unknown"})")
            return null
        }
        if (info.versionCode <= 137) return null
        val file = StreamReader.downloadApk(context, info)
        if (file == null) {
            ObnoVanApi.appendLog(context, "BKGD: download/SHA failed for ${info.versionName}")
            return null
        }
        ObnoVanApi.appendLog(context, "BKGD: ${info.versionName} downloaded and verified")
        return file to info
    }
}
