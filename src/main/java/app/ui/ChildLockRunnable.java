/*
 * Runs one step of the child lock screen per instance, chosen by the step number. Step 0 is a
 * polling loop and step 3 mints the token and draws the QR code, both off the main thread. Steps
 * 1, 2, 4 and the retry step are posted to the main thread by other steps: polling posts 1 to
 * restart and 2 to close, step 3 posts 4 on failure, and 4 posts the retry step five seconds
 * later. All steps share the activity's running, startTime, token, attempts and started fields,
 * and polling continues only while running is true.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.renroren.obnovan.ChildLockActivity;

import app.actions.ObnoVanApi;
import app.actions.QrToken;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Steps of the child lock screen, one per instance:
 *  0 polls the lock state in the background,
 *  1 restarts polling,
 *  2 closes the screen once unlocked,
 *  3 mints the unlock token and draws its QR code,
 *  4 shows the offline message and schedules a retry,
 *  any other value retries while the screen is still running.
 */
public final class ChildLockRunnable implements Runnable {
    /**
     * Fixed at construction, so each posted instance does exactly one thing; any value above 4
     * takes the default retry branch.
     */
    private final int step;
    /**
     * Shared between the polling thread and the main thread, which both read and write its fields.
     */
    private final ChildLockActivity activity;

    public ChildLockRunnable(ChildLockActivity childLockActivity, int i2) {
        this.step = i2;
        this.activity = childLockActivity;
    }

    @Override
    public final void run() {
        // Only InterruptedException from Thread.sleep is caught, and it is rethrown unchecked
        // through sneakyThrow because run cannot declare it.
        try {
            switch (this.step) {
                case 0: {
                    ChildLockActivity childLockActivity = this.activity;
                    ObnoVanApi api = ObnoVanApi.instance;
                    // Starting at zero makes the first pass already more than 3000 ms past
                    // lastCheck, so the first check runs at once.
                    long lastCheck = 0;
                    while (childLockActivity.running) {
                        long nowMs = System.currentTimeMillis();
                        // While startTime stays this old, the branch posts step 1 again every two
                        // seconds; step 3 moves startTime forward when it gets a new token.
                        if (nowMs - childLockActivity.startTime > 600000L) {
                            // The code is older than ten minutes: start over on the main thread.
                            childLockActivity.runOnUiThread(
                                    new ChildLockRunnable(childLockActivity, 1));
                            Thread.sleep(2000L);
                            continue;
                        }
                        // The loop wakes every 500 ms but checks at least 3000 ms apart, e.g.
                        // lastCheck at 10000 lets the next check run at the first wake with nowMs
                        // above 13000.
                        if (nowMs - lastCheck > 3000) {
                            // attempts counts checks, not wakes, so the report below comes at most
                            // about every fifteen seconds.
                            childLockActivity.attempts++;
                            // Every fifth check, report the QR view's state unless it is shown.
                            if (childLockActivity.attempts % 5 == 0) {
                                String str5 = "no";
                                boolean z = childLockActivity.token != null;
                                if (z) {
                                    str5 = "yes";
                                }
                                // qrView and status must be set before use; reading an unset one
                                // throws UninitializedPropertyAccessException naming the field,
                                // which the catch below does not handle.
                                View view = childLockActivity.qrView;
                                if (view == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("qrView");
                                    throw null;
                                }
                                int width = view.getWidth();
                                View view2 = childLockActivity.qrView;
                                if (view2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("qrView");
                                    throw null;
                                }
                                int height = view2.getHeight();
                                View view3 = childLockActivity.qrView;
                                if (view3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("qrView");
                                    throw null;
                                }
                                int visibility = view3.getVisibility();
                                TextView textView = childLockActivity.status;
                                if (textView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("status");
                                    throw null;
                                }
                                String str6 = "token=" + str5 + " view=" + width + "x" + height + " vis=" + visibility + " status=" + ((Object) textView.getText());
                                // Healthy needs a token, a non-zero width and height, and VISIBLE;
                                // e.g. a 0x0 view with a token set still sends the report.
                                boolean healthy = childLockActivity.token != null
                                        && view3.getWidth() > 0 && view3.getHeight() > 0
                                        && view3.getVisibility() == View.VISIBLE;
                                if (!healthy) {
                                    ObnoVanApi.sendStatusReport(childLockActivity, null, false, "LOCK_QR_TICK", str6,
                                            null, null, null, null, 0, 0, null, 0, null, null, 0, 131046);
                                }
                            }
                            // A child device without a session token tries to reclaim it with the
                            // pending unlock token.
                            if (ObnoVanApi.isChildDevice(childLockActivity)) {
                                String heldToken = ObnoVanApi.getToken(childLockActivity);
                                // Reclaiming is tried only when no session token is stored or the
                                // stored one is blank.
                                if (heldToken == null || StringsKt.isBlank(heldToken)) {
                                    String pendingToken = childLockActivity.token;
                                    if (pendingToken != null
                                            && api.claimQrToken(childLockActivity, pendingToken)) {
                                        ObnoVanApi.sendStatusReport(childLockActivity, null, false, "LOCK_QR_STATE",
                                                "session reclaimed via unlock scan", null, null, null, null, 0, 0,
                                                null, 0, null, null, 0, 131046);
                                        // After a reclaim, lastCheck moves forward and the lock
                                        // check below is skipped until the next check three
                                        // seconds later.
                                        Thread.sleep(500L);
                                        lastCheck = nowMs;
                                        continue;
                                    }
                                }
                            }
                            // Release the lock once a child device is no longer locked.
                            if (ObnoVanApi.isChildDevice(childLockActivity)
                                    && !api.isChildLocked(childLockActivity)) {
                                // running is cleared before step 2 is posted, so this loop and any
                                // other reader of the flag stop before the screen closes.
                                childLockActivity.running = false;
                                childLockActivity.runOnUiThread(
                                        new ChildLockRunnable(childLockActivity, 2));
                                return;
                            }
                            // Set only after a full check, so a reclaim and a full check both
                            // restart the three-second gap.
                            lastCheck = nowMs;
                        }
                        Thread.sleep(500L);
                    }
                    return;
                }
                case 1: {
                    ChildLockActivity childLockActivity = this.activity;
                    childLockActivity.requestUnlockQr();
                    return;
                }
                case 2: {
                    ChildLockActivity childLockActivity = this.activity;
                    // Step 2 can arrive after the screen has already closed; then neither the
                    // toast nor finish runs.
                    if (!childLockActivity.isFinishing() && !childLockActivity.isDestroyed()) {
                        android.widget.Toast.makeText(childLockActivity, "Unlocked!", android.widget.Toast.LENGTH_SHORT).show();
                        childLockActivity.finish();
                        return;
                    }
                    return;
                }
                case 3: {
                    // Runs off the main thread: mint the token, draw the QR, then hand the
                    // result to the main thread.
                    ChildLockActivity childLockActivity2 = this.activity;
                    ObnoVanApi api2 = ObnoVanApi.instance;
                    // The finally below clears started on every exit, including the early hand-off
                    // to step 4 and any exception from createQrToken.
                    try {
                        QrToken q = api2.createQrToken(childLockActivity2, "unlock");
                        final String tok = q.token;
                        // A result that is not ok, or has a null or blank token, goes to step 4
                        // and leaves the previous token and startTime in place.
                        if (!q.ok || tok == null || StringsKt.isBlank(tok)) {
                            childLockActivity2.runOnUiThread(
                                    new ChildLockRunnable(childLockActivity2, 4));
                            return;
                        }
                        // Token and startTime are set before drawing, so a failed draw still
                        // leaves the new token in use and restarts the expiry window.
                        childLockActivity2.token = tok;
                        childLockActivity2.startTime = System.currentTimeMillis();
                        // Size the code to ~78% of the screen width, capped at 900 px.
                        int px = Math.min(
                                childLockActivity2.getResources().getDisplayMetrics().widthPixels * 78 / 100, 900);
                        // qr stays null if drawing throws; the error is reported and
                        // UnlockQrRunnable still runs with the null bitmap.
                        android.graphics.Bitmap qr = null;
                        try {
                            qr = ChildLockActivity.makeQrCode(tok, px);
                        } catch (Exception e2) {
                            ObnoVanApi.sendStatusReport(childLockActivity2, null, false, "LOCK_QR_DRAW",
                                    e2.getClass().getSimpleName() + ": " + e2.getMessage(), null, null, null,
                                    null, 0, 0, null, 0, null, null, 0, 131046);
                        }
                        final android.graphics.Bitmap qrBitmap = qr;
                        // For a screen 1080 px wide this is 1080*78/100 = 842; for 1440 px it is
                        // 1123, capped to 900.
                        final int qrPx = px;
                        childLockActivity2.runOnUiThread(
                                new UnlockQrRunnable(childLockActivity2, qrBitmap, qrPx));
                    } finally {
                        childLockActivity2.started = false; // allow a fresh attempt later
                    }
                    return;
                }
                case 4: {
                    ChildLockActivity childLockActivity2 = this.activity;
                    if (!childLockActivity2.isFinishing() && !childLockActivity2.isDestroyed()) {
                        // status must be set; if it is not, UninitializedPropertyAccessException
                        // is thrown instead of showing the message.
                        TextView status = childLockActivity2.status;
                        if (status != null) {
                            status.setText("Can't reach ObnoVan \u2014 reconnect wifi, the code comes back on its own.");
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                        // Step 5 has no case of its own and so runs the default retry branch, on
                        // the main looper after 5000 ms.
                        new android.os.Handler(android.os.Looper.getMainLooper())
                                .postDelayed(new ChildLockRunnable(childLockActivity2, 5), 5000L);
                        return;
                    }
                    return;
                }
                default: {
                    ChildLockActivity childLockActivity2 = this.activity;
                    // Retry once the network may be back.
                    if (childLockActivity2.running && !childLockActivity2.isFinishing()) {
                        childLockActivity2.requestUnlockQr();
                        return;
                    }
                    return;
                }
            }
        } catch (InterruptedException e) {
            // sneakyThrow's return type only lets this line compile as a throw; the call throws e
            // itself and never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // exception propagates unchanged.
        throw (T) thrown;
    }
}
