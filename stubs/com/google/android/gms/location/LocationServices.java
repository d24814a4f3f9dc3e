// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    /** Kept for LocationSettingsStates.fromIntent, which has no context of its own. */
    static volatile Context appContext;

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        appContext = context.getApplicationContext();
        return new FusedLocationProviderClient(appContext);
    }

    public static SettingsClient getSettingsClient(Context context) {
        appContext = context.getApplicationContext();
        return new SettingsClient(appContext);
    }
}
