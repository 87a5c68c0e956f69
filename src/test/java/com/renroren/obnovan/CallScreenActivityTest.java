/*
 * Walks the call-screening screen through one scenario. Prefs are seeded with a spam list, an
 * allow list and three recent calls, and the call-screening role is made available but not held.
 * The screen is reached from the main screen through the PIN dialog; its switch asks for the role,
 * its mode, level and own-number controls are set, and each recent call's pill is tapped. Results
 * are read back through AppUtils, and one spam report is expected at the stub server.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.rules.AppUtils;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The call-screening settings screen, opened from the main screen after the PIN. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenActivityTest {
    private StubServer server;
    private Application ctx;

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

    /**
     * Polls up to 200 times, 25 ms apart, idling the main looper so posted work runs, and fails on
     * timeout; unlike AppUpdateTest's copy it does not idle once more at the end.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The Report spam / Not spam / Allowed pill of recent-call row i. */
    private static TextView pill(Activity a, int i) {
        ViewGroup row = (ViewGroup) ((LinearLayout) a.findViewById(R.id.listRecentCalls)).getChildAt(i);
        // The pill is each row's last child.
        return (TextView) row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void setUpAfterThePinAndMarkRecentCalls() throws Exception {
        long now = System.currentTimeMillis();
        // 2125551234 is on the spam list and 3125551234 on the allow list. Recent calls are
        // ';'-separated time|number|action|state entries: one for each of those and one for an
        // unlisted number.
        AppUtils.getPrefs(ctx).edit().putString("call_bad", "2125551234").putString("call_allow", "3125551234")
                .putString("call_recent", now + "|2125551234|silence|reported;" + now + "|3125551234|allow|clear;"
                        + now + "|6465550199|allow|clear").commit();
        RoleManager roles = ctx.getSystemService(RoleManager.class);
        // Available but not held, so the screen first reports it is not set up.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);

        // Main screen -> Calls -> PIN -> the call-screening screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppUtils.setPin(ctx, "2468");
        // Clears launches from setup so the next started activity is the one the PIN leads to.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.rowCalls).performClick();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // The PIN dialog's field is found by searching its view tree.
        findEdit((ViewGroup) pin.getWindow().getDecorView()).setText("2468");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), open.getComponent().getClassName());
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, open).setup().get();
        assertEquals("Not set up — Android needs to give ObnoVan the call screening slot", text(screen, R.id.txtCallStatus));

        // The switch asks Android for the call-screening role; once given, screening is on.
        ((MaterialSwitch) screen.findViewById(R.id.swCalls)).performClick();
        // The switch saves call_on at once, before Android grants the role.
        assertTrue(AppUtils.getPrefs(ctx).getBoolean("call_on", false));
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, ask.getAction());
        // Marked held before the result arrives, so the screen's result handling finds the role
        // granted and checks the switch.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(((MaterialSwitch) screen.findViewById(R.id.swCalls)).isChecked());

        // Mode, level and own number.
        screen.findViewById(R.id.rowBlock).performClick();
        screen.findViewById(R.id.rowCareful).performClick();
        ((EditText) screen.findViewById(R.id.inputOwnNumber)).setText("(415) 555-2671");
        // The own number is stored as digits only: "(415) 555-2671" becomes "4155552671".
        assertEquals("block", AppUtils.getCallMode(ctx));
        assertEquals("a", AppUtils.getCallLevel(ctx));
        assertEquals("4155552671", AppUtils.getCallOwn(ctx));
        assertTrue(text(screen, R.id.txtCallStatus).endsWith(", blocking what it flags"));

        // Recent calls: the reported number offers Not spam, the allowed one Allowed, the other Report spam.
        assertEquals(3, ((LinearLayout) screen.findViewById(R.id.listRecentCalls)).getChildCount());
        assertEquals("Not spam", pill(screen, 0).getText().toString());
        assertEquals("Allowed", pill(screen, 1).getText().toString());
        assertEquals("Report spam", pill(screen, 2).getText().toString());
        // Reporting adds 6465550199 to the spam list, sends one report to the server and turns its
        // pill to Not spam.
        pill(screen, 2).performClick();
        assertEquals(Set.of("2125551234", "6465550199"), AppUtils.getCallBad(ctx));
        waitFor(() -> server.spamReports("6465550199") == 1);
        assertEquals("Not spam", pill(screen, 2).getText().toString());
        // Not spam takes 2125551234 off the spam list and Allowed takes 3125551234 off the allow
        // list, so both rows then offer Report spam.
        pill(screen, 0).performClick();
        pill(screen, 1).performClick();
        assertEquals(Set.of("6465550199"), AppUtils.getCallBad(ctx));
        assertTrue(AppUtils.getCallAllow(ctx).isEmpty());
        assertEquals("Report spam", pill(screen, 0).getText().toString());
        assertEquals("Report spam", pill(screen, 1).getText().toString());
    }

    /**
     * Depth-first search returning the first EditText under g, or null if there is none.
     */
    private static EditText findEdit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof EditText) return (EditText) g.getChildAt(i);
            if (g.getChildAt(i) instanceof ViewGroup) {
                EditText e = findEdit((ViewGroup) g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
