/*
 * Shows the outcome of an account request on screen. The constructor packs a success flag, a
 * target, a text and an extra, and their types depend on mode. Mode 0 expects a TextView, an email
 * and the AccountActivity. Any other mode expects a MainActivity and two strings. Mode 0 reports
 * whether a reset code was emailed and, on success, opens a dialog that collects the code and the
 * new password twice, then passes them to ResetPasswordClickListener. Other modes log and toast a
 * wrong password, or go on to the next password dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.ObnoVanApi;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.R;

public final class AccountResultRunnable implements Runnable {
    public final int mode;
    public final Object extra;
    /**
     * Typed loosely so the same field can hold a TextView in mode 0 or a MainActivity in other
     * modes; run casts it according to mode.
     */
    public final KeyEvent.Callback target;

    public AccountResultRunnable(boolean ok, KeyEvent.Callback callback, String text, Object extra, int mode) {
        this.mode = mode;
        this.ok = ok;
        this.target = callback;
        this.text = text;
        this.extra = extra;
    }

    public final boolean ok;
    public final String text;

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        boolean ok = this.ok;
        Object target = this.target;
        String text = this.text;
        Object extra = this.extra;
        switch (mode) {
            case 0:
                TextView textView = (TextView) target;
                String email = text;
                AccountActivity accountActivity = (AccountActivity) extra;
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // On failure only the status text changes, and no code dialog opens.
                if (!ok) {
                    textView.setText("Couldn't reach ObnoVan — check your connection.");
                    break;
                } else {
                    textView.setText("Code sent to " + email + " — open your email.");
                    // The reset listener gets the accountStatus view, which need not be textView,
                    // so later progress and errors for the reset appear there.
                    TextView textView2 = (TextView) accountActivity.findViewById(R.id.accountStatus);
                    LinearLayout linearLayout = new LinearLayout(accountActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    EditText editText = new EditText(accountActivity);
                    editText.setHint("6-digit code");
                    // The numeric input class only limits the keyboard; the six-character check
                    // happens later in ResetPasswordClickListener.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    EditText editText2 = new EditText(accountActivity);
                    editText2.setHint("New password");
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    EditText editText3 = new EditText(accountActivity);
                    editText3.setHint("New password again");
                    editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    linearLayout.addView(editText);
                    linearLayout.addView(editText2);
                    linearLayout.addView(editText3);
                    // Cancel has no listener, so closing the dialog leaves the "Code sent" message
                    // in place.
                    new AlertDialog.Builder(accountActivity).setTitle("Enter the code").setMessage("From the email just sent to " + email).setView(linearLayout).setPositiveButton("Set new password", new ResetPasswordClickListener(editText, editText2, editText3, textView2, email, accountActivity)).setNegativeButton("Cancel", null).show();
                    break;
                }
            default:
                MainActivity mainActivity = (MainActivity) target;
                String textValue = text;
                String extraValue = (String) extra;
                boolean active = MainActivity.isActive;
                // On success, the text and the extra string are passed to showPasswordDialog
                // together with the 2, which is interpreted there.
                if (!ok) {
                    ObnoVanApi.INSTANCE.appendLog(mainActivity, "UNINSTALL: wrong account password");
                    Toast.makeText(mainActivity, "Wrong password", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    mainActivity.showPasswordDialog(textValue, 2, extraValue);
                    break;
                }
        }
    }
}
