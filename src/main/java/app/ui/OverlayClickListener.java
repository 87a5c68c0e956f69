/*
 * Click handler that several overlay buttons can share, holding only the activity and a kind
 * chosen at construction. Kind 1 leaves the overlay open and only animates the lockDisk view.
 * Every other kind, including 0, calls OverlayActivity.exitToHome.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.renroren.obnovan.OverlayActivity;
import com.renroren.obnovan.R;

/**
 * Buttons of the lock overlay: kind 1 pulses the lock disk, the others leave to the home screen.
 */
public final class OverlayClickListener implements View.OnClickListener {

    public final int kind;
    public final OverlayActivity activity;

    public OverlayClickListener(OverlayActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            // Kind 0 and the default branch run the same exitToHome call.
            case 0:
                OverlayActivity activity = this.activity;
                int flag = OverlayActivity.INITIAL_FLAG;
                activity.exitToHome();
                return;
            case 1:
                OverlayActivity activity2 = this.activity;
                int flag2 = OverlayActivity.INITIAL_FLAG;
                // Scales lockDisk from 1.0 to 1.14 on both axes. With 3 repeats in reverse mode
                // (2), it runs four 2.6 s passes (grow, shrink, grow, shrink), ending at 1.0 after
                // 10.4 s.
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(activity2.findViewById(R.id.lockDisk), PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.14f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.14f));
                anim.setDuration(2600L);
                anim.setRepeatCount(3);
                anim.setRepeatMode(2);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.start();
                return;
            default:
                OverlayActivity activity3 = this.activity;
                int flag3 = OverlayActivity.INITIAL_FLAG;
                activity3.exitToHome();
                return;
        }
    }
}
