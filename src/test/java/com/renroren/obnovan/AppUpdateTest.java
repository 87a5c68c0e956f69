/*
 * Checks the app's update path against a local stub server. Each test publishes builds on the
 * server, then either taps the main screen's update row or runs UpdateWorker directly. It then
 * inspects the dialog, toast, notification, installer intent and the APK written to the cache. The
 * activity starts a check by itself when opened, so open waits for that check before anything is
 * published. checkForUpdates then taps the row and waits again, both through waitFor.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renroren.obnovan.data.UpdateWorker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** "Check for updates" on the main screen and the 6-hourly update worker, against the stub update host. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The tests compare the downloaded file with this payload byte for byte, and the tampered
     * manifest names the hash of other bytes instead.
     */
    private static final byte[] APK = "ObnoVan 0.15.52 build".getBytes(StandardCharsets.UTF_8);
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Every test gets its own stub server with the app pointed at it; tearDown stops it and
        // clears the obnovan.* properties, including the updates URL one test overrides.
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // Gives WorkManager a test instance under Robolectric before MainActivity or UpdateWorker
        // is created.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // A static flag, so it is reset here; otherwise a gate passed in an earlier test could
        // carry into this one.
        MainActivity.gatePassed = false;
        // FileProvider keeps the folders it first saw in a static cache; every Robolectric test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before the map can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), idling the main looper each pass so
     * work posted to it runs. The closing assert fails the test on timeout, and the last idle runs
     * whatever the final step posted, such as a dialog or toast.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen once the check it starts by itself is over. */
    private MainActivity open() throws InterruptedException {
        // setup() drives create, start and resume, which starts the automatic check; waiting for
        // it means a build published afterwards is seen only by the tapped check.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !a.updateCheckRunning);
        return a;
    }

    /** Taps "Check for updates" and waits for the check to end. */
    private static void checkForUpdates(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.rowUpdate).performClick();
        waitFor(() -> !a.updateCheckRunning);
    }

    /**
     * The tests publish 138 as the newer build, so a download lands here in the cache's updates
     * folder.
     */
    private File downloaded() {
        return new File(ctx.getCacheDir(), "updates/obnovan-138.apk");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff turns each signed byte into 0..255 so it prints as exactly two
        // lower-case digits, e.g. -1 becomes 255, "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Test
    public void aNewerBuildIsDownloadedVerifiedAndOfferedForInstall() throws Exception {
        MainActivity a = open();
        // Published only after open, so the tapped check is the first to see it.
        server.publishUpdate(138, "0.15.52", APK);
        checkForUpdates(a);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ObnoVan 0.15.52 is ready", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's main-thread work run before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = null;
        // Drains every activity the screen started and keeps the last install request, since other
        // launches may be queued ahead of it.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())) installer = i;
        }
        assertNotNull(installer);
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.renroren.obnovan.fileprovider", installer.getData().getAuthority());
        // The installer gets the APK as a content URI from the app's FileProvider authority, with
        // read permission granted so it can open it.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theSameBuildABadDownloadAndNoServerEachSaySo() throws Exception {
        MainActivity a = open();
        // Version code 137 counts as the installed build here, so the check ends in the up-to-date
        // toast.
        server.publishUpdate(137, "0.15.51", APK);
        checkForUpdates(a);
        assertEquals("ObnoVan is up to date.", ShadowToast.getTextOfLatestToast());

        // A manifest naming another file's hash: the download is refused and not kept.
        server.publishUpdate(138, "0.15.52", APK);
        // Same build, but the sha256 is of other bytes while apkUrl names the real file, so the
        // download fails verification.
        Files.writeString(server.updateFolder().resolve("tampered.json"), new JSONObject().put("versionCode", 138)
                .put("versionName", "0.15.52").put("apkUrl", "obnovan-138-0.15.52.apk")
                .put("sha256", sha256("something else".getBytes(StandardCharsets.UTF_8))).toString());
        // Swaps the manifest name in the updates URL so the next check reads tampered.json; this
        // relies on updatesUrl ending in obnovan-version.json.
        System.setProperty("obnovan.updates", server.updatesUrl().replace("obnovan-version.json", "apk/tampered.json"));
        // Counted so the test can prove no new install offer was shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        checkForUpdates(a);
        assertEquals("The update could not be downloaded or did not verify — try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded().exists());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // With the server gone the check cannot connect, giving a third, distinct toast.
        server.stop();
        checkForUpdates(a);
        assertEquals("Couldn't check for updates — check your connection and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWorkerPostsReadyToInstallOnlyForANewerBuild() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        UpdateWorker worker = TestListenableWorkerBuilder.from(ctx, UpdateWorker.class).build();
        // get() blocks until the worker finishes; with nothing newer published it succeeds and
        // posts nothing.
        assertTrue(worker.startWork().get() instanceof ListenableWorker.Result.Success);
        assertEquals(0, shadowOf(nm).size());

        server.publishUpdate(138, "0.15.52", APK);
        worker = TestListenableWorkerBuilder.from(ctx, UpdateWorker.class).build();
        assertTrue(worker.startWork().get() instanceof ListenableWorker.Result.Success);
        // The tap opens the installer directly and the second action, "Later", leads to
        // MainActivity.
        Notification n = shadowOf(nm).getNotification(3102);
        assertNotNull(n);
        assertEquals("ObnoVan 0.15.52 is ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Install now", n.actions[0].title.toString());
        assertEquals("Later", n.actions[1].title.toString());
        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("com.renroren.obnovan.fileprovider", install.getData().getAuthority());
        assertEquals(MainActivity.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // The worker downloads the build itself, without the screen ever being opened.
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
    }
}
