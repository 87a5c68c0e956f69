package tasks;

import android.widget.TextView;

import com.renroren.obnovan.BlockerService;
import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.R;
import com.renroren.obnovan.vpn.AdVpnService;

/**
 * The main screen's repaint while it is in front: MainActivity posts it on every resume and
 * removes it on pause. Each run repaints the running state of the filter and the app lock and the
 * driving-pause bar, then queues itself again.
 */
public final class UiRunnable implements Runnable {

    // the delay between two repaints, in milliseconds
    public static final long INTERVAL_MS = 2000L;

    public final int kind;
    public final MainActivity activity;

    public UiRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.setStatusText((TextView) activity.findViewById(R.id.lblRules), AdVpnService.isRunning);
        activity.setStatusText((TextView) activity.findViewById(R.id.lblBlockerState), BlockerService.isRunning);
        activity.updateDrivePauseState();
        // The same object is queued again, so onPause's removeCallbacks takes it off the looper.
        activity.getMainHandler().postDelayed(this, INTERVAL_MS);
    }
}
