/*
 * Positive-button handler for the rules screen's PIN dialogs. The first-entry dialog checks the
 * entry's length and then opens a confirm dialog that carries that entry forward. The removal
 * dialog checks the typed PIN and deletes the stored PIN data.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.renroren.obnovan.RulesActivity;

import app.rules.AppUtils;

/**
 * A dialog button listener for the rules screen's PIN dialogs, picked by
 * [kind]:
 * 0 checks the first PIN entry and opens the confirm step,
 * 1 removes the PIN if the entered one is correct.
 */
public final class PinDialogListener implements DialogInterface.OnClickListener {

    public final RulesActivity activity;
    public final EditText input;
    /**
     * Set by the constructor used. The two constructors differ only in parameter order: (activity,
     * field) gives 1 and (field, activity) gives 0.
     */
    public final int kind;

    public PinDialogListener(RulesActivity rulesActivity, EditText editText) {
        this.kind = 1;
        this.activity = rulesActivity;
        this.input = editText;
    }

    public PinDialogListener(EditText editText, RulesActivity rulesActivity) {
        this.kind = 0;
        this.input = editText;
        this.activity = rulesActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        EditText editText = this.input;
        RulesActivity rulesActivity = this.activity;
        switch (i2) {
            case 0:
                int i3 = RulesActivity.DEFAULT_VALUE;
                String obj = editText.getText().toString();
                // Only the length in characters is checked. "123" is rejected with a toast and
                // nothing further opens; "1234" passes.
                if (obj.length() < 4) {
                    Toast.makeText(rulesActivity, "PIN must be at least 4 digits", Toast.LENGTH_LONG).show();
                    return;
                }
                EditText createPinField = RulesActivity.createPinField(rulesActivity, "Re-enter PIN");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rulesActivity);
                dialogBuilder.setTitle("Confirm PIN");
                dialogBuilder.setView(createPinField);
                // DialogClickHandler (code 3) receives both the new confirm field and the first
                // entry, so the second step works with both values.
                dialogBuilder.setPositiveButton("Save", new DialogClickHandler(createPinField, obj, rulesActivity, 3));
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                return;
            default:
                int i4 = RulesActivity.DEFAULT_VALUE;
                if (AppUtils.verifyPin(rulesActivity, editText.getText().toString())) {
                    // All three PIN keys are removed in one editor and written with a single
                    // apply.
                    AppUtils.getPrefs(rulesActivity).edit().remove("pin_hash").remove("pin_salt").remove("pin_len").apply();
                    Toast.makeText(rulesActivity, "PIN removed", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(rulesActivity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
