/*
 * Reports whether Google Play services are usable on the device, through a single eagerly created
 * instance. isAvailable first confirms that the Play services client library is on the classpath.
 * It then asks GoogleApiAvailability, using the application context from WFDUtils.
 */
package com.pelviza.dimensions.enterprise.security;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

public class GooglePlayChecker {
    private static final String LOG_PREFIX = "GoogleDeviceMgr::";
    private static GooglePlayChecker INSTANCE = new GooglePlayChecker();

    private GooglePlayChecker() {
        // private constructor
    }

    public static GooglePlayChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Protected so a subclass or test can supply a different GoogleApiAvailability.
     */
    protected GoogleApiAvailability getApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    protected boolean isPlayServicesAvailable() {
        int result = getApiAvailability().isGooglePlayServicesAvailable(WFDUtils.getInstance().getAppContext());
        // Any status other than SUCCESS counts as unavailable, including statuses the user could
        // resolve; the status is logged in ConnectionResult's string form.
        if (result != ConnectionResult.SUCCESS) {
            LogFacade.verbose(LOG_PREFIX+"Google play services status is: "+ new ConnectionResult(result));
            return false;
        }

        return true;
    }

    public boolean isAvailable() {
        try {
            // Loading the class by name first means a build without the library gets false here
            // rather than reaching the calls that use it.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return isPlayServicesAvailable();
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
