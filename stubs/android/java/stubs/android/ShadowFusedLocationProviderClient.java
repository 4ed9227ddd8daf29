/*
 * Stands in for the device's Google Play services (fused location provider), for the Robolectric host: the library
 * client would bind to the Play services app, which the host does not have. This shadow serves the members the app
 * calls from the Android LocationManager's GPS provider instead: each fix the host gets (a test or the start command
 * feeds them with ShadowLocationManager.simulateLocation / setLocation) goes to the registered callbacks as a
 * LocationResult on the given looper, with the request interval and smallest displacement as the provider's limits.
 * Provider on/off goes to the callbacks as LocationAvailability, and once at registration.
 */
package stubs.android;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    @SuppressLint("MissingPermission")
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // As with Play services, a second request with the same callback replaces the first.
        removeLocationUpdates(callback);
        LocationManager manager = locationManager();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(availability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(availability(false));
            }
        };
        if (looper == null)
            looper = Looper.myLooper();
        listeners.put(callback, listener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), listener, looper);
        final boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        new Handler(looper).post(() -> {
            if (listeners.get(callback) == listener)
                callback.onLocationAvailability(availability(enabled));
        });
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager().removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** The library's own two constants (obfuscated names in 20.0.0): zza is available, zzb unavailable. */
    private static LocationAvailability availability(boolean available) {
        return available ? LocationAvailability.zza : LocationAvailability.zzb;
    }
}
