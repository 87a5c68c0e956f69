/*
 * Applies the outcome of an AuthRequest on the UI thread. It re-enables the submit button first,
 * then either shows the session's error in the status view or, on success, sends a status report
 * and refreshes the account before the mode-specific step. Join and login then finish the
 * activity. A successful signup instead keeps the activity open and shows a welcome dialog that
 * can't be cancelled, whose two buttons are handled by AccountDialogClickListener kinds 0 and 1.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.R;

import app.actions.ObnoVanApi;
import app.actions.Session;

public final class AuthResultRunnable implements Runnable {

    public final MaterialButton button;
    public final Session session;
    public final TextView status;
    public final AccountActivity activity;
    public final String mode;

    public AuthResultRunnable(MaterialButton button, Session session, TextView status, AccountActivity activity, String mode) {
        this.button = button;
        this.session = session;
        this.status = status;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        int defaultPosition = AccountActivity.DEFAULT_POSITION;
        // ClickHandler disabled the button before the request, so it is re-enabled here on every
        // outcome.
        this.button.setEnabled(true);
        Session session = this.session;
        if (!session.ok) {
            String message = session.error;
            if (message == null) {
                // A failed session with no message falls back to a generic connection hint.
                message = "Failed. Check your connection.";
            }
            this.status.setText(message);
            return;
        }
        ObnoVanApi api = ObnoVanApi.instance;
        AccountActivity activity = this.activity;
        // The report and the account refresh run for every successful mode, before the branch on
        // mode.
        ObnoVanApi.sendStatusReport(activity, null, false, null, null, null, null, null, null, 0, 0, null, 0, null, null, 0, 131070);
        api.refreshAccount(activity);
        String mode = this.mode;
        if (mode.equals("join")) {
            Toast.makeText(activity, "Joined the family — protection is on", Toast.LENGTH_LONG).show();
            // -1 is Activity.RESULT_OK, telling the caller that the join succeeded.
            activity.setResult(-1);
            activity.finish();
            return;
        }
        Toast.makeText(activity, mode.equals("login") ? "Welcome back" : "Account created — trial started", Toast.LENGTH_SHORT).show();
        activity.setResult(-1);
        // Signup falls through: the result is already set, but the activity stays open until a
        // dialog button is handled.
        if (mode.equals("login")) {
            activity.finish();
            return;
        }
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.ic_launcher);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        TextView messageView = new TextView(activity);
        messageView.setText("We're glad you're here — and congratulations, you just made a genuinely smart choice for your family.\n\nObnoVan is built from the ground up to protect the people you love: it keeps harmful apps off your family's devices, filters out the dark corners of web surfing, and gives you clear, calm control over screen time — without spying, nagging or drama. Everything dangerous gets filtered out; everything good just works. That's why thousands of parents trust ObnoVan as the right choice for protecting their family from risky apps and unmonitored web browsing.\n\nYour trial has already started, so dive in: set your family's rules from the Rules tab, and you're protected from minute one.\n\nWe've also sent a welcome email with everything you need to know.");
        messageView.setPadding(48, 12, 48, 0);
        messageView.setTextSize(15.0f);
        TextView footerView = new TextView(activity);
        footerView.setText("🛡 ObnoVan — protecting families, one device at a time.");
        footerView.setTextSize(11.0f);
        footerView.setAlpha(0.55f);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(48, 18, 48, 8);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The logo gets full width and a fixed 320-pixel height; setAdjustViewBounds keeps its
        // aspect ratio inside that box.
        linearLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 320));
        linearLayout.addView(messageView);
        linearLayout.addView(footerView);
        // setCancelable(false) stops back presses and outside touches from dismissing the dialog,
        // so one of its two buttons must be used.
        new AlertDialog.Builder(activity).setTitle("Welcome to ObnoVan!").setView(linearLayout).setPositiveButton("Let's get started", new AccountDialogClickListener(activity, 0)).setNeutralButton("Join our Discord", new AccountDialogClickListener(activity, 1)).setCancelable(false).show();
    }
}
