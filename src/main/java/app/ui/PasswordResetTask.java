/*
 * Runs on the background thread started by ResetPasswordClickListener. It POSTs the email, code
 * and new password to reset_confirm and turns the reply into a success flag and a message. It then
 * passes both to PasswordResetResultRunnable through runOnUiThread, so the views are updated on
 * the UI thread.
 */
package app.ui;

import android.widget.TextView;

import app.actions.ObnoVanApi;

import com.renroren.obnovan.AccountActivity;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class PasswordResetTask implements Function0 {
    public final AccountActivity activity;
    public final String code;
    public final String email;
    public final String newPassword;
    public final TextView statusView;

    public PasswordResetTask(String str, String str2, String str3, AccountActivity accountActivity, TextView textView) {
        this.email = str;
        this.code = str2;
        this.newPassword = str3;
        this.activity = accountActivity;
        this.statusView = textView;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        String str = this.code;
        String str2 = this.newPassword;
        int defaultPosition = AccountActivity.DEFAULT_POSITION;
        Object response;
        try {
            // Any throwable from the request is wrapped as a Result failure, so it takes the same
            // path as a missing reply.
            response = ObnoVanApi.request("reset_confirm", "POST", null, MapsKt.mapOf(new Pair("email", this.email), new Pair("code", str), new Pair("newpass", str2)), true);
        } catch (Throwable th) {
            response = ResultKt.createFailure(th);
        }
        Pair result = null;
        // A failure or a null reply both count as "couldn't reach". A missing ok field means
        // failure. Example: {"ok":false,"error":"Bad code"} gives (false, "Bad code"), and
        // {"ok":false} gives (false, "That didn't work.").
        JSONObject json = (JSONObject) (response instanceof Result.Failure ? null : response);
        if (json == null) {
            result = new Pair(Boolean.FALSE, "Couldn't reach ObnoVan — check your connection.");
        } else if (json.optBoolean("ok", false)) {
            result = new Pair(Boolean.TRUE, null);
        } else {
            result = new Pair(Boolean.FALSE, json.optString("error", "That didn't work."));
        }
        this.activity.runOnUiThread(new PasswordResetResultRunnable(((Boolean) result.getFirst()).booleanValue(), this.statusView, (String) result.getSecond(), this.activity, this.newPassword));
        return Unit.INSTANCE;
    }
}
