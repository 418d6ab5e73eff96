/*
 * Keeps server records with login timing and a session marker, key-value properties, push-token
 * resource ids, per-realm OAuth credentials and notification event settings in one SQLCipher
 * database, used through the shared getInstance object. The seven createVnSchema steps must run in
 * ascending order, since each alters or references tables made by earlier ones. Public
 * add-or-update methods look up a row id and then call a protected insert or update while holding
 * the instance monitor. Most methods catch and log failures rather than throw, hand the database
 * to dbProvider.isValidDatabase in finally, and readers fall back to null, -1, empty text or an
 * empty list.
 */
package com.pelviza.dimensions.enterprise.data;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

// Singleton class to access the SQLite DB
public class ServerDatabase extends BaseDatabaseHelper {

    /**
     * The application context comes from the WFDUtils singleton, so that must be ready before the
     * first getInstance call; logPrefix, a base-class field, is set to this helper's own value
     * once super returns.
     */
    protected ServerDatabase() {
        super(WFDUtils.getInstance().getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
        logPrefix = "ServerHelper::";
    }

    /**
     * Getting singleton instance
     */
    public static synchronized ServerDatabase getInstance() {
        // Lazy creation under the class monitor: two threads making the first call at once still
        // get one object, because the second enters only after instance is set. A non-null
        // instance installed through setInstanceForTest is returned instead of building one.
        if (instance == null) {
            instance = new ServerDatabase();
        }
        return instance;
    }

    public static synchronized void setInstanceForTest(ServerDatabase dhInstance) {
        // Replacing the shared instance is allowed only when WFDUtils.isUnitTest() reports true;
        // otherwise the call throws a RuntimeException and instance is left unchanged. Passing
        // null resets the singleton, so the next getInstance builds a fresh ServerDatabase.
        if (!WFDUtils.isUnitTest()) {
            throw new RuntimeException("Dude!  This method is for unit tests only.");
        } else {
            instance = dhInstance;
        }
    }

    /**
     * Schema creation and update code
     */
    public void createV1Schema(SQLiteDatabase db) {

        // Builds the two base tables that later steps alter or reference. In SERVERS the two
        // timing columns default to 0 and the reboot flag to FLAG_FALSE, while URL, display name,
        // last login time, session flag and offline path have no default and stay NULL until
        // written.
        logDebug("Creating version 1 server db schema...");


        logDebug("Creating servers table.");
        // URL carries no UNIQUE constraint, so one row per URL is kept only by addOrUpdateServer
        // checking before it inserts. With AUTOINCREMENT, SQLite does not hand out the _id of a
        // deleted server row again.
        db.execSQL("CREATE TABLE " + TABLE_SERVERS + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + COLUMN_SERVER_URL + " TEXT,"
                   + COLUMN_SERVER_DISPLAY_NAME + " TEXT,"
                   + COLUMN_LAST_LOGIN_TIME + " INTEGER,"
                   + COLUMN_SESSION_FLAG + " INTEGER,"
                   + COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH + " TEXT,"
                   + COLUMN_SERVER_TIME_AT_LOGIN + " INTEGER DEFAULT 0,"
                   + COLUMN_DEVICE_UPTIME_AT_LOGIN + " INTEGER DEFAULT 0,"
                   + COLUMN_REBOOT_SINCE_LAST_LOGIN + " INTEGER DEFAULT " + FLAG_FALSE + ");");

        logDebug("Creating global properties table.");
        // GLOBAL_PROPERTIES starts with AUTOINCREMENT here and is rebuilt without it by
        // createV2Schema; KEY is not unique, so one row per key rests on
        // addOrUpdateGlobalProperty.
        db.execSQL("CREATE TABLE " + TABLE_GLOBAL_PROPERTIES + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + COLUMN_GLOBAL_KEY + " TEXT,"
                   + COLUMN_GLOBAL_VALUE + " TEXT);");

    }

    public void createV2Schema(SQLiteDatabase db) {

        // Runs on a database already at version 1: it adds two tables, adds FULL_SESSION_URL to
        // SERVERS and rebuilds GLOBAL_PROPERTIES. Only the rebuild sits inside an explicit
        // transaction; the two CREATE TABLE statements and the ALTER run before it.
        logDebug("Creating version 2 server db schema...");

        logDebug("Creating device properties table.");
        db.execSQL("CREATE TABLE " + TABLE_DEVICE_PROPERTIES + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + COLUMN_DEVICE_KEY + " TEXT,"
                   + COLUMN_DEVICE_VALUE + " TEXT);");

        logDebug("Creating device push token resource ID table.");
        // Each row links a resource id to a SERVERS row through SERVER_ID; nothing makes SERVER_ID
        // unique, so one row per server relies on addOrUpdateDevicePushTokenResourceId.
        db.execSQL("CREATE TABLE " + TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + COLUMN_SERVER_ID + " INTEGER, "
                   + COLUMN_RESOURCE_ID + " TEXT,"
                   + "FOREIGN KEY(" + COLUMN_SERVER_ID + ") REFERENCES " + TABLE_SERVERS + "(" + COLUMN_ID + ") );");

        logDebug("Adding full WFD server url column to servers table, default existing rows to empty strings.");
        // DEFAULT '' fills existing rows with an empty string rather than NULL, so servers saved
        // before this version read back an empty full URL.
        db.execSQL("ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN " + COLUMN_FULL_SESSION_URL + " TEXT DEFAULT '';");
        logDebug("Removing autoincrement from global properties table");
        // ALTER TABLE cannot remove AUTOINCREMENT in SQLite, so the table is renamed, recreated,
        // refilled and the old copy dropped. The four steps share one transaction: if any throws,
        // setTransactionSuccessful is skipped and endTransaction ends it without committing them.
        // The exception is only logged, so createV2Schema still returns normally.
        db.beginTransaction();
        try {
            logVerbose("Rename global_properties to tmp_global_properties");
            db.execSQL("ALTER TABLE " + TABLE_GLOBAL_PROPERTIES + " RENAME TO tmp_" + TABLE_GLOBAL_PROPERTIES + ";");
            logVerbose("Recreate global_properties without autoincrement");
            db.execSQL("CREATE TABLE " + TABLE_GLOBAL_PROPERTIES + " ("
                       + COLUMN_ID + " INTEGER PRIMARY KEY, "
                       + COLUMN_GLOBAL_KEY + " TEXT,"
                       + COLUMN_GLOBAL_VALUE + " TEXT);");
            logVerbose("Copy existing values over from old table to new one");
            // Only KEY and VALUE are copied, so every property gets a fresh _id in the new, empty
            // table; two old rows with ids 4 and 9 come out with ids 1 and 2. Lookups in this
            // class go by KEY.
            db.execSQL("INSERT INTO " + TABLE_GLOBAL_PROPERTIES + "("
                       + COLUMN_GLOBAL_KEY + ", " + COLUMN_GLOBAL_VALUE + ") "
                       + "SELECT " + COLUMN_GLOBAL_KEY + ", " + COLUMN_GLOBAL_VALUE + " "
                       + "FROM tmp_" + TABLE_GLOBAL_PROPERTIES + ";");
            logVerbose("Delete the old table");
            db.execSQL("DROP TABLE tmp_" + TABLE_GLOBAL_PROPERTIES + ";");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logDbError("Exception during database transaction on global properties table", e);
        } finally {
            db.endTransaction();
        }

    }

    public void createV3Schema(SQLiteDatabase db) {

        // Creates the per-realm credential table, each row pointing at its server through
        // SERVER_ID. REALM has no unique constraint, so addOrUpdateRealmAndOAuth keeps one row per
        // realm by looking it up before inserting.
        logDebug("Creating version 3 server db schema...");

        logDebug("Creating realm and oauth table.");
        db.execSQL("CREATE TABLE " + TABLE_REALM_AND_OAUTH + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + COLUMN_SERVER_ID + " INTEGER, "
                   + COLUMN_REALM + " TEXT,"
                   + COLUMN_CLIENT_ID + " TEXT,"
                   + COLUMN_CLIENT_SECRET + " TEXT,"
                   + COLUMN_APP_KEY + " TEXT,"
                   + "FOREIGN KEY(" + COLUMN_SERVER_ID + ") REFERENCES " + TABLE_SERVERS + "(" + COLUMN_ID + ") );");
    }

    public void createV4Schema(SQLiteDatabase db) {

        // Event configurations and their actions are tied by MOBILEGROUP text rather than by _id,
        // so replacing an event's actions is a delete and re-insert keyed on the group name, as
        // insertNotificationEvent and updateNotificationEvent do.
        logDebug("Creating version 4 server db schema...");

        logDebug("Creating notification event config table.");
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION_EVENT_CONFIG + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + COLUMN_MOBILEGROUP + " TEXT, "
                   + COLUMN_ROLE + " TEXT,"
                   + COLUMN_EVENT + " TEXT,"
                   + COLUMN_CATEGORY_NAME + " TEXT,"
                   + COLUMN_CATEGORY_DISPLAY_NAME + " TEXT);");

        logDebug("Creating notification event action config table.");
        // The foreign key names MOBILEGROUP of the config table, which is why
        // deleteNotificationEvent removes a group's actions before the config row they refer to.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION_EVENT_ACTION_CONFIG + " ("
                   + COLUMN_ID + " INTEGER PRIMARY KEY, "
                   + COLUMN_MOBILEGROUP + " TEXT, "
                   + COLUMN_NAME + " TEXT,"
                   + COLUMN_DISPLAY_NAME + " TEXT,"
                   + COLUMN_ACTION_URL + " TEXT,"
                   + "FOREIGN KEY(" + COLUMN_MOBILEGROUP + ") REFERENCES " + TABLE_NOTIFICATION_EVENT_CONFIG + "(" + COLUMN_MOBILEGROUP + ") );");

    }

    public void createV5Schema(SQLiteDatabase db) {

        // Rows that existed before this step get a timestamp of 0, and getLastUsedRealm skips rows
        // with 0, so such a realm is not reported as last used until addOrUpdateRealmAndOAuth
        // writes it again with a positive timestamp.
        logDebug("Creating version 5 server db schema...");

        logDebug("Adding last updated timestamp column to realm and oauth table. Defaults to 0.");
        db.execSQL("ALTER TABLE " + TABLE_REALM_AND_OAUTH +
                   " ADD COLUMN " + COLUMN_LAST_UPDATED_TIMESTAMP +
                   " INTEGER DEFAULT 0;");
    }

    public void createV6Schema(SQLiteDatabase db) {

        // Existing servers start with the header disallowed; setSecureAppHeaderAllowed changes it
        // per server id, and the readers treat only ALLOWED_TRUE (1) as allowed.
        logDebug("Creating version 6 server db schema...");

        logDebug("Adding secure app header allowed column to server table. Defaults to " + ALLOWED_FALSE + " (false).");
        db.execSQL("ALTER TABLE " + TABLE_SERVERS +
                   " ADD COLUMN " + COLUMN_SECURE_APP_HEADER_ALLOWED +
                   " INTEGER DEFAULT " + ALLOWED_FALSE + ";");
    }


    public void createV7Schema(SQLiteDatabase db) {

        // The empty-string default follows the V2 FULL_SESSION_URL pattern: actions stored before
        // this step read back '' for the navigation URL rather than NULL.
        logDebug("Creating version 7 server db schema...");

        logDebug("Adding wfd navigation url column to notification event action config table, default existing rows to empty strings.");
        db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION_EVENT_ACTION_CONFIG + " ADD COLUMN " + COLUMN_WFD_NAVIGATION_URL + " TEXT DEFAULT '';");
    }

    // Get server with URL
    public synchronized SessionInfo getServerByUrl(final String url) {

        // Returns null when no row has this URL or the query fails, so callers must check for
        // null. The cursor is closed in finally on every path.
        SQLiteDatabase db = null;
        SessionInfo sl = null;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            // The projection order fixes the column indexes read below, from _id at 0 to the
            // secure header flag at 9. Adding or reordering a column here means shifting every
            // getX index that follows.
            servers = db.query(
                TABLE_SERVERS,
                new String[] { COLUMN_ID, COLUMN_SERVER_DISPLAY_NAME, COLUMN_LAST_LOGIN_TIME,
                               COLUMN_SERVER_TIME_AT_LOGIN, COLUMN_DEVICE_UPTIME_AT_LOGIN, COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                               COLUMN_REBOOT_SINCE_LAST_LOGIN, COLUMN_SESSION_FLAG, COLUMN_FULL_SESSION_URL,
                               COLUMN_SECURE_APP_HEADER_ALLOWED },
                COLUMN_SERVER_URL + " = ?", new String[] { url }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find server of url:  " + url + " in DB.");
            } else {

                // A new cursor sits before its first row, so moveToFirst is needed before reading;
                // if two rows share the URL, only the first returned is used.
                servers.moveToFirst();

                final int id = servers.getInt(0);
                final String displayName = servers.getString(1);
                final long lastLoginTime = servers.getLong(2);
                final long serverTimeAtLogin = servers.getLong(3);
                final long deviceUptimeAtLogin = servers.getLong(4);
                final String offlinePath = servers.getString(5);
                // A flag is true only when the stored value equals FLAG_TRUE (1); 0, or any other
                // number such as 2, reads as false.
                final boolean rebootSinceLastLogin = servers.getInt(6) == FLAG_TRUE;
                final boolean sessionFlag = servers.getInt(7) == FLAG_TRUE;
                final String sessionUrl = servers.getString(8);
                final boolean secureAppHeaderAllowed = servers.getInt(9) == ALLOWED_TRUE;

                sl = new SessionInfo();
                sl.setSessionId(id);
                sl.setDisplayName(displayName);
                // The URL comes from the argument rather than the cursor, since the WHERE clause
                // matched it exactly.
                sl.setServerUrl(url);
                sl.setLastLogin(lastLoginTime);
                sl.setServerTimeMS(serverTimeAtLogin);
                sl.setDeviceUptimeMS(deviceUptimeAtLogin);
                sl.setOfflineBundlePath(offlinePath);
                sl.setRebootSinceLastLogin(rebootSinceLastLogin);
                sl.setSessionActive(sessionFlag);
                sl.setFullSessionUrl(sessionUrl);
                sl.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
            }

        } catch (Throwable t) {
            // Any Throwable, Errors included, is printed and logged rather than rethrown; sl stays
            // null unless the failure came after it was created.
            t.printStackTrace();
            logDbError("Failure in getServer, url=" + url, t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return sl;
    }

    // Get ID by server URL
    protected int getServerRowId(String url) {

        // Looks up _id by URL through the base helper queryInt, passing ROW_NOT_FOUND (-1) as its
        // default; addOrUpdateServer and getLastUsedRealm use this result.
        return queryInt(TABLE_SERVERS, COLUMN_SERVER_URL, url, COLUMN_ID, ROW_NOT_FOUND);
    }

    // Get ID by server URL as a String
    protected String getServerRowIdAsString(String url) {

        // Same lookup rendered as text: id 12 gives "12", and the ROW_NOT_FOUND default gives "-1"
        // rather than an empty string.
        final int ret = queryInt(TABLE_SERVERS, COLUMN_SERVER_URL, url, COLUMN_ID, ROW_NOT_FOUND);
        return Integer.toString(ret);
    }

    /**
     * Insert a given server
     */
    protected void insertServer(final SessionInfo session) {

        SQLiteDatabase db = null;

        try {
            // Writes only URL and display name; the other SERVERS columns take their schema
            // defaults (0 for both timing columns, FLAG_FALSE for reboot, '' for the full URL,
            // ALLOWED_FALSE for the header) or stay NULL (last login, session flag, offline path).
            // The row id from db.insert is not stored back on the session.
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            putString(contentValues, COLUMN_SERVER_URL, session.getServerUrl());
            putString(contentValues, COLUMN_SERVER_DISPLAY_NAME, session.getDisplayName());
            logDebug("Inserting server: " + session.getDisplayName() + ", url=" + session.getServerUrl());
            db.insert(TABLE_SERVERS, null, contentValues);
        } catch (Throwable t) {
            logDbError("Error inserting server:" + session.getServerUrl(), t);
        } finally {
            this.dbProvider.isValidDatabase(db);

        }

    }

    /**
     * Update a given server
     */
    protected void updateServer(final SessionInfo session) {

        SQLiteDatabase db = null;

        try {

            // Matches the row by session.getSessionId(), so the id must already be set, as
            // addOrUpdateServer does before calling. Only URL and display name are rewritten;
            // timing, session, path and header columns keep their values.
            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            putString(contentValues, COLUMN_SERVER_URL, session.getServerUrl());
            putString(contentValues, COLUMN_SERVER_DISPLAY_NAME, session.getDisplayName());

            db.update(TABLE_SERVERS, contentValues, COLUMN_ID + " = ?", new String[] { String.valueOf(session.getSessionId()) });
            logDebug("Updating server: " + session.getDisplayName() + ", url=" + session.getServerUrl());

        } catch (Throwable t) {
            logDbError("Error updating server:" + session.getServerUrl(), t);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a given server
     */
    public synchronized void addOrUpdateServer(SessionInfo session) {

        // Upsert by URL: a ROW_NOT_FOUND lookup leads to an insert, otherwise the existing row is
        // updated by id. The lookup and the write run while this method holds the instance
        // monitor, so no other synchronized method of this object runs between them.
        final String url = session.getServerUrl();
        final String displayName = session.getDisplayName();

        try {

            int id = getServerRowId(url);

            if (id == ROW_NOT_FOUND) {
                insertServer(session);
            } else {
                // Setting the ID of the passed in server, so when we do the update it works correctly
                session.setSessionId(id);
                updateServer(session);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure in addOrUpdateServer, url=" + url + ", name=" + displayName, t);
        }
    }

    /**
     * Delete a given server
     */
    public void deleteServer(SessionInfo server) {

        // Deletes by session id, not by URL, so the SessionInfo passed in must carry the row id,
        // such as one read by getServerByUrl or getAllServers. getDatabase runs before the try, so
        // a failure there reaches the caller instead of being logged.
        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete server of URL: " + server.getServerUrl());
            // rc is the number of rows removed; 0 means no row had that id.
            final int rc = db.delete(TABLE_SERVERS, COLUMN_ID + "=?", new String[] { Integer.toString(server.getSessionId()) });
            LogFacade.verbose("Server rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting server " + server.getServerUrl(), e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get all servers
     */
    public synchronized List<SessionInfo> getAllServers() {

        SQLiteDatabase db = null;
        // Returns a non-null list, empty when the table is empty or the query fails before any row
        // is read. If a read fails midway, the rows read so far are returned unsorted, because the
        // sort comes after the loop.
        List<SessionInfo> serverList = new ArrayList<>();
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();

            // This projection adds URL at index 1, so every later index is one higher than in
            // getServerByUrl; the secure header flag is index 10 here and 9 there.
            servers =
                db.query(TABLE_SERVERS,
                         new String[] { COLUMN_ID, COLUMN_SERVER_URL, COLUMN_SERVER_DISPLAY_NAME, COLUMN_LAST_LOGIN_TIME,
                                        COLUMN_SERVER_TIME_AT_LOGIN, COLUMN_DEVICE_UPTIME_AT_LOGIN, COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                                        COLUMN_REBOOT_SINCE_LAST_LOGIN, COLUMN_SESSION_FLAG, COLUMN_FULL_SESSION_URL,
                                        COLUMN_SECURE_APP_HEADER_ALLOWED }, null, null, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find any server entries in DB.");
            } else {

                servers.moveToFirst();

                // The do-while reads the current row first and then advances, ending when
                // moveToNext returns false after the last row; the count check above keeps it from
                // reading an empty cursor.
                do {
                    final int id = servers.getInt(0);
                    final String url = servers.getString(1);
                    final String displayName = servers.getString(2);
                    final long lastLoginTime = servers.getLong(3);
                    final long serverTimeAtLogin = servers.getLong(4);
                    final long deviceUptimeAtLogin = servers.getLong(5);
                    final String offlinePath = servers.getString(6);
                    final boolean rebootSinceLastLogin = servers.getInt(7) == FLAG_TRUE;
                    final boolean sessionFlag = servers.getInt(8) == FLAG_TRUE;
                    final String sessionUrl = servers.getString(9);
                    final boolean secureAppHeaderAllowed = servers.getInt(10) == ALLOWED_TRUE;

                    SessionInfo sl = new SessionInfo();
                    sl.setSessionId(id);
                    sl.setDisplayName(displayName);
                    sl.setServerUrl(url);
                    sl.setLastLogin(lastLoginTime);
                    sl.setServerTimeMS(serverTimeAtLogin);
                    sl.setDeviceUptimeMS(deviceUptimeAtLogin);
                    sl.setOfflineBundlePath(offlinePath);
                    sl.setRebootSinceLastLogin(rebootSinceLastLogin);
                    sl.setSessionActive(sessionFlag);
                    sl.setFullSessionUrl(sessionUrl);
                    sl.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
                    serverList.add(sl);

                } while (servers.moveToNext());

                // Sorts most recent login first; Collections.sort is stable, so servers with equal
                // last login keep the query's order. Last logins 500, 900 and 100 come out as 900,
                // 500, 100.
                Collections.sort(serverList, new ServerComparator());
            }

        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Error getting all server entries", t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return serverList;
    }

    // Sorts servers by last login, most recent first
    static class ServerComparator implements Comparator<SessionInfo> {
        @Override
        public int compare(SessionInfo server1, SessionInfo server2) {
            // A positive result places server1 after server2, so the later login comes first:
            // comparing (500, 900) returns 1. Using < and > instead of subtracting avoids casting
            // a long difference to int, which could overflow and flip the sign.
            if (server2.getLastLogin() > (server1.getLastLogin())) {
                return 1;
            }
            if (server2.getLastLogin() < (server1.getLastLogin())) {
                return -1;
            }
            return 0;
        }
    }

    // Get server time at login as a long
    public synchronized long getServerTimeAtLogin(final String serverUrl) {

        // -1 marks both a missing URL and a query failure, while a found row never given a value
        // returns 0, the column's schema default, so the two cases can be told apart.
        long serverTime = -1L;
        SQLiteDatabase db = null;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            servers = db.query(TABLE_SERVERS, new String[] { COLUMN_SERVER_TIME_AT_LOGIN }, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find the server in DB.");
            } else {
                servers.moveToFirst();
                serverTime = servers.getLong(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure reading session.", t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return serverTime;
    }

    // Update last login time as a long
    public synchronized void updateLastLoginTime(String serverUrl, final long loginTime) {

        SQLiteDatabase db = null;

        try {

            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // Matches by URL; if no SERVERS row has it, zero rows change and nothing signals that.
            // This value is what getAllServers sorts on.
            putLong(contentValues, COLUMN_LAST_LOGIN_TIME, loginTime);

            logDebug("Updating server time at login: url=" + serverUrl + ", loginTime= " + loginTime);
            db.update(TABLE_SERVERS, contentValues, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl });

        } catch (Throwable e) {
            logDbError("Error updating server time at login: url=" + serverUrl + ", loginTime= " + loginTime, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Get device uptime at login as a long
    public synchronized long getDeviceUptimeAtLogin(final String serverUrl) {

        // Same fallbacks as getServerTimeAtLogin: -1 for no row or a failure, 0 for a row never
        // given a value.
        long deviceUptime = -1L;
        SQLiteDatabase db = null;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            servers = db.query(TABLE_SERVERS, new String[] { COLUMN_DEVICE_UPTIME_AT_LOGIN }, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find the server in DB.");
            } else {
                servers.moveToFirst();
                deviceUptime = servers.getLong(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure reading session.", t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return deviceUptime;
    }

    // Update the server time at the time of login
    public synchronized void updateServerTimesAtLogin(String serverUrl, final long serverTime, final long deviceUptime) {

        SQLiteDatabase db = null;

        try {

            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // Both values go into one UPDATE, so SERVER_TIME_AT_LOGIN and DEVICE_UPTIME_AT_LOGIN
            // change together here and stay a matched pair for the two getters above.
            putLong(contentValues, COLUMN_SERVER_TIME_AT_LOGIN, serverTime);
            putLong(contentValues, COLUMN_DEVICE_UPTIME_AT_LOGIN, deviceUptime);

            logDebug("Updating server time at login: url=" + serverUrl + ", loginTime= " + serverTime + ", device uptime= " + deviceUptime);
            db.update(TABLE_SERVERS, contentValues, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl });

        } catch (Throwable e) {
            logDbError("Error updating server time at login: url=" + serverUrl + ", loginTime= " + serverTime + ", device uptime= " + deviceUptime, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Update the reboot since last login flag
    public synchronized void updateRebootSinceLastLogin(String serverUrl, final boolean rebootSinceLastLogin) {

        SQLiteDatabase db = null;

        try {

            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // The boolean is stored as FLAG_TRUE (1) or FLAG_FALSE (0), the encoding
            // isRebootSinceLastLogin and the server readers decode.
            putInt(contentValues, COLUMN_REBOOT_SINCE_LAST_LOGIN, rebootSinceLastLogin ? FLAG_TRUE : FLAG_FALSE);

            logDebug("Updating reboot since last login flag: url=" + serverUrl + ", device rebooted= " + rebootSinceLastLogin);
            db.update(TABLE_SERVERS, contentValues, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl });

        } catch (Throwable e) {
            logDbError("Error updating reboot since last login flag: url=" + serverUrl + ", device rebooted= " + rebootSinceLastLogin, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Get flag indicating if there was a reboot since last login.
    public synchronized boolean isRebootSinceLastLogin(final String serverUrl) {

        // Defaults to false, so a missing URL or a failed query reads the same as a stored
        // FLAG_FALSE.
        boolean rebootSinceLastLogin = false;
        SQLiteDatabase db = null;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            servers = db.query(TABLE_SERVERS, new String[] { COLUMN_REBOOT_SINCE_LAST_LOGIN }, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find the server in DB.");
            } else {
                servers.moveToFirst();
                rebootSinceLastLogin = (servers.getInt(0) == FLAG_TRUE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure reading session.", t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return rebootSinceLastLogin;
    }

    // Update the offline path for a server
    public synchronized void updateOfflinePath(final String serverUrl, String offlinePath) {

        SQLiteDatabase db = null;

        try {

            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // Overwrites the path on every row with this URL; with no matching row the update
            // changes nothing.
            putString(contentValues, COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH, offlinePath);

            logDebug("Updating offline path: url=" + serverUrl + ", path= " + offlinePath);
            db.update(TABLE_SERVERS, contentValues, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl });

        } catch (Throwable e) {
            logDbError("Error updating offline path: url=" + serverUrl + ", path= " + offlinePath, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Get offline path for a server
    public synchronized String getOfflineWebBundleStoragePath(final String serverUrl) {

        // Starts as an empty string, which is what comes back when the URL has no row or the query
        // fails.
        String offlinePath = "";

        SQLiteDatabase db = null;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            servers = db.query(TABLE_SERVERS, new String[] { COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH }, COLUMN_SERVER_URL + " = ?", new String[] { serverUrl }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find the server in DB.");
            } else {
                servers.moveToFirst();
                offlinePath = servers.getString(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure reading session.", t);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return offlinePath;
    }

    // Get the row ID of a global property
    protected int getGlobalPropertyRowId(String key) {

        // Row id by KEY with ROW_NOT_FOUND as the default; addOrUpdateGlobalProperty uses the
        // result only to choose between insert and update.
        return queryInt(TABLE_GLOBAL_PROPERTIES, COLUMN_GLOBAL_KEY, key, COLUMN_ID, ROW_NOT_FOUND);
    }

    /**
     * Insert a global property
     */
    protected synchronized void insertGlobalProperty(String key, String value) {

        SQLiteDatabase db = null;

        try {
            // Adds a row without checking for the key, so the precondition is that none exists
            // yet; addOrUpdateGlobalProperty makes that check first.
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            putString(contentValues, COLUMN_GLOBAL_KEY, key);
            putString(contentValues, COLUMN_GLOBAL_VALUE, value);
            logDebug("Inserting global property: key=" + key + ", value=" + value);
            db.insert(TABLE_GLOBAL_PROPERTIES, null, contentValues);
        } catch (Exception e) {
            logDbError("Error inserting global property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Update a global property
     */
    protected synchronized void updateGlobalProperty(String key, String value) {

        SQLiteDatabase db = null;

        try {
            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            // Only VALUE is written, and every row whose KEY matches is changed; the row id found
            // by the caller does not enter the WHERE clause.
            putString(contentValues, COLUMN_GLOBAL_VALUE, value);

            db.update(TABLE_GLOBAL_PROPERTIES, contentValues, COLUMN_GLOBAL_KEY + " = ?", new String[] { key });
            logDebug("Updating global property: key=" + key + ", value=" + value);

        } catch (Exception e) {
            logDbError("Error updating global property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a global property
     */
    public synchronized void addOrUpdateGlobalProperty(String key, String value) {

        try {

            // Upsert by key, run under the instance monitor so the lookup and the following insert
            // or update are not split by another synchronized call on this object.
            int id = getGlobalPropertyRowId(key);

            if (id == ROW_NOT_FOUND) {
                insertGlobalProperty(key, value);
            } else {
                updateGlobalProperty(key, value);
            }

        } catch (Exception e) {
            logDbError("Failure in addOrGlobalProperty, key=" + key + ", value=" + value, e);
        }
    }

    /**
     * Delete a given global property
     */
    public synchronized void deleteGlobalProperty(String key) {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete global property: key=" + key);
            // Removes every row with this key; rc is 0 when the key was never stored. Afterwards
            // getGlobalProperty returns null for it.
            final int rc = db.delete(TABLE_GLOBAL_PROPERTIES, COLUMN_GLOBAL_KEY + "=?", new String[] { key });
            LogFacade.verbose("Global property rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting global property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get a global property
     */
    public synchronized String getGlobalProperty(String key) {

        // Null, not an empty string, signals a missing key or a failed read, so callers must check
        // the result for null.
        String value = null;
        SQLiteDatabase db = null;
        Cursor gps = null;

        try {
            db = this.dbProvider.getDatabase();
            gps = db.query(TABLE_GLOBAL_PROPERTIES, new String[] { COLUMN_GLOBAL_VALUE }, COLUMN_GLOBAL_KEY + " = ?", new String[] { key }, null, null, null);

            if (gps.getCount() == 0) {
                logDebug("Did not find the global property in DB: key=" + key);
            } else {
                gps.moveToFirst();
                value = gps.getString(0);
            }
        } catch (Exception e) {
            logDbError("Failure reading global property table.", e);
        } finally {
            if (gps != null) {
                gps.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return value;
    }

    /**
     * Get the row ID of the device push token resource ID for the given server ID
     */
    protected int getDevicePushTokenRowId(int serverID) {

        // The integer server id is passed as text; SQLite applies the INTEGER affinity of
        // SERVER_ID when comparing, so "5" matches a stored 5.
        return queryInt(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID, COLUMN_SERVER_ID, Integer.toString(serverID), COLUMN_ID, ROW_NOT_FOUND);
    }

    /**
     * Insert a given device push token resource ID
     *
     * @param serverID unique identifier by which to find the resourceID
     * @param resourceID push token info for the server
     */
    protected synchronized void insertDevicePushTokenResourceId(int serverID, String resourceID) {

        SQLiteDatabase db = null;

        try {
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            // Stores SERVER_ID as an integer to match its column; the precondition is that no row
            // exists yet for this server, which addOrUpdateDevicePushTokenResourceId checks.
            putInt(contentValues, COLUMN_SERVER_ID, serverID);
            putString(contentValues, COLUMN_RESOURCE_ID, resourceID);
            logDebug("Inserting device push token resource ID: server ID=" + serverID + ", resource ID=" + resourceID);
            db.insert(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID, null, contentValues);
        } catch (Exception e) {
            logDbError("Error inserting device push token resource ID: server ID=" + serverID, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Update a device push token resource ID for the given server ID
     *
     * @param serverID unique identifier by which to find the resourceID
     * @param resourceID push token info for the server
     */
    protected synchronized void updateDevicePushTokenResourceId(int serverID, String resourceID) {

        SQLiteDatabase db = null;

        try {
            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            putString(contentValues, COLUMN_RESOURCE_ID, resourceID);

            // The row is found by SERVER_ID rather than by the row id the caller looked up, so
            // every row for this server gets the new resource id.
            db.update(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID, contentValues, COLUMN_SERVER_ID + " = ?", new String[] { Integer.toString(serverID) });
            logDebug("Updating device push token resource ID: server ID=" + serverID + ", resource ID=" + resourceID);

        } catch (Exception e) {
            logDbError("Error updating device push token resource ID: server ID=" + serverID, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a device push token resource ID for the given server ID
     *
     * @param serverID unique identifier by which to find the resourceID
     * @param resourceID push token info for the server
     */
    public synchronized void addOrUpdateDevicePushTokenResourceId(int serverID, String resourceID) {

        try {
            // One resource id per server: the first call for a server inserts, later calls replace
            // the stored value.
            int id = getDevicePushTokenRowId(serverID);

            if (id == ROW_NOT_FOUND) {
                insertDevicePushTokenResourceId(serverID, resourceID);
            } else {
                updateDevicePushTokenResourceId(serverID, resourceID);
            }

        } catch (Exception e) {
            logDbError("Failure in addOrUpdateDevicePushTokenResourceID, server ID=" + serverID + ", resource ID=" + resourceID, e);
        }
    }

    /**
     * Delete a device push token resource ID for the given server ID
     *
     * @param serverID unique identifier by which to find the resourceID
     */
    public synchronized void deleteDevicePushTokenResourceId(int serverID) {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete device push token resource ID: server ID=" + serverID);
            // Clears the mapping for one server only; rows for other servers stay as they are.
            final int rc = db.delete(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID, COLUMN_SERVER_ID + "=?", new String[] { Integer.toString(serverID) });
            LogFacade.verbose("Device push token resource ID rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting device push token resource ID: serverId=" + serverID, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get the device push token resource ID for the given server ID
     *
     * @param serverID unique identifier by which to find the resourceID
     */
    public synchronized String getDevicePushTokenResourceId(int serverID) {

        String value = null;
        SQLiteDatabase db = null;
        Cursor dpt = null;

        try {
            db = this.dbProvider.getDatabase();
            // The id is written into the WHERE clause as a quoted literal, such as SERVER_ID =
            // '5'; the column's INTEGER affinity turns '5' into 5 for the comparison, so this
            // finds the same rows as the bind-argument lookups. Returns null when no row matches
            // or the read fails.
            dpt = db.query(TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID, new String[] { COLUMN_RESOURCE_ID }, COLUMN_SERVER_ID + " = '" + serverID + "'", null, null, null, null);

            if (dpt.getCount() == 0) {
                logDebug("Did not find the device push token resource ID in DB: server ID=" + serverID);
            } else {
                dpt.moveToFirst();
                value = dpt.getString(0);
            }
        } catch (Exception e) {
            logDbError("Failure reading device push token resource ID table.", e);
        } finally {
            if (dpt != null) {
                dpt.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return value;
    }


    // Get the row ID of a device property
    protected int getDevicePropertyRowId(String key) {

        return queryInt(TABLE_DEVICE_PROPERTIES, COLUMN_DEVICE_KEY, key, COLUMN_ID, ROW_NOT_FOUND);
    }

    /**
     * Insert a device property
     */
    protected synchronized void insertDeviceProperty(String key, String value) {

        SQLiteDatabase db = null;

        try {
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            putString(contentValues, COLUMN_DEVICE_KEY, key);
            putString(contentValues, COLUMN_DEVICE_VALUE, value);
            logDebug("Inserting device property: key=" + key + ", value=" + value);
            db.insert(TABLE_DEVICE_PROPERTIES, null, contentValues);
        } catch (Exception e) {
            logDbError("Error inserting device property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Update a device property
     */
    protected synchronized void updateDeviceProperty(String key, String value) {

        SQLiteDatabase db = null;

        try {
            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            putString(contentValues, COLUMN_DEVICE_VALUE, value);

            db.update(TABLE_DEVICE_PROPERTIES, contentValues, COLUMN_DEVICE_KEY + " = ?", new String[] { key });
            logDebug("Updating device property: key=" + key + ", value=" + value);

        } catch (Exception e) {
            logDbError("Error updating device property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a device property
     */
    public synchronized void addOrUpdateDeviceProperty(String key, String value) {

        try {

            int id = getDevicePropertyRowId(key);

            if (id == ROW_NOT_FOUND) {
                insertDeviceProperty(key, value);
            } else {
                updateDeviceProperty(key, value);
            }

        } catch (Exception e) {
            logDbError("Failure in addOrUpdateDeviceProperties, key=" + key + ", value=" + value, e);
        }
    }

    /**
     * Delete a given device property
     */
    public synchronized void deleteDeviceProperty(String key) {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete device property: key=" + key);
            final int rc = db.delete(TABLE_DEVICE_PROPERTIES, COLUMN_DEVICE_KEY + "=?", new String[] { key });
            LogFacade.verbose("Device property rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting device property: key=" + key, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get a device property
     */
    public synchronized String getDeviceProperty(String key) {

        String value = null;
        SQLiteDatabase db = null;
        Cursor dps = null;

        try {
            db = this.dbProvider.getDatabase();
            dps = db.query(TABLE_DEVICE_PROPERTIES, new String[] { COLUMN_DEVICE_VALUE }, COLUMN_DEVICE_KEY + " = ?", new String[] { key }, null, null, null);

            if (dps.getCount() == 0) {
                logDebug("Did not find the device property in DB: key=" + key);
            } else {
                dps.moveToFirst();
                value = dps.getString(0);
            }
        } catch (Exception e) {
            logDbError("Failure reading device property table.", e);
        } finally {
            if (dps != null) {
                dps.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return value;
    }

    /**
     * Insert a realm and oauth record
     *
     * @param realm user's tenant
     * @param creds OAuth info for the tenant
     */
    protected synchronized void insertRealmAndOAuth(int serverID, String realm, OAuthCredentialBean creds, long lastUpdated) {

        SQLiteDatabase db = null;

        try {
            // One row holds the realm, its server id, the three credential strings and the
            // timestamp; the timestamp must be above 0 for getLastUsedRealm to consider this
            // realm.
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            putInt(contentValues, COLUMN_SERVER_ID, serverID);
            putString(contentValues, COLUMN_REALM, realm);
            putString(contentValues, COLUMN_CLIENT_ID, creds.getClientId());
            putString(contentValues, COLUMN_CLIENT_SECRET, creds.getClientSecret());
            putString(contentValues, COLUMN_APP_KEY, creds.getAppKey());
            putLong(contentValues, COLUMN_LAST_UPDATED_TIMESTAMP, lastUpdated);
            logDebug("Inserting realm and oauth: server ID=" + serverID + ", realm=" + realm);
            db.insert(TABLE_REALM_AND_OAUTH, null, contentValues);
        } catch (Exception e) {
            logDbError("Error inserting device push token resource ID: server ID=" + serverID, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get the row ID of the realm and oauth record for the given realm
     */
    protected int getRealmAndOAuthRowId(String realm) {

        // Row id for a realm, which addOrUpdateRealmAndOAuth compares with ROW_NOT_FOUND to choose
        // between insert and update.
        return queryInt(TABLE_REALM_AND_OAUTH, COLUMN_REALM, realm, COLUMN_ID, ROW_NOT_FOUND);
    }

    /**
     * Returns the server ID for the matching Realm within the Realm and OAuth table
     */
    protected int getRealmAndOAuthServerId(String realm) {

        // Reads SERVER_ID instead of _id for the realm's row; an unknown realm yields the
        // ROW_NOT_FOUND default, which getServerByRealm and getFullSessionUrlByRealm pass on as a
        // server id.
        return queryInt(TABLE_REALM_AND_OAUTH, COLUMN_REALM, realm, COLUMN_SERVER_ID, ROW_NOT_FOUND);
    }

    /**
     * Update an existing realm and oauth record
     *
     * @param rowID row ID of the entry to update
     * @param creds OAuth credentials for the tenant represented by the entry
     */
    protected synchronized void updateRealmAndOAuth(int rowID, int serverID, @NonNull OAuthCredentialBean creds, long lastUpdated) {

        SQLiteDatabase db = null;

        try {

            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            // Matched by row id, so the realm text is never rewritten; server id, credentials and
            // timestamp are all replaced, which moves the realm to another server when serverID
            // differs from the stored one.
            putInt(contentValues, COLUMN_SERVER_ID, serverID);
            putString(contentValues, COLUMN_CLIENT_ID, creds.getClientId());
            putString(contentValues, COLUMN_CLIENT_SECRET, creds.getClientSecret());
            putString(contentValues, COLUMN_APP_KEY, creds.getAppKey());
            putLong(contentValues, COLUMN_LAST_UPDATED_TIMESTAMP, lastUpdated);

            db.update(TABLE_REALM_AND_OAUTH, contentValues, COLUMN_ID + " = ?", new String[] { String.valueOf(rowID) });
            logDebug("Updating realm and oauth: row ID=" + rowID);

        } catch (Exception e) {
            logDbError("Error realm and oauth: row ID=" + rowID, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a realm and OAuth credential
     *
     * @param realm user's tenant
     * @param creds OAuth info for the tenant
     */
    public synchronized void addOrUpdateRealmAndOAuth(final int serverID,
                                                      @NonNull final String realm,
                                                      @NonNull final OAuthCredentialBean creds,
                                                      final long lastUpdated) {

        try {

            logDebug("Inserting/updating row for realm: " + realm);

            // Realm is the key: the same realm arriving with a second server id updates the
            // existing row and moves it to that server rather than adding a second row.
            int id = getRealmAndOAuthRowId(realm);

            if (id == ROW_NOT_FOUND) {
                insertRealmAndOAuth(serverID, realm, creds, lastUpdated);
            } else {
                updateRealmAndOAuth(id, serverID, creds, lastUpdated);
            }

        } catch (Exception e) {
            logDbError("Failure in addOrUpdateRealmAndOAuth, server ID=" + serverID + ", realm=" + realm, e);
        }
    }


    /**
     * Delete the realm and OAuth credentials for a given realm
     *
     * @param realm user's tenant
     */
    public synchronized void deleteRealmAndOAuth(String realm) {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete OAuth credentials: realm=" + realm);
            // Removes the credentials for one realm; other realms and the SERVERS rows are left
            // alone.
            final int rc = db.delete(TABLE_REALM_AND_OAUTH, COLUMN_REALM + "=?", new String[] { realm });
            LogFacade.verbose("Realm and OAuth credential rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting Realm and OAuth credentials: realm=" + realm, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Delete all OAuth credentials
     */
    public synchronized void deleteAllOAuthCredentials() {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete all OAuth credentials");
            // A null WHERE clause deletes every row of REALM_AND_OAUTH, and rc reports how many;
            // afterwards getLastUsedRealm returns an empty string for every server.
            final int rc = db.delete(TABLE_REALM_AND_OAUTH, null, null);
            LogFacade.verbose("Realm and OAuth credential rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting all Realm and OAuth credentials", e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Get the OAuth credentials for the given realm
     */
    @NonNull
    public synchronized OAuthCredentialBean getOAuthCredentials(@Nullable final String realm) {

        // Starts from an empty OAuthCredentialBean so the @NonNull promise holds: an unknown realm
        // or a failed read returns that empty bean rather than null.
        OAuthCredentialBean credential = new OAuthCredentialBean();
        SQLiteDatabase db = null;
        Cursor oauth = null;

        try {
            db = this.dbProvider.getDatabase();
            oauth = db.query(TABLE_REALM_AND_OAUTH, new String[] { COLUMN_CLIENT_ID, COLUMN_CLIENT_SECRET, COLUMN_APP_KEY }, COLUMN_REALM + "=?", new String[] { realm }, null, null, null);

            if (oauth.getCount() == 0) {
                logDebug("Did not find the OAuth credentials in DB: realm=" + realm);
            } else {
                oauth.moveToFirst();
                // The three strings are passed in projection order: client id, client secret, app
                // key.
                credential = new OAuthCredentialBean(oauth.getString(0), oauth.getString(1), oauth.getString(2));
            }
        } catch (Exception e) {
            logDbError("Failure reading entries in the Realm and OAuth table.", e);
        } finally {
            if (oauth != null) {
                oauth.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return credential;
    }

    /**
     * Gets the last realm used to log in for the server
     *
     * @param url for server to look up
     */
    public synchronized String getLastUsedRealm(String url) {

        String lastRealm = "";
        // The URL is resolved to a server id before the try; an unknown URL gives the
        // ROW_NOT_FOUND default, which then becomes the SERVER_ID searched for below.
        int serverID = getServerRowId(url);
        SQLiteDatabase db = null;
        Cursor oauth = null;

        try {
            db = this.dbProvider.getDatabase();
            // The newest positive timestamp wins, limited to one row. Realms A at 100, B at 250
            // and C at 0 for the same server return B; C is skipped by the > 0 filter even when it
            // is the only row, which gives "".
            oauth =
                db.query(TABLE_REALM_AND_OAUTH,
                         new String[] { COLUMN_REALM },
                         COLUMN_SERVER_ID + "=? AND " + COLUMN_LAST_UPDATED_TIMESTAMP + " > 0",
                         new String[] { Integer.toString(serverID) },
                         null,
                         null,
                         COLUMN_LAST_UPDATED_TIMESTAMP + " DESC",
                         "1");

            if (oauth.getCount() == 0) {
                logDebug("Did not find the last used realm for server url=" + url);
            } else {
                oauth.moveToFirst();
                lastRealm = oauth.getString(0);
            }
        } catch (Exception e) {
            logDbError("Failure reading entries in the Realm and OAuth table.", e);
            // A failure and a missing realm both come back as an empty string, never null.
            lastRealm = "";
        } finally {
            if (oauth != null) {
                oauth.close();
            }
            this.dbProvider.isValidDatabase(db);
        }
        return lastRealm;
    }


    /**
     * Get the row ID of the notification event config for the given mobile group
     */
    protected int getNotificationEventConfigRowId(String mobileGroup) {

        // Row id by MOBILEGROUP text; addOrUpdateNotificationEvent uses it only to choose between
        // insert and update.
        return queryInt(TABLE_NOTIFICATION_EVENT_CONFIG, COLUMN_MOBILEGROUP, mobileGroup, COLUMN_ID, ROW_NOT_FOUND);
    }

    /**
     * Insert a given notification event action mapping
     *
     * @param mobileGroup mobile group of the event the action belongs to
     * @param eventAction this notification event action
     */
    protected synchronized void insertNotificationEventAction(String mobileGroup, EventAction eventAction) {

        SQLiteDatabase db = null;

        try {
            // Adds one action row tied to its group by MOBILEGROUP text, with no duplicate check,
            // so callers clear the group's actions first, as both event writers do. Errors are
            // logged here and not rethrown, so a loop of these calls carries on past a failing
            // action.
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            putString(contentValues, COLUMN_MOBILEGROUP, mobileGroup);
            putString(contentValues, COLUMN_NAME, eventAction.getName());
            putString(contentValues, COLUMN_DISPLAY_NAME, eventAction.getDisplayName());
            putString(contentValues, COLUMN_ACTION_URL, eventAction.getUrl());
            putString(contentValues, COLUMN_WFD_NAVIGATION_URL, eventAction.getWfdNavigationUrl());
            logDebug("Inserting notification event action: mobileGroup=" + mobileGroup + ", name=" + eventAction.getName());
            db.insert(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG, null, contentValues);
        } catch (Exception e) {
            logDbError("Error inserting notification event action: mobileGroup=" + mobileGroup + ", name=" + eventAction.getName(), e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Insert a given notification event record
     *
     * @param event notification
     */
    protected synchronized void insertNotificationEvent(Event event) {

        SQLiteDatabase db = null;

        try {
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();
            // Inserts the config row, then replaces the group's actions: any leftover action rows
            // for this group are deleted before each action from event.getActions() is added. An
            // event with an empty action list ends with no actions stored.
            putString(contentValues, COLUMN_MOBILEGROUP, event.getMobileGroup());
            putString(contentValues, COLUMN_ROLE, event.getRole());
            putString(contentValues, COLUMN_EVENT, event.getEvent());
            putString(contentValues, COLUMN_CATEGORY_NAME, event.getCategoryName());
            putString(contentValues, COLUMN_CATEGORY_DISPLAY_NAME, event.getCategoryDisplayName());
            logDebug("Inserting row for event mobilegroup: " + event.getMobileGroup());
            db.insert(TABLE_NOTIFICATION_EVENT_CONFIG, null, contentValues);
            //add all the actions
            deleteNotificationEventActions(event.getMobileGroup());
            // Each action is stored under the event's own group, so all of them are found again by
            // getNotificationEventActions for that group.
            for (EventAction action : event.getActions()) {
                insertNotificationEventAction(event.getMobileGroup(), action);
            }

        } catch (Exception e) {
            logDbError("Error inserting row for event mobilegroup: " + event.getMobileGroup(), e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Delete a given notification event action config.
     *
     * @param mobileGroup for the event actions to be deleted
     */
    protected synchronized void deleteNotificationEventActions(String mobileGroup) {

        // Removes every action row for the group; rc is 0 when the group had none, which is not
        // treated as an error.
        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            logDebug("Will attempt to delete event action config for mobilegroup:" + mobileGroup);
            final int rc =
                db.delete(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG, COLUMN_MOBILEGROUP + "=?", new String[] { mobileGroup });
            LogFacade.verbose("Notification event action config rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting event actions for event mobilegroup: " + mobileGroup, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Delete a given notification event config
     *
     * @param mobileGroup to delete
     */
    public synchronized void deleteNotificationEvent(String mobileGroup) {

        SQLiteDatabase db = this.dbProvider.getDatabase();

        try {
            // Actions go first, then the config row they reference through MOBILEGROUP, removing
            // the children before their parent.
            deleteNotificationEventActions(mobileGroup);
            logDebug("Will attempt to delete notification event: mobileGroup=" + mobileGroup);
            final int rc = db.delete(TABLE_NOTIFICATION_EVENT_CONFIG, COLUMN_MOBILEGROUP + "=?", new String[] { mobileGroup });
            LogFacade.verbose("Notification event config rows deleted: " + rc);
        } catch (Exception e) {
            logDbError("Error deleting notification event config: mobileGroup=" + mobileGroup, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Update a given notification event record
     *
     * @param event, update this event to the DB
     */
    protected synchronized void updateNotificationEvent(Event event) {

        SQLiteDatabase db = null;

        try {
            db = this.dbProvider.getDatabase();

            final ContentValues contentValues = createValues();
            // MOBILEGROUP is the WHERE key and is left out of the values, so the group name itself
            // never changes; role, event and both category fields are overwritten.
            putString(contentValues, COLUMN_ROLE, event.getRole());
            putString(contentValues, COLUMN_EVENT, event.getEvent());
            putString(contentValues, COLUMN_CATEGORY_NAME, event.getCategoryName());
            putString(contentValues, COLUMN_CATEGORY_DISPLAY_NAME, event.getCategoryDisplayName());
            db.update(TABLE_NOTIFICATION_EVENT_CONFIG, contentValues, COLUMN_MOBILEGROUP + " = ?", new String[] { event.getMobileGroup() });
            logDebug("Updating row for event mobilegroup: " + event.getMobileGroup());

            //delete and re-insert actions
            deleteNotificationEventActions(event.getMobileGroup());
            // Three stored actions and an event carrying two end as exactly those two rows.
            for (EventAction action : event.getActions()) {
                insertNotificationEventAction(event.getMobileGroup(), action);
            }

        } catch (Exception e) {
            logDbError("Error updating row for event mobilegroup: " + event.getMobileGroup(), e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Add or update a notification event config record
     *
     * @param event the notification event config to store
     */
    public synchronized void addOrUpdateNotificationEvent(Event event) {
        try {
            logDebug("Inserting/updating row for event mobilegroup: " + event.getMobileGroup());
            // Either branch ends by replacing the group's actions, so after this call the stored
            // actions equal event.getActions(), apart from any whose insert failed and was logged.
            int id = getNotificationEventConfigRowId(event.getMobileGroup());
            if (id == ROW_NOT_FOUND) {
                insertNotificationEvent(event);
            } else {
                updateNotificationEvent(event);
            }

        } catch (Exception e) {
            logDbError("Failure in addOrUpdateNotificationEventConfig, event mobilegroup: " + event.getMobileGroup(), e);
        }
    }

    // Set the session flag in the database
    protected synchronized void setSessionFlag(String serverURL) {

        SQLiteDatabase db = null;

        try {

            // Called on its own, this adds the flag to rows with this URL without clearing it
            // elsewhere; updateSession pairs it with clearSession so the flag moves instead of
            // accumulating.
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            putInt(contentValues, COLUMN_SESSION_FLAG, FLAG_TRUE);

            logDebug("Inserting session: url=" + serverURL);
            // No row is inserted here. This sets the session flag on the
            // existing servers rows that have this URL. If the URL is not stored yet, zero rows
            // change and no session exists afterwards.
            db.update(TABLE_SERVERS, contentValues, COLUMN_SERVER_URL + " = ?", new String[] { serverURL });

        } catch (Throwable e) {
            logDbError("Error inserting session: url=" + serverURL, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    /**
     * Update full server url for session server entry
     */
    public synchronized void updateFullSessionUrl(String fullServerURL) {

        SQLiteDatabase db = null;

        try {
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // Targets rows flagged FLAG_TRUE rather than a URL, so it must follow updateSession;
            // with no flagged row nothing is written. The flag is matched against the text "1",
            // which SESSION_FLAG's INTEGER affinity converts for the comparison.
            putString(contentValues, COLUMN_FULL_SESSION_URL, fullServerURL);

            logDebug("Inserting full server URL for session: full url=" + fullServerURL);
            db.update(TABLE_SERVERS, contentValues, COLUMN_SESSION_FLAG + " = ?", new String[] { Integer.toString(FLAG_TRUE) });

        } catch (Throwable e) {
            logDbError("Error inserting full server URL for session", e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Update the entry of the session by turning off old session and adding the new one
    public synchronized void updateSession(String serverURL) {

        try {
            // clearSession must run before setSessionFlag. Reversing them would clear the flag that
            // setSessionFlag just set, leaving no session row. After both calls, only rows whose
            // URL equals serverURL carry FLAG_TRUE, and getSessionServer and getFullSessionUrl
            // read exactly those rows.
            clearSession();
            setSessionFlag(serverURL);

        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure in updateSession, url=" + serverURL, t);
        }
    }

    /**
     * Clear out old session info
     */
    protected synchronized void clearSession() {

        SQLiteDatabase db = null;

        try {

            db = this.dbProvider.getDatabase();
            final ContentValues contentValues = createValues();
            // A null WHERE clause sets every SERVERS row to FLAG_FALSE, including rows whose flag
            // was still NULL after insertServer.
            putInt(contentValues, COLUMN_SESSION_FLAG, FLAG_FALSE);

            logDebug("Clearing session");
            db.update(TABLE_SERVERS, contentValues, null, null);

        } catch (Throwable e) {
            logDbError("Error clearing session", e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    // Get session information
    @Nullable
    public synchronized SessionInfo getSessionServer() {

        // Returns null when no row is flagged. Only id, URL, display name, last login and full URL
        // are filled, so the timing, path, reboot and header fields keep SessionInfo's own
        // defaults; getServerById with this id gives the full record.
        SessionInfo sl = null;
        SQLiteDatabase db = null;
        Cursor sessionCursor = null;

        try {

            db = this.dbProvider.getDatabase();
            sessionCursor =
                db.query(TABLE_SERVERS,
                         new String[] { COLUMN_ID, COLUMN_SERVER_URL, COLUMN_SERVER_DISPLAY_NAME, COLUMN_LAST_LOGIN_TIME, COLUMN_FULL_SESSION_URL },
                         COLUMN_SESSION_FLAG + " = '" + FLAG_TRUE + "'", null, null, null, null);

            // If several rows carry the flag, as when two rows share the URL passed to
            // updateSession, the first row returned is used.
            if (sessionCursor.getCount() == 0) {
                logDebug("Did not find any session in DB.");
            } else {
                sessionCursor.moveToFirst();

                final int id = sessionCursor.getInt(0);
                final String url = sessionCursor.getString(1);
                final String displayName = sessionCursor.getString(2);
                final long lastLoginTime = sessionCursor.getLong(3);
                final String sessionUrl = sessionCursor.getString(4);

                sl = new SessionInfo();
                sl.setSessionId(id);
                sl.setServerUrl(url);
                sl.setDisplayName(displayName);
                sl.setLastLogin(lastLoginTime);
                sl.setFullSessionUrl(sessionUrl);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            logDbError("Failure reading session.", t);
        } finally {
            if (sessionCursor != null) {
                sessionCursor.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return sl;
    }

    /**
     * Get all notification event action records for a mobile group
     *
     * @param mobileGroup the mobile group for which we want to get all the actions
     * @return List of notification event actions
     */
    protected synchronized List<EventAction> getNotificationEventActions(String mobileGroup) {

        // Returns an empty list, never null, when the group has no actions or the read fails; the
        // actions come in whatever order the query yields, since no ORDER BY is given.
        List<EventAction> eventActions = new ArrayList<EventAction>();
        SQLiteDatabase db = null;
        Cursor ec = null;

        try {

            db = this.dbProvider.getDatabase();
            ec =
                db.query(TABLE_NOTIFICATION_EVENT_ACTION_CONFIG,
                         new String[] { COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_ACTION_URL, COLUMN_WFD_NAVIGATION_URL },
                         COLUMN_MOBILEGROUP + "=?",
                         new String[] { mobileGroup },
                         null,
                         null,
                         null);

            if (ec.getCount() == 0) {
                logDebug("Did not action for the notification event mobilegroup:" + mobileGroup);
            } else {

                ec.moveToFirst();
                do {
                    EventAction eventAction = new EventAction();
                    eventAction.setName(ec.getString(0));
                    eventAction.setDisplayName(ec.getString(1));
                    eventAction.setUrl(ec.getString(2));
                    eventAction.setWfdNavigationUrl(ec.getString(3));
                    eventActions.add(eventAction);
                } while (ec.moveToNext());
            }

        } catch (Exception e) {
            logDbError("Failure reading entries in the notification event action config table.", e);
        } finally {
            if (ec != null) {
                ec.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return eventActions;
    }

    /**
     * Get notification event record
     *
     * @param mobileGroup the mobile group of the event
     * @return the notification event with its related actions
     */
    public synchronized Event getNotificationEvent(String mobileGroup) {

        // Always returns an Event: for an unknown group or a failed read it is a fresh Event with
        // nothing set, not even the mobile group.
        Event event = new Event();
        SQLiteDatabase db = null;
        Cursor ec = null;

        try {

            db = this.dbProvider.getDatabase();
            ec =
                db.query(TABLE_NOTIFICATION_EVENT_CONFIG,
                         new String[] { COLUMN_ROLE, COLUMN_EVENT, COLUMN_CATEGORY_NAME, COLUMN_CATEGORY_DISPLAY_NAME },
                         COLUMN_MOBILEGROUP + "=?",
                         new String[] { mobileGroup },
                         null,
                         null,
                         null);

            if (ec.getCount() == 0) {
                logDebug("Did not find the event in DB: mobileGroup=" + mobileGroup);
            } else {

                ec.moveToFirst();
                event.setMobileGroup(mobileGroup);
                event.setRole(ec.getString(0));
                event.setEvent(ec.getString(1));
                event.setCategoryName(ec.getString(2));
                event.setCategoryDisplayName(ec.getString(3));
                // Actions are read by a nested call while this cursor is still open; that method
                // is synchronized on the same instance, and Java monitors are reentrant, so it
                // runs without waiting.
                event.setActions(getNotificationEventActions(mobileGroup));
            }

        } catch (Exception e) {
            logDbError("Failure reading entries in the notification event config table.", e);
        } finally {
            if (ec != null) {
                ec.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return event;
    }

    // Get server with ID
    @NonNull
    public synchronized SessionInfo getServerById(final int id) {

        // Never returns null: a missing id or a failed read yields a SessionInfo whose id is
        // ID_NOT_FOUND (-1) and whose other fields are unset, so callers check the id rather than
        // null.
        SQLiteDatabase db = null;
        SessionInfo sl;
        Cursor servers = null;

        try {

            db = this.dbProvider.getDatabase();
            // _id is not projected because it is the argument, so URL takes index 0; from index 1
            // on, the indexes match getServerByUrl.
            servers = db.query(TABLE_SERVERS, new String[] { COLUMN_SERVER_URL, COLUMN_SERVER_DISPLAY_NAME, COLUMN_LAST_LOGIN_TIME,
                                                             COLUMN_SERVER_TIME_AT_LOGIN, COLUMN_DEVICE_UPTIME_AT_LOGIN, COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH,
                                                             COLUMN_REBOOT_SINCE_LAST_LOGIN, COLUMN_SESSION_FLAG, COLUMN_FULL_SESSION_URL,
                                                             COLUMN_SECURE_APP_HEADER_ALLOWED }, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);

            if (servers.getCount() == 0) {
                logDebug("Did not find server of ID:  " + id + " in DB. Returning empty server with -1 ID");
                sl = new SessionInfo();
                sl.setSessionId(ID_NOT_FOUND);
            } else {
                servers.moveToFirst();

                final String url = servers.getString(0);
                final String displayName = servers.getString(1);
                final long lastLoginTime = servers.getLong(2);
                final long serverTimeAtLogin = servers.getLong(3);
                final long deviceUptimeAtLogin = servers.getLong(4);
                final String offlinePath = servers.getString(5);
                final boolean rebootSinceLastLogin = servers.getInt(6) == FLAG_TRUE;
                final boolean sessionFlag = servers.getInt(7) == FLAG_TRUE;
                final String sessionUrl = servers.getString(8);
                final boolean secureAppHeaderAllowed = servers.getInt(9) == ALLOWED_TRUE;

                sl = new SessionInfo();
                sl.setSessionId(id);
                sl.setDisplayName(displayName);
                sl.setServerUrl(url);
                sl.setLastLogin(lastLoginTime);
                sl.setServerTimeMS(serverTimeAtLogin);
                sl.setDeviceUptimeMS(deviceUptimeAtLogin);
                sl.setOfflineBundlePath(offlinePath);
                sl.setRebootSinceLastLogin(rebootSinceLastLogin);
                sl.setSessionActive(sessionFlag);
                sl.setFullSessionUrl(sessionUrl);
                sl.setSecureAppHeaderAllowed(secureAppHeaderAllowed);
            }

        } catch (Exception e) {
            logDbError("Failure in getServer, ID=" + id + ". Returning empty server with -1 ID", e);
            sl = new SessionInfo();
            sl.setSessionId(ID_NOT_FOUND);
        } finally {
            if (servers != null) {
                servers.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return sl;
    }

    // Get server with realm
    @NonNull
    public synchronized SessionInfo getServerByRealm(final String realm) {

        // Two lookups, realm to server id and id to server. An unknown realm gives -1, and no
        // SERVERS row gets _id -1 from the AUTOINCREMENT inserts here, so the result is the empty
        // session carrying ID_NOT_FOUND.
        int serverID = getRealmAndOAuthServerId(realm);
        return getServerById(serverID);
    }

    // Get full server URL for the server corresponding to the ID
    protected String getFullSessionUrlByServerId(int serverId) {
        // Reads FULL_SESSION_URL for one id through the base helper queryValue, passing
        // String.class and an empty-string default; the result is cast to String.
        return (String) queryValue(TABLE_SERVERS, COLUMN_ID, Integer.toString(serverId), COLUMN_FULL_SESSION_URL, String.class, "");
    }

    // Get full server URL for the server corresponding to the given realm
    public synchronized String getFullSessionUrlByRealm(String realm) {
        // The realm's server id feeds the lookup above; an unknown realm becomes id -1, which
        // matches no SERVERS row, so the lookup falls to its "" default.
        return getFullSessionUrlByServerId(getRealmAndOAuthServerId(realm));
    }

    // Get full server URL for session server
    public synchronized String getFullSessionUrl() {

        // Null when no server carries the session flag or the read fails, unlike
        // getFullSessionUrlByRealm, whose fallback is an empty string.
        String fullSessionUrl = null;
        SQLiteDatabase db = null;
        Cursor serverCursor = null;

        try {

            db = this.dbProvider.getDatabase();
            serverCursor =
                db.query(TABLE_SERVERS, new String[] { COLUMN_FULL_SESSION_URL }, COLUMN_SESSION_FLAG + " = '" + FLAG_TRUE + "'", null, null, null, null);

            if (serverCursor.getCount() == 0) {
                logDebug("Did not find the full url for the session");
            } else {
                serverCursor.moveToFirst();
                fullSessionUrl = serverCursor.getString(0);
            }

        } catch (Exception e) {
            logDbError("Failure reading servers table.", e);
        } finally {
            if (serverCursor != null) {
                serverCursor.close();
            }
            this.dbProvider.isValidDatabase(db);
        }

        return fullSessionUrl;
    }

    /**
     * Set secure app header allowed flag for server with the provided server ID
     *
     * @param serverId The server row ID
     * @param allowed whether the secure app header is allowed
     */
    public synchronized void setSecureAppHeaderAllowed(final int serverId, final boolean allowed) {

        SQLiteDatabase db = null;

        try {
            final ContentValues contentValues = createValues();
            db = this.dbProvider.getDatabase();

            // Stored as ALLOWED_TRUE (1) or ALLOWED_FALSE (0) and matched by row id; an unknown id
            // updates no rows, and numRowsUpdated in the verbose log shows 0.
            putInt(contentValues, COLUMN_SECURE_APP_HEADER_ALLOWED, allowed ? ALLOWED_TRUE : ALLOWED_FALSE);

            logDebug("Setting secure app header allowed flag for server ID = " + serverId);
            int numRowsUpdated =
                db.update(TABLE_SERVERS, contentValues, COLUMN_ID + " = ?", new String[] { String.valueOf(serverId) });
            logVerbose("Rows updated with the secure app header allowed flag set to true: " + numRowsUpdated);

        } catch (Exception e) {
            logDbError("Error setting secure app header allowed flag for server ID = " + serverId, e);
        } finally {
            this.dbProvider.isValidDatabase(db);
        }
    }

    @Override
    protected int getSchemaLevel() {

        // Reports DATABASE_VERSION, which is 7 and matches createV7Schema, the highest schema step
        // in this class.
        return DATABASE_VERSION;
    }

    @Override
    protected String getDbLabel() {

        return "WFDimensions-server";
    }

    /**
     * Constants
     */

    public static final int FLAG_TRUE = 1;
    /**
     * FLAG_TRUE and FLAG_FALSE encode the reboot and session booleans as INTEGER; readers compare
     * only with FLAG_TRUE, so any stored value other than 1 reads as false.
     */
    public static final int FLAG_FALSE = 0;
    /**
     * A separate pair with the same 1 and 0 values, used in this class only for
     * SECURE_APP_HEADER_ALLOWED, which readers compare with ALLOWED_TRUE.
     */
    public static final int ALLOWED_TRUE = 1;
    public static final int ALLOWED_FALSE = 0;
    /**
     * ROW_NOT_FOUND is what the row id lookups return for no match, and ID_NOT_FOUND marks the
     * empty session from getServerById. Both are -1.
     */
    public static final int ROW_NOT_FOUND = -1;
    public static final int ID_NOT_FOUND = -1;
    public static final String SERVER_NOT_FOUND_MESSAGE = "Server not found";
    public static final String SESSION_NOT_FOUND_MESSAGE = "Session not found";

    /**
     * These names are built into the SQL text of the schema steps, so changing a constant would no
     * longer match tables and columns already created under the old name.
     */
    public static final String TABLE_SERVERS = "SERVERS";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVER_URL = "URL";
    public static final String COLUMN_SERVER_DISPLAY_NAME = "DISPLAYNAME";
    public static final String COLUMN_LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    public static final String COLUMN_SESSION_FLAG = "SESSION_FLAG";
    public static final String COLUMN_OFFLINE_WEB_BUNDLE_STORAGE_PATH = "OFFLINE_WEB_BUNDLE_STORAGE_PATH";
    public static final String COLUMN_SERVER_TIME_AT_LOGIN = "SERVER_TIME_AT_LOGIN";
    public static final String COLUMN_DEVICE_UPTIME_AT_LOGIN = "DEVICE_UPTIME_AT_LOGIN";
    public static final String COLUMN_REBOOT_SINCE_LAST_LOGIN = "REBOOT_SINCE_LAST_LOGIN";
    public static final String COLUMN_FULL_SESSION_URL = "FULL_SESSION_URL";
    public static final String COLUMN_SECURE_APP_HEADER_ALLOWED = "SECURE_APP_HEADER_ALLOWED";

    public static final String TABLE_GLOBAL_PROPERTIES = "GLOBAL_PROPERTIES";
    /**
     * KEY and VALUE appear in both property tables; each query names its table, so the shared
     * names do not clash.
     */
    public static final String COLUMN_GLOBAL_KEY = "KEY";
    public static final String COLUMN_GLOBAL_VALUE = "VALUE";

    public static final String TABLE_DEVICE_PROPERTIES = "DEVICE_PROPERTIES";
    public static final String COLUMN_DEVICE_KEY = "KEY";
    public static final String COLUMN_DEVICE_VALUE = "VALUE";

    public static final String TABLE_DEVICE_PUSH_TOKEN_RESOURCE_ID = "DEVICE_PUSH_TOKEN_RESOURCE_ID";
    public static final String COLUMN_SERVER_ID = "SERVER_ID";
    public static final String COLUMN_RESOURCE_ID = "RESOURCE_ID";

    public static final String TABLE_REALM_AND_OAUTH = "REALM_AND_OAUTH";
    public static final String COLUMN_REALM = "REALM";
    public static final String COLUMN_CLIENT_ID = "CLIENT_ID";
    public static final String COLUMN_CLIENT_SECRET = "CLIENT_SECRET";
    public static final String COLUMN_APP_KEY = "APP_KEY";
    public static final String COLUMN_LAST_UPDATED_TIMESTAMP = "LAST_UPDATED_TIMESTAMP";

    public static final String TABLE_NOTIFICATION_EVENT_CONFIG = "NOTIFICATION_EVENT_CONFIG";
    public static final String COLUMN_MOBILEGROUP = "MOBILEGROUP";
    public static final String COLUMN_ROLE = "ROLE";
    public static final String COLUMN_EVENT = "EVENT";
    public static final String COLUMN_CATEGORY_NAME = "CATEGORY_NAME";
    public static final String COLUMN_CATEGORY_DISPLAY_NAME = "CATEGORY_DISPLAY_NAME";

    public static final String TABLE_NOTIFICATION_EVENT_ACTION_CONFIG = "NOTIFICATION_EVENT_ACTION_CONFIG";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * "URL" is also the text of COLUMN_SERVER_URL, but in SERVERS, so the two constants name
     * separate columns in separate tables.
     */
    public static final String COLUMN_ACTION_URL = "URL";
    public static final String COLUMN_WFD_NAVIGATION_URL = "WFD_NAVIGATION_URL";

    /**
     * Passed to the base constructor and returned by getSchemaLevel; it equals the number of the
     * last createVnSchema step.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "com.pelviza.dimensions.enterprise.servers.v1";

    /**
     * Written only by getInstance and setInstanceForTest, both synchronized on the class.
     */
    private static ServerDatabase instance = null;

}
