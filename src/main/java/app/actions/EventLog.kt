/*
 * One line in the app's event log (the diagnostic log the Rules screen shows and status reports
 * carry). It writes through ObnoVanApi.appendLog, the same log every other part of the app uses.
 */
package app.actions

import android.content.Context

object EventLog {
    @JvmStatic
    fun log(context: Context, message: String) {
        ObnoVanApi.appendLog(context, message)
    }
}
