/*
 * Callbacks for the safe-zone screen, chosen by mode. Mode 2 and above receive a location fix.
 * They save it as the zone centre, then either register a fence with a mode 0 callback when an
 * enable is pending, or re-register with mode 1 when the zone is already on. Mode 0 receives the
 * registration result during an enable: it stores geo_on to match, syncs on success, ends the
 * pending state and redraws. Mode 1 only reports, in a toast, the result of moving or resizing a
 * fence that is already on. The activity's pendingLocation flag is the state shared across these
 * steps.
 */
package app.ui;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.renroren.obnovan.data.GeofenceStore;
import com.renroren.obnovan.SafeZoneActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SafeZoneCallback implements Function1 {
    public final int mode;
    public final SafeZoneActivity activity;

    public SafeZoneCallback(SafeZoneActivity safeZoneActivity, int mode) {
        this.mode = mode;
        this.activity = safeZoneActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int mode = this.mode;
        SafeZoneActivity safeZoneActivity = this.activity;
        switch (mode) {
            case 0: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                int defaultIndex = SafeZoneActivity.DEFAULT_VALUE;
                if (booleanValue) {
                    // Only a successful registration syncs the account. On failure geo_on is
                    // stored as false, so the zone does not appear on without a fence.
                    safeZoneActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", true).apply();
                    safeZoneActivity.syncAccount();
                    Toast.makeText(safeZoneActivity, "Safe Zone is on", Toast.LENGTH_SHORT).show();
                } else {
                    safeZoneActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
                    Toast.makeText(safeZoneActivity, "Couldn't start the fence — is Google Play Services up to date?", Toast.LENGTH_LONG).show();
                }
                // Cleared on both outcomes, which ends the enable that the location request
                // started.
                safeZoneActivity.pendingLocation = false;
                safeZoneActivity.refreshState();
                return Unit.INSTANCE;
            }
            case 1: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                int defaultIndex = SafeZoneActivity.DEFAULT_VALUE;
                // No stored state changes here; the zone was saved before registration was
                // requested.
                Toast.makeText(safeZoneActivity, booleanValue ? "Boundary updated" : "Couldn't update the fence", Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            }
            default: {
                Location location = (Location) obj;
                int defaultIndex = SafeZoneActivity.DEFAULT_VALUE;
                // A null fix stores nothing. geo_on is turned off, and the pending enable ended, only
                // while pendingLocation is set; otherwise the saved zone and flag stay as they were.
                if (location == null) {
                    Toast.makeText(safeZoneActivity, "Couldn't get a location fix — try again outdoors", Toast.LENGTH_LONG).show();
                    if (safeZoneActivity.pendingLocation) {
                        safeZoneActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
                        safeZoneActivity.pendingLocation = false;
                        safeZoneActivity.refreshState();
                    }
                } else {
                    // Keeps the current radius and stores the zone as on if pendingLocation is
                    // set or geo was already on.
                    GeofenceStore.saveZone(safeZoneActivity, location.getLatitude(), location.getLongitude(), GeofenceStore.getRadius(safeZoneActivity), safeZoneActivity.pendingLocation || GeofenceStore.isGeoOn(safeZoneActivity));
                    if (safeZoneActivity.pendingLocation) {
                        // Mode 0 finishes this path: it stores the outcome, clears
                        // pendingLocation and redraws.
                        GeofenceStore.registerFence(safeZoneActivity, new SafeZoneCallback(safeZoneActivity, 0));
                    } else {
                        // A zone already on moves to the new centre; mode 1 reports the result.
                        if (GeofenceStore.isGeoOn(safeZoneActivity)) {
                            GeofenceStore.registerFence(safeZoneActivity, new SafeZoneCallback(safeZoneActivity, 1));
                        }
                        // These run whether or not the fence was re-registered. The pending branch
                        // above leaves them to mode 0.
                        safeZoneActivity.syncAccount();
                        safeZoneActivity.refreshState();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
