/*
 * STAND-IN (host only, not app code): Google Play services' location and geofencing under
 * Robolectric. A phone answers LocationServices' clients through the Play services app, which a
 * Robolectric run does not have, so ShadowLocationServices hands the app the two clients made
 * here instead:
 *  - the FusedLocationProviderClient answers getCurrentLocation / getLastLocation with the fix the
 *    run set (setFix; null = "no fix"; failWith = the request fails);
 *  - the GeofencingClient keeps the geofences it is given (addGeofences replaces fences with the
 *    same request id, removeGeofences drops them) so a run can read them back (fences(), fence(id)).
 * The tasks are already complete; their listeners run on the main looper (idle it).
 * Use with @Config(shadows = ShadowLocationServices.class,
 *                  instrumentedPackages = "com.google.android.gms.location").
 * reset() between tests.
 */
package standins;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayLocation {
    private static Location fix;
    private static Exception failure;
    private static final Map<String, Geofence> FENCES = new LinkedHashMap<>();
    private static final List<String> CALLS = new ArrayList<>();

    private PlayLocation() {
    }

    /** The fix the next location request answers with (null: no fix). */
    public static synchronized void setFix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        fix = location;
        failure = null;
    }

    public static synchronized void setNoFix() {
        fix = null;
        failure = null;
    }

    /** Location requests and addGeofences fail with this exception until reset(). */
    public static synchronized void failWith(Exception e) {
        failure = e;
    }

    public static synchronized void reset() {
        fix = null;
        failure = null;
        FENCES.clear();
        CALLS.clear();
    }

    public static synchronized List<Geofence> fences() {
        return new ArrayList<>(FENCES.values());
    }

    public static synchronized Geofence fence(String requestId) {
        return FENCES.get(requestId);
    }

    /** The client methods the app called, in order (e.g. "getCurrentLocation", "addGeofences"). */
    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    static FusedLocationProviderClient fusedClient() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayLocation.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, new Handler());
    }

    static GeofencingClient geofencingClient() {
        return (GeofencingClient) Proxy.newProxyInstance(PlayLocation.class.getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, new Handler());
    }

    private static final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "PlayLocation stand-in client";
                }
            }
            synchronized (PlayLocation.class) {
                CALLS.add(name);
                switch (name) {
                    case "getCurrentLocation":
                    case "getLastLocation":
                        return failure != null ? Tasks.forException(failure) : Tasks.forResult(fix == null ? null : new Location(fix));
                    case "addGeofences": {
                        if (failure != null) {
                            return Tasks.forException(failure);
                        }
                        GeofencingRequest request = (GeofencingRequest) args[0];
                        for (Geofence g : request.getGeofences()) {
                            FENCES.put(g.getRequestId(), g);
                        }
                        return Tasks.forResult(null);
                    }
                    case "removeGeofences":
                        if (args[0] instanceof PendingIntent) {
                            FENCES.clear();
                        } else {
                            for (Object id : (List<?>) args[0]) {
                                FENCES.remove(id);
                            }
                        }
                        return Tasks.forResult(null);
                    default:
                        if (Task.class.isAssignableFrom(method.getReturnType())) {
                            return Tasks.forResult(null);
                        }
                        return null;
                }
            }
        }
    }
}
