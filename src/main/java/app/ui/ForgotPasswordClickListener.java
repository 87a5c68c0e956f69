/*
 * Click handler for two buttons on the account screen, with the mode set by which constructor is
 * used. The (TextView, activity) order gives mode 0 and the (activity, TextView) order gives mode
 * 1. Mode 0 shows a waiting message and starts ActionTask on a new thread. Mode 1 reads the email
 * box and, if it is not blank, asks for confirmation before DialogClickHandler requests a reset
 * code.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.ActionTask;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.R;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

public final class ForgotPasswordClickListener implements View.OnClickListener {
    public final int mode;
    public final AccountActivity activity;
    public final TextView statusView;

    /**
     * Mode 0: the QR-code button.
     */
    public ForgotPasswordClickListener(TextView textView, AccountActivity accountActivity) {
        this.mode = 0;
        this.statusView = textView;
        this.activity = accountActivity;
    }

    /**
     * Mode 1: the forgot-password button; the reversed argument order is what tells it apart from
     * mode 0.
     */
    public ForgotPasswordClickListener(AccountActivity accountActivity, TextView textView) {
        this.mode = 1;
        this.activity = accountActivity;
        this.statusView = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        TextView textView = this.statusView;
        AppCompatActivity hostActivity = this.activity;
        switch (mode) {
            case 0: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                textView.setText("Getting QR code…");
                // The first argument, start, is true, so the thread runs at once without a
                // separate start() call.
                ThreadsKt.thread(true, false, null, null, -1, new ActionTask(hostActivity, 1, textView));
                return;
            }
            default: {
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // The input is trimmed, so an email made only of spaces counts as empty and
                // triggers the hint below.
                String email = StringsKt.trim(((EditText) hostActivity.findViewById(R.id.loginEmail)).getText().toString()).toString();
                if (email.length() == 0) {
                    textView.setText("Type your email in the Email box first, then tap Forgot your password.");
                    return;
                } else {
                    // Nothing is sent until the user confirms. DialogClickHandler 0 handles the
                    // request.
                    new AlertDialog.Builder(hostActivity).setTitle("Forgot your password?").setMessage("We'll email a 6-digit code to:\n\n" + email + "\n\nYou type it back in here with a new password.").setPositiveButton("Send the code", new DialogClickHandler(textView, email, hostActivity, 0)).setNegativeButton("Cancel", null).show();
                    return;
                }
            }
        }
    }
}
