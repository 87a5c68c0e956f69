/*
 * Drives the main screen's settings rows through backup and restore, uninstall protection and
 * uninstall, using a stub server that records account notices. `setUp` sets the static
 * `MainActivity.gatePassed` flag, and `tearDown` resets it because static state outlives a test.
 * Dialogs may be either the platform or the AppCompat `AlertDialog`, so the helpers `press` and
 * `pick` handle both. `answer` types into the newest dialog's field and confirms it. `restore`
 * chains the menu pick, the document picker result and the PIN.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.rules.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** From the main screen: backup and restore with the PIN, uninstall protection, the uninstall flow. */
@RunWith(RobolectricTestRunner.class)
public class MainBackupUninstallTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        MainActivity.gatePassed = true;
    }

    @After
    public void tearDown() {
        MainActivity.gatePassed = false;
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
     * Returns the first `EditText` found depth first, or null.
     */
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

    /**
     * The button is found through whichever `AlertDialog` class the dialog is. Idling afterwards
     * runs whatever the click posted.
     */
    private static void press(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String typed) {
        Dialog d = ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText(typed);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void pick(int item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        // The adapter's own view for the position is passed in, and the id is set equal to the
        // position, which mimics a real tap on that row.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings → Backup & restore → "Restore from a backup", the document picked, then the PIN typed. */
    private static void restore(MainActivity a, Uri doc, String pin) {
        a.findViewById(R.id.rowBackup).performClick();
        pick(1);
        // The picker request is taken from the started-for-result queue, and its action is
        // checked. `receiveResult` then returns the document as if the user had chosen it.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc));
        shadowOf(Looper.getMainLooper()).idle();
        answer(pin);
    }

    @Test
    public void aBackupSavedWithThePinBringsTheSettingsBack() throws Exception {
        AppUtils.setPin(ctx, "2580");
        // owned as a purchase leaves it: owned_until_ms 0 means for ever
        AppUtils.getPrefs(ctx).edit().putString("blocked_apps", "com.example.game").putBoolean("owned", true)
                .putLong("owned_until_ms", 0L).putFloat("text_scale", 2f).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the document the picker hands back (a documents provider stands behind it on a phone)
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aobnovan.olbak");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(doc, saved);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(saved.toByteArray()));

        // Save: the PIN encrypts it, then the file picker's answer receives the bytes.
        a.findViewById(R.id.rowBackup).performClick();
        pick(0);
        answer("2580");
        // `pendingBytes` is filled once encryption finishes, before the create-document result
        // arrives. The test waits for it so the result finds bytes to write.
        waitFor(() -> a.pendingBytes != null);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Backup saved (encrypted with your PIN)", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 49);

        // A rule changes; a wrong PIN restores nothing.
        AppUtils.getPrefs(ctx).edit().putString("blocked_apps", "com.example.other").commit();
        // A wrong PIN must leave the changed rule in place, so the restore is shown to be all or
        // nothing.
        restore(a, doc, "1111");
        waitFor(() -> "Wrong PIN or corrupted backup".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Set.of("com.example.other"), AppUtils.getBlockedApps(ctx));

        // The right PIN brings the saved settings back, and the app stays owned.
        restore(a, doc, "2580");
        waitFor(() -> "Backup restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Set.of("com.example.game"), AppUtils.getBlockedApps(ctx));
        assertTrue(AppUtils.isOwned(ctx));
        assertEquals(2f, AppUtils.getPrefs(ctx).getFloat("text_scale", 0f), 0f);
        // After restore the PIN still verifies, so restoring does not replace the PIN used to
        // decrypt.
        assertTrue(AppUtils.verifyPin(ctx, "2580"));
    }

    @Test
    public void uninstallProtectionNeedsThePinAndTheUninstallIsReported() throws Exception {
        ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "holder@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, ObnoVanAdmin.class);

        // Without a PIN it cannot be switched on: the PIN setup comes first.
        a.findViewById(R.id.rowAdmin).performClick();
        assertEquals("Set an app-lock PIN first — it guards this switch", ShadowToast.getTextOfLatestToast());
        assertFalse(dpm.isAdminActive(admin));

        // With a PIN it asks the system to make ObnoVan a device admin; the system grants it.
        AppUtils.setPin(ctx, "2580");
        // Clearing the queue makes the next started intent the device-admin request.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.rowAdmin).performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Robolectric shows no system consent screen. `setActiveAdmin` plays the user's approval,
        // and pause/resume lets the screen refresh the status row.
        shadowOf(dpm).setActiveAdmin(admin);
        screen.pause().resume();
        TextView state = a.findViewById(R.id.txtUninstallStatus);
        assertEquals(ctx.getString(R.string.protection_on), state.getText().toString());
        // Off only with the right PIN.
        a.findViewById(R.id.rowAdmin).performClick();
        // The wrong PIN leaves the admin active, and only the right one removes it and updates the
        // status text.
        answer("1111");
        assertTrue(dpm.isAdminActive(admin));
        a.findViewById(R.id.rowAdmin).performClick();
        answer("2580");
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(ctx.getString(R.string.protection_off), state.getText().toString());

        // Uninstall: a wrong account password stops it; the right one twice reports it and opens the system uninstall.
        a.findViewById(R.id.rowUninstall).performClick();
        // The first dialog is a confirmation with no field; the account password is asked for
        // next.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        answer("wrong-password");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password sends no notice to the server.
        assertTrue(server.notices().isEmpty());
        a.findViewById(R.id.rowUninstall).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The first password dialog is kept so the test can wait until a second prompt replaces it
        // before answering again.
        Dialog first = ShadowDialog.getLatestDialog();
        answer("secret-1");
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        answer("secret-1");
        // Exceptions while reading notices count as "not yet", so the poll keeps going.
        waitFor(() -> {
            try {
                for (JSONObject n : server.notices()) if ("uninstall".equals(n.optString("event"))) return true;
            } catch (Exception ignored) {
            }
            return false;
        });
        java.util.List<Intent> started = new java.util.ArrayList<>();
        // `getNextStartedActivity` removes what it returns, so intents are collected across polls.
        // The uninstall request is an `ACTION_DELETE` for this app's package URI.
        waitFor(() -> {
            for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) started.add(i);
            for (Intent i : started) if (Intent.ACTION_DELETE.equals(i.getAction())) return "package:com.renroren.obnovan".equals(i.getDataString());
            return false;
        });
    }

    @Test
    public void switchingTheAdminOffInSettingsIsReported() throws Exception {
        ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "holder@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        // the system tells the receiver that device administration was switched off
        new ObnoVanAdmin().onReceive(ctx, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals("ObnoVan can now be uninstalled. The account holder has been told.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> {
            try {
                for (JSONObject n : server.notices()) {
                    if ("admin_disabled".equals(n.optString("event"))) return "holder@example.com".equals(n.optString("to"));
                }
            } catch (Exception ignored) {
            }
            return false;
        });
    }
}
