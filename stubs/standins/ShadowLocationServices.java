/*
 * STAND-IN (host only, not app code): Robolectric shadow of Play services' LocationServices. It
 * hands the app the location and geofencing clients of PlayLocation instead of the ones that talk
 * to the Play services app, which a Robolectric run does not have. Use with
 * @Config(shadows = ShadowLocationServices.class,
 *         instrumentedPackages = "com.google.android.gms.location").
 */
package standins;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return PlayLocation.fusedClient();
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PlayLocation.fusedClient();
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        return PlayLocation.geofencingClient();
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return PlayLocation.geofencingClient();
    }
}
