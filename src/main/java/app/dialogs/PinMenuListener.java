package app.dialogs;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renroren.obnovan.RulesActivity;

import app.ui.PinDialogListener;

/**
 * The rules screen's "App-lock PIN" menu (RulesResultCallback kind 1): position 0 is Change PIN,
 * any other Remove PIN, which asks for the current PIN and hands it to PinDialogListener kind 1.
 * kind is 2 at its only caller.
 */
public final class PinMenuListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final RulesActivity activity;

    public PinMenuListener(int kind, RulesActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RulesActivity rulesActivity = this.activity;
        if (which == 0) {
            rulesActivity.showSetPinDialog();
            return;
        }
        EditText field = RulesActivity.createPinField(rulesActivity, "Current PIN");
        AlertDialog.Builder builder = new AlertDialog.Builder(rulesActivity);
        builder.setTitle("Remove PIN");
        builder.setView(field);
        builder.setPositiveButton("Remove", new PinDialogListener(rulesActivity, field));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
