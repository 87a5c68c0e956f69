/*
 * Ends the tracking of a named service that is being stopped on purpose, so that it is no longer
 * counted as running while it shuts down. Heartbeat keeps the set of running service names; the
 * service's own stop (Heartbeat.markStopped) sends the "stopped" report.
 */
package app.actions

import android.content.Context

object Watchdog {
    @JvmStatic
    fun cancel(context: Context, name: String) {
        Heartbeat.runningServices.remove(name)
    }
}
