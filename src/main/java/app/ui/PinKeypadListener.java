/*
 * Each key press edits the StringBuilder passed in, mutating it in place, so listeners built with
 * the same builder add to one entry. Each press also redraws the dot row through
 * OverlayActivity.drawPinDots. When the entry reaches the configured length, the PIN is verified.
 * Success logs, records the unlock and finishes the overlay. Failure logs, shows the error view
 * and empties the entry.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ObnoVanApi;
import app.rules.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import com.renroren.obnovan.BlockerService;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.OverlayActivity;

/**
 * One key of the lock overlay's PIN pad; the PIN is checked once all digits are entered.
 */
public final class PinKeypadListener implements View.OnClickListener {

    public final String key;
    public final StringBuilder entered;
    public final int length;
    public final TextView errorView;
    public final LinearLayout dotRow;
    public final OverlayActivity overlay;
    public final float density;
    public final String packageName;

    public PinKeypadListener(String str, StringBuilder sb, int i, TextView textView, LinearLayout linearLayout, OverlayActivity overlayActivity, float f, String str2) {
        this.key = str;
        this.entered = sb;
        this.length = i;
        this.errorView = textView;
        this.dotRow = linearLayout;
        this.overlay = overlayActivity;
        this.density = f;
        this.packageName = str2;
    }

    @Override
    public final void onClick(View v) {
        String str = this.key;
        StringBuilder pin = this.entered;
        int pinLength = this.length;
        TextView error = this.errorView;
        LinearLayout dots = this.dotRow;
        OverlayActivity activity = this.overlay;
        float density = this.density;
        String packageName = this.packageName;
        int flag = OverlayActivity.INITIAL_FLAG;
        // The backspace key removes the last character; on an empty entry it does nothing, not
        // even a redraw.
        if (Intrinsics.areEqual(str, "⌫")) {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
                OverlayActivity.drawPinDots(dots, pinLength, activity, pin, density);
                return;
            }
            return;
        }
        // Presses after the entry is full are ignored. The check runs only when the length is
        // reached exactly: with length 4, the fourth digit triggers verification.
        if (pin.length() < pinLength) {
            pin.append(str);
            // Any new digit hides the error left from a wrong attempt.
            error.setVisibility(View.GONE);
            OverlayActivity.drawPinDots(dots, pinLength, activity, pin, density);
            if (pin.length() == pinLength) {
                ObnoVanApi li = ObnoVanApi.sharedInstance;
                if (AppUtils.verifyPin(activity, pin.toString())) {
                    li.appendLog(activity, "LOCK: PIN ok for " + packageName + " — unlocked");
                    Intent intent = activity.getIntent();
                    // Only an overlay started with gate "obnovan" sets MainActivity.gatePassed.
                    // Any other overlay stores packageName in BlockerService.unlockedPackage instead.
                    if (Intrinsics.areEqual(intent != null ? intent.getStringExtra("gate") : null, "obnovan")) {
                        MainActivity.gatePassed = true;
                    } else {
                        boolean running = BlockerService.isRunning;
                        BlockerService.unlockedPackage = packageName;
                    }
                    activity.finish();
                    return;
                }
                li.appendLog(activity, "LOCK: wrong PIN for ".concat(packageName));
                error.setVisibility(View.VISIBLE);
                // The entry is cleared after a wrong PIN and the dots are redrawn empty, so the
                // next digit starts a fresh attempt.
                pin.setLength(0);
                OverlayActivity.drawPinDots(dots, pinLength, activity, pin, density);
            }
        }
    }
}
