package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import app.obnovan.helpers.SharedUtils;
import app.rules.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** J6: the blocker service's own loop puts the block or lock screen over the app in front. */
@RunWith(RobolectricTestRunner.class)
public class BlockerServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        BlockerService.currentPackage = null;
        BlockerService.lastEventTime = 0L;
    }

    @After
    public void tearDown() throws InterruptedException {
        SharedUtils.stopBlocker(app);
        Thread.sleep(1000L);
    }

    private void bringToFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private Intent nextScreen(long waitMs) throws InterruptedException {
        for (long waited = 0; waited < waitMs; waited += 100) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(100L);
        }
        return null;
    }

    @Test
    public void anAlwaysBlockedAppGetsTheBlockScreenAndIsCounted() throws Exception {
        AppUtils.getPrefs(app).edit().putString("blocked_apps", "com.example.game").commit();
        bringToFront("com.example.game");
        Robolectric.buildService(BlockerService.class).create().startCommand(0, 1);
        assertTrue(BlockerService.isRunning);
        Intent screen = nextScreen(5000L);
        assertNotNull(screen);
        assertEquals(OverlayActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("com.example.game", screen.getStringExtra("pkg"));
        assertEquals("block", screen.getStringExtra("mode"));
        assertEquals("always", screen.getStringExtra("reason"));
        // the loop counts the block right after launching the screen
        for (int i = 0; i < 20 && AppUtils.getPrefs(app).getInt("blocked_today", 0) == 0; i++) Thread.sleep(100L);
        assertEquals(1, AppUtils.getPrefs(app).getInt("blocked_today", 0));
    }

    @Test
    public void aLockedAppAsksForThePinUnlessItWasLetThrough() throws Exception {
        AppUtils.getPrefs(app).edit().putString("locked_apps", "com.example.chat").commit();
        BlockerService.currentPackage = "com.example.chat";
        bringToFront("com.example.chat");
        Robolectric.buildService(BlockerService.class).create().startCommand(0, 1);
        // the app the PIN let through stays open
        assertNull(nextScreen(3000L));
        // once another app came to the front, the locked one asks again
        bringToFront("com.example.other");
        Thread.sleep(1500L);
        bringToFront("com.example.chat");
        Intent screen = nextScreen(5000L);
        assertNotNull(screen);
        assertEquals("lock", screen.getStringExtra("mode"));
        assertEquals("lock", screen.getStringExtra("reason"));
    }
}
