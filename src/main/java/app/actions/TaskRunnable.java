/*
 * Runs one of several jobs chosen by kind, with up to three untyped arguments that each branch
 * casts to the types it needs. Kinds 1 and 3 work through the Heartbeat singleton: kind 1 loops,
 * sending a status report on each pass while the server is reachable, and kind 3 sends a single
 * report. Kind 10 blocks on a server request, then posts its outcome to the activity's UI thread.
 * Kind 9 and the default branch touch dialogs and views directly. Any kind other than 1, 3, 9 or
 * 10 falls into the default branch.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AccountResultRunnable;
import app.ui.ActionClickListener2;
import app.ui.ItemClickListener;

import com.renroren.obnovan.MainActivity;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

/**
 * kind 1 is Heartbeat's reporter loop and kind 3 a one-shot error report (both with a Context);
 * kind 9 shows the result of linking a child's phone, kind 10 checks the account password of the
 * uninstall flow with the server, and kind 11 shows the family code (dialog, result, MainActivity).
 */
public final class TaskRunnable implements Runnable {
    /** Pause between two periodic status reports. */
    public static final long REPORT_INTERVAL_MS = 60000L;

    public final int kind;
    /**
     * The per-kind arguments; if one does not match the type its branch casts to, run throws
     * ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Leaves second and third null, which suits kinds 1 and 3, since they read only first.
     */
    public TaskRunnable(Context context, int kind) {
        this(context, null, null, kind);
    }

    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // Reports while any service runs and this thread is still the reporter; the server
                // is sent to only while its probe says it is reachable.
                Context context = (Context) this.first;
                Heartbeat hb = Heartbeat.INSTANCE;
                Thread me = Thread.currentThread();
                try {
                    while (!hb.getRunningServices().isEmpty()) {
                        Thread reporter = hb.getReporterThread();
                        // A null reporter does not stop the loop; only a different registered
                        // thread ends it.
                        if (reporter != null && reporter != me) return;
                        // Counted on every pass, reachable or not, so it counts loop passes rather
                        // than reports sent.
                        hb.setPollCount(hb.getPollCount() + 1);
                        if (hb.checkReachable()) {
                            // A failed send is swallowed, so one bad report does not end the loop.
                            try {
                                hb.sendHeartbeat(context, hb.currentStatus(), false);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Sleeps after the send, so the first report goes out at once; an
                        // interrupt here reaches the outer catch and ends the loop quietly.
                        Thread.sleep(REPORT_INTERVAL_MS);
                    }
                } catch (InterruptedException ignored) {
                }
                return;
            }
            case 3: {
                Context context = (Context) this.first;
                Heartbeat hb = Heartbeat.INSTANCE;
                try {
                    // Unlike kind 1, there is no reachability check here and no loop.
                    hb.sendHeartbeat(context, hb.currentStatus(), false);
                } catch (Throwable ignored) {
                }
                return;
            }
            case 9: {
                AlertDialog dialog = (AlertDialog) this.first;
                Session result = (Session) this.second;
                MainActivity activity = (MainActivity) this.third;
                // If the activity is finishing or destroyed, it returns before touching the
                // dialog, toast or alert.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Dismisses the waiting dialog only if it is still on screen.
                if (dialog.isShowing()) dialog.dismiss();
                if (result.ok) {
                    ObnoVanApi.sharedInstance.appendLog(activity, "FAMILY: child's phone linked");
                    // busy holds the reply's "unlocked": the code was a child lock's unlock code.
                    Toast.makeText(activity, ObnoVanApi.lastLinkUnlocked ? "Unlocked! The child's phone is free to use." : "Linked! The child's phone is now in your family.", Toast.LENGTH_LONG).show();
                } else {
                    ObnoVanApi.sharedInstance.appendLog(activity, "FAMILY: link failed: " + result.error);
                    new AlertDialog.Builder(activity).setTitle("Couldn't link")
                            .setMessage(result.error == null ? "Try again." : result.error)
                            .setPositiveButton("OK", null).show();
                }
                return;
            }
            case 10: {
                String email = (String) this.first;
                String password = (String) this.second;
                MainActivity activity = (MainActivity) this.third;
                // Starts false, so an exception, a null reply or a reply without "ok" all count as
                // a failed check.
                boolean ok = false;
                try {
                    String token = ObnoVanApi.getToken(activity);
                    Map<String, String> body = MapsKt.mapOf(new Pair<>("email", email), new Pair<>("password", password));
                    JSONObject reply = ObnoVanApi.request(ObnoVanApi.instance, "verify_password", token, body, 8);
                    ok = reply != null && reply.optBoolean("ok", false);
                } catch (Throwable ignored) {
                }
                // On success the second entry is compared with this first one.
                activity.runOnUiThread(new AccountResultRunnable(ok, activity, email, password, 1));
                return;
            }
            // Handles kind 11 and any other kind not matched above.
            default: {
                AlertDialog waiting = (AlertDialog) this.first;
                FamilyCode result = (FamilyCode) this.second;
                MainActivity activity = (MainActivity) this.third;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (waiting.isShowing()) waiting.dismiss();
                // On failure or a null or empty code, only a toast is shown and no dialog is
                // built.
                if (!result.ok || result.code == null || result.code.isEmpty()) {
                    Toast.makeText(activity, "Couldn't get your family code — check that you're signed in and online", Toast.LENGTH_LONG).show();
                    return;
                }
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // Twenty density-independent pixels turned into pixels; at density 2.0 that is 40
                // px on the sides, 20 px on top and none at the bottom.
                int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
                box.setPadding(pad, pad / 2, pad, 0);
                TextView code = new TextView(activity);
                code.setText(result.code);
                code.setTextSize(28f);
                code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                // Selectable, so the code can also be copied by hand.
                code.setTextIsSelectable(true);
                box.addView(code);
                TextView info = new TextView(activity);
                info.setText("On your child's phone, choose Join a family and enter this code.\n"
                        + (result.children == 1 ? "1 child linked." : result.children + " children linked."));
                box.addView(info);
                Button copy = new Button(activity);
                copy.setText("Copy code");
                copy.setOnClickListener(new ItemClickListener(activity, 1, result));
                box.addView(copy);
                Button scan = new Button(activity);
                scan.setText("Scan child's QR code");
                scan.setOnClickListener(new ActionClickListener2(activity, 24));
                box.addView(scan);
                AlertDialog shown = new AlertDialog.Builder(activity).setTitle("Family code")
                        .setView(box).setPositiveButton("Done", null).show();
                activity.setDialog(shown);
                return;
            }
        }
    }
}
