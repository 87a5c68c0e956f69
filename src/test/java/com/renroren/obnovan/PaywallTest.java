/*
 * Drives the trial, paywall and purchase flows under Robolectric against a local stub server.
 * setUp starts the stub, points the app at it, sets up a test WorkManager and stores a user name.
 * Each test pushes the trial start back with trialEnded and opens screens through open, so
 * tearDown can destroy them. Purchases go straight into the billing callback through playAnswers,
 * with no store involved. waitFor polls for background work while draining the main looper, and
 * tearDown stops the server and clears the three obnovan.* properties so they do not carry into
 * the next test.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.CallbackRouter;
import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The trial, the paywall, buying with Play Billing, licence keys. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    /**
     * One day in milliseconds; trialEnded multiplies it by 15.
     */
    private static final long DAY = 86400000L;
    private StubServer server;
    private Context ctx;
    /**
     * Every controller made by open is recorded here so tearDown can take it through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // commit writes synchronously, so the name is in place before any activity opened by a
        // test reads the prefs.
        AppUtils.getPrefs(ctx).edit().putString("user_name", "Sam").commit();
    }

    @After
    public void tearDown() {
        // Lifecycle calls go in pause, stop, destroy order so each opened screen ends as it would
        // on a device.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds. Each round idles the main
     * looper so callbacks posted by background work run. The final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Registers through the stub and passes the raw response to handleAuthResponse. The assert
     * message is the session's error, so a failed sign-up shows the server's reason.
     */
    private Session signUp(String email) {
        Session s = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", email, "password", "secret-1", "phone", "+15550100"), 2));
        assertTrue(s.error, s.ok);
        return s;
    }

    /**
     * Backdates the trial start by 15 days, which the tests treat as past the end of the trial.
     */
    private void trialEnded() {
        AppUtils.getPrefs(ctx).edit().putLong("trial_start_ms", System.currentTimeMillis() - 15 * DAY).commit();
    }

    /**
     * setup runs the activity up to resumed; the idle afterwards runs anything the screen posted
     * while starting.
     */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Drains the queue of started activities until one targets the given class. Intents before a
     * match are consumed, so a later call sees only starts made after it.
     */
    private static boolean opens(android.app.Activity from, Class<?> screen) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    /**
     * The purchase token joins product, state and flag, so each variant differs. For example,
     * ("obnovan_forever", 0, true) gives "play-token-obnovan_forever0true", the value the purchase
     * test expects the stub to receive.
     */
    private static Purchase purchase(String product, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.3301-0001\",\"packageName\":\"com.renroren.obnovan\",\"productId\":\""
                + product + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"play-token-" + product + state + acknowledged + "\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    /**
     * Hands an OK result with a single purchase to a CallbackRouter around the paywall, as the
     * billing client's listener would. It then idles so any UI work the callback posted has run
     * before the caller asserts.
     */
    private static void playAnswers(PaywallActivity paywall, Purchase p) {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        new CallbackRouter(0, paywall).onPurchasesUpdated(ok, List.of(p));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTrialKeepsThePaywallAwayUntilItEndsThenTheFilterWillNotStart() {
        // During the trial the main screen neither paywalls nor counts protection as off.
        signUp("new@example.com");
        ActivityController<MainActivity> c = open(MainActivity.class);
        MainActivity main = c.get();
        assertFalse(AppUtils.isProtectionOff(ctx));
        assertFalse(opens(main, PaywallActivity.class));

        trialEnded();
        // Pausing and resuming re-runs the screen's on-resume check with the backdated trial.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opens(main, PaywallActivity.class));
        main.findViewById(R.id.cardFiltering).performClick();
        assertTrue(opens(main, PaywallActivity.class));
        // The filtering card opens the paywall instead of recording that protection is wanted.
        assertFalse(AppUtils.getPrefs(ctx).getBoolean("want_protection", false));
        // The Rules screen's filter and app-lock switches check it too.
        RulesActivity rules = open(RulesActivity.class).get();
        rules.findViewById(R.id.swFilter).performClick();
        assertTrue(opens(rules, PaywallActivity.class));
        rules.findViewById(R.id.swBlocker).performClick();
        assertTrue(opens(rules, PaywallActivity.class));
        // No service was started by any of the clicks above, so neither the filter nor the app
        // blocker began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aChildsPhoneIsNotPaywalled() throws Exception {
        // A parent account is registered and issues a family code; this phone pairs with that code
        // and becomes the child's phone.
        String parent = ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "parent@example.com", "password", "secret-1", "phone", "+15550100"), 2).getString("token");
        String code = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent, null, 12).getString("code");
        assertTrue(ObnoVanApi.pairWithCode(ctx, code).ok);
        trialEnded();
        MainActivity main = open(MainActivity.class).get();
        assertFalse(opens(main, PaywallActivity.class));
    }

    @Test
    public void withNoStoreBuyingSaysSoAndTheAppStaysUnowned() {
        trialEnded();
        PaywallActivity paywall = open(PaywallActivity.class).get();
        assertFalse(paywall.isFinishing());
        paywall.findViewById(R.id.btnBuy).performClick();
        // With no store on the device, Buy only explains itself with a toast.
        assertEquals("Purchases need Google Play — install from the Play Store", ShadowToast.getTextOfLatestToast());
        paywall.findViewById(R.id.btnSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Checking your purchases…", ShadowToast.getTextOfLatestToast());
        // Neither button changes ownership, and protection stays off after the trial.
        assertFalse(AppUtils.isOwned(ctx));
        assertTrue(AppUtils.isProtectionOff(ctx));

        // The why text opens a web page, and Restore closes the paywall.
        paywall.findViewById(R.id.whyTxt).performClick();
        Intent why = shadowOf(paywall).getNextStartedActivity();
        assertEquals("https://vendor.example/app/", why.getDataString());
        paywall.findViewById(R.id.btnRestore).performClick();
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void aLicenceKeyIsRefusedWithTheServersMessage() throws Exception {
        trialEnded();
        PaywallActivity paywall = open(PaywallActivity.class).get();
        EditText key = paywall.findViewById(R.id.editKey);
        TextView check = paywall.findViewById(R.id.btnValidateKey);
        // This key fails the local format check, so the toast comes before any request is made.
        key.setText("ABCD-1234");
        check.performClick();
        assertEquals("Keys look like OL-XXXX-XXXX-XXXX", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces do not stop this key from passing the format check. The button is
        // then disabled while the server is asked.
        key.setText(" OL-7Q2K-M4XD-PL9A ");
        check.performClick();
        assertFalse(check.isEnabled());
        // The button being enabled again marks the request as finished, and the toast then holds
        // the server's refusal.
        waitFor(check::isEnabled);
        assertEquals("This licence key is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("Activate license key", check.getText().toString());
        assertFalse(AppUtils.isOwned(ctx));
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void onlyAConfirmedPurchaseOwnsTheAppReportsItAndClosesThePaywall() throws Exception {
        Session me = signUp("buyer@example.com");
        trialEnded();
        PaywallActivity paywall = open(PaywallActivity.class).get();

        // Pending, another product, or not yet acknowledged (which needs the store): still unowned.
        playAnswers(paywall, purchase("obnovan_forever", 4, false));
        playAnswers(paywall, purchase("coins_100", 0, true));
        assertFalse(AppUtils.isOwned(ctx));
        playAnswers(paywall, purchase("obnovan_forever", 0, false));
        assertEquals("Could not confirm purchase (-1)", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isOwned(ctx));
        assertFalse(paywall.isFinishing());

        // Play confirms the purchase (test code only).
        playAnswers(paywall, purchase("obnovan_forever", 0, true));
        assertTrue(AppUtils.isOwned(ctx));
        assertFalse(AppUtils.isProtectionOff(ctx));
        assertEquals("Thanks! ObnoVan is yours forever.", ShadowToast.getTextOfLatestToast());
        assertTrue(paywall.isFinishing());
        // The report to the server happens in the background, so this polls the account until the
        // stub marks the client as owned.
        waitFor(() -> ObnoVanApi.request(ObnoVanApi.instance, "account", me.token, Map.of(), 8)
                .optJSONObject("client").optBoolean("owned"));
        // The first purchase report the stub received holds the product, the token built by
        // purchase and the platform.
        org.json.JSONObject report = server.received("purchase").get(0);
        assertEquals("obnovan_forever", report.getString("product"));
        assertEquals("play-token-obnovan_forever0true", report.getString("purchaseToken"));
        assertEquals("play", report.getString("platform"));
    }
}
