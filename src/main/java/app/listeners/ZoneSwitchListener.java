package app.listeners;

import android.content.Context;
import android.widget.CompoundButton;

import com.renroren.obnovan.data.GeofenceStore;
import com.renroren.obnovan.SafeZoneActivity;

/**
 * The Safe Zone on/off switch (SafeZoneActivity builds it with kind 2). Changes made by
 * refreshState (updatingUi set) are ignored. On: the zone waits for a location fix (pendingLocation)
 * and the location permission is asked for; LocationResultCallback then takes the fix and
 * SafeZoneCallback saves it as the centre, registers the fence and stores geo_on. Off: geo_on is
 * cleared, the fence removed, the zone synced and the screen redrawn.
 */
public final class ZoneSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SafeZoneActivity activity;
    public final int kind;

    public ZoneSwitchListener(SafeZoneActivity safeZoneActivity, int i) {
        this.activity = safeZoneActivity;
        this.kind = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SafeZoneActivity activity = this.activity;
        int i = SafeZoneActivity.DEFAULT_VALUE;
        if (activity.updatingUi) {
            return;
        }
        if (isChecked) {
            activity.pendingLocation = true;
            activity.locationPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
            return;
        }
        activity.pendingLocation = false;
        activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
        GeofenceStore.removeFence(activity);
        activity.syncAccount();
        activity.refreshState();
    }
}
