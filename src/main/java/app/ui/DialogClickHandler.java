/*
 * Dialog button handler with four behaviours picked by kind, each casting callback, primary and
 * secondary to its own types. Kind 0 shows "Sending…" and starts a BackgroundTask for a
 * password-reset request. Kind 1 checks an entered PIN and runs the given action on a match. Kind
 * 2 and any other kind confirm a new PIN by comparing the repeated entry with the first one, and
 * save it only if both match.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.RulesActivity;

import app.rules.AppUtils;

import java.io.File;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int kind;
    public final KeyEvent.Callback callback;
    public final Object primary;
    public final Object secondary;

    public DialogClickHandler(KeyEvent.Callback callback, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                TextView statusView = (TextView) this.callback;
                String email = (String) this.primary;
                AccountActivity accountActivity = (AccountActivity) this.secondary;
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // The status text is set before the thread starts; BackgroundTask later replaces
                // it with the outcome on the UI thread.
                statusView.setText("Sending…");
                ThreadsKt.thread(true, false, null, null, -1, new BackgroundTask(email, accountActivity, statusView));
                break;
            case 1:
                Context context = (MainActivity) this.callback;
                EditText pinInput = (EditText) this.primary;
                Function0 onSuccess = (Function0) this.secondary;
                boolean verifyEnabled = MainActivity.enabled;
                // The entry is trimmed before verification, so stray spaces around the PIN don't
                // cause a mismatch.
                if (AppUtils.verifyPin(context, StringsKt.trim(pinInput.getText().toString()).toString())) {
                    try {
                        // crash_crumb.txt in the app files directory is removed once the PIN is
                        // accepted; a failed delete is ignored, so it never stops onSuccess from
                        // running.
                        new File(context.getFilesDir(), "crash_crumb.txt").delete();
                    } catch (Exception ignored) {
                    }
                    // On a wrong PIN the action never runs; only a toast is shown.
                    onSuccess.invoke();
                } else {
                    Toast.makeText(context, "Wrong PIN", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                EditText confirmInput = (EditText) this.callback;
                String pin = (String) this.primary;
                MainActivity mainActivity = (MainActivity) this.secondary;
                boolean confirmEnabled = MainActivity.enabled;
                // This branch trims the repeated entry, while the default branch below compares it
                // untrimmed, so " 1234" matches "1234" only here.
                if (Intrinsics.areEqual(StringsKt.trim(confirmInput.getText().toString()).toString(), pin)) {
                    AppUtils.setPin(mainActivity, pin);
                    try {
                        new File(mainActivity.getFilesDir(), "crash_crumb.txt").delete();
                    } catch (Exception ignored) {
                    }
                    // The labels are refreshed after setPin so they reflect the newly stored PIN.
                    mainActivity.updatePinLabels();
                    Toast.makeText(mainActivity, "PIN saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mainActivity, "PINs didn't match — try again", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                EditText repeatInput = (EditText) this.callback;
                String newPin = (String) this.primary;
                RulesActivity rulesActivity = (RulesActivity) this.secondary;
                int defaultValue = RulesActivity.DEFAULT_VALUE;
                if (Intrinsics.areEqual(repeatInput.getText().toString(), newPin)) {
                    AppUtils.setPin(rulesActivity, newPin);
                    Toast.makeText(rulesActivity, "PIN set", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(rulesActivity, "PINs didn't match — try again", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
