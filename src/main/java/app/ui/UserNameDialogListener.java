/*
 * The clearEntry flag, fixed at construction, decides whether user_name in obnovan_rules is
 * overwritten before MainActivity.updateUserName runs. Either way the refresh happens, so a button
 * built with false only refreshes.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.renroren.obnovan.MainActivity;

/**
 * Optionally clears the stored user name, then refreshes it on the main screen.
 */
public final class UserNameDialogListener implements DialogInterface.OnClickListener {

    public final boolean clearEntry;
    public final MainActivity activity;

    public UserNameDialogListener(MainActivity activity, boolean clearEntry) {
        this.activity = activity;
        this.clearEntry = clearEntry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity me = this.activity;
        boolean clearEntry = this.clearEntry;
        boolean gatePassed = MainActivity.gatePassed;
        if (clearEntry) {
            // Clearing writes the trimmed literal under user_name instead of removing the key, so
            // the key stays present afterwards.
            String name = StringsKt.trim("").toString();
            SharedPreferences sp = me.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sp, "getSharedPreferences(...)");
            sp.edit().putString("user_name", name).apply();
        }
        me.updateUserName();
    }
}
