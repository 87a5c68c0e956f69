package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;

import com.renroren.obnovan.data.GeofenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import standins.PlayLocation;
import standins.ShadowLocationServices;

/** Safe Zone: the switch takes a fix as the centre, registers the fence and syncs the zone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class SafeZoneActivityTest {
    /**
     * A new stub server is started for each test and stopped in tearDown, so geo_sync bodies from
     * one test never show up in another.
     */
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // Reset before the session is created so no fix or fence from an earlier test is left
        // over; tearDown resets it again.
        PlayLocation.reset();
        // Registers through the real API against the stub server; the assertion message is
        // session.error, so a failed registration reports the server's reason.
        Session session = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "zone@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        assertTrue(session.error, session.ok);
    }

    @After
    public void tearDown() {
        server.stop();
        PlayLocation.reset();
        // These properties are cleared here so the next test starts without them.
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each round so posted
     * callbacks run; a condition that already holds returns at once, and one that never holds
     * fails the final assert.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the last zone the app sent to the server (geo_sync) passes the check. */
    private boolean zoneSent(Predicate<JSONObject> check) {
        try {
            List<JSONObject> sent = server.received("geo_sync");
            return !sent.isEmpty() && check.test(sent.get(sent.size() - 1));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void switchOnSetsTheCentreRegistersTheFenceAndSyncs() throws Exception {
        // Granted before the screen opens, so switching on goes straight to taking the fix without
        // a permission prompt.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlayLocation.setFix(48.137154, 11.576124);
        // Main screen -> Safe Zone -> PIN -> the Safe Zone screen.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // gatePassed is static, so it is set here explicitly rather than left to whatever another
        // test put there.
        MainActivity.gatePassed = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppUtils.setPin(ctx, "2468");
        // Clears activities started while the main screen was set up, so the next started activity
        // read below is the one launched after the PIN.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.cardSafeZone).performClick();
        // The PIN prompt is the newest dialog; findEdit searches its decor view for the entry
        // field.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit((ViewGroup) pin.getWindow().getDecorView()).setText("2468");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent without starting the activity, so the Safe Zone screen is
        // built by hand from that same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SafeZoneActivity.class.getName(), open.getComponent().getClassName());
        SafeZoneActivity activity = Robolectric.buildActivity(SafeZoneActivity.class, open).setup().get();
        assertEquals("Off", text(activity, R.id.txtZoneStatus));

        ((MaterialSwitch) activity.findViewById(R.id.swGeo)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching on stores the flag and registers the fence at the fix with a radius of 1000
        // (geofence radii are in metres).
        assertTrue(GeofenceStore.isGeoOn(ctx));
        Geofence fence = PlayLocation.fence(GeofenceStore.FENCE_ID);
        assertEquals(48.137154, fence.getLatitude(), 1e-9);
        assertEquals(11.576124, fence.getLongitude(), 1e-9);
        assertEquals(1000f, fence.getRadius(), 0.01f);
        // The sync runs asynchronously, so the test waits for a body that is enabled and carries
        // the fix's latitude.
        waitFor(() -> zoneSent(z -> z.optBoolean("enabled") && Math.abs(z.optDouble("lat") - 48.137154) < 1e-9));

        // A radius choice is saved, moves the fence and is synced again.
        activity.findViewById(R.id.radius152).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen radius is stored, the fence is registered again with 152 m, and a new sync
        // carries radius 152.
        assertEquals(152, GeofenceStore.getRadius(ctx));
        assertEquals(152f, PlayLocation.fence(GeofenceStore.FENCE_ID).getRadius(), 0.01f);
        waitFor(() -> zoneSent(z -> z.optInt("radius") == 152));

        // "Set centre" moves the zone to a new fix.
        PlayLocation.setFix(48.2, 11.6);
        // "Set centre" reads the current fix, which setFix has just moved to 48.2, 11.6.
        activity.findViewById(R.id.btnSetCentre).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.2, PlayLocation.fence(GeofenceStore.FENCE_ID).getLatitude(), 1e-9);
        // 152 m is shown as 499 ft (152 × 3.28084 ≈ 498.7, rounded), and the centre to four
        // decimals, giving "48.2000, 11.6000".
        assertEquals("On \u2014 499 ft around " + String.format("%.4f, %.4f", 48.2, 11.6), text(activity, R.id.txtZoneStatus));
        waitFor(() -> zoneSent(z -> Math.abs(z.optDouble("lat") - 48.2) < 1e-9));

        // The log: nothing yet, then the crossings the account has recorded, newest first.
        activity.findViewById(R.id.btnGeoLog).performClick();
        Intent logIntent = shadowOf(activity).getNextStartedActivity();
        GeoLogActivity log = Robolectric.buildActivity(GeoLogActivity.class, logIntent).setup().get();
        // The first log opens before any crossing exists, so its first row is the status line;
        // rowText returns "" while the list is still empty, and waitFor keeps polling.
        waitFor(() -> rowText(log, 0).startsWith("No crossings recorded yet."));
        // Events are posted for the account and this device's serial, an exit and then an enter
        // 3600 s later.
        String serial = AppUtils.getDeviceSerial(ctx);
        assertTrue(server.postGeoEvent("zone@example.com", serial, "exit", 1_700_000_000L));
        assertTrue(server.postGeoEvent("zone@example.com", serial, "enter", 1_700_003_600L));
        // A second log screen is built because the first one loaded before these events existed.
        GeoLogActivity log2 = Robolectric.buildActivity(GeoLogActivity.class, logIntent).setup().get();
        // Three rows, with the crossings at 0 and 2; the enter, which is later, comes first.
        waitFor(() -> log2.list.getChildCount() == 3);
        assertEquals("Entered the Safe Zone", rowText(log2, 0));
        assertEquals("Left the Safe Zone", rowText(log2, 2));
        // The detail line ends with the device serial and the fence radius in feet, separated by
        // bullets.
        assertTrue(detailText(log2, 0).endsWith("  \u2022  " + serial + "  \u2022  499 ft fence"));

        // Off clears the flag, removes the fence and tells the server.
        ((MaterialSwitch) activity.findViewById(R.id.swGeo)).setChecked(false);
        // No looper idle comes before these checks, so clearing the flag and removing the fence
        // happen within the switch change; only the sync is waited for.
        assertFalse(GeofenceStore.isGeoOn(ctx));
        assertTrue(PlayLocation.fences().isEmpty());
        // The default of true means a body without "enabled" does not count as a switch-off.
        waitFor(() -> zoneSent(z -> !z.optBoolean("enabled", true)));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first line of log row i (a status line or a crossing's title). */
    private static String rowText(GeoLogActivity log, int i) {
        View row = log.list.getChildAt(i);
        return row == null ? "" : ((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0))).getText().toString();
    }

    /**
     * Assumes row i is a crossing row, a group whose second child holds the detail line.
     */
    private static String detailText(GeoLogActivity log, int i) {
        return ((TextView) ((ViewGroup) log.list.getChildAt(i)).getChildAt(1)).getText().toString();
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if the tree has
     * none.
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

    @Test
    public void aDeniedPermissionOrNoFixLeavesTheZoneOff() throws Exception {
        // A fix is set, so the denied permission is the only thing that keeps the zone off.
        shadowOf(ctx).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlayLocation.setFix(48.1, 11.5);
        SafeZoneActivity activity = Robolectric.buildActivity(SafeZoneActivity.class).setup().get();
        ((MaterialSwitch) activity.findViewById(R.id.swGeo)).setChecked(true);
        // Android asks the user, who says no.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The denial comes back as RequestMultiplePermissions result extras: RESULT_OK with
        // PERMISSION_DENIED for fine location.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
        // After the denial nothing is stored or registered, the switch flips back off and no
        // location request is left pending.
        assertFalse(GeofenceStore.isGeoOn(ctx));
        assertFalse(GeofenceStore.isCentreSet(ctx));
        assertTrue(PlayLocation.fences().isEmpty());
        assertFalse(((MaterialSwitch) activity.findViewById(R.id.swGeo)).isChecked());
        assertFalse(activity.pendingLocation);

        // Permission given, but no fix, or the location request fails: still off, and nothing synced.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setNoFix lets the request succeed without a location; the toast for this case adds "try
        // again outdoors".
        PlayLocation.setNoFix();
        ((MaterialSwitch) activity.findViewById(R.id.swGeo)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Couldn't get a location fix \u2014 try again outdoors", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.pendingLocation);
        // A request that fails with an exception gets the shorter toast.
        PlayLocation.failWith(new IllegalStateException("no location service"));
        ((MaterialSwitch) activity.findViewById(R.id.swGeo)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Couldn't get a location fix", ShadowToast.getTextOfLatestToast());
        assertFalse(GeofenceStore.isGeoOn(ctx));
        assertFalse(((MaterialSwitch) activity.findViewById(R.id.swGeo)).isChecked());
        assertEquals("Off", text(activity, R.id.txtZoneStatus));
        assertTrue(PlayLocation.fences().isEmpty());
        // None of the attempts in this test sent a geo_sync.
        assertTrue(server.received("geo_sync").isEmpty());
    }
}
