/*
 * MainActivity builds each instance for one dialog's positive button, and the listener reads its
 * EditText only at click time. Every kind trims the entry before use. Kind 1 verifies the PIN with
 * AppUtils.verifyPin and opens a Change/Remove menu served by PinMenuClickListener kind 3. Kinds 2
 * and 3 hand the trimmed text to BackgroundTask or ActionTask on new threads. The default kind
 * checks the length and chains to a Confirm PIN dialog. The two constructors differ only in
 * argument order.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import app.actions.ActionTask;
import app.actions.ObnoVanApi;
import app.rules.AppUtils;

import androidx.appcompat.app.AlertDialog;

import kotlin.concurrent.ThreadsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.renroren.obnovan.MainActivity;

import java.io.File;

/**
 * Positive-button handler for the text-entry dialogs of MainActivity; kind selects the dialog:
 * 0 saves the user name, 1 checks the PIN before the PIN menu, 2 and 3 run background tasks with
 * the entered PIN, anything else asks to repeat a new PIN.
 */
public final class PinDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final EditText input;
    public final MainActivity activity;

    public PinDialogClickListener(EditText input, MainActivity mainActivity, int i) {
        this.kind = i;
        this.input = input;
        this.activity = mainActivity;
    }

    public PinDialogClickListener(MainActivity mainActivity, EditText editText, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                EditText input = this.input;
                MainActivity mainActivity = this.activity;
                boolean gatePassed = MainActivity.gatePassed;
                String s = input.getText().toString();
                // The name is trimmed before storing, so "  abc " is saved as "abc".
                Intrinsics.checkNotNullParameter(s, "name");
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                sharedPreferences.edit().putString("user_name", StringsKt.trim(s).toString()).apply();
                // apply() updates the in-memory preferences at once, so updateUserName already
                // sees the new value.
                mainActivity.updateUserName();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                EditText input2 = this.input;
                boolean gatePassed2 = MainActivity.gatePassed;
                // On a correct PIN, crash_crumb.txt is deleted before the menu is shown; any
                // failure to delete is ignored.
                if (AppUtils.verifyPin(mainActivity2, StringsKt.trim(input2.getText().toString()).toString())) {
                    try {
                        new File(mainActivity2.getFilesDir(), "crash_crumb.txt").delete();
                    } catch (Exception ignored) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity2);
                    builder.setTitle("App-lock PIN");
                    // In PinMenuClickListener's default branch, menu item 0 opens showSetPinDialog
                    // and item 1 removes the stored PIN.
                    PinMenuClickListener op = new PinMenuClickListener(mainActivity2, 3);
                    String[] menu = {"Change PIN", "Remove PIN"};
                    builder.setItems(menu, op);
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    return;
                }
                Toast.makeText(mainActivity2, "Wrong PIN", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                EditText op2 = this.input;
                // pendingBytes is taken and cleared before the null check, so each stored payload
                // is used at most once; a second click finds null and returns.
                byte[] bytes = mainActivity3.pendingBytes;
                mainActivity3.pendingBytes = null;
                if (bytes == null) {
                    return;
                }
                // ThreadsKt.thread is called with start false and priority -1, giving a non-daemon
                // thread at default priority, which start() then launches.
                ThreadsKt.thread(false, false, null, null, -1, new BackgroundTask(mainActivity3, bytes, StringsKt.trim(op2.getText().toString()).toString())).start();
                return;
            case 3:
                EditText editText5 = this.input;
                MainActivity mainActivity5 = this.activity;
                boolean gatePassed5 = MainActivity.gatePassed;
                ThreadsKt.thread(false, false, null, null, -1, new ActionTask(mainActivity5, StringsKt.trim(editText5.getText().toString()).toString())).start();
                return;
            default:
                EditText editText6 = this.input;
                MainActivity mainActivity6 = this.activity;
                boolean gatePassed6 = MainActivity.gatePassed;
                String pin = StringsKt.trim(editText6.getText().toString()).toString();
                // Length is counted on the trimmed text: " 123 " has length 3 and is rejected,
                // while "1234" goes on to confirmation.
                if (pin.length() < 4) {
                    Toast.makeText(mainActivity6, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    EditText pin2 = mainActivity6.createPinField("Repeat PIN");
                    // The repeat field and the first PIN both go to DialogClickHandler kind 2,
                    // which runs when Save is pressed.
                    DialogClickHandler positiveListener = new DialogClickHandler(pin2, pin, mainActivity6, 2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity6);
                    builder.setTitle("Confirm PIN");
                    builder.setView(pin2);
                    builder.setPositiveButton("Save", positiveListener);
                    builder.setNegativeButton("Cancel", null);
                    // A crash crumb is written just before show(), recording that the confirm
                    // dialog was reached.
                    ObnoVanApi.writeCrashCrumb(mainActivity6, "pin:confirm-dialog-shown");
                    builder.show();
                    return;
                }
        }
    }
}
