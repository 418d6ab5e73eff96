// Stand-in for Google Play services maps (play-services-maps 17.0.0), whose map view needs the Play services
// app: a fragment with an empty view that hands its GoogleMap stand-in to each getMapAsync caller; as on the
// device, a new view gets a new map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Calls back on the main thread once the map is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The main thread isn't checked here, whereas the library's getMapAsync throws
        // IllegalStateException when called off it.
        if (map == null) map = new GoogleMap(getResources().getDisplayMetrics());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
