/*
 * Closes a dialog on the account screen and moves on, with the action chosen by mode. Mode 0
 * dismisses the dialog if it is still showing, opens the main screen and finishes this one. Any
 * other mode acts only while the dialog is still showing: it dismisses the dialog and writes a
 * timeout message into the account status text.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.R;

public final class AccountDialogRunnable implements Runnable {
    public final int mode;
    public final AlertDialog dialog;
    public final AccountActivity activity;

    public AccountDialogRunnable(AlertDialog alertDialog, AccountActivity accountActivity, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
        this.activity = accountActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        AlertDialog alertDialog = this.dialog;
        AccountActivity accountActivity = this.activity;
        switch (mode) {
            case 0: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // The isShowing guard skips dismissing a dialog that the user already closed, but
                // the screen change below still happens.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                accountActivity.startActivity(new Intent(accountActivity, MainActivity.class));
                accountActivity.finish();
                return;
            }
            default: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // If the dialog is already gone, nothing is written, so a late timeout leaves the
                // status text as it was.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    ((TextView) accountActivity.findViewById(R.id.accountStatus)).setText("The QR code timed out — open a new one and try again.");
                    return;
                }
                return;
            }
        }
    }
}
