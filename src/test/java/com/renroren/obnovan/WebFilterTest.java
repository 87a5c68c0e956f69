/*
 * Drives the web filter as a user would, through the main card, the rules switch and the
 * driving-pause bar. The test also plays the system: it grants or refuses VPN consent, runs or
 * stops the service the app asked for, and fires alarms. Queries go through a fake TUN device into
 * AdVpnService. Names the filter does not block reach a local DNS responder, whose query log shows
 * what was forwarded. Static flags on MainActivity and AdVpnService are reset before each test,
 * and tearDown waits for the packet loop to stop before the next test installs its TUN.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.Endpoints;
import app.rules.AppUtils;

import com.renroren.obnovan.vpn.AdVpnService;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import server.StubServer;
import standins.DnsResponder;
import standins.ShadowTunBuilder;
import standins.ShadowTunVpnService;
import standins.TunDevice;

/** The web filter (a DNS-answering local VPN) turned on and off as a user would, and the pause for driving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class})
public class WebFilterTest {
    // While prepare returns this intent, consent counts as not yet given. setPrepareResult(null)
    // is how a test grants it.
    private static final Intent CONSENT = new Intent("com.android.vpndialogs.CONFIRM");
    private StubServer server;
    private DnsResponder dns;
    private TunDevice tun;
    private Application app;
    // This is null until runFilter runs, and null again after systemStopsTheFilter, so tearDown
    // destroys only a service that is still held.
    private ServiceController<AdVpnService> vpn;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        dns = new DnsResponder(Map.of("example.org", "93.184.216.34", "youtube.com", "142.250.1.1", "reddit.com", "151.101.1.140"));
        // The filter's upstream resolver is this responder, so forwarded names show up in
        // dns.queries().
        System.setProperty(Endpoints.DNS_PROPERTY, dns.hostPort());
        // The TUN is installed before any service starts so that the tunnel the service builds
        // attaches to it.
        tun = TunDevice.install();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        MainActivity.gatePassed = false;
        AdVpnService.isRunning = false;
        AdVpnService.stopRequested = false;
        AdVpnService.statusText = null;
        ShadowVpnService.setPrepareResult(CONSENT);
    }

    @After
    public void tearDown() throws Exception {
        // The service instance is taken before destroy so its stopped-by-self state can be checked
        // afterwards.
        AdVpnService running = vpn == null ? null : vpn.get();
        if (running != null) vpn.destroy();
        TunDevice.uninstall();
        // the loop ends before the next test starts its own
        if (running != null) waitFor(() -> shadowOf(running).isStoppedBySelf());
        // The responder and server close only after the loop has ended, so a late forward does not
        // hit a closed socket.
        dns.close();
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This waitFor polls 200 times at 25 ms, a 5 s limit.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Activities started while opening are cleared, so the next check sees only what a tap
        // started.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    /** The next start of the filter service the app asked for, or null. */
    private Intent nextFilterStart() {
        // Each call takes an intent off the queue, so starts of other services are consumed and
        // dropped on the way to the filter's start.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (AdVpnService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Plays the system: runs the service the app asked to start, and waits for its tunnel. */
    private void runFilter(Intent start) throws InterruptedException {
        assertNotNull(start);
        // The start is given flags 0 and startId 1.
        vpn = Robolectric.buildService(AdVpnService.class, start).create().startCommand(0, 1);
        // A non-null tunnel output marks the tunnel as built, and only then do queries have
        // somewhere to go.
        waitFor(() -> vpn.get().getTunOutput() != null);
    }

    /** The A answers the filter gives for a name, or null when it gives none. */
    private java.util.List<String> ask(String name) throws Exception {
        // Type 1 asks for an A record, with up to 5000 ms to wait for an answer.
        byte[] answer = tun.query(name, 1, 5000);
        return answer == null ? null : TunDevice.answerAddresses(answer);
    }

    private static java.util.List<String> blocked() {
        // A blocked name is answered with the single address 0.0.0.0.
        return java.util.List.of("0.0.0.0");
    }

    private static void typePin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The field is found by searching the dialog's views, since the test has no id for it.
        EditText field = findEditText(d.getWindow().getDecorView());
        field.setText(pin);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, such as the toast or the service stop.
        idle();
    }

    private static EditText findEditText(View v) {
        // Depth-first search that returns the first EditText found, or null.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void theFilterCardTurnsTheFilterOnThatBlocksAdsAndForwardsTheRest() throws Exception {
        // Ads are off by default, so they are switched on here to make the ad name blocked.
        AppUtils.getPrefs(app).edit().putBoolean("block_ads", true).commit();
        MainActivity a = open();
        // the first tap asks for VPN consent; a refusal starts nothing
        a.findViewById(R.id.cardFiltering).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CONSENT.getAction(), ask.intent.getAction());
        // Refusing consent must show the toast and start no service.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Filter needs VPN permission", ShadowToast.getTextOfLatestToast());
        assertNull(nextFilterStart());
        // the second tap, allowed, starts the filter
        a.findViewById(R.id.cardFiltering).performClick();
        ask = shadowOf(a).getNextStartedActivityForResult();
        // Consent is granted before the OK result is delivered, so the started service finds it
        // already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        runFilter(nextFilterStart());
        assertTrue(AdVpnService.isRunning);
        // These are the tunnel address and DNS server the filter sets on the builder.
        assertEquals(java.util.List.of("10.66.66.1/32"), tun.addresses);
        assertEquals(java.util.List.of("10.66.66.2"), tun.dnsServers);
        // an ad server is answered 0.0.0.0 by the filter itself; another name goes to the resolver
        assertEquals(blocked(), ask("ads.doubleclick.net"));
        assertEquals(java.util.List.of("93.184.216.34"), ask("example.org"));
        // Only example.org reached the resolver, so the ad name was answered without forwarding.
        assertEquals(java.util.List.of("example.org"), dns.queries());
        // Three seconds of main-looper time lets the delayed status label update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.status_on), ((TextView) a.findViewById(R.id.lblRules)).getText().toString());
    }

    /** Starts the filter with consent already given, as the app's other starts (resume, alarm) do. */
    private void filterOn() throws InterruptedException {
        // Consent is given first, then the service is started directly without any tap.
        ShadowVpnService.setPrepareResult(null);
        runFilter(new Intent(app, AdVpnService.class));
    }

    @Test
    public void categoriesCustomSitesAndUnblockedSitesDecideWhatIsBlocked() throws Exception {
        // The custom site is stored as a mixed-case URL with scheme and path. The blocked
        // m.news.example.com below shows that only the host counts, matched case-insensitively.
        AppUtils.getPrefs(app).edit().putBoolean("cat_video", false).putString("custom_sites", "https://News.Example.com/today")
                .putString("unblocked_sites", "reddit.com").commit();
        filterOn();
        // social is on by default, video was switched off, ads are off by default
        assertEquals(blocked(), ask("www.facebook.com"));
        assertEquals(java.util.List.of("142.250.1.1"), ask("youtube.com"));
        // An empty list means the name was forwarded and the responder has no address for it,
        // which differs from the blocked answer.
        assertEquals(java.util.List.of(), ask("ads.doubleclick.net"));
        // a custom site is blocked with its subdomains
        assertEquals(blocked(), ask("m.news.example.com"));
        // an unblocked site goes through; the category's other names stay blocked
        assertEquals(java.util.List.of("151.101.1.140"), ask("reddit.com"));
        assertEquals(blocked(), ask("www.reddit.com"));
        // The order of forwarded names matches the order of the queries above, and no blocked name
        // appears.
        assertEquals(java.util.List.of("youtube.com", "ads.doubleclick.net", "reddit.com"), dns.queries());
    }

    @Test
    public void theLoopStopsOnceTheTrialIsOverUnlessTheAppIsOwned() throws Exception {
        filterOn();
        // 15 days is 1,296,000,000 ms, which puts the trial start further back than the trial
        // length the app uses.
        long fifteenDaysAgo = System.currentTimeMillis() - 15L * 86400000L;
        AppUtils.getPrefs(app).edit().putLong("trial_start_ms", fifteenDaysAgo).putBoolean("owned", true).commit();
        assertEquals(java.util.List.of("93.184.216.34"), ask("example.org"));
        // Two answers after the trial has expired show that owned keeps the loop running.
        assertEquals(java.util.List.of("93.184.216.34"), ask("example.org"));
        assertTrue(AdVpnService.isRunning);
        AppUtils.getPrefs(app).edit().putBoolean("owned", false).commit();
        // the loop sees it at its next packet, tears the tunnel down and stops the service
        tun.writePacket(TunDevice.dnsQueryPacket(7, "example.org", 1, 40007));
        waitFor(() -> !AdVpnService.isRunning && shadowOf(vpn.get()).isStoppedBySelf());
        // Stopping clears the status text, not only the running flag.
        assertNull(AdVpnService.statusText);
        // the tunnel is closed: nothing more reaches the filter
        assertThrows(java.io.IOException.class, () -> tun.writePacket(TunDevice.dnsQueryPacket(8, "example.org", 1, 40008)));
    }

    @Test
    public void turningTheFilterOffFromTheCardNeedsThePin() throws Exception {
        filterOn();
        AppUtils.setPin(app, "2468");
        MainActivity.gatePassed = true;
        MainActivity a = open();
        a.findViewById(R.id.cardFiltering).performClick();
        // A wrong PIN leaves the filter running and requests no stop.
        typePin("1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(AdVpnService.isRunning);
        assertNull(shadowOf(app).getNextStoppedService());
        a.findViewById(R.id.cardFiltering).performClick();
        typePin("2468");
        // The preference is read with a default of true, so only an explicit false written by the
        // app passes.
        assertFalse(AppUtils.getPrefs(app).getBoolean("want_protection", true));
        assertFalse(AdVpnService.isRunning);
        // The app asks the system to stop the service, and the test checks that request here.
        assertEquals(AdVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.status_off), ((TextView) a.findViewById(R.id.lblRules)).getText().toString());
    }

    @Test
    public void theRulesSwitchTurnsTheFilterOnAndOffWithThePin() throws Exception {
        // the filter was turned off earlier, and its VPN consent has since gone
        AppUtils.getPrefs(app).edit().putBoolean("want_protection", false).commit();
        // Because prepareResult is still the consent intent from setUp, the switch has to ask for
        // consent again.
        AppUtils.setPin(app, "2468");
        RulesActivity r = Robolectric.buildActivity(RulesActivity.class).setup().get();
        View filterSwitch = r.findViewById(2131231272);
        filterSwitch.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(CONSENT.getAction(), ask.intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(r).receiveResult(ask.intent, Activity.RESULT_OK, null);
        runFilter(nextFilterStart());
        assertEquals(blocked(), ask("tiktok.com"));
        // refreshStatus is called directly, so no waiting is needed for the label.
        r.refreshStatus();
        assertEquals("Filter: on \u2014 blocking", ((TextView) r.findViewById(2131231385)).getText().toString());
        filterSwitch.performClick();
        // A wrong PIN must leave the filter on.
        typePin("0000");
        assertTrue(AdVpnService.isRunning);
        filterSwitch.performClick();
        typePin("2468");
        assertFalse(AdVpnService.isRunning);
        assertFalse(AppUtils.getPrefs(app).getBoolean("want_protection", true));
        assertEquals("Filter: off", ((TextView) r.findViewById(2131231385)).getText().toString());
    }

    @Test
    public void theCardSendsAnExpiredTrialToThePaywallAndExplainsARemovedAccount() {
        MainActivity a = open();
        // The expired trial is written after the activity opened, so the tap itself must read the
        // current preferences.
        AppUtils.getPrefs(app).edit().putLong("trial_start_ms", System.currentTimeMillis() - 15L * 86400000L).commit();
        a.findViewById(R.id.cardFiltering).performClick();
        assertEquals(PaywallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clearNextStartedActivities();
        // owned gets past the trial check, so the removed account is what the tap now reports.
        AppUtils.getPrefs(app).edit().putBoolean("account_removed", true).putBoolean("owned", true).commit();
        a.findViewById(R.id.cardFiltering).performClick();
        idle();
        assertEquals("Account removed", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The dialog is the only result: no activity, consent request or service start follows.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNull(nextFilterStart());
    }

    /** Plays the system stopping the service the app asked to stop; its loop ends, and a fresh TUN waits for the next start. */
    private void systemStopsTheFilter() throws Exception {
        // This checks that the app asked to stop the filter before the test stops it the way the
        // system would.
        assertEquals(AdVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AdVpnService old = vpn.get();
        vpn.destroy();
        // The old TUN closes when the loop ends, so a fresh one is installed for the next start.
        tun = TunDevice.install();
        // Waiting for the old loop to stop keeps it from reading from the new TUN.
        waitFor(() -> shadowOf(old).isStoppedBySelf());
        vpn = null;
    }

    @Test
    public void aDrivingPauseStopsTheFilterAndATapOrTheAlarmRestartsIt() throws Exception {
        filterOn();
        MainActivity a = open();
        TextView bar = a.findViewById(R.id.txtDrivePause);
        AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        a.findViewById(R.id.drivePause).performClick();
        // The pause stops the filter at once.
        assertFalse(AdVpnService.isRunning);
        systemStopsTheFilter();
        assertEquals("Paused for driving \u2014 resumes in 44 min. Tap to resume now.", bar.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is 2,700,000 ms, or 45 minutes, ahead, within 10 s of tolerance.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 2_700_000L) < 10_000L);
        // a tap on the bar resumes at once and drops the alarm
        a.findViewById(R.id.drivePause).performClick();
        // Resuming by tap cancels the pending alarm as well as restarting the filter.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Pause for driving", bar.getText().toString());
        runFilter(nextFilterStart());
        assertEquals(blocked(), ask("tiktok.com"));
        // paused again, the alarm ends the pause and the receiver starts the filter
        a.findViewById(R.id.drivePause).performClick();
        systemStopsTheFilter();
        // The PendingIntent is sent as AlarmManager would, and the idle lets the receiver run on
        // the main looper.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        // The alarm path clears the pause state, just as the tap did.
        assertFalse(AppUtils.isDrivePaused(app));
        runFilter(nextFilterStart());
        assertEquals(blocked(), ask("www.tiktok.com"));
        // The bar text changes after a delay, so three seconds of looper time are run before
        // checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Pause for driving", bar.getText().toString());
    }
}
