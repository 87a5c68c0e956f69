/*
 * Saves the own-number field to call_own in the obnovan_rules preferences after each edit, but
 * only when the digits form a complete entry; partial entries leave the stored value as it was.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

import com.renroren.obnovan.CallScreenActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Watches the "my own number" field and saves its digits once the field is
 * empty or holds exactly ten digits.
 */
public final class OwnNumberWatcher implements TextWatcher {
    private final CallScreenActivity activity;

    public OwnNumberWatcher(CallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        CallScreenActivity activity = this.activity;
        // While updatingSwitch is true, edits are ignored and nothing is saved.
        if (activity.updatingSwitch) {
            return;
        }
        String obj = editable != null ? editable.toString() : null;
        if (obj == null) {
            obj = "";
        }
        StringBuilder sb = new StringBuilder();
        int length = obj.length();
        for (int i = 0; i < length; i++) {
            char charAt = obj.charAt(i);
            if (Character.isDigit(charAt)) {
                sb.append(charAt);
            }
        }
        String str = sb.toString();
        // E.g. "555-123-4567" has ten digits and is saved as 5551234567; "555-12" has five and is
        // skipped; clearing the field saves the empty string.
        if (str.length() == 0 || str.length() == 10) {
            SharedPreferences prefs =
                    activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
            SharedPreferences.Editor edit = prefs.edit();
            // str is already digits only and either empty or ten long, so this second pass and the
            // cut leave it unchanged.
            StringBuilder sb2 = new StringBuilder();
            int length2 = str.length();
            for (int i2 = 0; i2 < length2; i2++) {
                char charAt2 = str.charAt(i2);
                if (Character.isDigit(charAt2)) {
                    sb2.append(charAt2);
                }
            }
            String str2 = sb2.toString();
            if (str2.length() > 10) {
                str2 = StringsKt.take(str2, 10);
            }
            edit.putString("call_own", str2).apply();
        }
    }
}
