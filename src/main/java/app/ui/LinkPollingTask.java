package app.ui;

import android.app.AlertDialog;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.actions.TaskRunnable;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import com.renroren.obnovan.MainActivity;

import org.json.JSONObject;

// Phase 0 sends the scanned QR token to family_link and reports the result on the UI thread.
// Phase 1 polls every 2.5 s, for up to 15 minutes, until the token is claimed; it stops once
// the dialog is no longer showing.
public final class LinkPollingTask implements Runnable {

    public final int phase;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final String qrToken;

    /**
     * Argument order selects the phase: activity first means phase 0, dialog first means phase 1.
     */
    public LinkPollingTask(MainActivity activity, String qrToken, AlertDialog dialog) {
        this.phase = 0;
        this.activity = activity;
        this.qrToken = qrToken;
        this.dialog = dialog;
    }

    public LinkPollingTask(AlertDialog dialog, MainActivity activity, String qrToken) {
        this.phase = 1;
        this.dialog = dialog;
        this.activity = activity;
        this.qrToken = qrToken;
    }

    @Override
    public final void run() {
        try {
            int phase = this.phase;
            if (phase == 0) {
                MainActivity activity = this.activity;
                String qrToken = this.qrToken;
                AlertDialog dialog = this.dialog;
                boolean gatePassed = MainActivity.gatePassed;
                Session result;
                String token = ObnoVanApi.getToken(activity);
                if (token == null) {
                    result = new Session(false, "Not signed in", null, null);
                } else {
                    JSONObject json = ObnoVanApi.request("family_link", "POST", token, MapsKt.mapOf(new Pair<>("qr_token", qrToken)), true);
                    if (json == null) {
                        result = new Session(false, "Couldn't reach server", null, null);
                    } else if (!json.optBoolean("ok", false)) {
                        result = new Session(false, json.optString("error", "request failed"), null, null);
                    } else {
                        // Only a successful response updates ObnoVanApi.lastLinkUnlocked. It takes the
                        // server's unlocked flag, or false when the flag is absent.
                        ObnoVanApi.lastLinkUnlocked = json.optBoolean("unlocked", false);
                        result = new Session(true, null, null, null);
                    }
                }
                // Every outcome, including not signed in and unreachable, reaches the UI thread as
                // a Session.
                activity.runOnUiThread(new TaskRunnable(dialog, result, activity, 9));
                return;
            }
            AlertDialog dialog2 = this.dialog;
            MainActivity activity2 = this.activity;
            String qrToken2 = this.qrToken;
            boolean gatePassed2 = MainActivity.gatePassed;
            int waited = 0;
            // 900000 ms is 15 minutes, which at 2.5 s a round allows at most 360 polls. Only sleep
            // time is counted, so slow claim requests stretch the real duration.
            while (waited < 900000 && dialog2.isShowing()) {
                if (ObnoVanApi.instance.claimQrToken(activity2, qrToken2)) {
                    // A successful claim ends the loop, and FamilyCodeRunnable mode 1 closes the
                    // dialog on the UI thread.
                    activity2.runOnUiThread(new FamilyCodeRunnable(activity2, dialog2, 1));
                    return;
                }
                Thread.sleep(2500L);
                waited += 2500;
            }
        } catch (Throwable t) {
            // An interrupted sleep ends polling by rethrowing InterruptedException unchecked.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as an interrupted sleep) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
