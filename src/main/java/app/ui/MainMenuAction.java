/*
 * Runs one MainActivity menu action per instance as a Kotlin Function0 returning Unit, chosen by
 * the action number. Most actions open another screen; action 0 refreshes the account and may post
 * the signed-out prompt, 4 fetches the family code on a new thread behind a waiting dialog, 7
 * loads the announcement and shows it on the main thread, and any number above 7 turns protection
 * off.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.renroren.obnovan.vpn.FilterStopper;
import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.CallScreenActivity;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.SafeZoneActivity;
import com.renroren.obnovan.ScheduleActivity;

import org.json.JSONObject;

import app.actions.MainActivityTask;
import app.actions.ObnoVanApi;
import app.tasks.MultiTaskRunnable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * MainActivity's menu actions, one per instance.
 */
public final class MainMenuAction implements Function0<Unit> {
    /**
     * Values 0 to 7 have their own case; every other value falls to the protection-off branch.
     */
    private final int action;
    private final MainActivity activity;

    public MainMenuAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (action) {
            case 0:
                MainActivity activity = this.activity;
                // Runs before the sign-in check, on whatever thread calls invoke.
                ObnoVanApi.instance.refreshAccount(activity);
                // MainActivityTask 4 is posted only when the user is signed out and signedOutPromptHandled
                // is false.
                if (!ObnoVanApi.isSignedIn(activity) && !activity.signedOutPromptHandled) {
                    activity.runOnUiThread(new MainActivityTask(activity, 4));
                }
                return Unit.INSTANCE;

            case 1:
                ComponentActivity activity2 = this.activity;
                // Request code 4101 identifies this reply when AccountActivity returns its result
                // to MainActivity.
                activity2.startActivityForResult(
                        new Intent(activity2, AccountActivity.class), 4101);
                return Unit.INSTANCE;

            case 2:
                Context ctx = this.activity;
                ctx.startActivity(new Intent(ctx, CallScreenActivity.class));
                return Unit.INSTANCE;

            case 3:
                Context schedCtx = this.activity;
                // Zero for both animation resources opens the SafeZone screen without an enter or
                // exit animation.
                ActivityOptions opts = ActivityOptions.makeCustomAnimation(
                        schedCtx, 0, 0);
                schedCtx.startActivity(
                        new Intent(schedCtx, SafeZoneActivity.class), opts.toBundle());
                return Unit.INSTANCE;

            case 4:
                // Show a waiting dialog while the family code is fetched in the background.
                MainActivity activity3 = this.activity;
                // Because it cannot be cancelled, the dialog stays until code dismisses it; it is
                // handed to FamilyCodeRunnable along with the activity.
                AlertDialog dlg = new AlertDialog.Builder(activity3)
                        .setTitle("Family link")
                        .setMessage("Getting your code\u2026")
                        .setCancelable(false)
                        .show();
                new Thread(new FamilyCodeRunnable(activity3, dlg, 0)).start();
                return Unit.INSTANCE;

            case 5:
                Context schedActCtx = this.activity;
                schedActCtx.startActivity(
                        new Intent(schedActCtx, ScheduleActivity.class));
                return Unit.INSTANCE;

            case 6:
                Context rulesCtx = this.activity;
                rulesCtx.startActivity(new Intent(rulesCtx, RulesActivity.class));
                return Unit.INSTANCE;

            case 7:
                Activity actHost = this.activity;
                // The announcement is fetched on the invoking thread; only the display step,
                // MultiTaskRunnable 13, runs on the main thread.
                final JSONObject notice = ObnoVanApi.getAnnouncement(actHost);
                actHost.runOnUiThread(new MultiTaskRunnable(actHost, 13, notice));
                return Unit.INSTANCE;

            default:
                // Turn protection off.
                MainActivity activity4 = this.activity;
                // want_protection is saved as false before the filter is stopped, and
                // updateDrivePauseState runs last, after both.
                activity4.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("want_protection", false).apply();
                ObnoVanApi.logger.appendLog(activity4, "VPN: user turned protection OFF");
                FilterStopper.stop(activity4);
                activity4.updateDrivePauseState();
                return Unit.INSTANCE;
        }
    }
}
