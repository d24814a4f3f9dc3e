// Stand-in for the Google Maps SDK (com.google.android.gms.maps): maps render through Google Play services,
// which can't run here, so the "map" is a plain text view of its markers and camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private TextView view;
    private final GoogleMap map = new GoogleMap(this::show);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        show();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /** Hands over the map on the main thread once the caller's current work is done, as the real one does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private void show() {
        if (view != null) view.setText(map.describe());
    }
}
