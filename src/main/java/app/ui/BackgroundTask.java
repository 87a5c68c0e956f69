/*
 * Background job with two kinds chosen by constructor: kind 0 asks the server for a password-reset
 * email and kind 1 imports backup data. Each runs on a worker thread and posts its outcome back
 * with runOnUiThread. The fields are shared by both kinds: value is the email or the backup
 * password, and payload is the status TextView or the backup bytes.
 */
package app.ui;

import android.app.Activity;
import android.widget.TextView;

import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.MainActivity;

import org.json.JSONObject;

import app.actions.BackupCrypto;
import app.actions.MainActivityTask;
import app.actions.ObnoVanApi;
import app.tasks.MultiTaskRunnable;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class BackgroundTask implements Function0<Unit> {

    public final int kind;
    public final String value;
    public final AppCompatActivity activity;
    public final Object payload;

    public BackgroundTask(String email, AccountActivity activity, TextView status) {
        this.kind = 0;
        this.value = email;
        this.activity = activity;
        this.payload = status;
    }

    public BackgroundTask(MainActivity activity, byte[] data, String password) {
        this.kind = 1;
        this.activity = activity;
        this.payload = data;
        this.value = password;
    }

    @Override
    public final Unit invoke() {
        int kind = this.kind;
        Object payload = this.payload;
        AppCompatActivity activity = this.activity;
        String value = this.value;
        switch (kind) {
            case 0:
                Activity accountActivity = (AccountActivity) activity;
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                Object result;
                // Any throwable from the call is wrapped as a Result failure, so a network error
                // takes the same path as a response without "ok".
                try {
                    result = ObnoVanApi.callApi(ObnoVanApi.instance, "reset_request", null, MapsKt.mapOf(new Pair("email", value)), 8);
                } catch (Throwable t) {
                    result = ResultKt.createFailure(t);
                }
                // ok is true only when a JSONObject came back with "ok" set to true; a failure or
                // a missing key gives false.
                JSONObject response = (JSONObject) (!(result instanceof Result.Failure) ? result : null);
                boolean ok = false;
                if (response != null) {
                    ok = response.optBoolean("ok", false);
                }
                // AccountResultRunnable kind 0 receives the outcome, the status view and the
                // email.
                accountActivity.runOnUiThread(new AccountResultRunnable(ok, (TextView) payload, value, accountActivity, 0));
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                boolean enabled = MainActivity.enabled;
                try {
                    // On success MainActivityTask kind 10 runs on the UI thread; any exception
                    // instead goes to MultiTaskRunnable kind 15 along with the exception.
                    BackupCrypto.importBackup(mainActivity, (byte[]) payload, value);
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 10));
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MultiTaskRunnable(mainActivity, 15, e));
                }
                return Unit.INSTANCE;
        }
    }
}
