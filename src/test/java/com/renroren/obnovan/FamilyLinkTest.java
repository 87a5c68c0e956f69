/*
 * Tests linking phones into a family through the main screen, the child-lock screen and the
 * periodic "pairing" work, all against a stub server. Accounts are created in two ways. `signUp`
 * stores the session on this phone, while `otherPhoneSignsUp` keeps only a token for acting as a
 * second phone. The remaining helpers open `MainActivity`, find views by text or by a bitmap
 * image, pick the newest showing dialog by its title, and decode QR bitmaps with ZXing. `setUp`
 * also puts WorkManager in test mode, so the last test can trigger the pairing work by hand.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.actions.Session;
import app.rules.AppUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
import standins.CameraScan;

/** The family code, linking two phones by QR, the child-lock screen and the pairing notice. */
@RunWith(RobolectricTestRunner.class)
public class FamilyLinkTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).pointAppHere();
        ctx = RuntimeEnvironment.getApplication();
        // Test WorkManager runs enqueued work under a test driver. This is what lets
        // `setPeriodDelayMet` start a periodic run on demand.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // `commit()` writes synchronously, so the name is stored before any activity reads the
        // prefs.
        AppUtils.getPrefs(ctx).edit().putString("user_name", "Sam").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("obnovan.api");
        System.clearProperty("obnovan.updates");
        System.clearProperty("obnovan.dns");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows up to 400 rounds of 25 ms, about 10 seconds, for the slower link and lock flows.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A new account signed in on this phone. */
    private Session signUp(String email) {
        Session s = ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", email, "password", "secret-1", "phone", "+15550100"), 2));
        assertTrue(s.error, s.ok);
        return s;
    }

    /** The other phone: an account of its own, signed in there (its session only, not this phone's). */
    private String otherPhoneSignsUp(String email) throws Exception {
        return ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", email, "password", "secret-1", "phone", "+15550199"), 2).getString("token");
    }

    private MainActivity openMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling after setup runs the tasks the activity posted while it was created.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * With a non-null `text`, matches a `TextView` showing exactly that text. With null, matches
     * an `ImageView` holding a `BitmapDrawable`, which is how the QR image is found. The root is
     * checked before its children, depth first. `type.isInstance` filters the matches, so a search
     * for a `Button` label skips a plain `TextView` with the same words.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        boolean match = text != null ? root instanceof TextView && text.contentEquals(((TextView) root).getText())
                : root instanceof ImageView && ((ImageView) root).getDrawable() instanceof BitmapDrawable;
        if (type.isInstance(root) && match) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Dialog dialogTitled(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is examined. Null comes back while it is missing, hidden or lacks
        // the title text, which lets `waitFor` poll this method.
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), TextView.class, title) != null ? d : null;
    }

    /** What the other phone's camera reads off a QR code shown in this image. */
    private static String readQr(ImageView view) throws Exception {
        // Copies the bitmap's ARGB pixels into an array for ZXing. `RGBLuminanceSource` turns them
        // into luminance, `HybridBinarizer` thresholds them, and `QRCodeReader` decodes; it throws
        // if no code can be read.
        Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void theParentSeesTheFamilyCodeCopiesItAndScansAChildsQr() throws Exception {
        Session parent = signUp("parent@example.com");
        MainActivity main = openMain();
        main.findViewById(R.id.rowFamily).performClick();
        waitFor(() -> dialogTitled("Family code") != null);
        // The code is requested again with the parent's token, and the test expects the dialog to
        // show this same code.
        String issued = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent.token, null, 12).getString("code");
        View box = dialogTitled("Family code").getWindow().getDecorView();
        assertNotNull(find(box, TextView.class, issued));
        // The child count in the dialog comes from the server and is zero before any link.
        assertNotNull(find(box, TextView.class, "On your child's phone, choose Join a family and enter this code.\n0 children linked."));
        find(box, android.widget.Button.class, "Copy code").performClick();
        assertEquals(issued, ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());

        // The child's phone shows its QR; the parent taps "Scan child's QR code" and the camera reads it.
        JSONObject childQr = ObnoVanApi.request(ObnoVanApi.instance, "qr_create", null,
                Map.of("purpose", "link", "installId", "kid-phone", "model", "Kid Phone", "serial", "KID-1"), 2);
        find(box, android.widget.Button.class, "Scan child's QR code").performClick();
        // `read` returns true here, after the scan button; it returns false in the signed-out case
        // further down. The spaces and newline around the token check that the scanned text is
        // trimmed before it is sent.
        assertTrue(CameraScan.read(main, "  " + childQr.getString("token") + "\n"));
        waitFor(() -> "Linked! The child's phone is now in your family.".equals(ShadowToast.getTextOfLatestToast()));
        // Claiming the QR from the child's side confirms the server marked it claimed and flagged
        // the client as a child.
        JSONObject claim = ObnoVanApi.request(ObnoVanApi.instance, "qr_claim", null, Map.of("qr_token", childQr.getString("token")), 2);
        assertTrue(claim.getBoolean("claimed"));
        assertTrue(claim.getJSONObject("client").getBoolean("child"));
        assertEquals(1, ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parent.token, null, 12).getJSONArray("children").length());
    }

    @Test
    public void thisPhonesQrScannedByASignedInPhoneLinksItAndClosesTheDialog() throws Exception {
        signUp("teen@example.com");
        MainActivity main = openMain();
        main.findViewById(R.id.cardMyQr).performClick();
        waitFor(() -> dialogTitled("This phone's QR code") != null);
        Dialog shown = dialogTitled("This phone's QR code");
        // A null text makes `find` return the image holding the QR bitmap.
        String qr = readQr(find(shown.getWindow().getDecorView(), ImageView.class, null));

        // The parent's phone scans it.
        String parentToken = otherPhoneSignsUp("mum@example.com");
        // The link happens on the server only. This phone notices it by itself, closes its dialog
        // and toasts.
        JSONObject linked = ObnoVanApi.request(ObnoVanApi.instance, "family_link", parentToken, Map.of("qr_token", qr), 8);
        assertTrue(linked.toString(), linked.getBoolean("ok"));
        waitFor(() -> !shown.isShowing());
        assertEquals("Linked!", ShadowToast.getTextOfLatestToast());
        // This phone now belongs to the parent's family as a child's phone.
        assertTrue(ObnoVanApi.isChildDevice(ctx));
        // The stored email becomes the parent's, and the pending QR token is removed once the link
        // is done.
        assertEquals("mum@example.com", AppUtils.getPrefs(ctx).getString("email", null));
        assertNull(AppUtils.getPrefs(ctx).getString("pending_link_qr", null));
    }

    @Test
    public void scanningNeedsASignInAndShowsTheServersRefusal() throws Exception {
        MainActivity main = openMain();
        // Clearing the started-activity queue means nothing is left from opening the screen.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.cardScan).performClick();
        assertEquals("Sign in first, then scan.", ShadowToast.getTextOfLatestToast());
        // With no sign-in the scan button starts no scan, so the fed text is not accepted.
        assertFalse(CameraScan.read(main, "anything"));

        signUp("parent@example.com");
        main.findViewById(R.id.cardScan).performClick();
        // Unknown text is still sent to the server, and the server's refusal message is shown in
        // the "Couldn't link" dialog.
        assertTrue(CameraScan.read(main, "not-an-obnovan-code"));
        waitFor(() -> dialogTitled("Couldn't link") != null);
        assertNotNull(find(dialogTitled("Couldn't link").getWindow().getDecorView(), TextView.class,
                "This QR code is not known — show a new one"));
    }

    @Test
    public void aLockedChildPhoneShowsTheLockScreenUntilAParentScansIt() throws Exception {
        String parentToken = otherPhoneSignsUp("dad@example.com");
        String code = ObnoVanApi.fetchJson(ObnoVanApi.instance, "family_code", parentToken, null, 12).getString("code");
        // Pairing with the parent's code turns this phone into a child device. The server is then
        // told to mark its install id as locked.
        assertTrue(ObnoVanApi.pairWithCode(ctx, code).ok);
        assertTrue(ObnoVanApi.isChildDevice(ctx));
        assertTrue(server.setChildLocked(ObnoVanApi.getInstallId(ctx), true));

        MainActivity main = openMain();
        // `peekNextStartedActivity` looks without consuming, so the same intent can be taken with
        // `getNextStartedActivity` and used to build the lock screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && ChildLockActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        ActivityController<ChildLockActivity> lock = Robolectric.buildActivity(ChildLockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ChildLockActivity screen = lock.get();
        try {
            // The QR drawable is set asynchronously, so the test waits for it before reading it.
            waitFor(() -> screen.qrView.getDrawable() != null);
            assertEquals("Waiting for a parent to scan\u2026", screen.status.getText().toString());
            // Back does not leave the lock screen.
            screen.onBackPressed();
            assertFalse(screen.isFinishing());

            // When the parent scans the lock screen's QR, the reply reports `unlocked`. The screen
            // then finishes and the server clears the lock flag.
            JSONObject unlocked = ObnoVanApi.request(ObnoVanApi.instance, "family_link", parentToken,
                    Map.of("qr_token", readQr(screen.qrView)), 8);
            assertTrue(unlocked.getBoolean("unlocked"));
            waitFor(screen::isFinishing);
            assertEquals("Unlocked!", ShadowToast.getTextOfLatestToast());
            assertFalse(server.isChildLocked(ObnoVanApi.getInstallId(ctx)));
        } finally {
            // Destroying in `finally` tears the lock activity down even when an assertion above
            // fails.
            lock.destroy();
        }
    }

    @Test
    public void pairingWorkerPostsTheFamilyLinkNoticeAndTheNewestAnnouncement() throws Exception {
        signUp("teen@example.com");
        MainActivity main = openMain();
        main.findViewById(R.id.cardMyQr).performClick();
        waitFor(() -> dialogTitled("This phone's QR code") != null);
        AlertDialog shown = (AlertDialog) dialogTitled("This phone's QR code");
        // The QR dialog is closed before the parent scans. Only the periodic work can notice the
        // link now.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String qr = readQr(find(shown.getWindow().getDecorView(), ImageView.class, null));
        // The parent scans after this phone closed its QR; the 15-minute "pairing" work picks it up.
        ObnoVanApi.request(ObnoVanApi.instance, "family_link", otherPhoneSignsUp("mum@example.com"), Map.of("qr_token", qr), 8);
        server.postAnnouncement("news", "Safe Zone is here", "Set a zone around school.");

        // The unique "pairing" work has one periodic entry, and its id is what the test driver
        // needs.
        WorkInfo pairing = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("pairing").get().get(0);
        // `setPeriodDelayMet` runs the periodic work now instead of after its interval.
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(pairing.getId());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Waits for notification 3120, which carries the announcement title. Notification 3110
        // carries the family-link text.
        waitFor(() -> shadowOf(nm).getNotification(3120) != null);
        assertEquals("Connected to your family — tap to finish setup.",
                shadowOf(shadowOf(nm).getNotification(3110)).getContentText().toString());
        assertEquals("Family link", nm.getNotificationChannel("pairing").getName().toString());
        assertEquals("Safe Zone is here", shadowOf(shadowOf(nm).getNotification(3120)).getContentTitle().toString());
        assertTrue(ObnoVanApi.isChildDevice(ctx));

        // The next run has nothing new to say.
        nm.cancelAll();
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(pairing.getId());
        // A fixed sleep is used because the expected result is an absence, which `waitFor` cannot
        // detect early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
