// Stand-in for the Google Maps SDK (com.google.android.gms.maps): maps render through Google Play services,
// which can't run here, so the "map" is a plain text view of its markers and camera target.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
