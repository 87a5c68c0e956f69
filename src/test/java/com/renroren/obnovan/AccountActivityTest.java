/*
 * Drives AccountActivity and MainActivity under Robolectric against a local StubServer. The tests
 * cover creating an account on first launch and being asked for a name, signing in, joining a
 * family by code, resetting a password with an emailed code, QR sign-in, the sign-in-again prompt
 * after a password change elsewhere, and the form checks made before sending. Server replies come
 * back on the main looper, so tests poll with waitFor, which also runs that looper. Accounts that
 * must already exist are registered straight through ObnoVanApi and then signed out locally, so
 * each screen opens signed out while the server still knows the account.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The account screen's three tabs, forgot password, QR sign-in, and the name prompt back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Up to 240 rounds of 25 ms, about 6 s in all. Each round sleeps, then idles the main looper
     * so results posted there run. The final assert fails the test if the condition never came
     * true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 240 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume. Tab 0 is log in, 1 is create
     * account and 2 is join family, as the tests below check field by field.
     */
    private AccountActivity open(int tab) {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.accountTabs)).getTabAt(tab).select();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The label where the screen reports errors and progress; it stays empty until there is
     * something to say.
     */
    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.accountStatus)).getText().toString();
    }

    /**
     * isShown is false if the view or any ancestor is hidden, so fields the current tab hides read
     * as not shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** An account made with register (as another phone or the web would), then signed out here. */
    private Session accountMadeElsewhere(String email, String password) {
        // Registering through the API stores the token and email in the app prefs.
        Session s = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", email, "password", password, "phone", "+15550100"), 2));
        assertTrue(s.error, s.ok);
        // Removing both signs this device out while the server keeps the account. commit writes at
        // once, so the screen opened next reads the cleared prefs.
        AppUtils.getPrefs(ctx).edit().remove("token").remove("email").commit();
        return s;
    }

    @Test
    public void aNewUserCreatesAnAccountFromTheMainScreenAndIsAskedForAName() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // A static flag, set false so the main screen runs its start-up gate in this test.
        MainActivity.gatePassed = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // no account yet: the main screen opens the account screen for result 4101
        ShadowActivity.IntentForResult[] forResult = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 4101) forResult[0] = next;
            return forResult[0] != null;
        });
        assertEquals(AccountActivity.class.getName(), forResult[0].intent.getComponent().getClassName());

        // Built from the captured intent, as the system would start it.
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, forResult[0].intent).setup().get();
        // The ID label must include this device's serial.
        assertTrue(((TextView) a.findViewById(R.id.txtObnoVanId)).getText().toString().contains(AppUtils.getDeviceSerial(a)));
        // "Create an account" shows the phone field and keeps the family code hidden
        assertFalse(shown(a, R.id.pwWrap));
        ((TabLayout) a.findViewById(R.id.accountTabs)).getTabAt(1).select();
        assertTrue(shown(a, R.id.pwWrap));
        assertTrue(shown(a, R.id.loginEmail));
        assertFalse(shown(a, R.id.familyInput));
        assertEquals("Create account", ((TextView) a.findViewById(R.id.btnAccountSubmit)).getText().toString());
        // Spaces and capitals are typed on purpose; the saved email below is trimmed and
        // lower-cased.
        type(a, R.id.loginEmail, " New.Parent@Example.com ");
        type(a, R.id.loginPassword, "secret-1");
        // The field with id pwWrap takes the phone; the register request carries it exactly as
        // typed.
        type(a, R.id.pwWrap, "+1 555 0100");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        // A successful create shows the welcome dialog, so its appearance means the reply has been
        // handled.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Account created — trial started", ShadowToast.getTextOfLatestToast());
        assertEquals("new.parent@example.com", AppUtils.getPrefs(ctx).getString("email", null));
        String token = ObnoVanApi.getToken(ctx);
        assertNotNull(token);
        assertEquals("+1 555 0100", server.received("register").get(0).getString("phone"));
        // The OK result is already set while the welcome dialog is still open.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // the welcome dialog's "Let's get started" closes the account screen
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // back on the main screen: no name saved yet, so it is asked for, and shown once saved
        shadowOf(main).receiveResult(forResult[0].intent, Activity.RESULT_OK, null);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The name dialog's text field is found by walking its decor view.
        EditText name = findEdit((ViewGroup) ask.getWindow().getDecorView());
        name.setText("  Alex ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name is saved trimmed: "  Alex " becomes "Alex".
        assertEquals("Alex", AppUtils.getPrefs(ctx).getString("user_name", null));
        // The label must equal the string resource with the saved name filled in.
        assertEquals(main.getString(2131755145, "Alex"), ((TextView) main.findViewById(R.id.userNameTap)).getText().toString());
        // The flag is cleared after saving, so the prompt is not opened again.
        assertFalse(main.nameDialogOpen);
        assertFalse(main.isFinishing());
    }

    /**
     * Depth-first in child order; returns the first EditText, or null if the tree has none.
     */
    private static EditText findEdit(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof ViewGroup) {
                EditText e = findEdit((ViewGroup) v);
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void signsInWithAnAccountMadeElsewhereAndAWrongPasswordIsRefused() throws Exception {
        accountMadeElsewhere("parent@example.com", "secret-1");
        AccountActivity a = open(0);
        // the support button opens the ticket page that asks for the ObnoVan ID shown above it
        a.findViewById(R.id.btnSupport).performClick();
        assertEquals("https://vendor.example/ticket.html", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(shown(a, R.id.forgotLink));
        assertFalse(shown(a, R.id.pwWrap));
        // The email is typed with capitals different from the ones it was registered with, and the
        // sign-in further down succeeds with it.
        type(a, R.id.loginEmail, "Parent@Example.com");
        type(a, R.id.loginPassword, "wrong-pass");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        // Any status text means the reply has arrived.
        waitFor(() -> !status(a).isEmpty());
        assertEquals("Wrong email or password", status(a));
        assertNull(ObnoVanApi.getToken(ctx));
        // The button is usable again after a refusal, so the user can retry.
        assertTrue(a.findViewById(R.id.btnAccountSubmit).isEnabled());

        type(a, R.id.loginPassword, "secret-1");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        assertNotNull(ObnoVanApi.getToken(ctx));
        // An email sign-in leaves the device a parent's phone, not a child's.
        assertFalse(ObnoVanApi.isChildDevice(ctx));
    }

    @Test
    public void joinsTheFamilyOfAnotherAccountsCodeAsAChildsPhone() throws Exception {
        Session parent = accountMadeElsewhere("parent@example.com", "secret-1");
        // The parent's token fetches the family code the child's phone will type.
        String code = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent.token, null, 12).getString("code");
        AccountActivity a = open(2);
        assertTrue(shown(a, R.id.familyInput));
        assertFalse(shown(a, R.id.loginEmail));
        assertFalse(shown(a, R.id.forgotLink));
        assertEquals("Join family", ((TextView) a.findViewById(R.id.btnAccountSubmit)).getText().toString());
        // typed in lower case with a dash, as it is read off the parent's screen
        type(a, R.id.familyInput, code.substring(0, 4).toLowerCase() + "-" + code.substring(4).toLowerCase());
        a.findViewById(R.id.btnAccountSubmit).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Joined the family — protection is on", ShadowToast.getTextOfLatestToast());
        assertTrue(ObnoVanApi.isChildDevice(ctx));
        // The child's phone takes on the parent's email.
        assertEquals("parent@example.com", AppUtils.getPrefs(ctx).getString("email", null));
        assertNotNull(ObnoVanApi.getToken(ctx));
        // the parent now sees this phone among the children
        JSONObject family = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent.token, null, 12);
        // The parent's first listed child is this device, by its install id.
        assertEquals(ObnoVanApi.getInstallId(ctx), family.getJSONArray("children").getJSONObject(0).getString("installId"));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        accountMadeElsewhere("parent@example.com", "secret-1");
        AccountActivity a = open(0);
        // With the email box empty, the first tap only sets a status message.
        a.findViewById(R.id.forgotLink).performClick();
        assertEquals("Type your email in the Email box first, then tap Forgot your password.", status(a));
        type(a, R.id.loginEmail, "parent@example.com");
        a.findViewById(R.id.forgotLink).performClick();
        // The confirmation dialog's positive button sends the reset request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> status(a).startsWith("Code sent to"));
        // Reads the code the stub kept for this email, the one the user would have been emailed.
        String code = server.resetCode("parent@example.com");
        assertNotNull(code);

        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) reset.getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collectEdits(form, fields);
        // The reset dialog holds three fields, in order: code, new password, and the new password
        // again.
        assertEquals(3, fields.size());
        fields.get(0).setText(code);
        fields.get(1).setText("better-2");
        fields.get(2).setText("better-2");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Password changed — tap Log in".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // On success the new password is copied into the log-in form, so one tap on submit signs
        // in.
        assertEquals("better-2", ((EditText) a.findViewById(R.id.loginPassword)).getText().toString());

        // the new password signs in
        a.findViewById(R.id.btnAccountSubmit).performClick();
        waitFor(a::isFinishing);
        assertNotNull(ObnoVanApi.getToken(ctx));
    }

    /**
     * Depth-first in child order, which gives the field order the reset test relies on.
     */
    private static void collectEdits(ViewGroup root, List<EditText> out) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText) out.add((EditText) v);
            else if (v instanceof ViewGroup) collectEdits((ViewGroup) v, out);
        }
    }

    /**
     * Wraps the checked exception so the count can be used inside a BooleanSupplier.
     */
    private int claims() {
        try {
            return server.received("qr_claim").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showMyQrCodeSignsInOnceASignedInPhoneScansIt() throws Exception {
        Session parent = accountMadeElsewhere("parent@example.com", "secret-1");
        AccountActivity a = open(0);
        // Showing the QR code registers a token with qr_create; the screen then keeps asking the
        // server through qr_claim.
        a.findViewById(R.id.btnShowQr).performClick();
        waitFor(() -> status(a).startsWith("Waiting for the other phone"));
        assertEquals(ObnoVanApi.getInstallId(ctx), server.received("qr_create").get(0).getString("installId"));
        // the parent's phone scans it: the token it reads is the one this phone asks about
        waitFor(() -> claims() > 0);
        String token = server.received("qr_claim").get(0).getString("qr_token");
        // The signed-in phone links that token with its own session; the screen's next claim then
        // signs this device in.
        JSONObject linked = ObnoVanApi.request(ObnoVanApi.instance, "family_link", parent.token, Map.of("qr_token", token), 8);
        assertTrue(linked.optBoolean("ok"));
        waitFor(a::isFinishing);
        assertNotNull(ObnoVanApi.getToken(ctx));
        // QR sign-in goes on to the main screen, unlike the flows that only finish with a result.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Searches every shown dialog by title, because another dialog may be the latest one.
     */
    private static AlertDialog signInAgain() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Please sign in again".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void aPhoneSignedOutByAPasswordChangeIsAskedToSignInAgain() throws Exception {
        assertTrue(ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "parent@example.com", "password", "secret-1", "phone", "+15550100"), 2)).ok);
        // A saved name keeps the name prompt from appearing alongside the dialog under test.
        AppUtils.getPrefs(ctx).edit().putString("user_name", "Alex").commit();
        // the password is changed from another phone: this phone's session ends
        ObnoVanApi.request(ObnoVanApi.instance, "reset_request", null, Map.of("email", "parent@example.com"), 8);
        ObnoVanApi.request(ObnoVanApi.instance, "reset_confirm", null,
                Map.of("email", "parent@example.com", "code", server.resetCode("parent@example.com"), "newpass", "better-2"), 8);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        MainActivity.gatePassed = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the uninstall-protection reminder may be shown before or after it
        waitFor(() -> signInAgain() != null);
        AlertDialog again = signInAgain();
        // The dead token is gone from the prefs by the time the dialog shows.
        assertNull(ObnoVanApi.getToken(ctx));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next;
        // Reads intents started for result until one has code 4101; next stays null if none does.
        do next = shadowOf(main).getNextStartedActivityForResult(); while (next != null && next.requestCode != 4101);
        assertNotNull(next);
        assertEquals(AccountActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() throws Exception {
        AccountActivity a = open(0);
        a.findViewById(R.id.btnAccountSubmit).performClick();
        // An empty form is refused on the spot and nothing is sent.
        assertEquals("Fill in all fields.", status(a));
        assertTrue(a.findViewById(R.id.btnAccountSubmit).isEnabled());

        ((TabLayout) a.findViewById(R.id.accountTabs)).getTabAt(1).select();
        type(a, R.id.loginEmail, "kid@example.com");
        // A five-character password with no phone: the missing phone is reported first, and the
        // length rule only after the phone is filled.
        type(a, R.id.loginPassword, "12345");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        // the phone is needed to create an account
        assertEquals("Fill in all fields.", status(a));
        type(a, R.id.pwWrap, "+15550100");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        assertEquals("Password must be at least 6 characters.", status(a));

        ((TabLayout) a.findViewById(R.id.accountTabs)).getTabAt(2).select();
        // Without the dash this is only seven characters, so the code is refused.
        type(a, R.id.familyInput, "ABCD-EFG");
        a.findViewById(R.id.btnAccountSubmit).performClick();
        assertEquals("Type the 8-character family code from the parent's app.", status(a));
        assertTrue(a.findViewById(R.id.btnAccountSubmit).isEnabled());

        // Gives any stray request time to reach the stub and any posted work time to run before
        // checking that nothing was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received("register").isEmpty());
        assertTrue(server.received("login").isEmpty());
        assertTrue(server.received("family_join").isEmpty());
    }
}
