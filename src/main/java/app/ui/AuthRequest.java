/*
 * Runs one account request off the UI thread and hands the resulting Session to AuthResultRunnable
 * on the UI thread. ClickHandler kind 0 builds it with the mode taken from the selected tab and
 * starts it on a new thread. invoke picks the server call from the mode and waits for it to
 * return, so it must not run on the main thread.
 */
package app.ui;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.renroren.obnovan.AccountActivity;

import app.actions.ObnoVanApi;
import app.actions.Session;

import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class AuthRequest implements Function0<Unit> {

    public final String mode;
    public final AccountActivity activity;
    public final String email;
    public final String password;
    public final String code;
    public final String phone;
    public final MaterialButton button;
    public final TextView status;

    public AuthRequest(String mode, AccountActivity activity, String email, String password, String code, String phone, MaterialButton button, TextView status) {
        this.mode = mode;
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.code = code;
        this.phone = phone;
        this.button = button;
        this.status = status;
    }

    @Override
    public final Unit invoke() {
        int defaultPosition = AccountActivity.DEFAULT_POSITION;
        ObnoVanApi api = ObnoVanApi.instance;
        String mode = this.mode;
        boolean isLogin = mode.equals("login");
        AccountActivity activity = this.activity;
        String email = this.email;
        String password = this.password;
        Session session = isLogin ? ObnoVanApi.handleAuthResponse(activity, ObnoVanApi.callApi(api, "login", null, MapsKt.mapOf(new Pair[]{new Pair("email", StringsKt.trim(email).toString().toLowerCase(Locale.ROOT)), new Pair("password", password)}), 2)) : mode.equals("join") ? api.pairWithCode(activity, this.code) : ObnoVanApi.handleAuthResponse(activity, ObnoVanApi.callApi(api, "register", null, MapsKt.mapOf(new Pair[]{new Pair("email", StringsKt.trim(email).toString().toLowerCase(Locale.ROOT)), new Pair("password", password), new Pair("phone", StringsKt.trim(this.phone).toString())}), 2));
        // Views may only be touched on the UI thread, so the result is posted there with
        // runOnUiThread.
        activity.runOnUiThread(new AuthResultRunnable(this.button, session, this.status, activity, mode));
        return Unit.INSTANCE;
    }
}
