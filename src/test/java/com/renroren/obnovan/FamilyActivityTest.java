/*
 * Checks the parent's family settings screen against a stub server, covering both what the screen
 * shows and what the server stores. The parent registers through the API on this phone. A second
 * device joins with the family code and syncs one app with its usage. The activity is then built
 * and driven by clicks. `waitFor` idles the main looper while it polls, so results from background
 * calls reach the views. `findText` locates rows, labels and buttons by their exact text.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ObnoVanApi;
import app.actions.Session;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Family settings: a parent sees a linked child's apps and saves an app limit and a site rule. */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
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
        // The three system properties are cleared after every test, so no setting carries over
        // into the next test.
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, roughly 5 seconds in all. Each round idles the main
     * looper so posted callbacks run. The final assert fails the test if the condition still does
     * not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches depth first and returns the first `TextView` whose text equals `text` exactly, or
     * null. Buttons extend `TextView`, so button labels match too.
     */
    private static TextView findText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
            if (v instanceof ViewGroup) {
                TextView t = findText((ViewGroup) v, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void listsTheChildsAppsAndSavesALimitAndASiteRule() throws Exception {
        // The parent signs in on this phone; a second phone joins the family with the code and reports its apps.
        Session parent = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "parent@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        // Passing `parent.error` as the message makes a failed registration show the server's
        // reason.
        assertTrue(parent.error, parent.ok);
        String code = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent.token, null, 12).getString("code");
        // The join call sends no token and is authorised only by the code; its reply carries the
        // token the child device uses from then on.
        JSONObject joined = ObnoVanApi.request(ObnoVanApi.instance, "family_join", null,
                Map.of("code", code, "installId", "child-phone", "model", "Kid Phone", "serial", "OL-KID1-0001"), 2);
        String childToken = joined.getString("token");
        // Usage is given in minutes. The 125 here later appears on the screen as 2h 05m (125 = 2 ×
        // 60 + 5, minutes zero-padded).
        JSONObject synced = ObnoVanApi.request(ObnoVanApi.instance, "sync", childToken, Map.of("installId", "child-phone",
                "apps", new JSONArray().put(new JSONObject().put("pkg", "com.example.game").put("label", "Game")),
                "usage", new JSONObject().put("com.example.game", 125)), 8);
        assertTrue(synced.optBoolean("ok"));

        // `setup()` takes the activity through create, start and resume. The family list loads
        // asynchronously, so the test waits for the app's row before asserting.
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        waitFor(() -> findText(activity.listHost, "Game") != null);
        assertNotNull(findText(activity.listHost, "Kid Phone"));
        assertNotNull(findText(activity.listHost, "2h 05m"));
        // An empty status line after loading means the screen reported no message.
        assertEquals("", activity.status.getText().toString());

        // Tap the app: "30 min a day".
        ((View) findText(activity.listHost, "Game").getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // `clickOnItem` picks by position, so this depends on the order of the limit choices in
        // the dialog.
        shadowOf(dialog).clickOnItem(2);
        // Once the limit is saved, the row text joins usage and limit with two spaces, a middle
        // dot and two spaces.
        waitFor(() -> findText(activity.listHost, "2h 05m  \u00b7  30 min a day") != null);
        // Reads the settings back from the server, so the check covers what was stored and not
        // only what the screen shows.
        JSONObject settings = ObnoVanApi.request(ObnoVanApi.instance, "family_settings", parent.token, Map.of(), 8);
        JSONObject rule = settings.getJSONObject("app_limits").getJSONObject("com.example.game");
        assertFalse(rule.getBoolean("blocked"));
        assertEquals(30, rule.getInt("limit_min"));

        // Block a site typed with its scheme and a trailing slash.
        activity.siteInput.setText("https://Example.com/");
        // The Block button is looked up among the input's siblings in the same `LinearLayout`.
        LinearLayout buttons = (LinearLayout) activity.siteInput.getParent();
        Button block = (Button) findText(buttons, "Block");
        block.performClick();
        // The status line reads "Updated" only after the save finishes, so waiting for it orders
        // the checks below.
        waitFor(() -> "Updated".contentEquals(activity.status.getText()));
        // The rule list and the server both hold the host with the scheme, trailing slash and
        // upper case removed.
        assertNotNull(findText(activity.rulesHost, "example.com"));
        settings = ObnoVanApi.request(ObnoVanApi.instance, "family_settings", parent.token, Map.of(), 8);
        assertTrue(settings.getJSONObject("site_rules").getBoolean("example.com"));
    }
}
