package com.pelviza.dimensions.enterprise.security;

import android.os.Build;

/**
 * Constants for the collection of Java calls to android.os.Build used by {@link RootedDeviceDetector}
 */
public final class BuildInfo {
    /**
     * Copied once when this class initializes. Callers read device identity from here instead of
     * from Build directly.
     */
    public static final String FINGERPRINT = Build.FINGERPRINT;
    public static final String MODEL = Build.MODEL;
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String BRAND = Build.BRAND;
    public static final String DEVICE = Build.DEVICE;
    public static final String PRODUCT = Build.PRODUCT;
    public static final String TAGS = Build.TAGS;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private BuildInfo() {
    }
}
