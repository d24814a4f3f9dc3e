// Stand-in for the Google Maps SDK (com.google.android.gms.maps): maps render through Google Play services,
// which can't run here, so the "map" is a plain text view of its markers and camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) { this.target = target; }
}
