/*
 * Runs BlockerService's real loop under Robolectric and checks which screen it puts over the app
 * in front. bringToFront fakes the foreground app with an ACTIVITY_RESUMED usage event. The tests
 * poll the application's queue of started activities for the OverlayActivity intent the loop
 * launches, whose pkg, mode and reason extras say why. That intent is opened and its keypad and
 * buttons tapped, while prefs, BlockerService statics and notifications show the effects. setUp
 * resets state the loop shares across tests; tearDown stops the loop, waits for its thread and
 * restores the time zone clockAt moves.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.UsageTracker;
import app.obnovan.helpers.SharedUtils;
import app.rules.AppUtils;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import server.StubServer;

/** The blocker service's own loop puts the block or lock screen over the app in front. */
@RunWith(RobolectricTestRunner.class)
public class BlockerServiceTest {
    private StubServer server;
    private Application app;
    /**
     * Restored in tearDown because clockAt replaces the default zone.
     */
    private TimeZone zone;
    private BlockerService service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Lets the loop launch screens; the no-grant test turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
        // Statics the loop keeps between passes, reset so one test's unlock or grace period cannot
        // affect the next.
        BlockerService.unlockedPackage = null;
        BlockerService.graceStartedAt = 0L;
        // Pending usage and unsaved time are reset together under the map's monitor, so usage
        // counted by an earlier test's loop is not carried over.
        synchronized (UsageTracker.INSTANCE.getPendingUsage()) {
            UsageTracker.INSTANCE.getPendingUsage().clear();
            UsageTracker.INSTANCE.setUnsavedMs(0L);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        SharedUtils.stopBlocker(app);
        // the loop ends on its next pass; wait for it so it does not run into the next test
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joining the obnovan-blocker thread (up to 5 s) keeps a late pass from launching
            // screens or writing prefs during the next test.
            if ("obnovan-blocker".equals(t.getName())) t.join(5000L);
        }
        // and let a status report its last pass started reach the stub server
        Thread.sleep(500L);
        TimeZone.setDefault(zone);
        MainActivity.gatePassed = false;
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private void startBlocker() {
        // startCommand with flags 0 and start id 1 runs onStartCommand, which starts the loop;
        // get() keeps the service for the foreground, armed and stopped-by-self checks.
        service = Robolectric.buildService(BlockerService.class).create().startCommand(0, 1).get();
    }

    private void bringToFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Stamped with the current time, so each call is newer than the one before and the latest
        // call decides which app the loop sees in front.
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    /** The screen the loop launched; the block or lock screen then comes to the front itself. */
    private Intent nextScreen(long waitMs) throws InterruptedException {
        // Polls every 100 ms until waitMs runs out, then returns null. On a launch it puts ObnoVan
        // in front, as the real overlay would, so later passes see ObnoVan rather than the blocked
        // app.
        for (long waited = 0; waited < waitMs; waited += 100) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) {
                bringToFront(app.getPackageName());
                return i;
            }
            Thread.sleep(100L);
        }
        return null;
    }

    /** No screen for two passes after the loop is armed again. */
    private void assertNoScreen() throws InterruptedException {
        // Waits up to 5 s for the loop to re-arm, then gives it two ticks plus 300 ms; any screen
        // in that window fails the test.
        for (int i = 0; i < 50 && !service.armed; i++) Thread.sleep(100L);
        assertNull(nextScreen(2 * BlockerService.TICK_MS + 300L));
    }

    /** Sets the phone's clock face to hh:mm by moving the default time zone; the clock keeps running. */
    private static void clockAt(int hour, int minute) {
        // Works in minutes of the UTC day and folds the shift into -720..720 so the offset stays
        // within twelve hours. For UTC 01:00 (60) and target 16:00 (960) the shift is 900, over
        // 720, so -540 gives UTC-9. For UTC 23:50 (1430) and target 00:30, (30-1430)%1440 is
        // -1400, which becomes 40 minutes.
        long utcMinute = (System.currentTimeMillis() / 60000L) % 1440L;
        long shift = ((hour * 60L + minute - utcMinute) % 1440L + 1440L) % 1440L;
        if (shift > 720L) shift -= 1440L;
        TimeZone.setDefault(new SimpleTimeZone((int) (shift * 60000L), "Test"));
    }

    /** Of the screens started so far, the lock screen, if any. */
    private Intent startedOverlay() {
        Intent overlay = null;
        // Drains every started activity and keeps the last one aimed at OverlayActivity; other
        // launches are skipped.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && OverlayActivity.class.getName().equals(i.getComponent().getClassName())) overlay = i;
        }
        return overlay;
    }

    private static OverlayActivity open(Intent screen) {
        // Built with the loop's intent so its extras decide which panel and text it shows.
        return Robolectric.buildActivity(OverlayActivity.class, screen).setup().get();
    }

    /** Taps the lock screen's keys for each digit. */
    private static void typePin(OverlayActivity a, String digits) {
        ViewGroup keypad = a.findViewById(R.id.keypad);
        // For each digit, scans every keypad row and clicks each key whose first child is a
        // TextView labelled with it. A digit with no key is skipped silently, and every row and
        // key must be a ViewGroup or the cast fails.
        for (char c : digits.toCharArray()) {
            for (int r = 0; r < keypad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keypad.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    ViewGroup key = (ViewGroup) row.getChildAt(k);
                    if (key.getChildCount() > 0 && key.getChildAt(0) instanceof TextView
                            && String.valueOf(c).equals(((TextView) key.getChildAt(0)).getText().toString())) {
                        key.performClick();
                    }
                }
            }
        }
    }

    private static String text(OverlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anAlwaysBlockedAppGetsTheBlockScreenWhichLeadsHomeAndIsCounted() throws Exception {
        // 30 earlier days of blocks are on record
        long today = System.currentTimeMillis() / 86400000L;
        StringBuilder history = new StringBuilder();
        // today is days since the epoch in UTC, the key getBlockHistory uses; one "day:2," entry
        // for each of the 30 days before it fills the history.
        for (long day = today - 30; day < today; day++) history.append(day).append(":2,");
        // commit() writes synchronously, so the prefs are in place before the loop reads them.
        AppUtils.getPrefs(app).edit().putString("blocked_apps", "com.example.game").putString("block_history", history.toString()).commit();
        bringToFront("com.example.game");
        startBlocker();
        assertTrue(BlockerService.isRunning);
        // The service runs in the foreground, with its notification on its own channel.
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals(BlockerService.CHANNEL_ID, running.getChannelId());
        Intent screen = nextScreen(5000L);
        assertNotNull(screen);
        assertEquals(OverlayActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("com.example.game", screen.getStringExtra("pkg"));
        assertEquals("block", screen.getStringExtra("mode"));
        assertEquals("always", screen.getStringExtra("reason"));
        // the loop counts the block right after launching the screen
        for (int i = 0; i < 20 && AppUtils.getPrefs(app).getInt("blocked_today", 0) == 0; i++) Thread.sleep(100L);
        assertEquals(1, AppUtils.getPrefs(app).getInt("blocked_today", 0));
        // the history keeps the newest 30 days: today's block in, the oldest day out
        assertEquals(Integer.valueOf(1), AppUtils.getBlockHistory(app).get(today));
        assertEquals(30, AppUtils.getBlockHistory(app).size());
        assertNull(AppUtils.getBlockHistory(app).get(today - 30));
        // the block screen says why, and its button leads home
        OverlayActivity block = open(screen);
        assertEquals(View.VISIBLE, block.findViewById(R.id.panel_block).getVisibility());
        assertEquals("com.example.game is on the blocked list you set. Take a breath.", text(block, R.id.rationale));
        block.findViewById(R.id.btnBack1).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(block.isFinishing());
        // Leaving through the button also records when a grace period started.
        assertTrue(BlockerService.graceStartedAt > 0L);
    }

    @Test
    public void aLockedAppTakesTheRightPinAndThenStaysOpen() throws Exception {
        // The lock screen must accept this PIN; 1357 below is a wrong one.
        AppUtils.setPin(app, "2468");
        AppUtils.getPrefs(app).edit().putString("locked_apps", "com.example.chat").commit();
        bringToFront("com.example.chat");
        startBlocker();
        Intent screen = nextScreen(5000L);
        assertNotNull(screen);
        assertEquals("lock", screen.getStringExtra("mode"));
        assertEquals("lock", screen.getStringExtra("reason"));
        OverlayActivity lock = open(screen);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.panel_lock).getVisibility());
        assertEquals(app.getString(R.string.overlay_lock_explain, "com.example.chat"), text(lock, R.id.lockText));
        typePin(lock, "1357");
        // A wrong PIN shows the pin label and keeps the screen open without letting the app
        // through.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.pinLabel).getVisibility());
        assertFalse(lock.isFinishing());
        assertNull(BlockerService.unlockedPackage);
        typePin(lock, "2468");
        assertTrue(lock.isFinishing());
        // the lock screen goes and the app it let through stays open
        bringToFront("com.example.chat");
        assertNoScreen();
        // lock-mode opens are not counted as blocks
        assertEquals(0, AppUtils.getPrefs(app).getInt("blocked_today", 0));
        // once another app came to the front, the locked one asks again
        bringToFront("com.example.other");
        // Polls up to 5 s for the loop to drop the unlock once another app is in front.
        for (int i = 0; i < 50 && BlockerService.unlockedPackage != null; i++) Thread.sleep(100L);
        assertNull(BlockerService.unlockedPackage);
        bringToFront("com.example.chat");
        assertEquals("lock", nextScreen(5000L).getStringExtra("mode"));
    }

    @Test
    public void theFirstReasonThatHoldsPicksTheScreen() throws Exception {
        // game and video are always blocked, chat is locked with a one-minute daily limit, and
        // video is also a School app.
        AppUtils.getPrefs(app).edit()
                .putString("blocked_apps", "com.example.game,com.example.video")
                .putString("locked_apps", "com.example.chat")
                .putString("daily_limits", "com.example.chat=1")
                .putString("sched_apps", "com.example.video")
                .commit();
        // 120000 ms, two minutes of use today, is past chat's one-minute limit.
        app.getSharedPreferences("obnovan_usage", Context.MODE_PRIVATE).edit().putLong("ms_com.example.chat", 120000L).commit();
        // ObnoVan goes in front first so the loop starts with nothing to block.
        bringToFront(app.getPackageName());
        startBlocker();
        // a locked app whose daily minutes are used up is blocked as "limit"
        bringToFront("com.example.chat");
        // Both the lock and the limit apply to chat; the limit wins, so the screen is a block
        // rather than a PIN.
        Intent limit = nextScreen(5000L);
        assertEquals("block", limit.getStringExtra("mode"));
        assertEquals("limit", limit.getStringExtra("reason"));
        // bedtime 22:00-07:00 crosses midnight: 00:30 is inside, 07:00 is not
        AppUtils.getPrefs(app).edit().putBoolean("bedtime_on", true).putInt("bedtime_start", 1320).putInt("bedtime_end", 420).commit();
        clockAt(0, 30);
        bringToFront("com.example.game");
        assertEquals("bedtime", nextScreen(5000L).getStringExtra("reason"));
        clockAt(7, 0);
        bringToFront("com.example.game");
        // At the bedtime end the game still gets a screen, now for its always-blocked reason.
        assertEquals("always", nextScreen(5000L).getStringExtra("reason"));
        // a School app is blocked inside school hours (08:00-15:00, every day) and free outside them
        AppUtils.getPrefs(app).edit().putBoolean("sched_on", true).putString("sched_days", "1111111")
                .putInt("sched_start", 480).putInt("sched_end", 900).commit();
        // 480 and 900 are 08:00 and 15:00, and all seven days are marked; 10:00 falls inside.
        clockAt(10, 0);
        bringToFront("com.example.video");
        assertEquals("school", nextScreen(5000L).getStringExtra("reason"));
        clockAt(16, 0);
        bringToFront("com.example.video");
        // video is also always blocked, yet outside school hours it gets no screen at all.
        assertNoScreen();
    }

    @Test
    public void withoutTheOverlayGrantTheOwnerIsAlerted() throws Exception {
        // Without the grant the loop alerts through a notification instead of drawing a screen.
        ShadowSettings.setCanDrawOverlays(false);
        AppUtils.getPrefs(app).edit().putString("blocked_apps", "com.example.game").commit();
        bringToFront("com.example.game");
        startBlocker();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 5 s for notification id 41, then checks it sits on the obnovan-alerts
        // channel.
        for (int i = 0; i < 50 && shadowOf(nm).getNotification(41) == null; i++) Thread.sleep(100L);
        assertEquals("obnovan-alerts", shadowOf(nm).getNotification(41).getChannelId());
        assertNotNull(nm.getNotificationChannel("obnovan-alerts"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterTheTrialTheBlockerStopsItself() throws Exception {
        // A trial start 15 days back makes the service stop itself before launching anything.
        AppUtils.getPrefs(app).edit().putString("blocked_apps", "com.example.game")
                .putLong("trial_start_ms", System.currentTimeMillis() - 15L * 86400000L).commit();
        bringToFront("com.example.game");
        startBlocker();
        for (int i = 0; i < 30 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(100L);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePinGuardsObnoVanItselfAndTheAppLockComesBack() throws Exception {
        // Needed because this test creates MainActivity.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        AppUtils.setPin(app, "2468");
        // With a PIN set, opening MainActivity launches the lock screen for ObnoVan itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        OverlayActivity lock = open(startedOverlay());
        assertEquals(app.getString(R.string.overlay_obnovan_explain), text(lock, R.id.lockText));
        typePin(lock, "2468");
        assertTrue(lock.isFinishing());
        assertTrue(MainActivity.gatePassed);
        // Passing ObnoVan's gate sets the static gatePassed, not the per-app unlock.
        assertNull(BlockerService.unlockedPackage);
        // past the gate ObnoVan opens without it, and a wanted app lock is started again
        AppUtils.getPrefs(app).edit().putBoolean("want_blocker", true).commit();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access granted and want_blocker set, the next opening is expected to start
        // BlockerService again.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // gatePassed is still true, so no lock screen this time.
        assertNull(startedOverlay());
        boolean restored = false;
        // Drains every started service, noting whether BlockerService is among them.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            restored |= BlockerService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(restored);
    }
}
