package app.ui;

import android.os.WorkSource;
import android.widget.Toast;

import com.renroren.obnovan.SafeZoneActivity;

import app.actions.TaskListenerAdapter;

/**
 * Handles the location permission result and a failed location request on
 * the safe-zone screen.
 *
 * When permission is granted it requests one high-accuracy location fix; when
 * it is denied, or no fix can be had, it shows a message and turns the geo
 * switch off.
 */
public final class LocationResultCallback implements p1.b_2, c.b_2 {

    public final SafeZoneActivity activity;

    public LocationResultCallback(SafeZoneActivity safeZoneActivity) {
        this.activity = safeZoneActivity;
    }

    @Override
    public void d(Exception exc) {
        int i = SafeZoneActivity.DEFAULT_INDEX;
        SafeZoneActivity activity = this.activity;
        Toast.makeText(activity, "Couldn't get a location fix", 1).show();
        if (activity.geoOn) {
            activity.getSharedPreferences("obnovan_rules", 0).edit().putBoolean("geo_on", false).apply();
            activity.geoOn = false;
            activity.refreshState();
        }
    }

    @Override
    public void b(Object obj) {
        boolean z = ((Boolean) obj).booleanValue();
        int i = SafeZoneActivity.DEFAULT_INDEX;
        SafeZoneActivity activity = this.activity;
        if (z) {
            try {
                int ignored = m1.d.a;
                Z0.f_2 locationClient = new k1.a_2(activity, activity, k1.a_2.i, Z0.b_2.a, Z0.e_2.b);
                m1.g.a(102);
                m1.a_2 request = new m1.a_2(10000L, 0, 102, Long.MAX_VALUE, false, 0, new WorkSource(null), null);
                M1.e_2 callBuilder = new M1.e_2();
                callBuilder.b = true;
                callBuilder.d = new k1.b_2(0, request);
                callBuilder.c = 2415;
                // The request is sent through a new location client built for this activity.
                p1.f_2 task = locationClient.b(0, callBuilder.a());
                // On success, SafeZoneAction kind 2 runs. Both listeners below use the same
                // executor.
                SafeZoneAction action = new SafeZoneAction(activity, 2);
                TaskListenerAdapter successListener = new TaskListenerAdapter(14, action);
                task.getClass();
                i0.d listenerQueue = task.b;
                E0.a_2 executor = p1.d.a;
                listenerQueue.d(new p1.e_2(executor, successListener));
                task.e();
                // On failure, a new instance of this class handles it through d().
                LocationResultCallback locationResultCallback = new LocationResultCallback(activity);
                listenerQueue.d(new p1.e_2(executor, locationResultCallback));
                task.e();
                return;
            } catch (SecurityException unused) {
                Toast.makeText(activity, "Location permission is needed", 1).show();
                if (activity.geoOn) {
                    activity.getSharedPreferences("obnovan_rules", 0).edit().putBoolean("geo_on", false).apply();
                    activity.geoOn = false;
                    activity.refreshState();
                    return;
                }
                return;
            }
        }
        // A denied permission saves "geo_on" as false, but only when geo was on.
        Toast.makeText(activity, "Location permission is needed to set the boundary", 1).show();
        if (activity.geoOn) {
            activity.getSharedPreferences("obnovan_rules", 0).edit().putBoolean("geo_on", false).apply();
            activity.refreshState();
        }
    }
}
