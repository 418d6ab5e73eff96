/*
 * Write-through cache of string tokens: put and remove update the SessionDataManager database
 * first and then a ten-entry LRU map, and get serves from the map, loading a missing key from the
 * database on first read. The map is static, so every instance shares it and locks on it.
 */
package com.pelviza.dimensions.enterprise.callbacks;

import android.util.LruCache;

import com.pelviza.dimensions.enterprise.data.SessionDataManager;

/**
 * In-memory / local database cache implementation of KeyValueStore.
 *
 * Note: public default constructor is provided. For testing, it must be set with ServiceLocator.setKeyValueStore()
 */
public class CachedKeyValueStore implements KeyValueStore {

    private final static LruCache<String, String> cache;

    private static final int CACHE_SIZE = 10;
    static {
        cache = new LruCache<String, String>(CACHE_SIZE);
    }

    @Override
    public void put(String key, String value) {

        synchronized (cache) {
            getDatabase().putToken(key, value);
            cache.put(key, value);
        }
    }

    @Override
    public void remove(String key) {

        synchronized (cache) {
            getDatabase().deleteToken(key);
            cache.remove(key);
        }
    }

    protected SessionDataManager getDatabase() {
        return SessionDataManager.getInstance();
    }

    @Override
    public String get(String key) {

        synchronized (cache) {
            // A miss reloads the value from the database, whether the key was never loaded or was
            // evicted.
            if (cache.get(key) == null) {
                cache.put(key, getDatabase().getToken(key));
            }
            return cache.get(key);
        }
    }
}
