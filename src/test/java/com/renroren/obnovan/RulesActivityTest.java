package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;
import app.ui.AppViewHolder;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** J5 Rules screen: a signed-in user changes each kind of rule, leaves, and the rules are kept and sent. */
@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        Session session = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "rules@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        assertTrue(session.error, session.ok);
        install("com.example.chat", "Chat");
        install("com.example.game", "Game");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AppViewHolder row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            AppViewHolder holder = (AppViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (label.contentEquals(holder.nameView.getText())) return holder;
        }
        return null;
    }

    @Test
    public void changesEachKindOfRuleAndSendsThemOnLeaving() throws Exception {
        AppUtils.setPin(ctx, "2468");
        ObnoVanApi.instance.appendLog(ctx, "VPN: test line");
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class).setup();
        RulesActivity activity = controller.get();

        // Cards: SOCIAL, VIDEO, GAMBLING, DATING with a divider between each.
        LinearLayout cards = activity.findViewById(R.id.catContainer);
        assertEquals(7, cards.getChildCount());
        ViewGroup videoHeader = (ViewGroup) ((ViewGroup) cards.getChildAt(2)).getChildAt(0);
        ((SwitchCompat) videoHeader.getChildAt(3)).performClick();
        assertFalse(AppUtils.getPrefs(ctx).getBoolean("cat_video", true));
        assertTrue(((TextView) videoHeader.getChildAt(2)).getText().toString().endsWith("(off)"));

        // One site inside the social category is unblocked.
        ViewGroup socialCard = (ViewGroup) cards.getChildAt(0);
        socialCard.getChildAt(0).performClick();
        ViewGroup firstSite = (ViewGroup) ((ViewGroup) socialCard.getChildAt(1)).getChildAt(0);
        String site = ((TextView) firstSite.getChildAt(0)).getText().toString();
        firstSite.getChildAt(1).performClick();
        assertTrue(AppUtils.isSiteUnblocked(ctx, site));

        // A custom site is added, then removed with its row's button.
        ((EditText) activity.findViewById(R.id.rules_custom_input)).setText("https://Games.Example.com/play");
        activity.findViewById(R.id.btnAddSite).performClick();
        assertTrue(AppUtils.getCustomSites(ctx).contains("games.example.com"));
        activity.findViewById(R.id.sitesHeader).performClick();
        ViewGroup sites = activity.findViewById(R.id.rules_site_list);
        assertEquals(View.VISIBLE, sites.getVisibility());
        ((ViewGroup) sites.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(AppUtils.getCustomSites(ctx).isEmpty());

        // The app list: Game blocked with its switch, Chat locked with its button.
        RecyclerView apps = activity.findViewById(R.id.rulesList);
        waitFor(() -> row(apps, "Game") != null && row(apps, "Chat") != null);
        row(apps, "Game").lockSwitch.performClick();
        row(apps, "Chat").lockButton.performClick();
        assertTrue(AppUtils.getBlockedApps(ctx).contains("com.example.game"));
        assertTrue(AppUtils.isAppLocked(ctx, "com.example.chat"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtBlockedCount)).getText().toString());

        // The diagnostics dialog shows the log.
        activity.findViewById(R.id.txtFilterStatus).performClick();
        AlertDialog diagnostics = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) diagnostics.findViewById(android.R.id.message)).getText().toString().contains("VPN: test line"));
        diagnostics.dismiss();

        // Save keeps the sites and ads switches and leaves; leaving sends the rules to the account.
        ((SwitchCompat) activity.findViewById(R.id.rules_block_ads)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(AppUtils.getPrefs(ctx).getBoolean("block_sites", false));
        assertTrue(AppUtils.getPrefs(ctx).getBoolean("block_ads", false));
        assertTrue(activity.isFinishing());
        controller.pause();
        waitFor(() -> {
            try {
                List<JSONObject> sent = server.received("sync");
                return !sent.isEmpty() && sent.get(sent.size() - 1).toString().contains("com.example.game");
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject rules = server.received("sync").get(server.received("sync").size() - 1).getJSONObject("rules");
        assertNotNull(rules);
        assertTrue(rules.toString(), rules.toString().contains("com.example.chat"));
    }
}
