// Stand-in for Google Play services maps (play-services-maps 17.0.0): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works uninitialised, whereas the library's factory throws until maps are initialised.
        return new BitmapDescriptor(image);
    }
}
