/*
 * Declares how callers get, override with a cached copy, close and check an encrypted SQLCipher
 * database.
 */
package com.pelviza.dimensions.enterprise.data;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseProvider {
    void clearCachedDatabase();

    void closeDatabase();

    void setCachedDatabase(SQLiteDatabase database);

    SQLiteDatabase getDatabase();

    boolean isValidDatabase(SQLiteDatabase database);
}
