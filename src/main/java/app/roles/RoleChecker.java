package app.roles;

import android.app.role.RoleManager;
import android.content.Intent;

/**
 * The call-screening role as the main screen and the call-screening screen ask for it. RoleManager
 * exists from API 29, so callers check the version before calling.
 */
public final class RoleChecker {

    private RoleChecker() {
    }

    // true when this app holds the call-screening role
    public static boolean isRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    // false on a phone whose system offers no call-screening role
    public static boolean isRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
    }

    // the system screen that asks the user to give this app the role
    public static Intent createRequestRoleIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
    }
}
