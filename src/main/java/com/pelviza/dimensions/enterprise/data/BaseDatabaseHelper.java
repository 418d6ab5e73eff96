/*
 * Base for SQLCipher-backed databases: it supplies a database key, builds or upgrades the schema
 * one level at a time, and reads single values. The key is an AES key kept in a password-protected
 * keystore file in app storage, with the installation id as the password. It is loaded once into a
 * static cache when the class is initialized. onCreate and onUpgrade call the subclass's public
 * createV<n>Schema methods by reflection while the database is cached in dbProvider. The hook
 * passed to the superclass runs cipher_migrate after keying, once per database path.
 */
package com.pelviza.dimensions.enterprise.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.commons.codec.binary.Base64;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    private static final String KEYSTORE_FILE_NAME = "kronosmobile.ks";
    private static final String KEY_ALIAS = "KMDBKey";
    private static final String MIGRATE_PREF_NAME = "sqlcipher_migrate_executed";
    /**
     * Filled during class initialization, when this field is still null, so loadDbKey performs the
     * real load. If loading fails the field stays null and the next loadDbKey call tries again.
     */
    static String cachedDbKey = loadDbKey();
    protected String logPrefix = "BaseHelper::";
    /**
     * The default provider wraps this helper. setDbProvider replaces it, and queryValue, onCreate
     * and onUpgrade all go through whichever provider is current.
     */
    protected DatabaseProvider dbProvider = new RealDatabaseProvider(this);

    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        // The hook gets the application context from WFDUtils rather than the context argument,
        // and uses it for its SharedPreferences reads.
        super(context, name, factory, version, new CipherMigrationHook(WFDUtils.getInstance()
                .getAppContext()));
        this.logDebug("Constructing database helper object: " + name);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // ignore exception
            }
        }
    }

    /**
     * Creates an in-memory keystore of the platform default type and adds one freshly generated
     * AES key under KEY_ALIAS, protected by the same password. It then writes the keystore to
     * keyStoreFile. The stream is closed even if store fails, and any error propagates to
     * loadDbKey.
     */
    @SuppressLint("TrulyRandom")
    private static void createKeyStore(File keyStoreFile, char[] keyStorePassword)
            throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(keyStorePassword);
        FileOutputStream fos = null;
        ks.load(null, keyStorePassword);
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        ks.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), protParam);
        try {
            fos = new FileOutputStream(keyStoreFile);
            ks.store(fos, keyStorePassword);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Returns the raw key bytes as Base64 text; for example, a 16-byte key becomes 24 characters
     * including padding.
     */
    private static String encodeKeyToBase64(SecretKey secretKey) {
        byte[] encodedKey = secretKey.getEncoded();
        byte[] encodedBytes = Base64.encodeBase64(encodedKey);
        return new String(encodedBytes);
    }

    /**
     * Synchronized so that concurrent first callers build the keystore only once. Unit tests skip
     * the keystore and get the unit.test.db.key system property on every call, without caching.
     * Otherwise the keystore file is created on first use, reopened with the installation id as
     * password, and its entry's key is cached. Any failure, including a missing entry, is logged
     * and null is returned.
     */
    protected static synchronized String loadDbKey() {
        if (WFDUtils.isUnitTest()) {
            return System.getProperty("unit.test.db.key");
        }
        if (cachedDbKey == null) {
            FileInputStream fis = null;
            try {
                Context context = WFDUtils.getInstance().getAppContext();
                File keyStoreFile = new File(context.getFilesDir(), KEYSTORE_FILE_NAME);
                String uuid = InstallationId.getInstallationId(context);
                char[] keyStorePassword = uuid.toCharArray();
                // Only existence is checked: an existing file that cannot be read is not
                // recreated, so the load below fails and the key stays null.
                if (!keyStoreFile.exists()) {
                    createKeyStore(keyStoreFile, keyStorePassword);
                }
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                fis = new FileInputStream(keyStoreFile);
                KeyStore.ProtectionParameter protParam
                        = new KeyStore.PasswordProtection(keyStorePassword);
                ks.load(fis, keyStorePassword);
                KeyStore.SecretKeyEntry keyEntry =
                        (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, protParam);
                SecretKey secretKey = keyEntry.getSecretKey();
                cachedDbKey = encodeKeyToBase64(secretKey);
            } catch (Throwable t) {
                t.printStackTrace();
                logError("Error loading keystore.", t);
            } finally {
                closeQuietly(fis);
            }
        }
        return cachedDbKey;
    }

    /**
     * Resolves createV<level>Schema(SQLiteDatabase) on the runtime subclass, and getMethod only
     * finds public methods; level 3 calls createV3Schema(db). A missing method, or any exception
     * thrown inside it, is logged and rethrown as IllegalArgumentException, which stops the create
     * or upgrade loop.
     */
    private void applySchemaLevel(SQLiteDatabase db, int level) {
        String methodName = "createV" + level + "Schema";
        try {
            Method method = this.getClass().getMethod(methodName, SQLiteDatabase.class);
            method.invoke(this, db);
        } catch (Exception e) {
            LogFacade.errorWithException("Database upgraded failed.  Could not invoke method: " +
                    methodName, e);
            throw new IllegalArgumentException("Schema level not supported.");
        }
    }

    /**
     * Static, so it cannot use the instance logPrefix and hard-codes the base prefix instead.
     */
    protected static void logError(String msg, Throwable t) {
        LogFacade.errorWithException("BaseHelper::" + msg, t);
    }

    protected abstract String getDbLabel();

    protected abstract int getSchemaLevel();

    /**
     * Applies levels 1 through getSchemaLevel() in ascending order; a level of 0 or less applies
     * nothing.
     */
    protected void createSchemas(SQLiteDatabase db) {
        for (int i = 1; i <= getSchemaLevel(); i++) {
            this.applySchemaLevel(db, i);
        }
    }

    protected ContentValues createValues() {
        return new ContentValues();
    }

    public void setDbProvider(DatabaseProvider dbProvider) {
        this.dbProvider = dbProvider;
    }

    /**
     * Returns defaultValue when no row matches or the read fails. defaultValue is unboxed on those
     * paths, so passing null there throws NullPointerException.
     */
    protected int queryInt(String tableName, String whereColumn, String whereVal, String col,
            Integer defaultValue) {
        Integer value = (Integer) queryValue(tableName, whereColumn, whereVal, col, Integer.class, defaultValue);
        // queryValue gives null when the read fails.
        return value == null ? defaultValue : value;
    }

    /**
     * Reads col from the first row where whereColumn equals whereVal. Only whereVal is a bound
     * argument; the table and column names are placed in the SQL text as given. No matching row
     * returns defaultValue, a clazz other than String or Integer returns null, and any failure is
     * logged and returns null.
     */
    protected Object queryValue(String tableName, String whereColumn, String whereVal, String col,
            Class<?> clazz, Object defaultValue) {

        Object value = defaultValue;
        final SQLiteDatabase writableDB = this.dbProvider.getDatabase();
        Cursor cursor = null;
        try {
            String sql = "select * from " + tableName + " where " + whereColumn + "=?";
            final String[] args = new String[]{whereVal};

            cursor = writableDB.rawQuery(sql, args);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int colIndex = cursor.getColumnIndex(col);
                if (clazz.equals(String.class)) {
                    value = cursor.getString(colIndex);
                } else if (clazz.equals(Integer.class)) {
                    value = cursor.getInt(colIndex);
                } else {
                    value = null;
                }
            }
        } catch (Exception t) {
            t.printStackTrace();
            this.logDbError("Failed to read dbitem (" + tableName + ") from database.", t);
            value = null;
        } finally {
            // Runs on both success and failure: the cursor is closed, then the provider is handed
            // the same database, and its result is not used.
            if (cursor != null) {
                cursor.close();
            }
            this.dbProvider.isValidDatabase(writableDB);
        }

        return value;
    }

    protected void logVerbose(String s) {
        LogFacade.verbose(logPrefix + s);
    }

    protected void logDbError(String message, Throwable t) {
        LogFacade.errorWithException(logPrefix + message, t);
    }

    /**
     * Writes at warn level.
     */
    protected void logDebug(String msg) {
        LogFacade.warn(logPrefix + msg);
    }

    /**
     * The database is cached in dbProvider only while the schemas are created, and the finally
     * block clears it even if a level throws.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            this.dbProvider.setCachedDatabase(db);
            this.logDebug("Will create " + this.getDbLabel() + " database of schema level " +
                    this.getSchemaLevel() + ".");

            this.createSchemas(db);
        } finally {
            this.dbProvider.clearCachedDatabase();
        }
    }

    /**
     * Applies every level after oldVersion up to newVersion; for example, 2 to 4 runs
     * createV3Schema and then createV4Schema. When newVersion is not above oldVersion, nothing
     * runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.logDebug("Will upgrade " + this.getDbLabel() + " database from V" + oldVersion + " to " +
                "V" + newVersion + ".");
        try {
            this.dbProvider.setCachedDatabase(db);
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                this.applySchemaLevel(db, i);
            }
        } finally {
            this.dbProvider.clearCachedDatabase();
        }
    }

    protected void putInt(ContentValues cv, String colName, Integer value) {
        cv.put(colName, value);
    }

    protected void putLong(ContentValues cv, String colName, Long value) {
        cv.put(colName, value);
    }

    protected void putString(ContentValues cv, String colName, String value) {
        cv.put(colName, value);
    }

    public static class CipherMigrationHook implements SQLiteDatabaseHook {
        private Context context;

        public CipherMigrationHook(Context context) {
            this.context = context;
        }

        public boolean wasMigrated(Context context, SQLiteDatabase db) {
            SharedPreferences prefs = context.getSharedPreferences(MIGRATE_PREF_NAME,
                    Context.MODE_PRIVATE);
            return prefs.getBoolean(db.getPath(), false);
        }

        public void markMigrated(Context context, SQLiteDatabase db, boolean migrated) {
            SharedPreferences prefs = context.getSharedPreferences(MIGRATE_PREF_NAME,
                    Context.MODE_PRIVATE);
            prefs.edit().putBoolean(db.getPath(), migrated).commit();
        }

        @Override
        public void preKey(SQLiteDatabase db) {

        }

        /**
         * If rawExecSQL throws, markMigrated is skipped, so the next open of that path tries the
         * migration again.
         */
        @Override
        public void postKey(SQLiteDatabase db) {
            if (!wasMigrated(context, db)) {
                db.rawExecSQL("PRAGMA cipher_migrate;");
                markMigrated(context, db, true);
            }
        }
    }
}
