// Stand-in for Google Play services maps (play-services-maps 17.0.0): a marker the map holds.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private Object tag;

    /** Made by GoogleMap.addMarker; removing the marker takes it off that map. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }

    // What the device's map shows.

    public Bitmap getIconBitmap() {
        // The real Marker has no way to read its icon back; this getter exists only in this stub.
        return icon == null ? null : icon.bitmap;
    }
}
