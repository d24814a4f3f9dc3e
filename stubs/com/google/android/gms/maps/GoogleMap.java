// Stand-in for the Google Maps SDK (com.google.android.gms.maps): maps render through Google Play services,
// which can't run here, so the "map" is a plain text view of its markers and camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private final Runnable onChange;

    GoogleMap(Runnable onChange) { this.onChange = onChange; }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        onChange.run();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        onChange.run();
    }

    /** The markers (title and position), one a line, then the camera's target. */
    String describe() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) text.append(marker.getTitle()).append(" at ").append(marker.getPosition()).append('\n');
        return text.append("Camera: ").append(cameraTarget).toString();
    }
}
