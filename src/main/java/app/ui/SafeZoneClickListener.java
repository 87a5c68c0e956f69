package app.ui;

import android.content.Intent;
import android.view.View;

import com.renroren.obnovan.GeoLogActivity;
import com.renroren.obnovan.SafeZoneActivity;

/**
 * Click listener for the buttons on the safe-zone screen, picked by [action]:
 * 0 closes the screen, 1 asks for the fine location permission, anything else
 * opens the geo log.
 */
public final class SafeZoneClickListener implements View.OnClickListener {

    public final SafeZoneActivity activity;
    /**
     * Chooses the button behaviour in onClick; any value other than 0 or 1 opens the geo log.
     */
    public final int action;

    /**
     * The value of i is fixed for the listener's lifetime.
     */
    public SafeZoneClickListener(SafeZoneActivity safeZoneActivity, int i) {
        this.action = i;
        this.activity = safeZoneActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SafeZoneActivity activity;
        switch (this.action) {
            case 0:
                activity = this.activity;
                int i = SafeZoneActivity.DEFAULT_VALUE;
                activity.finish();
                return;
            case 1:
                activity = this.activity;
                // Only fine location is requested; the result is handled by whatever callback the
                // launcher was registered with.
                activity.locationPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                return;
            default:
                activity = this.activity;
                int i3 = SafeZoneActivity.DEFAULT_VALUE;
                // An explicit intent for GeoLogActivity, started on top of the safe-zone screen.
                activity.startActivity(new Intent(activity, GeoLogActivity.class));
                return;
        }
    }
}
