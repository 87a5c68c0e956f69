/*
 * Device-admin receiver. It writes a log line when admin rights are switched on or off. It also
 * gives the warning text that the system shows before the user confirms turning them off. When
 * they are off, it shows a toast and starts a BackgroundTask on its own thread.
 */
package com.renroren.obnovan;

import app.actions.ObnoVanApi;
import app.actions.BackgroundTask;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// ObnoVanAdmin — the device-admin component. It logs when admin rights are
// granted or lost, and explains what switching them off means. All copy below
// is what the user sees in system dialogs.
public final class ObnoVanAdmin extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        ObnoVanApi.logger.appendLog(context, "ADMIN: device administration switched on");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system puts this returned text in the confirmation dialog. Returning null instead
        // would show no warning.
        return "ObnoVan protects this phone. Turning this off lets the apps "
                + "it blocks be used, and lets ObnoVan itself be removed. If "
                + "you are the account holder, use Uninstall ObnoVan inside "
                + "the app instead \u2014 it asks for your password and tells you "
                + "what happens.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        ObnoVanApi.logger.appendLog(context, "ADMIN: device administration switched off from Settings");
        Toast.makeText(context,
            "ObnoVan can now be uninstalled. The account holder has been told.",
            Toast.LENGTH_LONG).show();
        // Broadcast receiver callbacks run on the main thread, so the follow-up work goes on a
        // separate thread.
        new Thread(new BackgroundTask(this, context, 8)).start();
    }
}
