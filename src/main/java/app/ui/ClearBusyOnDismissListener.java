/*
 * Registered as a dismiss listener, it sets the shared MainActivity.nameDialogOpen field back to
 * false on every dismissal, whatever button, back press or call closed the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.renroren.obnovan.MainActivity;

/**
 * Clears activity.nameDialogOpen when the dialog is dismissed.
 */
public final class ClearBusyOnDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public ClearBusyOnDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.nameDialogOpen = false;
    }
}
