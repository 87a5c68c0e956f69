/*
 * Handles the buttons of a dialog on the account screen. Mode 0 only closes the activity. Any
 * other mode first tries to open a fixed web link in a viewer and then closes the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renroren.obnovan.AccountActivity;

public final class AccountDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AccountActivity activity;

    public AccountDialogClickListener(AccountActivity accountActivity, int mode) {
        this.mode = mode;
        this.activity = accountActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        AccountActivity accountActivity = this.activity;
        // Only the mode chooses the behaviour; the index of the clicked button in which is never
        // read.
        switch (mode) {
            case 0: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                accountActivity.finish();
                return;
            }
            default: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // A failed launch, such as no app able to open the link, is swallowed so that the
                // activity still finishes below.
                try {
                    accountActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://chat.example/invite")));
                } catch (Exception unused) {
                }
                accountActivity.finish();
                return;
            }
        }
    }
}
