package app.family;

import com.renroren.obnovan.FamilyActivity;

/**
 * FamilyActivity's timed clear of the status line (kind 2), posted on the status view by showError
 * and showSaved.
 */
public final class ClearStatusTask implements Runnable {

    public final FamilyActivity activity;
    public final int kind;

    public ClearStatusTask(FamilyActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.clearStatus();
    }
}
