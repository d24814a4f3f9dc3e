// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) { this.states = states; }

    public LocationSettingsStates getLocationSettingsStates() { return states; }
}
