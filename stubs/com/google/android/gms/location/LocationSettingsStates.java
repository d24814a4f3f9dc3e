// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public final class LocationSettingsStates {
    final boolean gpsUsable;
    final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    /** What LocationManager says now. */
    static LocationSettingsStates of(LocationManager manager) {
        return new LocationSettingsStates(manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The system's location settings screen, which the stand-in's resolution opens, returns no states,
     * so they are read afresh (all false before any client was made).
     */
    public static LocationSettingsStates fromIntent(Intent intent) {
        Context context = LocationServices.appContext;
        return context == null ? new LocationSettingsStates(false, false)
                : of((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public boolean isGpsUsable() { return gpsUsable; }
}
