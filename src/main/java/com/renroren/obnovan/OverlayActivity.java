/*
 * Shows either a PIN keypad or a block message over another app, depending on the mode. The choice
 * comes from the pkg, mode, reason and gate extras. A missing pkg closes the screen at once. The
 * lock path builds the keypad in code and shares one StringBuilder, the PIN, with every key's
 * PinKeypadListener. drawPinDots redraws the dots from that builder's length. The block path fills
 * the title and a reason line from composeReason, which reads times and limits from the
 * "obnovan_rules" preferences. Back, and presumably the back buttons, leave through exitToHome. It
 * stamps BlockerService.graceStartedAt, sends the user home and removes the task.
 */
package com.renroren.obnovan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.actions.UsageTracker;

import kotlin.collections.CollectionsKt;

import app.rules.AppUtils;

import app.obnovan.helpers.SharedUtils;

import app.ui.OverlayClickListener;
import app.ui.PinKeypadListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// OverlayActivity -> The blocker screen shown over a blocked or locked app. Every argument
//                    that decides BEHAVIOR (mode/pkg/reason) comes in as an Intent extra.
//                    On Back the activity sends the user Home so the blocked app is left.
//
//                    Intent extras:
//                      pkg    — package being blocked (string, required)
//                      mode   — "block" or "lock"     (string, optional; auto-detected if omitted)
//                      reason — "always" | "bedtime" | "school" | "limit" (string, optional)
public final class OverlayActivity extends Activity {
    public static final int INITIAL_FLAG = 0;

    @Override
    public void onBackPressed() {
        // Exit fully — send the user to the home screen, then close.
        exitToHome();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_overlay);

        Intent in = getIntent();
        String pkg = in != null ? in.getStringExtra("pkg") : null;
        // Nothing can be labelled or unlocked without a package, so the activity closes before any
        // view is wired.
        if (pkg == null) { finish(); return; }

        // Mode comes from the intent extras; if it is missing, a locked app
        // gets the PIN pad and anything else the block panel.
        String mode = in != null ? in.getStringExtra("mode") : null;
        if (mode == null) mode = AppUtils.isAppLocked(this, pkg) ? "lock" : "block";

        // Resolve the app's human label for the copy.
        String appLabel;
        // gate is read separately from mode. With gate "obnovan", the label is the fixed name
        // "ObnoVan" instead of a package lookup.
        String gate = getIntent() != null ? getIntent().getStringExtra("gate") : null;
        if ("obnovan".equals(gate)) appLabel = "ObnoVan";
        else appLabel = SharedUtils.getAppLabel(getPackageManager(), pkg);

        View blockPanel = findViewById(R.id.panel_block);
        View lockPanel  = findViewById(R.id.panel_lock);

        findViewById(R.id.btnBack1).setOnClickListener(new OverlayClickListener(this, 0));
        findViewById(R.id.btnBack2).setOnClickListener(new OverlayClickListener(this, 1));
        // The soft-lock row is hidden in both modes.
        findViewById(R.id.rowSoftLock).setVisibility(View.GONE);

        // Only the exact string "lock" shows the keypad. Any other mode value, including an
        // unknown one, falls through to the block panel.
        if (mode.equals("lock")) {
            blockPanel.setVisibility(View.GONE);
            lockPanel.setVisibility(View.VISIBLE);
            // gate=obnovan means ObnoVan itself is the app behind the PIN.
            TextView lockText = findViewById(R.id.lockText);
            lockText.setText("obnovan".equals(gate)
                ? OverlayActivity.this.getString(R.string.overlay_obnovan_explain)
                : OverlayActivity.this.getString(R.string.overlay_lock_explain, appLabel));
            final String targetPkg = pkg;
            findViewById(R.id.btnForgot).setOnClickListener(new OverlayClickListener(this, 2));

            LinearLayout dots = findViewById(R.id.pinDots);
            LinearLayout keypad = findViewById(R.id.keypad);
            TextView label = findViewById(R.id.pinLabel);
            // This one builder is the PIN being typed. Every key listener gets the same instance,
            // so digits and backspace from any key edit the same value that drawPinDots reads.
            StringBuilder pin = new StringBuilder();
            float d = getResources().getDisplayMetrics().density;
            // Dot count follows the saved pin_len; anything under 4 falls back to 6.
            SharedPreferences sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
            int pinLen = sp.getInt("pin_len", 0);
            // For example, an unset pin_len reads as 0 and becomes 6, and 5 stays 5.
            if (pinLen < 4) pinLen = 6;
            drawPinDots(dots, pinLen, this, pin, d);
            // The keypad has four rows of three keys. The empty string in the last row is a blank
            // slot that keeps 0 in the middle column. The backspace glyph gets an icon instead of
            // text.
            for (Object row : CollectionsKt.listOf(new List[]{CollectionsKt.listOf(new String[]{"1", "2", "3"}), CollectionsKt.listOf(new String[]{"4", "5", "6"}), CollectionsKt.listOf(new String[]{"7", "8", "9"}), CollectionsKt.listOf(new String[]{"", "0", "\u232B"})})) {
                LinearLayout hr = new LinearLayout(this); hr.setOrientation(LinearLayout.HORIZONTAL);
                hr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                for (String n : (List<String>) row) {
                    FrameLayout b = new FrameLayout(this);
                    // Width 0 with weight 1 splits each row evenly among its three keys. Height is
                    // a fixed 58dp, scaled by the density d.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int)(58*d), 1);
                    int mgn = (int)(4*d); lp.setMargins(mgn,mgn,mgn,mgn); b.setLayoutParams(lp);
                    b.setClickable(true); b.setFocusable(true);
                    // The blank slot is made inert: no background, no focus and no listener. It
                    // only takes up space.
                    if (n.isEmpty()) { b.setClickable(false); b.setFocusable(false); }
                    else {
                        b.setBackground(AppCompatResources.getDrawable(this, R.drawable.pin_key_bg));
                        if (n.equals("\u232B")) {
                            ImageView x = new ImageView(this); x.setImageResource(R.drawable.round_backspace_24);
                            x.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.md_theme_onSurface), PorterDuff.Mode.SRC_IN));
                            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams((int)(23*d),(int)(23*d)); ip.gravity=Gravity.CENTER;
                            x.setLayoutParams(ip); b.addView(x);
                        } else {
                            TextView tp = new TextView(this); tp.setText(n); tp.setTextColor(ContextCompat.getColor(this, R.color.md_theme_onSurface));
                            tp.setTextSize(22); tp.setGravity(Gravity.CENTER); tp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); b.addView(tp);
                        }
                        // Each key's listener gets its own character n plus the shared PIN,
                        // length, label, dots, density and target package.
                        b.setOnClickListener(new PinKeypadListener(n, pin, pinLen, label, dots, this, d, targetPkg));
                    }
                    hr.addView(b);
                }
                keypad.addView(hr);
            }
        } else {
            blockPanel.setVisibility(View.VISIBLE);
            lockPanel.setVisibility(View.GONE);
            // Title reads "<app> is locked"; the reason sits underneath.
            ((TextView) findViewById(R.id.reason)).setText(appLabel + " is locked");
            TextView rationale = findViewById(R.id.rationale);
            String reason = getIntent() != null ? getIntent().getStringExtra("reason") : null;
            rationale.setText(composeReason(reason, appLabel, pkg));
        }

        // Passing 0 for both transitions makes the overlay appear with no animation.
        overridePendingTransition(0, 0);
    }

    // ---------- small helpers ----------------------------------------------

    /**
     * Translate the reason extra (or null) into the second-line copy
     * shown beneath the headline.
     */
    private String composeReason(String reason, String appLabel, String pkg) {
        // A missing reason and an unrecognised one (the default case) give the same generic line.
        if (reason == null) return "You set this. Take a breath.";
        switch (reason) {
            case "bedtime": {
                // bedtime_end is minutes after midnight, shown as HH:MM. The default 420 shows as
                // 07:00, and 1350 would show as 22:30.
                int end = getSharedPreferences("obnovan_rules", MODE_PRIVATE)
                        .getInt("bedtime_end", 420);
                return "Bedtime. " + appLabel + " stays shut until "
                        + String.format("%02d:%02d", end / 60, end % 60) + ".";
            }
            case "school": {
                SharedPreferences sp2 = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
                // sched_end uses the same minutes-after-midnight format. The default 15 * 60 = 900
                // shows as 15:00.
                int cEnd = sp2.getInt("sched_end", 15 * 60);
                return "It is school hours until " + String.format("%02d:%02d", cEnd / 60, cEnd % 60)
                        + ". " + appLabel + " is yours again after that.";
            }
            case "limit": {
                // Both numbers are fetched each time the overlay opens, so the usage figure is
                // current when the screen is built.
                return "Today's " + AppUtils.getDailyLimit(this, pkg) + " minutes are used up \u2014 about "
                        + UsageTracker.getUsageMinutes(this, pkg)
                        + " minutes so far. The allowance comes back tomorrow.";
            }
            case "always":
                return appLabel + " is on the blocked list you set. Take a breath.";
            default:
                return "You set this. Take a breath.";
        }
    }

    /**
     * Static and driven by its arguments, so a key listener can call it with the activity and the
     * shared PIN. It rebuilds every dot on each call. The first pin.length() dots are filled, so
     * with pinLen 6 and pin "12", two dots are filled and four are empty. A PIN longer than pinLen
     * fills them all.
     */
    public static void drawPinDots(LinearLayout dots, int pinLen, OverlayActivity activity, StringBuilder pin, float d) {
        dots.removeAllViews();
        for (int i = 0; i < pinLen; i++) { View v = new View(activity); v.setBackgroundResource(i < pin.length() ? R.drawable.dot_filled : R.drawable.dot_empty); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(15*d),(int)(15*d)); lp.setMarginEnd((int)(11*d)); v.setLayoutParams(lp); dots.addView(v); }
    }

    /**
     * Send the user home (so the blocked app exits) and finish this activity.
     * Stamps BlockerService.graceStartedAt first.
     */
    public void exitToHome() {
        // The timestamp is written before the home intent starts, so it is already set when the
        // app switch happens.
        BlockerService.graceStartedAt = System.currentTimeMillis();
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } catch (Exception ignored) {
            // If the home intent can't be started, moving this task to the back still takes the
            // overlay off the screen.
            moveTaskToBack(true);
        }
        // finishAffinity closes this activity and those below it with the same affinity.
        // finishAndRemoveTask then also takes the task out of recents.
        finishAffinity();
        finishAndRemoveTask();
    }
}
