/*
 * String key-value storage; ServiceLocator holds a CachedKeyValueStore as the default.
 */
package com.pelviza.dimensions.enterprise.callbacks;

/**
 * A simple interface that provides methods for read/writing key/value pairs.
 */
public interface KeyValueStore {

    void put(String key, String value);

    void remove(String key);

    String get(String key);

}
