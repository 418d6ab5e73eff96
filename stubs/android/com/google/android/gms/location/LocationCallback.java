// Stand-in for Google Play services location (play-services-location 17.0.0): receives location updates.
package com.google.android.gms.location;

public class LocationCallback {
    /**
     * The library's class also has onLocationAvailability, which this stub lacks.
     */
    public void onLocationResult(LocationResult result) {
    }
}
