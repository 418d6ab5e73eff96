// Stand-in for Google Play services maps (play-services-maps 17.0.0): what a new ground overlay looks like.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    float width;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }

    /**
     * The location and the image are not kept here, unlike the real options.
     */
    public GroundOverlayOptions position(LatLng location, float width) {
        this.width = width;
        return this;
    }
}
