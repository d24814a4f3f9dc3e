// Stand-in for Google Play services location (com.google.android.gms.location): Play services can't run here,
// so fused location and the settings check are a plain stand-in over Android's LocationManager.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) { this.available = available; }

    public boolean isLocationAvailable() { return available; }
}
