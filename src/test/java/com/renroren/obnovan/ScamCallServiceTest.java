package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telecom.Connection;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.rules.AppUtils;

import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import standins.TelecomCall;

/** Scam-call screening: incoming calls handed to ScamCallService as Telecom does. */
@RunWith(RobolectricTestRunner.class)
public class ScamCallServiceTest {
    private StubServer server;
    private Application ctx;
    /**
     * The preference file the service reads; tests change rules by writing to it directly.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the service is set up after these keys are written.
        prefs = ctx.getSharedPreferences("obnovan_rules", 0);
        // Screening on, blocking, balanced, this phone's number, one reported and one allowed number.
        prefs.edit().putBoolean("call_on", true).putString("call_mode", "block").putString("call_level", "b")
                .putString("call_own", "4155552671").putString("call_bad", "2125551234")
                .putString("call_allow", "3125551234").apply();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Polls up to 200 times, 25 ms apart, idling the main looper each round; fails if the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void screensIncomingCallsAndKeepsTheCounts() throws Exception {
        ScamCallService service = Robolectric.setupService(ScamCallService.class);

        // The formatted number matches the reported 2125551234 and is blocked; the recent list
        // records it as "reported".
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("+1 (212) 555-1234")).blocked());
        // A failed verification blocks an unknown caller, recorded as "impersonated".
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("7185551234", Connection.VERIFICATION_STATUS_FAILED)).blocked());
        // The allowed number rings even though its verification failed, recorded as "clear".
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("3125551234", Connection.VERIFICATION_STATUS_FAILED)).rings());
        // Silenced with reason "invalid". The next number, recorded as "neighbour", shares 415-555
        // with the phone's own number.
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("6175550150")).silenced());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("4155559999")).silenced());
        // An outgoing call to the reported number rings, and it adds nothing to the counts or to
        // the recent list.
        assertTrue(TelecomCall.screen(service, TelecomCall.outgoing("2125551234")).rings());

        // The reported and the unverified caller are reported to the account's server.
        waitFor(() -> server.spamReports("2125551234") == 1 && server.spamReports("7185551234") == 1);

        // Today's counters, the day's history entry and the recent list, as the main screen reads them.
        assertEquals(2, AppUtils.getStat(ctx, "block"));
        assertEquals(2, AppUtils.getStat(ctx, "silence"));
        Map<Long, Pair<Integer, Integer>> history = AppUtils.getCallHistory(ctx);
        // The key is the UTC day number (epoch millis / 86400000), and the pair is (blocked,
        // silenced).
        assertEquals(new Pair<>(2, 2), history.get(System.currentTimeMillis() / 86400000L));
        // Entries have the form "time|number|verdict|reason", joined by ';', newest first, with
        // numbers reduced to ten digits.
        String recent = prefs.getString("call_recent", "");
        assertTrue(recent, recent.matches("\\d+\\|4155559999\\|silence\\|neighbour;\\d+\\|6175550150\\|silence\\|invalid;"
                + "\\d+\\|3125551234\\|allow\\|clear;\\d+\\|7185551234\\|block\\|impersonated;\\d+\\|2125551234\\|block\\|reported"));

        // The main screen's call card and 7-day chart read the same counts (role held, screening on).
        RoleManager roles = ctx.getSystemService(RoleManager.class);
        // The screening role is made available and held, which the main screen's call card and
        // chart need here.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2", ((TextView) main.findViewById(R.id.statSpamBlocked)).getText().toString());
        assertEquals("2 silenced", ((TextView) main.findViewById(R.id.statSpamSilenced)).getText().toString());
        // 4 is the 2 blocked plus the 2 silenced calls.
        assertEquals("4 scam calls stopped", ((TextView) main.findViewById(R.id.statStopped)).getText().toString());
        LinearLayout chart = main.findViewById(R.id.sched_chart2);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // One column per day for seven days; today's is the last, index 6.
        assertEquals(7, chart.getChildCount());
        assertEquals(2, ((LinearLayout) chart.getChildAt(6)).getChildCount());

        // Silence mode silences a reported number; with screening off every call rings.
        prefs.edit().putString("call_mode", "silence").apply();
        // In silence mode the reported number is silenced instead of blocked.
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("2125551234")).silenced());
        // With screening off, every call rings, including the reported and the unverified caller.
        prefs.edit().putBoolean("call_on", false).apply();
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("2125551234")).rings());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("7185551234", Connection.VERIFICATION_STATUS_FAILED)).rings());
    }

    @Test
    public void levelsRepeatCallersAndTheThirtyDayHistory() {
        long today = System.currentTimeMillis() / 86400000L;
        StringBuilder days = new StringBuilder();
        // Thirty history entries of the form "day:1:0", from today-35 up to today-6,
        // comma-separated, so the cap is already full.
        for (long d = today - 35; d < today - 5; d++) days.append(days.length() == 0 ? "" : ",").append(d).append(":1:0");
        prefs.edit().putString("call_history", days.toString()).apply();
        ScamCallService service = Robolectric.setupService(ScamCallService.class);
        // Balanced: an unknown number rings twice a day, its third call is silenced.
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("6465551234")).rings());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("+1 646 555 1234")).rings());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("6465551234")).silenced());
        // Careful: only reported and unverified callers are stopped; an invalid number rings.
        prefs.edit().putString("call_level", "a").apply();
        // Level "a": the invalid number rings and the reported number is still blocked.
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("6175550150")).rings());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("2125551234")).blocked());
        // Strict: everyone but the allowed numbers is stopped per the mode; no caller ID rings.
        prefs.edit().putString("call_level", "c").apply();
        // Level "c": an unknown number is blocked in block mode, recorded as "strict"; the allowed
        // number and a call with no caller ID ring.
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("7735551234")).blocked());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming("3125551234")).rings());
        assertTrue(TelecomCall.screen(service, TelecomCall.incoming(null)).rings());
        // The history keeps the 30 newest days: today's entry pushed the oldest out.
        Map<Long, Pair<Integer, Integer>> history = AppUtils.getCallHistory(ctx);
        // Today's new entry makes 31 days, so the oldest, today-35, is dropped to keep 30.
        assertEquals(30, history.size());
        assertEquals(null, history.get(today - 35));
        // Today: two blocked (2125551234 and 7735551234) and one silenced (the third 646 call).
        assertEquals(new Pair<>(2, 1), history.get(today));
        // Newest first: the allowed call, then the strict block, then earlier entries.
        assertTrue(prefs.getString("call_recent", "").matches("\\d+\\|3125551234\\|allow\\|clear;\\d+\\|7735551234\\|block\\|strict;.*"));
    }
}
