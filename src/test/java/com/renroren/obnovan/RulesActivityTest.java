/*
 * Exercises the rules screen end to end under Robolectric against a stub server. It covers
 * category cards, per-site exceptions, custom sites, the app list with its block and lock
 * controls, the diagnostics and info dialogs, and the sync sent on leaving. setUp registers a user
 * and installs two launchable fake apps that the app list can show. A second test runs DNS
 * questions through the app's DNS task, with a shadowed tun service and a local responder, and
 * records which names are forwarded upstream. A third walks the app-lock switch through its
 * permission prompts and PIN, and tearDown stops the blocker and waits for its thread before
 * stopping the server.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.obnovan.helpers.SharedUtils;
import app.rules.AppUtils;
import app.ui.AppViewHolder;
import app.vpn.DnsTask;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renroren.obnovan.vpn.AdVpnService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import standins.DnsResponder;
import standins.ShadowTunVpnService;

/** Rules screen: a signed-in user changes each kind of rule, leaves, and the rules are kept and sent. */
@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
    /**
     * Stub server for the account and sync calls; each test gets a fresh one from setUp.
     */
    private StubServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // The user is registered and signed in before any screen opens, so every test starts with
        // an account that rules can sync to.
        Session session = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "rules@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        assertTrue(session.error, session.ok);
        // Two apps are installed so the app list has a Chat row and a Game row to work on.
        install("com.example.chat", "Chat");
        install("com.example.game", "Game");
    }

    @After
    public void tearDown() throws InterruptedException {
        // The blocker is stopped and any thread named obnovan-blocker is joined for up to five
        // seconds each. A blocker started in one test would otherwise still be running in the
        // next.
        SharedUtils.stopBlocker(ctx);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("obnovan-blocker".equals(t.getName())) t.join(5000L);
        }
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Installs a package with a fixed label, plus a launcher activity answering MAIN/LAUNCHER. A
     * query for launchable apps then lists it, and row matches on that label.
     */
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

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
     * round. The last assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the list's attached children are scanned. A row not yet laid out gives null, which is
     * why the test waits for both rows first.
     */
    private static AppViewHolder row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            AppViewHolder holder = (AppViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (label.contentEquals(holder.nameView.getText())) return holder;
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String typed) {
        // Fails clearly if no dialog has been shown, rather than with a null pointer below.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // The text goes into the first EditText found in the dialog's view tree.
        field(d.getWindow().getDecorView()).setText(typed);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Counts sync requests at the stub. Any exception counts as zero, so this can be polled even
     * before the first sync arrives.
     */
    private static int sent(StubServer server) {
        try {
            return server.received("sync").size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A DNS question for one A record, as an app on the phone sends it into the tunnel. */
    private static byte[] question(String name) {
        // A fixed header is written, then each dot-separated label as a length byte followed by
        // its ASCII bytes, then a fixed trailer. For example, "tinder.com" adds 6, "tinder", 3,
        // "com".
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.writeBytes(new byte[] {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            q.write(label.length());
            q.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        q.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return q.toByteArray();
    }

    @Test
    public void aNewUserChangesEachKindOfRuleFromTheMainScreenAndTheyAreSentOnLeaving() throws Exception {
        // A log line written now lets the diagnostics dialog be checked for it later.
        ObnoVanApi.instance.appendLog(ctx, "VPN: test line");
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen's own sync has to land first; the later count comparison then measures
        // only the sync sent on leaving the rules screen.
        waitFor(() -> sent(server) > 0); // the main screen's own sync on resume
        // Clearing earlier starts makes the next started activity the one the Rules row fires.
        shadowOf(main).clearNextStartedActivities();
        // No PIN yet: the Rules row opens the screen at once.
        main.findViewById(R.id.rowRules).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), opened.getComponent().getClassName());
        // The rules screen is built from the intent the main screen sent.
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class, opened).setup();
        RulesActivity activity = controller.get();

        // Cards: SOCIAL, VIDEO, GAMBLING, DATING with a divider between each; Video is switched off.
        LinearLayout cards = activity.findViewById(R.id.catContainer);
        // Seven children are four cards with three dividers between them, so the cards sit at even
        // indexes: 0 is social and 2 is video. In a card header, child 2 is the name and count
        // text and child 3 is the switch.
        assertEquals(7, cards.getChildCount());
        ViewGroup videoHeader = (ViewGroup) ((ViewGroup) cards.getChildAt(2)).getChildAt(0);
        ((SwitchCompat) videoHeader.getChildAt(3)).performClick();
        assertFalse(AppUtils.getPrefs(ctx).getBoolean("cat_video", true));
        assertTrue(((TextView) videoHeader.getChildAt(2)).getText().toString().endsWith("(off)"));

        // One site inside the social category is unblocked; its card's count drops by one.
        ViewGroup socialCard = (ViewGroup) cards.getChildAt(0);
        TextView socialCount = (TextView) ((ViewGroup) socialCard.getChildAt(0)).getChildAt(2);
        String before = socialCount.getText().toString();
        // Clicking the header expands the card. Its child 1 then holds the site rows, each with
        // the site name at 0 and its toggle at 1.
        socialCard.getChildAt(0).performClick();
        ViewGroup firstSite = (ViewGroup) ((ViewGroup) socialCard.getChildAt(1)).getChildAt(0);
        String site = ((TextView) firstSite.getChildAt(0)).getText().toString();
        firstSite.getChildAt(1).performClick();
        assertTrue(AppUtils.isSiteUnblocked(ctx, site));
        // The total is pulled from the count text. For example, "  ·  12/12 blocked" gives 12, and
        // after one unblock the text must read "  ·  11/12 blocked".
        int total = Integer.parseInt(before.replaceAll(".*/(\\d+) blocked.*", "$1"));
        assertEquals("  ·  " + (total - 1) + "/" + total + " blocked", socialCount.getText().toString());

        // Two custom sites are added, then one is removed with its row's button.
        EditText input = activity.findViewById(R.id.rules_custom_input);
        // A full URL with mixed case is entered. The sites kept in prefs show it stored as the
        // bare lowercase host.
        input.setText("https://Games.Example.com/play");
        activity.findViewById(R.id.btnAddSite).performClick();
        input.setText("casino.example");
        activity.findViewById(R.id.btnAddSite).performClick();
        // The header expands the custom-site list. Child 1 is the second site added, so removing
        // it leaves only the first.
        activity.findViewById(R.id.sitesHeader).performClick();
        ViewGroup sites = activity.findViewById(R.id.rules_site_list);
        assertEquals(View.VISIBLE, sites.getVisibility());
        assertEquals(2, sites.getChildCount());
        ((ViewGroup) sites.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(java.util.Set.of("games.example.com"), AppUtils.getCustomSites(ctx));

        // The app list: Game blocked with its switch; Chat's lock asks for a PIN first, then locks.
        RecyclerView apps = activity.findViewById(R.id.rulesList);
        // The app rows may not exist right after setup, so the test waits until both are bound.
        waitFor(() -> row(apps, "Game") != null && row(apps, "Chat") != null);
        row(apps, "Game").blockSwitch.performClick();
        assertTrue(AppUtils.getBlockedApps(ctx).contains("com.example.game"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtBlockedCount)).getText().toString());
        // Locking with no PIN set only asks for one. The two dialogs answered next take the same
        // digits, and verifyPin then accepts them.
        row(apps, "Chat").lockButton.performClick();
        assertEquals("Set an app-lock PIN first", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isAppLocked(ctx, "com.example.chat"));
        answer("2468");
        answer("2468");
        assertTrue(AppUtils.verifyPin(ctx, "2468"));
        // With a PIN now set, the same button locks Chat. The idle lets the row redraw before its
        // label is read.
        row(apps, "Chat").lockButton.performClick();
        assertTrue(AppUtils.isAppLocked(ctx, "com.example.chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOCKED", row(apps, "Chat").lockButton.getText().toString());

        // The diagnostics dialog shows the log, and Copy puts it on the clipboard.
        activity.findViewById(R.id.txtFilterStatus).performClick();
        AlertDialog diagnostics = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) diagnostics.findViewById(android.R.id.message)).getText().toString().contains("VPN: test line"));
        diagnostics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("VPN: test line"));

        // The info dialogs: the app lock from its icon, the web filter from its row.
        activity.findViewById(R.id.infoLock).performClick();
        assertEquals("App lock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        activity.findViewById(R.id.rowFilterInfo).performClick();
        assertEquals("Web filter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Save keeps the sites and ads switches and leaves; leaving sends the rules to the account.
        ((SwitchCompat) activity.findViewById(R.id.rules_block_ads)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(AppUtils.getPrefs(ctx).getBoolean("block_sites", false));
        assertTrue(AppUtils.getPrefs(ctx).getBoolean("block_ads", false));
        assertTrue(activity.isFinishing());
        // The count is taken before pausing so the wait below sees only the sync triggered by
        // leaving.
        int syncs = sent(server);
        controller.pause();
        waitFor(() -> sent(server) > syncs);
        List<JSONObject> sent = server.received("sync");
        // The newest sync carries every rule changed above: one blocked app, one locked app, the
        // remaining custom site and the unblocked social site.
        JSONObject rules = sent.get(sent.size() - 1).getJSONObject("rules");
        assertEquals("[\"com.example.game\"]", rules.getJSONArray("blocked_apps").toString());
        assertEquals("[\"com.example.chat\"]", rules.getJSONArray("locked_apps").toString());
        assertEquals("[\"games.example.com\"]", rules.getJSONArray("custom_sites").toString());
        assertEquals("[\"" + site + "\"]", rules.getJSONArray("unblocked_sites").toString());
    }

    @Test
    @Config(shadows = ShadowTunVpnService.class)
    public void theDnsFilterBlocksWhatTheSwitchesLeaveOn() throws Exception {
        // The responder has no answers configured. Its queries list records, in order, each name
        // that reached it, and try-with-resources closes it at the end.
        try (DnsResponder upstream = new DnsResponder(Map.of())) {
            // The app's upstream DNS is pointed at the local responder for this test only;
            // tearDown clears the property.
            System.setProperty("obnovan.dns", upstream.hostPort());
            RulesActivity activity = Robolectric.buildActivity(RulesActivity.class).setup().get();
            LinearLayout cards = activity.findViewById(R.id.catContainer);
            ((ViewGroup) ((ViewGroup) cards.getChildAt(2)).getChildAt(0)).getChildAt(3).performClick();
            ViewGroup social = (ViewGroup) cards.getChildAt(0);
            social.getChildAt(0).performClick();
            ((ViewGroup) ((ViewGroup) social.getChildAt(1)).getChildAt(0)).getChildAt(1).performClick();
            String unblocked = AppUtils.getUnblockedSites(ctx).iterator().next();
            ((EditText) activity.findViewById(R.id.rules_custom_input)).setText("games.example.com");
            activity.findViewById(R.id.btnAddSite).performClick();

            // The service is only built, not created; each DnsTask receives it to answer through.
            AdVpnService vpn = Robolectric.buildService(AdVpnService.class).get();
            String[] names = {"www.youtube.com", unblocked, "www.instagram.com", "bet365.com", "tinder.com", "play.games.example.com"};
            // Each task runs synchronously on this thread, so the responder has seen every
            // forwarded name, in order, by the time of the assert.
            for (String name : names) new DnsTask(vpn, question(name), 40000, new byte[] {10, 66, 66, 1}, 0).run();
            // Only what the filter lets through reaches the upstream: Video is off, one social site
            // unblocked, Dating is off by default; Social, Gambling and the custom site stay blocked.
            assertEquals(List.of("www.youtube.com", unblocked, "tinder.com"), upstream.queries());

            // Saving with the sites switch off clears every category, so social sites pass too.
            ((SwitchCompat) activity.findViewById(R.id.rules_block_sites)).setChecked(false);
            activity.findViewById(R.id.btnSave).performClick();
            new DnsTask(vpn, question("www.instagram.com"), 40000, new byte[] {10, 66, 66, 1}, 0).run();
            new DnsTask(vpn, question("bet365.com"), 40000, new byte[] {10, 66, 66, 1}, 0).run();
            // Entries 3 and 4 are the two questions asked after saving; the first three came from
            // the earlier run.
            assertEquals(List.of("www.instagram.com", "bet365.com"), upstream.queries().subList(3, 5));
        }
    }

    @Test
    public void theAppLockSwitchAsksForItsGrantsStartsTheBlockerAndTakesThePinToStop() throws Exception {
        // A PIN is set beforehand so switching the blocker off can demand it.
        AppUtils.setPin(ctx, "2468");
        // The overlay grant starts off denied, so the first click must lead to its settings page.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<RulesActivity> controller = Robolectric.buildActivity(RulesActivity.class).setup();
        RulesActivity activity = controller.get();
        MaterialSwitch lock = activity.findViewById(R.id.swBlocker);

        // Without "Display over other apps" the switch leads to that setting and starts nothing.
        lock.performClick();
        // The prompt is a framework AlertDialog, not the appcompat one used elsewhere, so it is
        // cast to that type.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(ctx).getNextStartedService());

        // With both grants it starts the blocker.
        ShadowSettings.setCanDrawOverlays(true);
        // Usage-stats access is the second grant; with both granted the switch starts the blocker.
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        lock.performClick();
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(BlockerService.class.getName(), start.getComponent().getClassName());
        // The started intent is run through create and startCommand by hand, which gives the
        // service the running state the screen reads after it resumes.
        Robolectric.buildService(BlockerService.class, start).create().startCommand(0, 1);
        controller.pause().resume();
        assertEquals("App blocking: on", ((TextView) activity.findViewById(R.id.txtBlockerStatus)).getText().toString());

        // Switching it off takes the PIN: a wrong one leaves it running, the right one stops it.
        lock.performClick();
        answer("1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(BlockerService.isRunning);
        lock.performClick();
        // The right PIN stops the blocker, clears want_blocker and updates the status text.
        answer("2468");
        assertFalse(BlockerService.isRunning);
        assertFalse(AppUtils.getPrefs(ctx).getBoolean("want_blocker", true));
        assertEquals("App blocking: off", ((TextView) activity.findViewById(R.id.txtBlockerStatus)).getText().toString());
    }
}
