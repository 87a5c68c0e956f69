/*
 * Drives the schedule settings screen. onCreate wires the switches and buttons to listener objects
 * and then calls refreshUi. refreshUi syncs the School and bedtime switches and summaries from
 * saved preferences, then rebuilds the weekday chips and the per-app list from scratch. The app
 * list gives each blocked app a School/All day chip and every app a daily-limit chip built by
 * makeChip, with the click work delegated to small task objects. Sizes go through dpToPx. Whenever
 * the screen is paused, the current rules are pushed through ObnoVanApi.shared.
 */
package com.renroren.obnovan;

import app.actions.ObnoVanApi;
import app.actions.UsageTracker;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

import app.rules.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.obnovan.helpers.SharedUtils;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import clicks.ChipClickListener;

import apps.AppLabelComparator;

import app.ui.SafeZoneClickListener2;
import app.ui.ScheduleButtonListener;
import app.ui.TimePickerCallback;
import app.ui.ScheduleAppToggleTask;
import app.ui.DailyLimitTask;
import app.ui.ScheduleSwitchListener;

/**
 * Schedule screen: pick weekdays and School hours and/or a bedtime shutdown,
 * then choose which blocked apps are marked School and their daily limits.
 */
public final class ScheduleActivity extends AppCompatActivity {

    public static final int ORIGIN = 0;

    /**
     * Monday-first labels. Their positions line up with the seven characters of the saved
     * "sched_days" mask.
     */
    public final List<String> dayLabels = CollectionsKt.listOf(new String[]{"M", "T", "W", "T", "F", "S", "S"});

    // Daily limit presets in minutes; 0 means no limit.
    public final List<Integer> limitOptions = CollectionsKt.listOf(new Integer[]{0, 15, 30, 45, 60, 90, 120, 180, 240});

    // Chip and text colors.
    public final int colorAccent = Color.parseColor("#35D66F");
    public final int colorMuted = Color.parseColor("#929EAD");
    public final int colorSurface = Color.parseColor("#F4F7FB");
    public final int colorBlocked = Color.parseColor("#FF6B6B");

    // Guard setListener callbacks while we sync switches programmatically.
    public boolean updatingSwitches;

    /** Zero-pads hours and minutes into a 24-hour HH:MM label. */
    public static String formatMinutes(int minutes) {
        // The input is minutes since midnight. 90 gives "01:30" and 1439 gives "23:59". Values of
        // 1440 or more are not wrapped, so 1500 gives "25:00".
        int hours = minutes / 60;
        int i = minutes % 60;
        return String.format("%02d:%02d", Arrays.copyOf(new Object[]{hours, i}, 2));
    }

    /**
     * Shows the system time picker starting at startAtM and hands the chosen
     * time to onPicked.
     */
    public final void showTimePicker(String title, int startAtM, Function1 onPicked) {
        TimePickerCallback listener = new TimePickerCallback(onPicked);
        // Splits the starting minutes back into hour and minute, so 450 opens at 07:30. The last
        // argument selects a 24-hour picker, matching formatMinutes.
        TimePickerDialog dialog = new TimePickerDialog(this, listener, startAtM / 60, startAtM % 60, true);
        dialog.setTitle(title);
        dialog.show();
    }

    public final void refreshUi() {
        // setChecked fires OnCheckedChangeListener when the state changes, and onCreate attaches
        // the listeners before calling this method. The flag must be true across both calls so the
        // sync is not treated as a user change.
        updatingSwitches = true;
        boolean enabled = AppUtils.isScheduleOn(this);
        boolean focus = AppUtils.isBedtimeOn(this);
        ((MaterialSwitch) findViewById(R.id.sw_focus)).setChecked(enabled);
        ((MaterialSwitch) findViewById(R.id.sw_bedtime)).setChecked(focus);
        updatingSwitches = false;

        // Count the School apps that are still blocked.
        Set blocked = AppUtils.getBlockedApps(this);
        Set school = AppUtils.getScheduledApps(this);
        int count = 0;
        for (Object app : school) {
            // Counts the School apps that are also in the blocked set. Scheduled apps that are no
            // longer blocked are excluded from the summary. The overflow check only guards the int
            // counter.
            if (blocked.contains((String) app) && (count = count + 1) < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        int n = count;
        ((TextView) findViewById(R.id.txt_f_apps)).setText(enabled ? ("Blocked all day, except the " + n + " app" + (n == 1 ? "" : "s") + " marked School") : "Off — those apps are blocked all day");
        ((TextView) findViewById(R.id.txt_bedtime_summary)).setText(focus ? ("Every blocked app is shut down " + ((Object)formatMinutes(getSharedPreferences("obnovan_rules", MODE_PRIVATE).getInt("bedtime_start", 21 * 60)) + " – " + formatMinutes(getSharedPreferences("obnovan_rules", MODE_PRIVATE).getInt("bedtime_end", 7 * 60)))) : "Off — nothing is shut down at night");
        ((TextView) findViewById(R.id.btn_f_from)).setText(formatMinutes(AppUtils.getSchedStart(this)));
        ((TextView) findViewById(R.id.btn_f_to)).setText(formatMinutes(AppUtils.getSchedEnd(this)));
        ((TextView) findViewById(R.id.btn_bedtime_from)).setText(formatMinutes(AppUtils.getBedtimeStart(this)));
        ((TextView) findViewById(R.id.btn_bedtime_to)).setText(formatMinutes(AppUtils.getBedtimeEnd(this)));

        // Highlight the summary when a School schedule is actually in effect.
        long n2 = System.currentTimeMillis();
        // Colours the School summary green only while the current moment falls inside the
        // schedule, otherwise muted.
        boolean inW = AppUtils.isInSchedule(this, n2);
        ((TextView) findViewById(R.id.txt_f_apps)).setTextColor(inW ? colorAccent : colorMuted);

        // Both rows are rebuilt on every refresh, so each chip reflects the saved state after any
        // toggle.
        buildDayButtons();
        buildAppList();
    }

    /** Builds the weekday chip row from the saved day mask. */
    public final void buildDayButtons() {
        ViewGroup holder = (LinearLayout) findViewById(R.id.f_days);
        holder.removeAllViews();
        SharedPreferences prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        // The default mask "1111100" has Monday through Friday on. padEnd fills a short saved mask
        // with '0', so "11" becomes "1100000". Only the first seven characters are read.
        String savedDays = prefs.getString("sched_days", "1111100");
        String mask = StringsKt.padEnd(savedDays != null ? savedDays : "", 7, '0');
        int index = 0;
        for (Object item : dayLabels) {
            int day2 = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            String label = (String) item;
            int d = index;
            // A day counts as active only when its mask character is exactly '1'. Any other
            // character reads as off.
            boolean active = mask.charAt(d) == '1';
            TextView dayView = new TextView(this);
            String str = label;
            dayView.setText(str);
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextSize(12.0f);
            dayView.setTextColor(active ? colorAccent : colorMuted);
            dayView.setBackground(getDrawable(active ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected));
            dayView.setPadding(0, dpToPx(7.0f), 0, dpToPx(7.0f));
            dayView.setClickable(true);
            String dayName = ArraysKt.toList(new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}).get(d);
            dayView.setContentDescription(dayName + (active ? " on" : " off"));
            SafeZoneClickListener2 safeZoneClickListener2 = new SafeZoneClickListener2(this, d, 1);
            dayView.setOnClickListener(safeZoneClickListener2);
            // Zero width with weight 1 gives all seven chips equal width. The first chip gets no
            // start margin, so the 4 dp gaps fall only between chips.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (d > 0) {
                params2.setMarginStart(dpToPx(4.0f));
            }
            holder.addView(dayView, params2);
            index = day2;
        }
    }

    /** Lists the apps, with a School toggle for blocked ones and a daily limit chip. */
    public final void buildAppList() {
        ViewGroup holder = (LinearLayout) findViewById(R.id.f_applist);
        holder.removeAllViews();
        List userApps = AppUtils.userApps(this);
        List apps = CollectionsKt.sortedWith(userApps, new AppLabelComparator(2, this));
        // 0 is View.VISIBLE and 8 is View.GONE, so the empty-state text shows only when there are
        // no user apps to list.
        findViewById(R.id.txt_f_empty).setVisibility(apps.isEmpty() ? 0 : 8);
        PackageManager packageManager = getPackageManager();
        for (String pkg : (List<String>) apps) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dpToPx(7.0f);
            PackageManager pm = packageManager;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(getDrawable(R.drawable.bg_list_item));
            row.setPadding(dpToPx(13.0f), dpToPx(12.0f), dpToPx(13.0f), dpToPx(12.0f));
            TextView label = new TextView(this);
            label.setText(SharedUtils.getAppLabel(pm, pkg));
            label.setTextColor(colorSurface);
            label.setTextSize(13.5f);
            label.setMaxLines(1);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0f));
            Set blocked = AppUtils.getBlockedApps(this);
            // Only blocked apps get the School / All day chip. Unblocked apps show just their
            // limit chip.
            if (blocked.contains(pkg)) {
                // Blocked apps get a School / All day toggle.
                Set school = AppUtils.getScheduledApps(this);
                boolean enforced = school.contains(pkg);
                String enfLabel = enforced ? "School" : "All day";
                Function0 supplier = new ScheduleAppToggleTask(this, pkg, enforced);
                TextView enfBtn = makeChip(enfLabel, enforced, false, supplier);
                ViewGroup.MarginLayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.setMarginEnd(dpToPx(6.0f));
                row.addView(enfBtn, params2);
            }

            int limit = AppUtils.getDailyLimit(this, pkg);
            int used = UsageTracker.getUsageMinutes(this, pkg);
            boolean hit;
            // A limit of 0 never counts as used up. With limit 30, usage of 30 or more marks it
            // hit.
            if (limit > 0 && used >= limit) {
                hit = true;
            } else {
                hit = false;
            }
            String btnLabel;
            // Labels follow the limit state: 0 → "No limit", limit 30 with 12 used → "30m · 12m
            // used", limit 30 with 31 used → "30m · used up".
            if (limit == 0) {
                btnLabel = "No limit";
            } else if (hit) {
                btnLabel = new StringBuilder().append(limit).append("m · used up").toString();
            } else {
                btnLabel = limit + "m · " + used + "m used";
            }
            // A used-up limit is drawn with the danger colour on the unselected background,
            // because active is false once hit is true.
            boolean hasLimit = limit > 0 && !hit;
            Function0 supplier2 = new DailyLimitTask(this, limit, pkg);
            TextView limitBtn = makeChip(btnLabel, hasLimit, hit, supplier2);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row.addView(limitBtn, params3);

            holder.addView(row, rowParams);
        }
    }

    /** Builds a small rounded chip that runs onClick when tapped. */
    public final TextView makeChip(String text, boolean active, boolean danger, Function0 onClick) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(11.5f);
        // Danger takes precedence over active for the text colour, while the background depends
        // only on active.
        view.setTextColor(danger ? colorBlocked : (active ? colorAccent : colorMuted));
        view.setBackground(getDrawable(active ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected));
        view.setPadding(dpToPx(10.0f), dpToPx(6.0f), dpToPx(10.0f), dpToPx(6.0f));
        view.setClickable(true);
        view.setOnClickListener(new ChipClickListener(7, onClick));
        return view;
    }

    public final int dpToPx(float v) {
        // The cast truncates toward zero. For example, 7 dp at a density of 2.625 is 18.375 px,
        // which becomes 18.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        ScheduleButtonListener scheduleButtonListener = new ScheduleButtonListener(this, 0);
        findViewById(R.id.btn_back).setOnClickListener(scheduleButtonListener);

        // Listeners are registered before refreshUi, so its initial setChecked calls reach them
        // while updatingSwitches is true.
        ScheduleSwitchListener scheduleSwitchListener = new ScheduleSwitchListener(this, 0);
        ((MaterialSwitch) findViewById(R.id.sw_focus)).setOnCheckedChangeListener(scheduleSwitchListener);

        ScheduleSwitchListener scheduleSwitchListener2 = new ScheduleSwitchListener(this, 1);
        ((MaterialSwitch) findViewById(R.id.sw_bedtime)).setOnCheckedChangeListener(scheduleSwitchListener2);

        findViewById(R.id.btn_f_from).setOnClickListener(new ScheduleButtonListener(this, 1));
        findViewById(R.id.btn_f_to).setOnClickListener(new ScheduleButtonListener(this, 2));
        findViewById(R.id.btn_bedtime_from).setOnClickListener(new ScheduleButtonListener(this, 3));
        findViewById(R.id.btn_bedtime_to).setOnClickListener(new ScheduleButtonListener(this, 4));

        refreshUi();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Runs on every pause, including leaving for another app, so edits made on this screen are
        // passed on even without pressing back.
        ObnoVanApi.shared.pushBrowserRules(this);
    }
}
