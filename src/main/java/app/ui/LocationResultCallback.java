/*
 * Receives the answer to the location-permission request on the safe-zone screen. Once permission
 * is granted, it asks the fused location provider for one current fix, passing success to
 * SafeZoneCallback in mode 2 and failure to a fresh instance of this class. Every path that ends
 * without a fix shows a toast. Only while the activity's pendingLocation flag is set, it also
 * writes geo_on false to the "obnovan_rules" preferences, clears the flag and calls refreshState.
 */
package app.ui;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.renroren.obnovan.SafeZoneActivity;

import app.actions.TaskListenerAdapter;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

/**
 * Handles the location permission result and a failed location request on
 * the safe-zone screen.
 *
 * When permission is granted it requests one high-accuracy location fix; when
 * it is denied, or no fix can be had, it shows a message and turns the geo
 * switch off.
 */
public final class LocationResultCallback implements OnFailureListener, ActivityResultCallback<Boolean> {

    public final SafeZoneActivity activity;

    public LocationResultCallback(SafeZoneActivity safeZoneActivity) {
        this.activity = safeZoneActivity;
    }

    @Override
    public void onFailure(Exception exc) {
        int i = SafeZoneActivity.DEFAULT_VALUE;
        SafeZoneActivity activity = this.activity;
        Toast.makeText(activity, "Couldn't get a location fix", Toast.LENGTH_LONG).show();
        // The reset runs only while a request is pending; if the flag is already clear, the stored
        // geo_on value is left as it is.
        if (activity.pendingLocation) {
            activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
            // The flag is cleared before refreshState, so a later failure for the same request
            // finds it false and does not reset again.
            activity.pendingLocation = false;
            activity.refreshState();
        }
    }

    @Override
    public void onActivityResult(Boolean obj) {
        // True means the user granted the permission; false skips the try block and reaches the
        // denial message at the end.
        boolean z = ((Boolean) obj).booleanValue();
        int i = SafeZoneActivity.DEFAULT_VALUE;
        SafeZoneActivity activity = this.activity;
        if (z) {
            try {
                FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
                // A cached fix up to 10000 ms old may be returned instead of a new one, and the
                // priority is balanced power accuracy.
                CurrentLocationRequest request = new CurrentLocationRequest.Builder().setMaxUpdateAgeMillis(10000L).setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY).build();
                // No cancellation token is passed, so this request cannot be cancelled from here.
                Task<Location> task = locationClient.getCurrentLocation(request, null);
                // On success, SafeZoneCallback mode 2 runs. Both listeners below use the same
                // executor.
                SafeZoneCallback action = new SafeZoneCallback(activity, 2);
                TaskListenerAdapter successListener = new TaskListenerAdapter(14, action);
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnSuccessListener(executor, successListener);
                // On failure, a new instance of this class handles it through onFailure.
                LocationResultCallback locationResultCallback = new LocationResultCallback(activity);
                task.addOnFailureListener(executor, locationResultCallback);
                return;
            } catch (SecurityException unused) {
                Toast.makeText(activity, "Location permission is needed", Toast.LENGTH_LONG).show();
                if (activity.pendingLocation) {
                    activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
                    activity.pendingLocation = false;
                    activity.refreshState();
                    return;
                }
                return;
            }
        }
        // Reached only on denial, because the granted path returns from inside both the try and
        // the catch.
        Toast.makeText(activity, "Location permission is needed to set the boundary", Toast.LENGTH_LONG).show();
        if (activity.pendingLocation) {
            activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("geo_on", false).apply();
            activity.pendingLocation = false;
            activity.refreshState();
        }
    }
}
