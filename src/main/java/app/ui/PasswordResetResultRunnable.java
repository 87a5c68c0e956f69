/*
 * Shows the result of a password reset on the account screen. On success it puts the new password
 * into the login password box, clears the status text and shows a toast telling the user to log
 * in. On failure it shows the server's error text, or a generic message if there is none.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.R;

public final class PasswordResetResultRunnable implements Runnable {
    public final AccountActivity activity;
    public final String errorMessage;
    public final String newPassword;
    public final boolean success;
    public final TextView statusView;

    public PasswordResetResultRunnable(boolean z, TextView textView, String str, AccountActivity accountActivity, String str2) {
        this.success = z;
        this.statusView = textView;
        this.errorMessage = str;
        this.activity = accountActivity;
        this.newPassword = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int defaultPosition = AccountActivity.DEFAULT_POSITION;
        if (this.success) {
            AccountActivity accountActivity = this.activity;
            ((EditText) accountActivity.findViewById(R.id.loginPassword)).setText(this.newPassword);
            this.statusView.setText("");
            Toast.makeText(accountActivity, "Password changed — tap Log in", Toast.LENGTH_LONG).show();
            return;
        }
        String str = this.errorMessage;
        // PasswordResetTask passes null only on success, but any null message still falls back to
        // the generic text here.
        if (str == null) {
            str = "That didn't work.";
        }
        this.statusView.setText(str);
    }
}
