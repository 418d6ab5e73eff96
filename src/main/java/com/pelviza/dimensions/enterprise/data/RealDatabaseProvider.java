/*
 * Opens an encrypted database lazily through the given open helper and reuses that handle until it
 * is closed. A database set as cached takes precedence in getDatabase until it is cleared.
 */
package com.pelviza.dimensions.enterprise.data;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class RealDatabaseProvider implements DatabaseProvider {
    private SQLiteDatabase database;
    private SQLiteDatabase cachedDatabase;
    private SQLiteOpenHelper helper;

    public RealDatabaseProvider(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    private boolean isDatabaseClosed() {
        return database != null && !database.isOpen();
    }

    private void logWarning(String message) {
        LogFacade.warn("DataHelper.RealDatabaseProvider:" + message);
    }

    @Override
    public void clearCachedDatabase() {
        cachedDatabase = null;
    }

    @Override
    public synchronized void closeDatabase() {
        // Only the owned handle is closed and nulled, and getDatabase keeps returning a cached
        // database.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    @Override
    public void setCachedDatabase(SQLiteDatabase database) {
        this.cachedDatabase = database;
    }

    @Override
    public synchronized SQLiteDatabase getDatabase() {
        try {
            // A cached database short-circuits opening, even when the owned handle is null or
            // closed.
            if (this.cachedDatabase != null) return this.cachedDatabase;

            if (database == null || isDatabaseClosed()) {
                logWarning("Creating DB object.");
                // Reopens with the key held in BaseDatabaseHelper when no handle exists or the
                // previous one was closed.
                database = helper.getWritableDatabase(BaseDatabaseHelper.cachedDbKey);
            }
        } catch (Throwable t) {
            LogFacade.errorWithException("Error getting database.", t);
        }
        // Open failures are only logged, so this may return null or the earlier closed handle.
        return database;
    }

    @Override
    public synchronized boolean isValidDatabase(SQLiteDatabase database) {
        return false;
    }
}
