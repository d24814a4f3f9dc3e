// Stand-in for the Google Maps SDK (com.google.android.gms.maps): maps render through Google Play services,
// which can't run here, so the "map" is a plain text view of its markers and camera target.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
