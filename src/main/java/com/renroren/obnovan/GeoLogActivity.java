/*
 * Builds the Safe Zone log screen entirely in code: a heading, a caption, a back control and a
 * scrolling list that first shows a Loading row. It reads the stored sign-in token from the
 * "obnovan_rules" preferences. With no usable token, the list shows a sign-in prompt and nothing
 * else runs. Otherwise the token goes to a MultiTaskRunnable on a new thread, so the network or
 * disk work stays off the UI thread. The public list field and status() are the pieces that work
 * can use to fill in rows.
 */
package com.renroren.obnovan;

import app.tasks.MultiTaskRunnable;

import listeners.BackClickListener;

import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** A readable history of Safe Zone boundary crossings. */
public final class GeoLogActivity extends AppCompatActivity {
    public static final int flags = 0;
    /**
     * Container for every status or entry row. It is created in onCreate and only exists after
     * that runs.
     */
    public LinearLayout list;
    public final int accent = Color.parseColor("#35D66F");
    public final int exitColor = Color.parseColor("#FF6B6B");
    public final int textMuted = Color.parseColor("#929EAD");
    public final int pageBg = Color.parseColor("#0B0E13");
    public final int panelBg = Color.parseColor("#161B22");
    public final int edgeColor = Color.parseColor("#30363D");
    public final int ink = Color.parseColor("#E6EDF3");

    /** Weekday, date and time of day, in the phone's locale. */
    public final SimpleDateFormat WHEN = new SimpleDateFormat("EEE MMM d, h:mm a", Locale.getDefault());

    /**
     * Converts density-independent pixels to whole pixels by truncating rather than rounding. At
     * density 2.75, dp(16) is 44 and dp(18) is 49, from 49.5.
     */
    public int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(pageBg);

        int textSmall = 12;

        TextView head = new TextView(this);
        head.setText("Safe Zone log");
        head.setTextSize(20); head.setTextColor(ink);
        head.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        head.setPadding(dp(16), dp(18), dp(16), dp(4));
        page.addView(head);

        TextView caption = new TextView(this);
        caption.setText("Every time a device crossed its boundary. "
            + "Times are your phone's local time.");
        caption.setTextSize(textSmall); caption.setTextColor(textMuted);
        caption.setPadding(dp(16), 0, dp(16), dp(10));
        page.addView(caption);

        TextView back = new TextView(this);
        back.setText("\u2190  BACK");
        back.setTextSize(11); back.setLetterSpacing(0.1f);
        back.setTextColor(Color.parseColor("#FFD75E")); back.setGravity(Gravity.CENTER);
        back.setPadding(0, dp(8), 0, dp(8));
        back.setOnClickListener(new BackClickListener(5, this));
        page.addView(back);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(12), dp(4), dp(12), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll view take all the height left under the
        // heading, caption and back rows.
        page.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(page);
        // The list is cleared before the Loading row is added, so a status row is never shown
        // twice.
        list.removeAllViews();
        list.addView(status("Loading\u2026"));

        SharedPreferences sp = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        String token = sp.getString("token", "");
        // A blank-looking token is handled like a missing one: one that StringsKt.isBlank finds blank is
        // nulled, and the sign-in prompt is shown.
        if (token == null || StringsKt.isBlank(token)) token = null;
        if (token == null) {
            list.removeAllViews();
            list.addView(status("Sign in to see the log."));
            return;
        }

        // The token is copied into a final local so the runnable gets a value that can no longer
        // change.
        final String signedInWith = token;
        new Thread(new MultiTaskRunnable(signedInWith, 11, this)).start();
    }

    /**
     * Makes one muted, padded text row. The Loading, sign-in and any later messages all use it, so
     * they look the same.
     */
    public TextView status(String text) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(13); t.setTextColor(textMuted);
        t.setPadding(dp(6), dp(14), dp(6), dp(6));
        return t;
    }

}
