/*
 * STAND-IN (host only, not app code): the phone's camera reading a QR code, under Robolectric.
 * On a phone the app's scan launcher (journeyapps ScanContract) opens the capture activity, whose
 * camera decodes the code and answers with a result intent carrying the text. A Robolectric run has
 * no camera, so read(activity, text) answers the newest scan intent the activity started with the
 * result the capture activity would have sent for a QR code holding that text (RESULT_OK,
 * Intents.Scan.RESULT and RESULT_FORMAT "QR_CODE"). The app's own ScanContract and result callback
 * then run as they would on a phone. Idle the main looper afterwards.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;

import org.robolectric.shadows.ShadowActivity;

public final class CameraScan {
    private CameraScan() {}

    /** Answers the newest scan the activity started; false when it started none. */
    public static boolean read(Activity activity, String qrText) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult scan = null;
        for (ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult(); started != null;
                started = shadow.getNextStartedActivityForResult()) {
            if (Intents.Scan.ACTION.equals(started.intent.getAction())) scan = started;
        }
        if (scan == null) return false;
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, qrText)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, result);
        return true;
    }
}
