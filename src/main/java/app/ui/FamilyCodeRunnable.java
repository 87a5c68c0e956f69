/*
 * Runs one of two jobs chosen by the int passed to the constructor. Mode 0 reads the sign-in token
 * and calls ObnoVanApi.fetchJson for family_code. It turns a missing token, a thrown error or a
 * reply without ok into a failed FamilyCode, then hands the result with the dialog to TaskRunnable
 * mode 11 on the UI thread. Any other mode does UI work directly, and only while the activity is
 * neither finishing nor destroyed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Toast;

import app.actions.FamilyCode;
import app.actions.ObnoVanApi;
import app.actions.TaskRunnable;

import kotlin.Result;
import kotlin.ResultKt;

import com.renroren.obnovan.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode 0 fetches the family code and the number of linked children; any other mode closes the
 * link dialog, reports success and recreates the activity.
 */
public final class FamilyCodeRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public FamilyCodeRunnable(MainActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        // Fallback child count, used when the reply carries no children array.
        int children = 0;
        if (mode == 0) {
            MainActivity activity = this.activity;
            AlertDialog dialog = this.dialog;
            boolean gatePassed = MainActivity.gatePassed;
            ObnoVanApi bc = ObnoVanApi.instance;
            String token = ObnoVanApi.getToken(activity);
            FamilyCode result;
            if (token == null) {
                result = new FamilyCode(false, null, 0);
            } else {
                Object response;
                try {
                    // Any Throwable from the request is captured as a kotlin Result failure
                    // instead of propagating, so the cast below turns it into null.
                    response = ObnoVanApi.fetchJson(bc, "family_code", token, null, 12);
                } catch (Throwable th) {
                    response = ResultKt.createFailure(th);
                }
                // A failure value becomes null; otherwise the reply is cast to JSONObject. For
                // example, a reply with ok true, code "X" and a two-element children array yields
                // FamilyCode(true, "X", 2). A missing code gives an empty string and a missing
                // array gives 0.
                JSONObject o3 = (JSONObject) (response instanceof Result.Failure ? null : response);
                if (o3 == null) {
                    result = new FamilyCode(false, null, 0);
                } else if (!o3.optBoolean("ok", false)) {
                    result = new FamilyCode(false, null, 0);
                } else {
                    String code = o3.optString("code", "");
                    JSONArray ca = o3.optJSONArray("children");
                    result = new FamilyCode(true, code, ca != null ? ca.length() : children);
                }
            }
            // The outcome, success or not, is always delivered on the UI thread, where
            // TaskRunnable mode 11 handles it together with the dialog.
            activity.runOnUiThread(new TaskRunnable(dialog, result, activity, 11));
            return;
        }
        Activity activity2 = this.activity;
        Dialog dialog2 = this.dialog;
        boolean gatePassed2 = MainActivity.gatePassed;
        // Nothing happens once the activity is finishing or destroyed. The isShowing check skips
        // dismissing a dialog that is already closed.
        if (!activity2.isFinishing() && !activity2.isDestroyed()) {
            if (dialog2.isShowing()) {
                dialog2.dismiss();
            }
            Toast.makeText(activity2, "Linked!", Toast.LENGTH_SHORT).show();
            activity2.recreate();
        }
    }
}
