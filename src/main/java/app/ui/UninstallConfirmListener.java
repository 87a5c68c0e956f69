package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.actions.MainActivityTask;
import app.actions.ObnoVanApi;
import app.actions.TaskRunnable;

import kotlin.jvm.internal.Intrinsics;

import com.renroren.obnovan.MainActivity;

/**
 * Password step of the uninstall flow: in phase 1 the entered password is checked in the
 * background, otherwise it must match the expected password before the uninstall is reported.
 */
public final class UninstallConfirmListener implements DialogInterface.OnClickListener {

    public final EditText input;

    public final int phase;
    public final MainActivity activity;
    public final String expectedPassword;
    public final String email;

    public UninstallConfirmListener(EditText editText, int i, MainActivity mainActivity, String str, String str2) {
        this.input = editText;
        this.phase = i;
        this.activity = mainActivity;
        this.expectedPassword = str;
        this.email = str2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditText editText = this.input;
        int i = this.phase;
        MainActivity mainActivity = this.activity;
        String str = this.expectedPassword;
        String str2 = this.email;
        boolean gatePassed = MainActivity.gatePassed;
        String password = editText.getText().toString();
        // Phase 1 passes the untrimmed entry with the email to a background TaskRunnable, and
        // no local comparison happens.
        if (i == 1) {
            Toast.makeText(mainActivity, "Checking…", Toast.LENGTH_SHORT).show();
            new Thread(new TaskRunnable(str2, password, mainActivity, 10)).start();
            return;
        }
        // The comparison is exact and untrimmed, so a trailing space fails it. On a mismatch the
        // user must start the flow again.
        if (Intrinsics.areEqual(password, str)) {
            mainActivity.getClass();
            ObnoVanApi.sharedInstance.appendLog(mainActivity, "UNINSTALL: confirmed — reporting before the app goes");
            // Reporting runs on a new thread, so the click handler does not block the UI thread.
            new Thread(new MainActivityTask(mainActivity, 11)).start();
        } else {
            Toast.makeText(mainActivity, "Passwords didn't match — start again", Toast.LENGTH_SHORT).show();
        }
    }
}
