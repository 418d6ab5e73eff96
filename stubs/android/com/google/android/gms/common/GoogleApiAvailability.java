// Stand-in for Google Play services availability (play-services-base): the device service can't be had
// here, so the stand-in device reports the services as present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whereas the library checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }
}
