// Stand-in for Google Play services maps (play-services-maps 17.0.0): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
