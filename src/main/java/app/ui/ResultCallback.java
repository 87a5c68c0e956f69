/*
 * Receives activity results for MainActivity, one kind per instance chosen by the step number. The
 * result arrives as a plain Object that each branch casts: a Uri for steps 0 and 1, an
 * ActivityResult for step 2 and a ScanIntentResult for any other step. The backup steps share
 * pendingBytes with MainActivity: step 0 consumes the bytes to write, and step 1 fills it with the
 * file's bytes before the PIN dialog. The scan branch starts LinkPollingTask on a new thread
 * behind a dialog that can't be cancelled.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.vpn.AdVpnService;

import java.io.InputStream;
import java.io.OutputStream;

import app.actions.ObnoVanApi;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * Activity-result callbacks for MainActivity: saving a backup file, reading a
 * backup file, the VPN consent result, and a scanned link code.
 */
public final class ResultCallback implements ActivityResultCallback {
    /**
     * Must match the contract this callback is registered with, since each branch casts obj to
     * that branch's type.
     */
    private final int step;
    private final MainActivity activity;

    public ResultCallback(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (step) {
            case 0: {
                // Write the prepared backup bytes to the chosen document.
                MainActivity activity = this.activity;
                Uri uri = (Uri) obj;
                // pendingBytes is cleared before writing, so the bytes are used once even if no
                // uri arrives or the write fails.
                byte[] bytes = activity.pendingBytes;
                activity.pendingBytes = null;
                // With no uri chosen or no prepared bytes, nothing is written and no message is
                // shown.
                if (uri != null && bytes != null) {
                    try {
                        OutputStream out = activity.getContentResolver().openOutputStream(uri);
                        if (out != null) {
                            try {
                                out.write(bytes);
                            } catch (Throwable t2) {
                                // closeFinally closes the stream, adding any close failure to t2,
                                // before t2 is rethrown to the outer catch.
                                CloseableKt.closeFinally(out, t2);
                                throw t2;
                            }
                            out.close();
                        }
                        Toast.makeText(activity, "Backup saved (encrypted with your PIN)", Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        Toast.makeText(activity, "Could not save backup: " + e2.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            case 1: {
                // Read the chosen backup file, then ask for the PIN to decrypt it.
                MainActivity activity2 = this.activity;
                Uri uri2 = (Uri) obj;
                if (uri2 != null) {
                    try {
                        InputStream in = activity2.getContentResolver().openInputStream(uri2);
                        byte[] scratch = null;
                        if (in != null) {
                            try {
                                // Loads the whole file into memory at once.
                                scratch = ByteStreamsKt.readBytes(in);
                            } catch (Throwable t3) {
                                CloseableKt.closeFinally(in, t3);
                                throw t3;
                            }
                            in.close();
                        }
                        // The file's bytes are kept in pendingBytes for the PIN step. A null
                        // stream stores null.
                        activity2.pendingBytes = scratch;
                    } catch (Exception e3) {
                        Toast.makeText(activity2, "Could not read file: " + e3.getMessage(), Toast.LENGTH_LONG).show();
                        // Returns before the PIN dialog, so a failed read never asks for a PIN.
                        return;
                    }
                    activity2.showPinTip();
                    EditText pinField = activity2.createPinField("PIN");
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity2);
                    builder.setTitle("Enter your PIN to decrypt the backup");
                    builder.setView(pinField);
                    // The Confirm handler gets the PIN field and action 2; Cancel has no listener
                    // and only closes the dialog.
                    builder.setPositiveButton("Confirm", new PinDialogClickListener(activity2, pinField, 2));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
                return;
            }
            case 2: {
                // VPN consent result: -1 means the user allowed it.
                MainActivity activity3 = this.activity;
                ActivityResult result = (ActivityResult) obj;
                ObnoVanApi log = ObnoVanApi.logger;
                // AdVpnService.statusText is cleared and want_protection saved before startVpn runs.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    AdVpnService.statusText = null;
                    activity3.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("want_protection", true).apply();
                    log.appendLog(activity3, "VPN: consent granted");
                    activity3.startVpn();
                } else {
                    // On refusal want_protection is left unchanged, and statusText holds this
                    // message instead of null.
                    AdVpnService.statusText = "VPN consent not granted \u2014 tap the filter switch to allow it";
                    log.appendLog(activity3, "VPN: consent DENIED");
                    Toast.makeText(activity3, "Filter needs VPN permission", Toast.LENGTH_SHORT).show();
                    activity3.updateDrivePauseState();
                }
                return;
            }
            default: {
                // A scanned code: link the child's phone with it.
                MainActivity activity4 = this.activity;
                ScanIntentResult scanResult = (ScanIntentResult) obj;
                // Contents is null when the scan was cancelled, which skips linking.
                String contents = scanResult.getContents();
                if (contents != null) {
                    // Surrounding whitespace is trimmed before the code is used.
                    String code = StringsKt.trim(contents).toString();
                    if (code != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(activity4).setTitle("Linking\u2026")
                                .setMessage("Connecting the child's phone to your family\u2026")
                                .setCancelable(false).show();
                        // The code and the dialog go to LinkPollingTask on its own thread, so the
                        // main thread is not blocked while linking.
                        new Thread(new LinkPollingTask(activity4, code, alertDialog)).start();
                    }
                }
                return;
            }
        }
    }
}
