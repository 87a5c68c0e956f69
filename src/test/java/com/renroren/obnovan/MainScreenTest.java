/*
 * Covers the main screen as a new user sees it: trial and statistics, scheduled work, tab and tile
 * navigation, the app-lock PIN, and the announcement banner from the stub server. `setUp` clears
 * the static `MainActivity.gatePassed` flag, so a stored PIN makes the screen start the lock
 * screen. The helpers `answer` and `pick` drive the newest dialog. `started` drains the
 * activity-start queue into oldest-first order. `workState` reads the state of a unique work from
 * WorkManager.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.rules.AppUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The main screen as a new user opens it, its tiles and tabs, the PIN, the announcement banner. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        MainActivity.gatePassed = false;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the first entry of the unique work and turns a failed lookup into an `AssertionError`,
     * so it can be used inside a `waitFor` lambda.
     */
    private WorkInfo.State workState(String work) {
        try {
            return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String typed) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        editText(d.getWindow().getDecorView()).setText(typed);
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the latest list dialog. */
    private static void pick(int item) {
        // Only the AppCompat `AlertDialog` is handled here; any other dialog fails the cast.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started so far (Robolectric hands back the newest first), oldest first. */
    private static java.util.List<Intent> started(MainActivity a) {
        java.util.LinkedList<Intent> all = new java.util.LinkedList<>();
        // Draining the queue leaves nothing for later `getNextStartedActivity` calls.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) all.addFirst(i);
        return all;
    }

    private static boolean startedAny(java.util.List<Intent> started, Class<?> screen) {
        for (Intent i : started) if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void freshInstallShowsTheTrialAndTheSavedHistory() throws Exception {
        // The day number is milliseconds divided by 86400000, counted from the epoch. The history
        // holds "day:count" pairs, here yesterday with 3 and today with 5. `stat_day` is set to
        // today's date, so the stored count of 5 is taken as today's.
        long today = System.currentTimeMillis() / 86400000L;
        AppUtils.getPrefs(ctx).edit().putString("block_history", (today - 1) + ":3," + today + ":5").putInt("blocked_today", 5)
                .putString("stat_day", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date())).commit();
        MainActivity a = open();
        assertEquals(ctx.getString(R.string.badge_trial), text(a, R.id.txtTrialStatus));
        assertEquals("14 days left in your free trial", text(a, R.id.txtTrialText));
        assertEquals("14", text(a, R.id.statDays));
        assertEquals("5", text(a, R.id.txtBlockedToday));
        // the 7-day chart has a column per day, and its empty note is hidden
        assertEquals(7, ((LinearLayout) a.findViewById(R.id.dailyChart)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.chartEmpty).getVisibility());
        // Opening the screen records the trial start, which the trial count depends on.
        assertTrue(AppUtils.getPrefs(ctx).contains("trial_start_ms"));
        // the update check and the pairing check are scheduled
        for (String work : new String[]{"updater", "pairing"}) {
            java.util.List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get();
            assertEquals(1, infos.size());
            // a first run may still be going; a periodic work waits ENQUEUED for its next period after it
            waitFor(() -> workState(work) == WorkInfo.State.ENQUEUED);
        }
        // no account yet: the sign-in screen is asked for
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        java.util.List<Intent> started = started(a);
        assertTrue(startedAny(started, AccountActivity.class));
        assertFalse(startedAny(started, OverlayActivity.class));
    }

    @Test
    public void theTrialLastsFourteenFullDays() {
        // A start 13 days and 1 minute ago leaves 1 day, because a day already begun still counts.
        // A start exactly 14 days ago leaves 0, and protection switches off.
        long day = 86400000L;
        AppUtils.getPrefs(ctx).edit().putLong("trial_start_ms", System.currentTimeMillis() - 13 * day - 60000L).commit();
        assertEquals(1, AppUtils.getTrialDaysLeft(ctx));
        assertFalse(AppUtils.isProtectionOff(ctx));
        AppUtils.getPrefs(ctx).edit().putLong("trial_start_ms", System.currentTimeMillis() - 14 * day).commit();
        assertEquals(0, AppUtils.getTrialDaysLeft(ctx));
        assertTrue(AppUtils.isProtectionOff(ctx));
    }

    @Test
    public void aSetPinPutsTheLockScreenInFront() {
        AppUtils.setPin(ctx, "2468");
        MainActivity a = open();
        // With a PIN set, the first activity started is the lock screen, tagged by its `gate` and
        // `mode` extras.
        Intent gate = started(a).get(0);
        assertEquals(OverlayActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("obnovan", gate.getStringExtra("gate"));
        assertEquals("lock", gate.getStringExtra("mode"));
    }

    @Test
    public void tabsAndTilesOpenTheirPanelsAndScreens() throws Exception {
        MainActivity a = open();
        // a fresh install asks for the sign-in screen first
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The sign-in request is cleared so the asserts below see only what the taps start.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.tabStats).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelStats).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panelFilter).getVisibility());
        a.findViewById(R.id.tabSettings).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelSettings).getVisibility());
        a.findViewById(R.id.tabApps).performClick();
        assertEquals(RulesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // with no PIN set a guarded tile opens at once
        a.findViewById(R.id.rowCalls).performClick();
        assertEquals(CallScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // with a PIN it asks first, and a wrong PIN opens nothing
        AppUtils.setPin(ctx, "1357");
        a.findViewById(R.id.rowSchedule).performClick();
        answer("0000");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN starts no activity at all.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.rowSchedule).performClick();
        answer("1357");
        assertEquals(ScheduleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // support, community and privacy open their pages
        a.findViewById(R.id.rowSupport).performClick();
        assertEquals("https://vendor.example/ticket.html", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.rowCommunity).performClick();
        assertEquals("https://discord.gg/example", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.rowPrivacy).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://vendor.example/obnovan-privacy.html", privacy.getDataString());
    }

    @Test
    public void pinIsSetChangedAndRemoved() {
        MainActivity a = open();
        // With no PIN stored, the row offers to set one.
        assertEquals(ctx.getString(R.string.pin_set), text(a, R.id.txtPinTitle));
        // too short, then two entries that differ: nothing is stored
        a.findViewById(R.id.rowPin).performClick();
        // A three-digit PIN is refused, since at least 4 digits are required.
        answer("123");
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rowPin).performClick();
        // Setting a PIN asks twice, and differing entries store nothing.
        answer("4321");
        answer("4322");
        assertEquals("PINs didn't match — try again", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.hasPin(ctx));
        a.findViewById(R.id.rowPin).performClick();
        answer("4321");
        answer("4321");
        assertTrue(AppUtils.verifyPin(ctx, "4321"));
        assertEquals(ctx.getString(R.string.pin_change), text(a, R.id.txtPinTitle));
        // a wrong current PIN opens no menu
        a.findViewById(R.id.rowPin).performClick();
        answer("1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // the right one opens Change / Remove; Change takes a new PIN twice
        a.findViewById(R.id.rowPin).performClick();
        answer("4321");
        // Item 0 is Change and item 1 is Remove. The five-digit PIN shows that lengths above 4 are
        // accepted.
        pick(0);
        answer("86420");
        answer("86420");
        assertTrue(AppUtils.verifyPin(ctx, "86420"));
        assertFalse(AppUtils.verifyPin(ctx, "4321"));
        // Remove clears it
        a.findViewById(R.id.rowPin).performClick();
        answer("86420");
        pick(1);
        assertFalse(AppUtils.hasPin(ctx));
        assertEquals(ctx.getString(R.string.pin_set), text(a, R.id.txtPinTitle));
    }

    @Test
    public void theNewestAnnouncementShowsInTheBannerAndIsDismissed() throws Exception {
        // Two announcements are posted; the banner shows the one posted later.
        server.postAnnouncement("news", "Welcome", "An older note.");
        server.postAnnouncement("update", "ObnoVan 0.16 is out", "Faster filter start.");
        MainActivity a = open();
        waitFor(() -> "ObnoVan 0.16 is out".equals(text(a, R.id.bannerTitle)));
        assertEquals("Faster filter start.", text(a, R.id.bannerBody));
        assertEquals(View.VISIBLE, a.findViewById(R.id.updateBanner).getVisibility());
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.bannerPrimary).performClick();
        // The primary button of this update announcement opens the app's store page.
        assertEquals("market://details?id=com.example.obnovan", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.bannerDismiss).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.updateBanner).getVisibility());
    }
}
