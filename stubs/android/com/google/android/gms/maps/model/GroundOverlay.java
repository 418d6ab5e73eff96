// Stand-in for Google Play services maps (play-services-maps 17.0.0): an image laid on the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    private final float width;
    private boolean visible = true;

    /** Made by GoogleMap.addGroundOverlay; removing the overlay takes it off that map. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
        width = options.width;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
