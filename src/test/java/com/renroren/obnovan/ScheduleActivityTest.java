/*
 * Tests of the schedule screen and of the AppUtils time-window check it feeds. setUp installs two
 * fake packages and seeds preferences: Game is blocked, and Chat is locked with a 240-minute daily
 * limit. The first test switches on school hours and bedtime, picks times through the dialogs,
 * turns Friday off and steps the per-app School/All day and limit chips. It then checks what
 * AppUtils reads back and, after the screen pauses, the browser_rules body the stub server
 * received. The second test writes the preferences directly to check the day mask and a window
 * that runs past midnight.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Schedules and limits: school hours, bedtime, weekdays, School / All day, daily limits. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // nonLocalizedLabel gives each package the name the app list shows and sorts by.
        install("com.example.game", "Game");
        install("com.example.chat", "Chat");
        // daily_limits holds entries of the form "package=minutes".
        AppUtils.getPrefs(ctx).edit().putString("blocked_apps", "com.example.game").putString("locked_apps", "com.example.chat")
                .putString("daily_limits", "com.example.chat=240").apply();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Fixes a date, then sets DAY_OF_WEEK, which moves within that week to the requested weekday,
     * in the default time zone; the tests use only its weekday and clock time.
     */
    private static long at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return c.getTimeInMillis();
    }

    /**
     * Opens the time dialog behind the button, sets the time and confirms; idling runs the
     * listener that saves it.
     */
    private static void pickTime(ScheduleActivity activity, int button, int hour, int minute) {
        activity.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ViewGroup row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    @Test
    public void setsSchoolHoursBedtimeDaysAndLimitsAndSendsThemOnLeaving() throws Exception {
        // An account is registered because leaving the screen sends the rules to the server.
        Session session = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "sched@example.com", "password", "secret-1", "phone", "+15550101"), 2));
        assertTrue(session.error, session.ok);
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ScheduleActivity activity = controller.get();
        ((MaterialSwitch) activity.findViewById(R.id.sw_focus)).performClick();
        ((MaterialSwitch) activity.findViewById(R.id.sw_bedtime)).performClick();
        // Clicking each switch once turns both features on.
        assertTrue(AppUtils.isScheduleOn(ctx));
        assertTrue(AppUtils.isBedtimeOn(ctx));

        // School 07:45-14:30, bedtime from 22:00 (to the default 07:00).
        pickTime(activity, R.id.btn_f_from, 7, 45);
        pickTime(activity, R.id.btn_f_to, 14, 30);
        pickTime(activity, R.id.btn_bedtime_from, 22, 0);
        // Times are stored as minutes since midnight: 7×60+45 = 465, 14×60+30 = 870, 22×60 = 1320;
        // bedtime's end stays at 420 (07:00).
        assertEquals(465, AppUtils.getSchedStart(ctx));
        assertEquals(870, AppUtils.getSchedEnd(ctx));
        assertEquals(1320, AppUtils.getBedtimeStart(ctx));
        assertEquals(420, AppUtils.getBedtimeEnd(ctx));
        assertEquals("07:45", ((TextView) activity.findViewById(R.id.btn_f_from)).getText().toString());
        assertEquals("Every blocked app is shut down 22:00 – 07:00",
                ((TextView) activity.findViewById(R.id.txt_bedtime_summary)).getText().toString());

        // Friday off.
        ((ViewGroup) activity.findViewById(R.id.f_days)).getChildAt(4).performClick();
        // The mask starts on Monday, so child 4 is Friday; the weekend was already off.
        assertEquals("1111000", AppUtils.getPrefs(ctx).getString("sched_days", ""));

        // The list, by name: the locked Chat has only its limit chip; the blocked Game also gets School / All day.
        ViewGroup list = activity.findViewById(R.id.f_applist);
        // Rows are ordered by name; locked Chat has just its name and limit chip, while blocked
        // Game has name, School/All day chip and limit chip.
        ViewGroup chat = (ViewGroup) list.getChildAt(0);
        assertEquals("Chat", text(chat, 0));
        assertEquals(2, chat.getChildCount());
        ViewGroup game = (ViewGroup) list.getChildAt(1);
        assertEquals("All day", text(game, 1));
        // The click adds Game to the scheduled apps and flips its chip from "All day" to "School".
        game.getChildAt(1).performClick();
        assertTrue(AppUtils.getScheduledApps(ctx).contains("com.example.game"));
        game = (ViewGroup) list.getChildAt(1);
        assertEquals("School", text(game, 1));

        // Game's limit steps from none to 15 minutes; Chat's 240 wraps round to none.
        game.getChildAt(2).performClick();
        assertEquals(15, AppUtils.getDailyLimit(ctx, "com.example.game"));
        assertEquals("15m · 0m used", text((ViewGroup) list.getChildAt(1), 2));
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, AppUtils.getDailyLimit(ctx, "com.example.chat"));
        assertEquals("No limit", text((ViewGroup) list.getChildAt(0), 1));

        // School hours as saved: Monday to Thursday, 07:45 up to (not including) 14:30.
        assertTrue(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 7, 45)));
        assertTrue(AppUtils.isInSchedule(ctx, at(Calendar.THURSDAY, 14, 29)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 7, 44)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 14, 30)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.FRIDAY, 10, 0)));

        // Leaving sends the browser rules with the schedule to the account.
        controller.pause();
        for (int i = 0; i < 200 && server.received("browser_rules").isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<JSONObject> sent = server.received("browser_rules");
        assertEquals(1, sent.size());
        // Exactly one body, and the JSON strings are compared with their keys in this order.
        assertEquals("{\"on\":true,\"start\":465,\"end\":870,\"days\":\"1111000\"}", sent.get(0).getJSONObject("schedule").toString());
        assertEquals("{\"on\":true,\"start\":1320,\"end\":420}", sent.get(0).getJSONObject("bedtime").toString());
    }

    @Test
    public void schoolHoursFollowTheDayMaskAndMayRunPastMidnight() {
        // With sched_on never set, the schedule is off.
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 10, 0))); // switched off
        // Sunday only (the mask starts on Monday), 22:00 to 06:00.
        AppUtils.getPrefs(ctx).edit().putBoolean("sched_on", true).putString("sched_days", "0000001")
                .putInt("sched_start", 1320).putInt("sched_end", 360).apply();
        // 22:00–06:00 crosses midnight: 23:30 (1410 ≥ 1320) and 05:59 (359 < 360) are in, and
        // 06:00 and noon are out. Sunday 05:59 counts on Sunday's own bit, while Monday 23:30 is
        // out because Monday's bit is 0.
        assertTrue(AppUtils.isInSchedule(ctx, at(Calendar.SUNDAY, 23, 30)));
        assertTrue(AppUtils.isInSchedule(ctx, at(Calendar.SUNDAY, 5, 59)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.SUNDAY, 6, 0)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.SUNDAY, 12, 0)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 23, 30)));
        // A window that starts where it ends holds no minute.
        AppUtils.getPrefs(ctx).edit().putInt("sched_end", 1320).apply();
        // With start equal to end the window is empty, even at its start minute.
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.SUNDAY, 22, 0)));
    }
}
