/*
 * Handles the positive button of the reset-code dialog. It checks the typed code and both password
 * entries and writes the first problem it finds into the status view. Only when all checks pass
 * does it start PasswordResetTask on a new thread.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.renroren.obnovan.AccountActivity;

import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

public final class ResetPasswordClickListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;
    public final EditText codeInput;
    public final EditText confirmInput;
    public final String email;
    public final EditText newPassInput;
    public final TextView statusView;

    public ResetPasswordClickListener(EditText editText, EditText editText2, EditText editText3, TextView textView, String str, AccountActivity accountActivity) {
        this.codeInput = editText;
        this.newPassInput = editText2;
        this.confirmInput = editText3;
        this.statusView = textView;
        this.email = str;
        this.activity = accountActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int defaultPosition = AccountActivity.DEFAULT_POSITION;
        String code = StringsKt.trim(this.codeInput.getText().toString()).toString();
        String newPass = this.newPassInput.getText().toString();
        String confirm = this.confirmInput.getText().toString();
        // Only the length is checked, after trimming. A code longer than six characters, or one
        // with non-digits, still passes here.
        if (code.length() < 6) {
            this.statusView.setText("Type the 6-digit code from the email.");
            return;
        }
        // The password is not trimmed, so spaces count toward the six characters and must also
        // match in the confirm box.
        if (newPass.length() < 6) {
            this.statusView.setText("The new password must be at least 6 characters.");
        } else if (!newPass.equals(confirm)) {
            this.statusView.setText("Those two passwords don't match.");
        } else {
            this.statusView.setText("Setting your new password…");
            // start is false, so the thread is created without running and the explicit start()
            // launches it exactly once.
            ThreadsKt.thread(false, false, null, null, -1, new PasswordResetTask(this.email, code, newPass, this.activity, this.statusView)).start();
        }
    }
}
