/*
 * Kind 0 opens the system overlay-permission screen for this package, and kind 1 routes a
 * backup-or-restore choice. Kind 2 calls MainActivity.requestDeviceAdmin, and the default kind
 * serves the Change/Remove PIN menu. In the list dialogs, which is the tapped item index: 0
 * selects the first action and any other index the second.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import app.actions.ObnoVanApi;

import androidx.appcompat.app.AlertDialog;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import com.renroren.obnovan.MainActivity;

/**
 * Handles the choice and confirm dialogs of MainActivity; kind selects which one.
 */
public final class PinMenuClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public PinMenuClickListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Context context = this.activity;
                boolean gatePassed = MainActivity.gatePassed;
                try {
                    // The settings intent targets this package via a package: URI. A failure to
                    // start it is caught and only logged. createFailure always yields a
                    // Result.Failure, so the log line runs for every caught error.
                    context.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context.getPackageName())));
                } catch (Throwable th) {
                    if (ResultKt.createFailure(th) instanceof Result.Failure) {
                        ObnoVanApi.sharedInstance.appendLog(context, "BLK: could not open overlay settings");
                        return;
                    }
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                if (which == 0) {
                    boolean gatePassed2 = MainActivity.gatePassed;
                    EditText pin = mainActivity2.createPinField("PIN");
                    PinDialogClickListener os = new PinDialogClickListener(pin, mainActivity2, 3);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity2);
                    builder.setTitle("Enter your PIN to encrypt the backup");
                    builder.setView(pin);
                    builder.setPositiveButton("Confirm", os);
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    return;
                }
                mainActivity2.restoreBackupLauncher.launch(new String[]{"*/*"});
                return;
            case 2:
                MainActivity mainActivity4 = this.activity;
                boolean gatePassed4 = MainActivity.gatePassed;
                mainActivity4.requestDeviceAdmin();
                return;
            default:
                MainActivity mainActivity6 = this.activity;
                boolean gatePassed6 = MainActivity.gatePassed;
                if (which == 0) {
                    mainActivity6.showSetPinDialog();
                    return;
                }
                SharedPreferences sharedPreferences2 = mainActivity6.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
                // pin_hash, pin_salt and pin_len are removed in one edit, and updatePinLabels is
                // called after apply().
                sharedPreferences2.edit().remove("pin_hash").remove("pin_salt").remove("pin_len").apply();
                mainActivity6.updatePinLabels();
                Toast.makeText(mainActivity6, "PIN removed — locked apps can no longer be opened", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
