/*
 * Holds the process-wide Logger and KeyValueStore in static fields, created as FileLogger and
 * CachedKeyValueStore when the class loads. The getters return whatever is currently set. The
 * setters throw IllegalArgumentException unless WFDUtils reports a unit test, so outside tests the
 * defaults stay in place.
 */
package com.pelviza.dimensions.enterprise.callbacks;

import com.pelviza.dimensions.enterprise.security.WFDUtils;

/**
 * Provides the KeyValueStore and Logger implementations.  If a custom implementation of the
 * KeyValueStore or Logger interface is not provided then a default implementation
 * will be used.
 */
public final class ServiceLocator {

    /**
     * Package-private, so code in the same package can assign these directly without the unit-test
     * check.
     */
    static Logger logger;
    static KeyValueStore cache;

    static {
        logger = new FileLogger();
        cache = new CachedKeyValueStore();
    }

    private ServiceLocator() {
    }

    public static KeyValueStore getKeyValueStore() {
        return cache;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setKeyValueStore(KeyValueStore cache) {
        if (!WFDUtils.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        ServiceLocator.cache = cache;
    }

    public static void setLogger(Logger logger) {

        if (!WFDUtils.isUnitTest()) {
            throw new IllegalArgumentException("This should only be called from a unit test.");
        }
        ServiceLocator.logger = logger;
    }

}
