/*
 * Checks what the app sends to the server: status reports with account, service and schedule
 * fields, the web rules that follow them, a report when the activity pauses, and crash reports.
 * Crash reports are checked for a leftover breadcrumb file and for an uncaught exception on
 * another thread. The process-wide default uncaught-exception handler is saved in setUp and
 * restored in tearDown, because the crash test replaces it. Reports arrive from background
 * threads, so assertions read them back through find inside waitFor, which keeps polling while it
 * runs the main looper.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.obnovan.helpers.SharedUtils;
import app.rules.AppUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import server.StubServer;

/** The status report (heartbeat) and crash reports reach the server. */
@RunWith(RobolectricTestRunner.class)
public class StatusCrashReportTest {
    private StubServer server;
    private Context ctx;
    /**
     * The default handler is process-wide, so leaving a test's handler in place would affect every
     * later test in the JVM.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // gatePassed is static and survives between tests in one JVM, so it is reset to give each
        // test the same start.
        MainActivity.gatePassed = false;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 25 ms, about 7.5 s, idling the main looper each round so posted
        // callbacks run. The last assert fails the test if the condition never became true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static JSONObject find(List<JSONObject> reports, Predicate<JSONObject> which) {
        // Returns the first match in the server's order, or null, which the callers test inside
        // waitFor.
        for (JSONObject r : reports) if (which.test(r)) return r;
        return null;
    }

    /**
     * The server call can throw a checked exception, which is rethrown as AssertionError so this
     * can be used inside lambdas.
     */
    private JSONObject statusReport(Predicate<JSONObject> which) {
        try {
            return find(server.statusReports(), which);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject crash(Predicate<JSONObject> which) {
        try {
            return find(server.crashes(), which);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void openingTheAppReportsTheProtectionsThatRun() throws Exception {
        ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "parent@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        // Times are minutes since midnight: 480 and 900 give 08:00-15:00, and 1290 and 420 give
        // 21:30-07:00, a window that spans midnight. The stat_day value is today's date, so the
        // count of 4 belongs to the current day.
        AppUtils.getPrefs(ctx).edit().putBoolean("sched_on", true).putInt("sched_start", 480).putInt("sched_end", 900)
                .putBoolean("bedtime_on", true).putInt("bedtime_start", 1290).putInt("bedtime_end", 420)
                .putInt("stat_blocked", 4)
                .putString("stat_day", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()))
                .commit();
        // The blocker service is started before the activity so that runningServices can list it.
        ServiceController<BlockerService> blocker = Robolectric.buildService(BlockerService.class).create().startCommand(0, 1);
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // Setting up the activity resumes it, which is what sends the report with reason
            // resume.
            waitFor(() -> statusReport(r -> "resume".equals(r.optString("reason"))) != null);
            JSONObject report = statusReport(r -> "resume".equals(r.optString("reason")));
            assertEquals("parent@example.com", report.getString("account"));
            assertTrue(report.getString("runningServices").contains("blocker"));
            assertEquals("on:08:00-15:00", report.getString("appSchedule"));
            assertEquals("on:21:30-07:00", report.getString("vpnFilter"));
            assertEquals(4, report.getInt("appBlocking"));
            assertEquals(ObnoVanApi.getInstallId(ctx), report.getString("installId"));
            // the web rules follow every status report
            waitFor(() -> {
                try {
                    // A failed read counts as not yet received, so polling continues instead of
                    // aborting.
                    return !server.received("browser_rules").isEmpty();
                } catch (Exception e) {
                    return false;
                }
            });
            // leaving the app says so
            main.pause();
            // Pausing alone sends app_closed, and vpnState is closed because no VPN was started in
            // this test.
            waitFor(() -> statusReport(r -> "app_closed".equals(r.optString("reason"))) != null);
            assertEquals("closed", statusReport(r -> "app_closed".equals(r.optString("reason"))).getString("vpnState"));
        } finally {
            // The blocker is stopped and destroyed in finally so it does not outlive the test.
            SharedUtils.stopBlocker(ctx);
            blocker.destroy();
        }
    }

    @Test
    public void aLeftoverBreadcrumbAndAnUncaughtExceptionAreReportedAndHandedOn() throws Exception {
        // A process that died after a traced step leaves its breadcrumb; the next start sends it once.
        ObnoVanApi.trace(ctx, "pin:confirm-dialog-shown");
        // The handler runs on the worker thread while the test thread reads the list, so a
        // concurrent-safe list is used.
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // This handler is installed before the activity starts, so the app's own handler is set up
        // after it. The test then checks that boom still arrives here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The crumb file disappears once the app has sent it, which is what keeps the breadcrumb
        // from being sent twice.
        waitFor(() -> !new File(ctx.getFilesDir(), "crash_crumb.txt").exists());
        JSONObject crumb = crash(c -> "breadcrumb".equals(c.optString("thread")));
        assertNotNull(crumb);
        assertTrue(crumb.getString("log").contains("after step 'pin:confirm-dialog-shown'"));
        // a turned screen makes a new activity, and a crash is still reported once
        main.recreate();

        IllegalStateException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> {
            throw boom;
        }, "sync-worker");
        worker.start();
        // The uncaught-exception handler runs on the dying thread, so once join returns the
        // handler has already run.
        worker.join(10000);
        assertTrue(handedOn.contains(boom));
        JSONObject report = crash(c -> "sync-worker".equals(c.optString("thread")));
        assertNotNull(report);
        assertTrue(report.getString("log").contains("java.lang.IllegalStateException: boom"));
        assertEquals(137, report.getInt("versionCode"));
        // Exactly one report is required even though the activity was recreated, so a second
        // activity must not report the same crash again.
        assertEquals(1, server.crashes().stream().filter(c -> "sync-worker".equals(c.optString("thread"))).count());
        // the heartbeat carries the crash as the phone's error
        waitFor(() -> statusReport(r -> "CRASH".equals(r.optString("error"))) != null);
        // The detail combines the simple class name, the message and the thread name joined by " @
        // ".
        assertEquals("IllegalStateException: boom @ sync-worker",
                statusReport(r -> "CRASH".equals(r.optString("error"))).getString("errorDetail"));
    }
}
