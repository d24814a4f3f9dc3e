// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens to the GPS and network providers for each callback. Right after a request the callback hears
 * whether location is available and, if either provider has one, the last known fix, as fused location
 * answers from its cache.
 */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** Registrations are system-wide, so any client can remove a callback another one added. */
    private static final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Registration registration = new Registration(callback);
        // With coarse permission only, the GPS provider refuses and the network one still serves.
        int registered = 0;
        SecurityException denied = null;
        for (String provider : PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, registration, looper);
                registered++;
            } catch (SecurityException e) {
                denied = e;
            }
        }
        if (registered == 0) return Tasks.forException(denied);
        listeners.put(callback, registration);
        new Handler(looper).post(() -> {
            if (listeners.get(callback) != registration) return;
            registration.reportAvailability();
            Location last = lastKnown();
            if (last != null) registration.onLocationChanged(last);
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /** One callback's listener on both providers; availability is reported when it changes. */
    private final class Registration implements LocationListener {
        private final LocationCallback callback;
        private Boolean available;

        Registration(LocationCallback callback) { this.callback = callback; }

        @Override public void onLocationChanged(Location location) {
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override public void onProviderEnabled(String provider) { reportAvailability(); }

        @Override public void onProviderDisabled(String provider) { reportAvailability(); }

        void reportAvailability() {
            boolean now = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (available != null && available == now) return;
            available = now;
            callback.onLocationAvailability(new LocationAvailability(now));
        }
    }

    /** The newest of the providers' last known fixes. */
    private Location lastKnown() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // not permitted for this provider
            }
        }
        return best;
    }
}
