/*
 * Role checks Heartbeat makes.
 */
package app.compat

import android.app.role.RoleManager

/** Whether this app holds the call-screening role. */
fun RoleManager.holdsRole(): Boolean = isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
