package com.renroren.obnovan.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

/**
 * The Safe Zone store: whether the zone is on ("geo_on"), its radius in metres ("geo_radius", 1000
 * until chosen) and its centre ("geo_lat", "geo_lng"), all in the "obnovan_rules" prefs, and the one
 * Play services geofence made from them.
 */
public final class GeofenceStore {
    /** The request id of the one Safe Zone geofence. */
    public static final String FENCE_ID = "obnovan_safe_zone";
    public static final String FENCE_ACTION = "com.renroren.obnovan.SAFE_ZONE";

    private GeofenceStore() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
    }

    public static boolean isGeoOn(Context context) {
        return prefs(context).getBoolean("geo_on", false);
    }

    public static int getRadius(Context context) {
        return prefs(context).getInt("geo_radius", 1000);
    }

    /** True once a location fix has been saved as the centre. */
    public static boolean isCentreSet(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains("geo_lat") && prefs.contains("geo_lng");
    }

    public static double getLatitude(Context context) {
        return readDouble(prefs(context), "geo_lat");
    }

    public static double getLongitude(Context context) {
        return readDouble(prefs(context), "geo_lng");
    }

    // Kept as text so the centre keeps every digit of the fix; 0.0 until one is saved.
    public static double readDouble(SharedPreferences prefs, String key) {
        try {
            return Double.parseDouble(prefs.getString(key, "0"));
        } catch (RuntimeException e) {
            return 0.0d;
        }
    }

    public static void saveZone(Context context, double latitude, double longitude, int radiusM, boolean on) {
        prefs(context).edit()
                .putString("geo_lat", Double.toString(latitude))
                .putString("geo_lng", Double.toString(longitude))
                .putInt("geo_radius", radiusM)
                .putBoolean("geo_on", on)
                .apply();
    }

    /**
     * Registers (or replaces) the geofence at the stored centre and radius through Play services'
     * GeofencingClient, and hands true or false to onResult once Play services answers. Without
     * the location permission the answer is false at once.
     */
    public static void registerFence(Context context, Function1 onResult) {
        Geofence fence = new Geofence.Builder()
                .setRequestId(FENCE_ID)
                .setCircularRegion(getLatitude(context), getLongitude(context), (float) getRadius(context))
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(fence)
                .build();
        FenceResult result = new FenceResult(onResult);
        try {
            Task<Void> task = LocationServices.getGeofencingClient(context).addGeofences(request, fenceIntent(context));
            task.addOnSuccessListener(result);
            task.addOnFailureListener(result);
        } catch (SecurityException e) {
            result.onFailure(e);
        }
    }

    /** Removes the Safe Zone geofence (the zone was switched off). */
    public static void removeFence(Context context) {
        try {
            LocationServices.getGeofencingClient(context).removeGeofences(Collections.singletonList(FENCE_ID));
        } catch (RuntimeException e) {
        }
    }

    // Geofencing needs a mutable PendingIntent (FLAG_UPDATE_CURRENT | FLAG_MUTABLE).
    public static PendingIntent fenceIntent(Context context) {
        Intent intent = new Intent(FENCE_ACTION).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Hands the outcome of addGeofences to the Safe Zone callback as a Boolean. */
    public static final class FenceResult implements OnSuccessListener<Void>, OnFailureListener {
        public final Function1 onResult;

        public FenceResult(Function1 onResult) {
            this.onResult = onResult;
        }

        @Override
        public final void onSuccess(Void unused) {
            this.onResult.invoke(Boolean.TRUE);
        }

        @Override
        public final void onFailure(Exception e) {
            this.onResult.invoke(Boolean.FALSE);
        }
    }
}
