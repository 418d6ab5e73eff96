/*
 * Stores per-user app data in an encrypted SQLCipher database, with one helper instance per
 * database key held in a static map. The data covers user rows, offline punches, OAuth tokens,
 * push primer counts and long strings. Most public methods first turn a person number into a USERS
 * row id through findUserId and then read or write rows tied to that id. Long strings go through a
 * two-table scheme: a STRING_KEYS row names the value by user, category and key, and ordered
 * STRING_PARTS rows hold its text in chunks. Every database access fetches a handle from
 * dbProvider and passes it to dbProvider.isValidDatabase in a finally block, whether the access
 * worked or failed. Failures are logged and turned into default results instead of being thrown.
 */
package com.pelviza.dimensions.enterprise.data;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.oauth.OfflinePunch;
import com.pelviza.dimensions.enterprise.data.oauth.PunchList;
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Most public methods are synchronized on the instance. Java monitors are reentrant, so a
 * synchronized method that calls another one on the same helper does not block itself. Errors are
 * caught inside each method, so callers get empty lists, null, -1 or default beans rather than
 * exceptions.
 */
public class DataHelper extends BaseDatabaseHelper {

	public static final String PUNCH_BODY_COLUMN = "PUNCH_BODY";
	public static final String PUSH_PRIMER_COUNT_TABLE = "PUSH_NOTIFICATION_PRIMER_COUNT";
	public static final String PRIMER_COUNT_COLUMN = "PRIMER_COUNT";
	/**
	 * Holds at most one row per user as long as writes go through addOrUpdateOAuthTokens, which
	 * updates an existing row instead of inserting a second one.
	 */
	public static final String OAUTH_TOKENS_TABLE = "OAUTH_TOKENS";
	public static final String ACCESS_TOKEN_COLUMN = "ACCESS_TOKEN";
	public static final String EXPIRES_IN_SECONDS_COLUMN = "EXPIRES_IN_SECONDS";
	public static final String REFRESH_TOKEN_COLUMN = "REFRESH_TOKEN";
	public static final String OIDC_FLAG_COLUMN = "OIDC_FLAG";
	public static final String ACCESS_TOKEN_EXPIRE_DATE_COLUMN = "ACCESS_TOKEN_EXPIRE_DATE";
	public static final String STRING_PARTS_TABLE = "STRING_PARTS";
	/**
	 * In STRING_PARTS this KEY column is an INTEGER holding the _id of the owning STRING_KEYS row,
	 * not the key text.
	 */
	public static final String STRING_PARTS_KEY_COLUMN = "KEY";
	public static final String STRING_INDEX_COLUMN = "STRING_INDEX";
	public static final String STRING_PART_COLUMN = "STRING_PART";
	/**
	 * In STRING_KEYS the same column name holds the text key name, which is matched together with
	 * CATEGORY and USER_ID.
	 */
	public static final String STRING_KEYS_KEY_COLUMN = "KEY";
	public static final String USER_ID_COLUMN = "USER_ID";
	public static final String STRING_KEYS_TABLE = "STRING_KEYS";
	public static final String CATEGORY_COLUMN = "CATEGORY";
	public static final String KEY_COLUMN = "KEY";
	/**
	 * Boolean columns are stored as INTEGER 1 or 0. Readers treat only the value 1 as true, so
	 * NULL or any other value reads as false.
	 */
	public static final int FLAG_ON = 1;
	public static final int FLAG_OFF = 0;
	public static final int FLAG_SET = 1;
	/**
	 * Default that queryInt returns when no row matches, so findUserId, findOAuthTokensId and
	 * findPrimerCountId all report a missing row as -1.
	 */
	public static final int NOT_FOUND_ID = -1;
	public static final String DATABASE_NOT_FOUND_MESSAGE = "Database instance not found";
	/**
	 * Strings longer than this many characters are split across several STRING_PARTS rows, for
	 * example 1,200,000 characters become three rows.
	 */
	private static final int DEFAULT_PART_SIZE = 500000;
	/**
	 * Category values stored in STRING_KEYS.CATEGORY. The same key name under CACHE, TEMP and
	 * USER_DATA gives three independent entries.
	 */
	private static final String CACHE_CATEGORY = "CACHE";
	private static final String TEMP_CATEGORY = "TEMP";
	private static final String USER_DATA_CATEGORY = "USER_DATA";
	/**
	 * Fixed key names used under USER_DATA_CATEGORY by the Facp, TRANSFER_MRU and
	 * last-punch-timestamp getters and setters.
	 */
	private static final String FACP_KEY = "FACP";
	private static final String TRANSFER_MRU_KEY = "TRANSFER_MRU";
	private static final String LAST_PUNCH_TS_KEY = "LAST_PUNCH_TS";
	/**
	 * The database file name is this prefix, a dot and the instance key, so the key "abc" opens
	 * "com.pelviza.dimensions.enterprise.db.v1.abc".
	 */
	public static final String DATABASE_NAME_PREFIX = "com.pelviza.dimensions.enterprise.db.v1";
	/**
	 * Returned by getSchemaLevel. It matches the highest createVnSchema step, createV8Schema.
	 */
	public static final int DATABASE_VERSION = 8;
	public static final String ID_COLUMN = "_id";
	// Users
	public static final String USERS_TABLE = "USERS";
	public static final String USERNAME_COLUMN = "USERNAME";
	public static final String PERSONNUM_COLUMN = "PERSONNUM";
	public static final String LAST_LOGIN_TIME_COLUMN = "LAST_LOGIN_TIME";
	public static final String BADGE_NUMBER_COLUMN = "BADGE_NUMBER";
	public static final String SESSION_FLAG_COLUMN = "SESSION_FLAG";
	public static final String OFFLINE_USER_COLUMN = "OFFLINE_USER";
	public static final String PERSON_NAME_COLUMN = "PERSON_NAME";
	public static final String MOBILE_EXTRAS_COLUMN = "MOBILE_EXTRAS";
	public static final String OFFLINE_PUNCH_TABLE = "OFFLINE_PUNCH";
	public static final String VERIFIED_COLUMN = "VERIFIED";
	public static final String PUNCH_TIMESTAMP_COLUMN = "PUNCH_TIMESTAMP";
	public static final String PUNCH_UPTIME_COLUMN = "PUNCH_UPTIME";
	public static final String LOCATION_COLUMN = "LOCATION";
	public static final String TRANSFER_COLUMN = "TRANSFER";
	public static final String MEAL_OVERRIDE_COLUMN = "MEAL_OVERRIDE";
	public static final String REBOOT_SINCE_PUNCH_COLUMN = "REBOOT_SINCE_PUNCH";
	/**
	 * Maps a database key to its helper, so repeated getInstance calls with the same key share one
	 * object and one database. Access goes through the static synchronized methods.
	 */
	private static Map<String, DataHelper> INSTANCES = new HashMap<String, DataHelper>();
	/**
	 * When non-null, getInstance ignores the key it is passed and uses this one, so every caller
	 * ends up on the same database.
	 */
	public static String keyOverride = null;


	// Maximum length of a single stored string part; only changed by unit tests.
	private int partSize = DEFAULT_PART_SIZE;

	/**
	 * Builds the database name from the key and hands the app context and schema version to the
	 * base helper. Outside tests, instances come only from getInstance, which caches them.
	 */
	protected DataHelper(String databaseKey) {
		super(WFDUtils.getInstance().getAppContext(), DATABASE_NAME_PREFIX + "." + databaseKey, null, DATABASE_VERSION);
		logPrefix = "DataHelper::";
	}

	/**
	 * Lets a test place a prepared helper in the instance map, so a later getInstance with the
	 * same key returns it instead of building a real one. This throws unless WFDUtils reports a
	 * unit-test run.
	 */
	public static synchronized void putTestInstance(String key, DataHelper dhInstance) {
		if (!WFDUtils.isUnitTest()) {
			throw new RuntimeException("Dude!  This method is for unit tests only.");
		}
		INSTANCES.put(key, dhInstance);
	}


	/**
	 * Writes one chunk of a split string under its STRING_KEYS id. The index column is what
	 * loadStringEntry sorts by when it puts the string back together. A failed insert is only
	 * logged, so the stored value can then be missing that chunk.
	 */
	private void insertStringPart(int keyId, int index, String part) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = createValues();
			putInt(values, STRING_INDEX_COLUMN, index);
			putString(values, STRING_PART_COLUMN, part);
			putInt(values, KEY_COLUMN, keyId);

			// Insert the new row, returning the primary key value of the new row
			logDebug("Inserting string part.  Index=" + index + ", part=" + part);
			db.insert(STRING_PARTS_TABLE, null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error inserting cache entry: index=" + index + ",part=-" + part , ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Returns null when nothing is stored for the key in the CACHE category.
	 */
	private synchronized String readCachedValue(int userId, String key) {
		CacheEntry entry = readCacheEntry(userId, key);
		return entry.value;
	}

	private CacheEntry readCacheEntry(int userId, String key) {
		return loadStringEntry(userId, key,CACHE_CATEGORY);
	}

	/**
	 * Returns the number of STRING_PARTS rows that made up the cached value, or 0 when nothing is
	 * stored.
	 */
	private synchronized int readCachedCount(int userId, String key) {
		CacheEntry entry = readCacheEntry(userId, key);
		return entry.partCount;
	}

	/**
	 * Thin wrapper that casts the result of the base queryValue to String, falling back to defVal.
	 */
	private String getStringColumn(String tableName, String whereColumn, String whereVal, String columnName, String defVal) {
		return (String) queryValue(tableName, whereColumn, whereVal, columnName, String.class, defVal);
	}

	/**
	 * Looks up the STRING_KEYS _id for one user, category and key name. It returns null when no
	 * row matches or when the query fails, and callers treat null as "nothing stored". If
	 * duplicates exist, only the first row returned is used.
	 */
	private Integer findStringKeyId(int userId, String keyName, String categoryName) {
		Integer stringKeyId = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			c = db.rawQuery("select * from " + STRING_KEYS_TABLE + " where "	+ STRING_KEYS_KEY_COLUMN
							+ "=? and " + CATEGORY_COLUMN + "=? AND " + USER_ID_COLUMN + "=?",
														new String[] {keyName, categoryName, Integer.toString(userId)});
			// No match is a normal outcome here, such as a first write or a read of an unset key,
			// so it is logged at debug level only.
			if (c.getCount() == 0) {
				logDebug("Did not find key in DB. key=" + keyName + ".  This not an error condition.");
			} else {
				c.moveToFirst();
				stringKeyId = c.getInt(c.getColumnIndex(ID_COLUMN));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error finding cache entry for key:" + keyName, ex);
		} finally {
			if (c != null) {
				c.close();
			}
			dbProvider.isValidDatabase(db);
		}
		return stringKeyId;
	}

	/**
	 * Returns the cached helper for the key, or creates and registers one on first use. Being
	 * static synchronized, two threads asking for a new key at once cannot build two helpers for
	 * the same database.
	 */
	public static synchronized DataHelper getInstance(String keyName) {
		if(keyOverride != null) {
			keyName = keyOverride;
		}
		DataHelper instance = INSTANCES.get(keyName);
		if (instance == null) {
			instance = new DataHelper(keyName);
			INSTANCES.put(keyName, instance);
		}
		return instance;
	}

	/**
	 * Returns the row count of the named table, or -1 when the query throws. The table name is
	 * concatenated into the SQL, so it must be one of the table constants.
	 */
	private int countRows(String table) {
		SQLiteDatabase db = dbProvider.getDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(*) FROM " + table, null);
			c.moveToFirst();
			return c.getInt(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Failed to read dbitem (" + table + ") from database.", ex);
		} finally {
			if (c != null) {
				c.close();
			}
			dbProvider.isValidDatabase(db);
		}
		// -1 is never a valid count, so callers can tell a failure apart from an empty table (0).
		return -1; // It shouldn't happen, and if it does, we'll return an invalid row count

	}

	/**
	 * Rebuilds a stored string in two queries. It finds the STRING_KEYS id for user, key and
	 * category, then concatenates every STRING_PARTS row for that id in index order. For example,
	 * parts "ab" (index 0) and "cd" (index 1) give value "abcd" with partCount 2. With no key row
	 * or no parts, value stays null and partCount 0.
	 */
	private CacheEntry loadStringEntry(int userId, String keyToStore, String categoryName) {
		CacheEntry entry = new CacheEntry();
		Cursor c = null;
		entry.value = null;
		entry.partCount = 0;  //set to zero at first in case of any errors--we'll bump it individually as we get rows.
		//Look up the key
		Integer stringKeyId = findStringKeyId(userId, keyToStore, categoryName);
		if (stringKeyId == null) {
			logDebug("No cache entry found for key = " + keyToStore);
			return entry;
		}
		String stringKeyIdStr = Integer.toString(stringKeyId.intValue());
		SQLiteDatabase db = null;
		StringBuffer sb;
		try {
			db = dbProvider.getDatabase();
			// ORDER BY STRING_INDEX is required because SQLite does not promise row order, and the
			// chunks must be joined in the order saveStringValue numbered them.
			c = db.rawQuery("select * from " + STRING_PARTS_TABLE + " where " + STRING_PARTS_KEY_COLUMN + "=? ORDER BY " +
							STRING_INDEX_COLUMN, new String[] {stringKeyIdStr});
			if (c.getCount() == 0) {
				logDebug("Did not find key in DB. key=" + keyToStore + ".  This not an error condition.");
			} else {
				sb = new StringBuffer();
				int colIdx = c.getColumnIndex(STRING_PART_COLUMN);
				// partCount grows once per row actually read, so if reading fails partway the
				// count reflects only the parts read before the error.
				if (c.moveToFirst()) {
					do {
						sb = sb.append(c.getString(colIdx));
						entry.partCount++;
					} while (c.moveToNext());
					// value is set only after the loop completes, so a failure while reading
					// leaves value null even when some parts were counted.
					entry.value = sb.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error finding cache entry for key:" + keyToStore, ex);
		} finally {
			if (c != null) {
				c.close();
			}
			dbProvider.isValidDatabase(db);
		}
		return entry;
	}

	/**
	 * Same lookup as readCachedValue, but in the TEMP category, so temp and cached entries with
	 * the same key name never collide.
	 */
	private synchronized String readTempValue(int userId, String key) {
		CacheEntry entry = readTempEntry(userId, key);
		return entry.value;
	}

	private CacheEntry readTempEntry(int userId, String key) {
		return loadStringEntry(userId, key,TEMP_CATEGORY);
	}

	/**
	 * Replaces any existing CACHE entry for this user and key. saveStringValue deletes the old key
	 * and parts before writing new ones.
	 */
	private synchronized void writeCachedValue(int userId, String keyToStore, String value) {
		saveStringValue(userId, keyToStore, CACHE_CATEGORY, value);
	}

	private synchronized void writeTempValue(int userId, String keyToStore, String value) {
		saveStringValue(userId, keyToStore, TEMP_CATEGORY, value);
	}



	/**
	 * Cuts value into chunks of partSize characters, with the last one possibly shorter. With
	 * partSize 500000: 1,200,000 characters give 500000, 500000 and 200000; exactly 500000 gives
	 * one part; an empty string gives a single empty part. The value must be non-null, because its
	 * length is read first.
	 */
	private List<String> splitIntoParts(String value) {
		ArrayList<String> parts = new ArrayList<String>();
		// The test is strictly greater, so a string whose length equals partSize stays whole
		// rather than producing a trailing empty part.
		while (value.length() > partSize) {
			parts.add(value.substring(0, partSize));
			value = value.substring(partSize);
		}
		//Don't forget to put in the last, possibly partial, part.
		parts.add(value);
		return parts;
	}

	/**
	 * Deletes the OAuth token rows of every user, not just one. The number of deleted rows is
	 * logged at verbose level.
	 */
	public synchronized void deleteOAuthTokens() {
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			int result = db.delete(OAUTH_TOKENS_TABLE, null, null);
			LogFacade.verbose("OAuth tokens rows deleted: " + result);
		} catch (Exception ex) {
			logDbError("Error deleting all OAuth tokens", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Maps the person number to a user id and removes that user's CACHE entry, parts first and
	 * then the key row.
	 */
	public synchronized void clearCachedValue(String personNum, String keyName) {
		int userId = findUserId(personNum);
		deleteStringEntry(userId, keyName, CACHE_CATEGORY);
	}

	/**
	 * Changes the chunk length used by later saveStringValue calls. It throws unless running under
	 * unit tests, so production code always uses DEFAULT_PART_SIZE.
	 */
	public void setPartSize(int partSize) {
		if (!WFDUtils.isUnitTest()) {
			throw new RuntimeException("Dude!  This method is for unit tests only.");
	   	}
		this.partSize = partSize;
	}

	/**
	 * Removes the token rows whose USER_ID matches this person's id. When the person is unknown,
	 * the id is NOT_FOUND_ID (-1), and only rows stored under -1 would match.
	 */
	public synchronized void deleteOAuthTokensForUser(String personNum) {
		int userId = findUserId(personNum);
		String userIdStr = Integer.toString(userId);
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			int result = db.delete(OAUTH_TOKENS_TABLE, USER_ID_COLUMN + "=?", new String[] {userIdStr});
			LogFacade.verbose("OAuth tokens rows deleted: " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error deleting OAuth tokens for user: " + userIdStr, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Sets REBOOT_SINCE_PUNCH to 1 on every offline punch row of every user. getOfflinePunches
	 * then reports rebootSincePunch true for all punches stored before this call.
	 */
	public synchronized void markAllPunchesRebooted() {
		SQLiteDatabase db = null;
		try {
			ContentValues values = createValues();
			db = dbProvider.getDatabase();
			putInt(values, REBOOT_SINCE_PUNCH_COLUMN, FLAG_SET);
			logDebug("Setting the reboot since last punch flag for all punches in database.");
			db.update(OFFLINE_PUNCH_TABLE, values, null, null);
		} catch (Throwable ex) {
			logDbError("Error setting the reboot since last punch flag for all punches in database.", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Deletes every offline punch stored under this person's user id. Token, string and user rows
	 * are left untouched.
	 */
	public synchronized void deleteOfflinePunchesForUser(String personNum) {
		int userId = findUserId(personNum);
		String userIdStr = Integer.toString(userId);
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			int result = db.delete(OFFLINE_PUNCH_TABLE, USER_ID_COLUMN + "=?", new String[] {userIdStr});
			LogFacade.verbose("offline punch rows deleted: " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error deleting offline punches for user: " + userIdStr, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Sets SESSION_FLAG on the USERS rows matching the person number. It does not clear other
	 * users' flags, so updateSession calls clearSession first.
	 */
	protected synchronized void setSessionFlag(String personNum) {
		SQLiteDatabase db = null;
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = createValues();
			db = dbProvider.getDatabase();
			putInt(values, SESSION_FLAG_COLUMN, FLAG_ON);
			logDebug("Inserting session: personNum= " + personNum);
			db.update(USERS_TABLE, values, PERSONNUM_COLUMN + " = ?", new String[] {personNum});
		} catch (Throwable ex) {
			logDbError("Error inserting session: personNum= " + personNum, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Removes one stored string in two steps: first every STRING_PARTS row for the key's id, then
	 * the STRING_KEYS row. Each step has its own try block, so the key row delete is still
	 * attempted if the parts delete fails. If no key row exists, nothing is deleted.
	 */
	public synchronized void deleteStringEntry(int userId, String keyToDelete, String categoryName) {
		Integer stringKeyId = findStringKeyId(userId, keyToDelete, categoryName);
		if (stringKeyId == null) {
			logDebug("No string parts to delete for key = " + keyToDelete);
			return;
		}
		String stringKeyIdStr = Integer.toString(stringKeyId.intValue());
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			// Parts go first because they are found only through the key id, and once the key row
			// is gone that id can no longer be looked up.
			int result = db.delete(STRING_PARTS_TABLE, STRING_PARTS_KEY_COLUMN + "=?", new String[] {stringKeyIdStr});
			LogFacade.verbose("string part rows deleted: " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error deleting string parts: " + keyToDelete, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
		// The key row is matched again by key, category and user rather than by id. This is the
		// same triple findStringKeyId used, so duplicates under that triple are all removed.
		try {
			db = dbProvider.getDatabase();
			int result = db.delete(STRING_KEYS_TABLE, STRING_KEYS_KEY_COLUMN + "=? AND " + CATEGORY_COLUMN + "=? AND " + USER_ID_COLUMN + "=?",
					new String[] {keyToDelete, categoryName, Integer.toString(userId)});
			LogFacade.verbose("string key rows deleted: " + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error deleting string key: " + keyToDelete, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Writes the login time, in the units the caller passes, to the matching USERS rows.
	 * getMostRecentUser orders by this column, and rows where it is still null or 0 are never
	 * returned there.
	 */
	public synchronized void updateLoginTime(String personNum, long currentTime) {
		SQLiteDatabase db = null;
		try {
			ContentValues values = createValues();
			db = dbProvider.getDatabase();
			putLong(values, LAST_LOGIN_TIME_COLUMN, currentTime);
			logDebug("Updating user time at login: personNum=" + personNum + ", loginTime= " + currentTime);
			db.update(USERS_TABLE, values, PERSONNUM_COLUMN + " = ?", new String[] {personNum});
		} catch (Throwable ex) {
			logDbError("Error updating user time at login: personNum=" + personNum + ", loginTime= " + currentTime, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Removes the TEMP-category entry for the key, leaving CACHE and USER_DATA entries with the
	 * same name in place.
	 */
	public synchronized void clearTempValue(String personNum, String key) {
		int userId = findUserId(personNum);
		deleteStringEntry(userId, key, TEMP_CATEGORY);
	}

	/**
	 * Overwrites every token column of the existing row for this user id, including OIDC_FLAG and
	 * the expiry date. addOrUpdateOAuthTokens calls this only after findOAuthTokensId has found a
	 * row, so the update matches something.
	 */
	protected synchronized void updateOAuthTokens(int userId, @NonNull final OAuthTokenBean oAuthTokenBean) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			ContentValues values = createValues();
			putString(values, ACCESS_TOKEN_COLUMN, oAuthTokenBean.getAccessToken());
			putInt(values, EXPIRES_IN_SECONDS_COLUMN, oAuthTokenBean.getExpiresInSeconds());
			putString(values, REFRESH_TOKEN_COLUMN, oAuthTokenBean.getRefreshToken());
			putInt(values, OIDC_FLAG_COLUMN, oAuthTokenBean.getOidcFlag() ? FLAG_ON : FLAG_OFF);
			putLong(values, ACCESS_TOKEN_EXPIRE_DATE_COLUMN, oAuthTokenBean.getExpirationDateInSeconds());
			// The row is matched by USER_ID, not by its _id, so every token row for this user
			// receives the same values.
			db.update(OAUTH_TOKENS_TABLE, values, USER_ID_COLUMN + " = ?", new String[] {Integer.toString(userId)});
			// Tokens are passed through LogFacade.maskSecret before logging. The expiry is stored
			// in seconds, so it is multiplied by 1000 to give the milliseconds the formatter
			// takes, for example 1700000000 becomes 1700000000000.
			logDebug("Updating OAuth tokens for user: " + userId +
						", access token: " + LogFacade.maskSecret(oAuthTokenBean.getAccessToken()) +
						", refresh token: " + LogFacade.maskSecret(oAuthTokenBean.getRefreshToken()) +
						", expires in: " + oAuthTokenBean.getExpiresInSeconds() +
						", oidc flag: " + oAuthTokenBean.getOidcFlag() +
						", access token expiration date: " + new DateFormatter().formatLocalTime(oAuthTokenBean.getExpirationDateInSeconds() * 1000L, false) +
						", access token expiration date in seconds: " + oAuthTokenBean.getExpirationDateInSeconds());
		} catch (Exception ex) {
			logDbError("Error updating OAuth tokens for user: " + userId, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Deletes the USERS rows for the person number. Unlike the public writers it is not
	 * synchronized.
	 */
	protected void deleteUser(String personNum) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			int result = db.delete(USERS_TABLE, PERSONNUM_COLUMN + "=?", new String[] {personNum});
			LogFacade.verbose("User rows deleted: " + result + " for user: " + personNum);
		} catch (Exception ex) {
			logDbError("Error deleting user " + personNum, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Changes only the verified flag and the timestamp of one punch, matched by its _id. Location,
	 * transfer, body and reboot flag keep their stored values.
	 */
	public synchronized void updateOfflinePunch(OfflinePunch offlinePunch) {
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			ContentValues punchValues = createValues();
			putInt(punchValues, VERIFIED_COLUMN, offlinePunch.isVerified() ? FLAG_ON : FLAG_OFF);
			putLong(punchValues, PUNCH_TIMESTAMP_COLUMN, offlinePunch.getPunchTimeMS());
			db.update(OFFLINE_PUNCH_TABLE, punchValues, ID_COLUMN + " = ?", new String[] {String.valueOf(offlinePunch.getPunchId())});
			logDebug("Updating punch: " + offlinePunch.getPunchId());
		} catch (Throwable ex) {
			logDbError("Error updating punch: " + offlinePunch.getPunchId(), ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Changes the count on the user's existing primer row. addOrUpdatePushPrimerCount decides
	 * between this and insertPrimerCount.
	 */
	protected synchronized void updatePrimerCount(int userId, int primerCount) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			ContentValues values = createValues();
			putInt(values, PRIMER_COUNT_COLUMN, primerCount);
			db.update(PUSH_PRIMER_COUNT_TABLE, values, USER_ID_COLUMN + " = ?", new String[] {Integer.toString(userId)});
			logDebug("Updating push notification primer count data for user: " + userId);
		} catch (Exception ex) {
			logDbError("Error updating push notification primer count data for user: " + userId, ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Returns users whose OFFLINE_USER flag is 1, in database order. The result is empty when none
	 * match or the query fails. The returned UserInfo objects do not have their offline flag set
	 * from the row.
	 */
	public synchronized List<UserInfo> getOfflineUsers() {
		List<UserInfo> userList = new ArrayList<UserInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			// The flag is compared with the quoted text '1'. SQLite converts it to a number for
			// the INTEGER column, so the comparison still matches rows holding 1.
			cursor = db.query(USERS_TABLE, new String[] { ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
							BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN }, OFFLINE_USER_COLUMN + " = '" + FLAG_ON + "'",
					null, null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find any offline user entries in DB.");
			} else {
				cursor.moveToFirst();
				do {
					// Columns are read by position, so this list must follow the order of the
					// projection above.
					int userId = cursor.getInt(0);
					String userName = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNumber = cursor.getString(3);
					long loginTime = cursor.getLong(4);
					String personName = cursor.getString(5);
					String mobileExtras = cursor.getString(6);
					UserInfo userInfo = new UserInfo();
					userInfo.setUserId(userId);
					userInfo.setUserName(userName);
					userInfo.setPersonNum(personNum);
					userInfo.setBadgeNumber(badgeNumber);
					userInfo.setLastLogin(loginTime);
					userInfo.setPersonName(personName);
					userInfo.setMobileExtras(mobileExtras);
					userList.add(userInfo);
				} while (cursor.moveToNext());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Error getting all offline user entries", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userList;
	}

	/**
	 * Makes this person the only flagged session user, as long as person numbers are unique in
	 * USERS. All flags are cleared first and then this person's row is flagged, so the order of
	 * the two calls matters.
	 */
	public synchronized void updateSession(String personNum) {
		try {
			clearSession();
			setSessionFlag(personNum);
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Failure in updateSession, personNum=" + personNum, ex);
		}
	}

	/**
	 * Returns every user row regardless of offline or session flags, with the same field mapping
	 * as getOfflineUsers. The offline flag is not read here.
	 */
	public synchronized List<UserInfo> getAllUsers() {
		List<UserInfo> userList = new ArrayList<UserInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(USERS_TABLE, new String[] { ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
							BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN }, null, null,
					null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find any user entries in DB.");
			} else {
				cursor.moveToFirst();
				do {
					int userId = cursor.getInt(0);
					String userName = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNumber = cursor.getString(3);
					long loginTime = cursor.getLong(4);
					String personName = cursor.getString(5);
					String mobileExtras = cursor.getString(6);
					UserInfo userInfo = new UserInfo();
					userInfo.setUserId(userId);
					userInfo.setUserName(userName);
					userInfo.setPersonNum(personNum);
					userInfo.setBadgeNumber(badgeNumber);
					userInfo.setLastLogin(loginTime);
					userInfo.setPersonName(personName);
					userInfo.setMobileExtras(mobileExtras);
					userList.add(userInfo);
				} while (cursor.moveToNext());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Error getting all user entries", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userList;
	}

	/**
	 * Rewrites the name, person name, badge, offline flag and mobile extras of the row with
	 * user.getUserId(). Person number, login time and session flag are left alone. addOrUpdateUser
	 * fills in the id before calling this.
	 */
	protected void updateUser(UserInfo user) {
		SQLiteDatabase db = null;
		try {
			int offlineUserFlag = (user.isOfflineUser() ? FLAG_ON : FLAG_OFF);
			db = dbProvider.getDatabase();
			ContentValues userValues = createValues();
			putString(userValues, USERNAME_COLUMN, user.getUserName());
			putString(userValues, PERSON_NAME_COLUMN, user.getPersonName());
			putString(userValues, BADGE_NUMBER_COLUMN, user.getBadgeNumber());
			putInt(userValues, OFFLINE_USER_COLUMN, offlineUserFlag);
			putString(userValues, MOBILE_EXTRAS_COLUMN, user.getMobileExtras());
			// The update is keyed on _id, so a UserInfo without a valid id updates no rows.
			db.update(USERS_TABLE, userValues, ID_COLUMN + " = ?", new String[] { String.valueOf(user.getUserId()) });
			logDebug("Updating user: ");

		} catch (Throwable ex) {
			logDbError("Error updating user:" + LogFacade.maskSecret(user.getUserName()), ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Returns the CACHE-category string stored for this person and key, or null if none is stored.
	 */
	public synchronized String getCachedValue(String personNum, String keyName) {
		int userId = findUserId(personNum);
		return readCachedValue(userId, keyName);
	}

	/**
	 * Returns how many chunks the cached value was stored in. This is 0 when nothing is stored,
	 * and 3 for a 1,200,000-character value with the default part size.
	 */
	public synchronized int getCachedCount(String personNum, String keyName) {
		int userId = findUserId(personNum);
		return readCachedCount(userId, keyName);
	}

	/**
	 * Returns the user with the largest LAST_LOGIN_TIME, limited to one row, or null when no user
	 * has logged in yet. Users whose login time is null or 0 are excluded by the filter.
	 */
	public synchronized UserInfo getMostRecentUser() {
		UserInfo userInfo = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(USERS_TABLE, new String[] { ID_COLUMN, PERSONNUM_COLUMN,
							BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN, USERNAME_COLUMN },
					LAST_LOGIN_TIME_COLUMN + " IS NOT NULL AND "+LAST_LOGIN_TIME_COLUMN + " > 0", null, null, null, LAST_LOGIN_TIME_COLUMN+" DESC", "1");
			if (cursor.getCount() == 0) {
				logDebug("Did not find a user.");
			} else {
				cursor.moveToFirst();
				int userId = cursor.getInt(0);
				String personNum = cursor.getString(1);
				String badgeNumber = cursor.getString(2);
				long loginTime = cursor.getLong(3);
				int offlineFlag = cursor.getInt(4);
				String personName = cursor.getString(5);
				String mobileExtras = cursor.getString(6);
				String userName = cursor.getString(7);
				userInfo = new UserInfo();
				userInfo.setUserId(userId);
				userInfo.setPersonNum(personNum);
				userInfo.setUserName(userName);
				userInfo.setBadgeNumber(badgeNumber);
				userInfo.setLastLogin(loginTime);
				userInfo.setOfflineUser(offlineFlag == FLAG_ON);
				userInfo.setPersonName(personName);
				userInfo.setMobileExtras(mobileExtras);
			}
		} catch (Exception ex) {
			logDbError("Error reading user.", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userInfo;
	}

	public int getPartSize() {
		return partSize;
	}

	/**
	 * Returns the stored tokens for this person, or a default OAuthTokenBean when there is no row
	 * or the query fails, so callers never receive null. OIDC_FLAG is true only when it holds 1.
	 */
	public synchronized OAuthTokenBean getOAuthTokens(String personNum) {
		OAuthTokenBean oAuthInfo = new OAuthTokenBean();
		int userId = findUserId(personNum);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(OAUTH_TOKENS_TABLE,
					new String[] { ACCESS_TOKEN_COLUMN, EXPIRES_IN_SECONDS_COLUMN, REFRESH_TOKEN_COLUMN, OIDC_FLAG_COLUMN, ACCESS_TOKEN_EXPIRE_DATE_COLUMN },
					USER_ID_COLUMN + "=?", new String[] {Integer.toString(userId)}, null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find the OAuth tokens for user: " + userId);
			} else {
				cursor.moveToFirst();
				// The constructor arguments must follow the projection order: access token,
				// expires-in, refresh token, OIDC flag, expiry date in seconds.
				oAuthInfo = new OAuthTokenBean(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3) == FLAG_ON, cursor.getLong(4));
			}
		} catch (Exception ex) {
			logDbError("Failure reading OAuth tokens table.", ex);
			// A read that failed partway returns a fresh default bean, not a half-filled one.
			oAuthInfo = new OAuthTokenBean();
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return oAuthInfo;
	}

	/**
	 * Returns the _id of the user's token row, or NOT_FOUND_ID when there is none. The
	 * insert-or-update choice in addOrUpdateOAuthTokens depends on this.
	 */
	protected int findOAuthTokensId(int userId) {
		return queryInt(OAUTH_TOKENS_TABLE, USER_ID_COLUMN, Integer.toString(userId), ID_COLUMN, NOT_FOUND_ID);
	}

	/**
	 * Loads every offline punch for this person into a PunchList, in database order. It returns an
	 * empty list when there are none or the query fails. Boolean columns become true only when
	 * they hold 1.
	 */
	public synchronized PunchList getOfflinePunches(String personNum) {
		PunchList punchList = new PunchList();
		int userId = findUserId(personNum);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(OFFLINE_PUNCH_TABLE, new String[] { ID_COLUMN, USER_ID_COLUMN, VERIFIED_COLUMN,
							PUNCH_TIMESTAMP_COLUMN, PUNCH_UPTIME_COLUMN, LOCATION_COLUMN, TRANSFER_COLUMN, MEAL_OVERRIDE_COLUMN, REBOOT_SINCE_PUNCH_COLUMN,
							PUNCH_BODY_COLUMN }, USER_ID_COLUMN + " = '" + userId + "'", null, null, null, null);
			// moveToFirst returns false on an empty cursor, which skips the loop without needing a
			// separate count check.
			if (cursor.moveToFirst()) {
				do {
					int punchId = cursor.getInt(0);
					boolean isVerified = cursor.getInt(2) == FLAG_ON;
					long punchTimeMS = cursor.getLong(3);
					long punchUptimeMS = cursor.getLong(4);
					String location = cursor.getString(5);
					String transfer = cursor.getString(6);
					boolean mealOverride = cursor.getInt(7) == FLAG_ON;
					boolean rebootSincePunch = cursor.getInt(8) == FLAG_ON;
					String punchBody = cursor.getString(9);
					OfflinePunch offlinePunch = new OfflinePunch();
					offlinePunch.setPunchId(punchId);
					offlinePunch.setVerified(isVerified);
					offlinePunch.setPunchTimeMS(punchTimeMS);
					offlinePunch.setUptimeMS(punchUptimeMS);
					offlinePunch.setLocation(location);
					offlinePunch.setTransfer(transfer);
					offlinePunch.setMealOverride(mealOverride);
					offlinePunch.setRebootSincePunch(rebootSincePunch);
					offlinePunch.setPunchBody(punchBody);
					punchList.add(offlinePunch);
					logVerbose("Punch: time=" + punchTimeMS + ", verified=" + isVerified);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			logDbError("Error getting punches for person: " + personNum, ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return punchList;
	}

	/**
	 * Returns the stored primer count for this person, or -1 when there is no row or the query
	 * fails. Callers can tell "never stored" from a stored 0.
	 */
	public synchronized int getPrimerCount(String personNum) {
		int primerCount = -1;
		int userId = findUserId(personNum);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(PUSH_PRIMER_COUNT_TABLE, new String[]{ PRIMER_COUNT_COLUMN },
					USER_ID_COLUMN + " = '" + userId + "'", null, null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find the push notification primer count for user: " + userId);
			} else {
				cursor.moveToFirst();
				primerCount = cursor.getInt(0);
			}
		} catch (Exception ex) {
			logDbError("Failure reading push notification primer count table.", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbProvider.isValidDatabase(db);
		}
		return primerCount;
	}

	/**
	 * Returns the _id of the user's primer count row or NOT_FOUND_ID. addOrUpdatePushPrimerCount
	 * uses this to choose between insert and update.
	 */
	protected int findPrimerCountId(int userId) {
		return queryInt(PUSH_PRIMER_COUNT_TABLE, USER_ID_COLUMN, Integer.toString(userId), ID_COLUMN, NOT_FOUND_ID);
	}

	/**
	 * Returns the user whose SESSION_FLAG is 1, or null if there is none. If several rows are
	 * flagged, only the first one the query returns is used.
	 */
	public synchronized UserInfo getSessionUser() {
		UserInfo userInfo = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(USERS_TABLE, new String[] { ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
							BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN }, SESSION_FLAG_COLUMN + " = '" + FLAG_ON + "'",
					null, null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find any session in DB.");
			} else {
				cursor.moveToFirst();
				int userId = cursor.getInt(0);
				String userName = cursor.getString(1);
				String personNum = cursor.getString(2);
				String badgeNumber = cursor.getString(3);
				long loginTime = cursor.getLong(4);
				int offlineFlag = cursor.getInt(5);
				String personName = cursor.getString(6);
				String mobileExtras = cursor.getString(7);
				userInfo = new UserInfo();
				userInfo.setUserId(userId);
				userInfo.setUserName(userName);
				userInfo.setPersonNum(personNum);
				userInfo.setBadgeNumber(badgeNumber);
				userInfo.setLastLogin(loginTime);
				userInfo.setOfflineUser(offlineFlag == FLAG_ON);
				userInfo.setPersonName(personName);
				userInfo.setMobileExtras(mobileExtras);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Failure reading session.", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userInfo;
	}

	/**
	 * Creates the base tables: USERS, STRING_KEYS, STRING_PARTS and OFFLINE_PUNCH. Later steps add
	 * columns and tables on top of these, so it must run before createV2Schema through
	 * createV8Schema.
	 */
	public void createV1Schema(SQLiteDatabase db) {
		logDebug("Creating version 1 schema...");

		logDebug("Creating users table.");
		db.execSQL(
				"CREATE TABLE " + USERS_TABLE + " (" +
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USERNAME_COLUMN + " TEXT," +
				PERSONNUM_COLUMN + " TEXT," +
				BADGE_NUMBER_COLUMN + " TEXT," +
				LAST_LOGIN_TIME_COLUMN + " INTEGER," +
				SESSION_FLAG_COLUMN + " INTEGER);"
		);

		logDebug("Creating string keys table.");
		// STRING_KEYS.USER_ID references USERS._id, and KEY here is TEXT holding the key name.
		db.execSQL(
				"CREATE TABLE " + STRING_KEYS_TABLE + " (" +
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USER_ID_COLUMN + " INTEGER, " +
				CATEGORY_COLUMN + " TEXT, " +
				KEY_COLUMN + " TEXT," +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " +
				USERS_TABLE + "(" + ID_COLUMN + ") );"
		);

		logDebug("Creating string parts table.");
		// In STRING_PARTS, KEY is an INTEGER foreign key to STRING_KEYS._id. STRING_INDEX keeps
		// the chunk order used when the string is read back.
		db.execSQL(
				"CREATE TABLE " + STRING_PARTS_TABLE + " (" +
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_COLUMN + " INTEGER, " +
				STRING_INDEX_COLUMN + " INTEGER, " +
				STRING_PART_COLUMN + " TEXT, " +
				"FOREIGN KEY(" + KEY_COLUMN + ") REFERENCES " +
				STRING_KEYS_TABLE + "(" + ID_COLUMN + ") );"
		);

		logDebug("Creating offline punch table.");
		// OFFLINE_PUNCH already includes REBOOT_SINCE_PUNCH, which defaults to 0, and PUNCH_BODY,
		// so rows from insertPunch start with the reboot flag off.
		db.execSQL(
				"CREATE TABLE " + OFFLINE_PUNCH_TABLE + " (" +
				ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USER_ID_COLUMN + " INTEGER, " +
				VERIFIED_COLUMN + " INTEGER, " +
				PUNCH_TIMESTAMP_COLUMN + " INTEGER, " +
				PUNCH_UPTIME_COLUMN + " INTEGER, " +
				LOCATION_COLUMN + " TEXT, " +
				TRANSFER_COLUMN + " TEXT, " +
				MEAL_OVERRIDE_COLUMN + " INTEGER, " +
				REBOOT_SINCE_PUNCH_COLUMN + " INTEGER DEFAULT 0, " +
				PUNCH_BODY_COLUMN + " TEXT, " +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " +
				USERS_TABLE + "(" + ID_COLUMN + ") );"
		);
	}

	/**
	 * Adds OFFLINE_USER with default 0 and then sets it to 1 on all rows that existed before the
	 * step. Users inserted later get the value insertUser writes.
	 */
	public void createV2Schema(SQLiteDatabase db) {
		logDebug("Creating version 2 schema...");

		logDebug("Adding offline user flag column to users table.");
		db.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + OFFLINE_USER_COLUMN + " INTEGER DEFAULT 0;");

		try {
			ContentValues offlineUserValues = createValues();
			putInt(offlineUserValues, OFFLINE_USER_COLUMN, FLAG_ON);
			logDebug("Marking existing users as offline users");
			// The update has no where clause, so every existing user becomes an offline user. A
			// failure here is logged, and the added column is kept.
			db.update(USERS_TABLE, offlineUserValues, null, null);
		} catch (Exception e) {
			logDbError("Error marking existing users as offline users", e);
		}
	}

	/**
	 * Adds the primer count table, with one row per user written by insertPrimerCount and linked
	 * to USERS._id.
	 */
	public void createV3Schema(SQLiteDatabase db) {
		logDebug("Creating version 3 schema...");

		logDebug("Creating push notification primer count table.");
		db.execSQL(
				"CREATE TABLE " + PUSH_PRIMER_COUNT_TABLE + " (" +
						ID_COLUMN + " INTEGER PRIMARY KEY, " +
						USER_ID_COLUMN + " INTEGER, " +
						PRIMER_COUNT_COLUMN + " INTEGER, " +
						"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " +
						USERS_TABLE + "(" + ID_COLUMN + ") );"
		);
	}

	/**
	 * Creates the token table with access token, expires-in and refresh token. Its OIDC_FLAG and
	 * ACCESS_TOKEN_EXPIRE_DATE columns only exist after createV7Schema and createV8Schema.
	 */
	public void createV4Schema(SQLiteDatabase db) {
		logDebug("Creating version 4 schema...");

		logDebug("Creating oauth tokens table.");
		db.execSQL(
				"CREATE TABLE " + OAUTH_TOKENS_TABLE + " (" +
						ID_COLUMN + " INTEGER PRIMARY KEY, " +
						USER_ID_COLUMN + " INTEGER, " +
						ACCESS_TOKEN_COLUMN + " TEXT, " +
						EXPIRES_IN_SECONDS_COLUMN + " INTEGER, " +
						REFRESH_TOKEN_COLUMN + " TEXT, " +
						"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " +
						USERS_TABLE + "(" + ID_COLUMN + ") );"
		);
	}

	/**
	 * Adds PERSON_NAME and fills it from USERNAME, so rows that existed before this step show
	 * their user name as their person name.
	 */
	public void createV5Schema(SQLiteDatabase db) {
		logDebug("Creating version 5 schema...");

		logDebug("Adding Person_Name column to users table.");
		db.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + PERSON_NAME_COLUMN + " TEXT;");

		logDebug("Copying current values of username to new person name column.");
		db.execSQL("UPDATE " + USERS_TABLE + " SET " + PERSON_NAME_COLUMN + " = " + USERNAME_COLUMN + ";");
	}

	/**
	 * Adds MOBILE_EXTRAS with the default '{}', so rows without a stored value read back as an
	 * empty JSON object string.
	 */
	public void createV6Schema(SQLiteDatabase db) {
		logDebug("Creating version 6 schema...");
		logDebug("Adding Mobile_Extras column to users table. Defaults to empty json object.");
		db.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + MOBILE_EXTRAS_COLUMN + " TEXT DEFAULT '{}';");
	}

	/**
	 * Adds OIDC_FLAG with default 0, so token rows stored before this step read as non-OIDC.
	 */
	public void createV7Schema(SQLiteDatabase db) {
		logDebug("Creating version 7 schema...");
		logDebug("Adding OIDC_FLAG column to OAUTH_TOKENS table. Defaults to 0");
		db.execSQL("ALTER TABLE " + OAUTH_TOKENS_TABLE + " ADD COLUMN " + OIDC_FLAG_COLUMN + " INTEGER DEFAULT 0;");
	}

	/**
	 * Adds ACCESS_TOKEN_EXPIRE_DATE (seconds) with default 0 for token rows stored before this
	 * step.
	 */
	public void createV8Schema(SQLiteDatabase db) {
		logDebug("Creating version 8 schema...");
		logDebug("Adding ACCESS_TOKEN_EXPIRE_DATE column to OAUTH_TOKENS table. Defaults to 0");
		db.execSQL("ALTER TABLE " + OAUTH_TOKENS_TABLE + " ADD COLUMN " + ACCESS_TOKEN_EXPIRE_DATE_COLUMN + " INTEGER DEFAULT 0;");
	}

	@Override
	protected String getDbLabel() {
		return "WFDimensions";
	}

	/**
	 * Reports the schema level this class builds, equal to DATABASE_VERSION (8).
	 */
	@Override
	protected int getSchemaLevel() {
		return DATABASE_VERSION;
	}

	/**
	 * Returns the TEMP-category string for this person and key, or null.
	 */
	public synchronized String getTempValue(String personNum, String key) {
		int userId = findUserId(personNum);
		return readTempValue(userId, key);
	}

	/**
	 * Finds a user by exact user name and returns null when there is no match or the query fails.
	 * The user name on the result is the argument itself, not a value read from the row.
	 */
	@Nullable
	public synchronized UserInfo getUserByName(@NonNull String username) {
		UserInfo userInfo = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.query(USERS_TABLE, new String[] { ID_COLUMN, PERSONNUM_COLUMN,
							BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN }, USERNAME_COLUMN + " = ?",
					new String[] { username }, null, null, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find user " + LogFacade.maskSecret(username) + " in DB.");
			} else {
				cursor.moveToFirst();
				int userId = cursor.getInt(0);
				String personNum = cursor.getString(1);
				String badgeNumber = cursor.getString(2);
				long loginTime = cursor.getLong(3);
				int offlineFlag = cursor.getInt(4);
				String personName = cursor.getString(5);
				String mobileExtras = cursor.getString(6);
				userInfo = new UserInfo();
				userInfo.setUserId(userId);
				userInfo.setPersonNum(personNum);
				userInfo.setUserName(username);
				userInfo.setBadgeNumber(badgeNumber);
				userInfo.setLastLogin(loginTime);
				userInfo.setOfflineUser(offlineFlag == FLAG_ON);
				userInfo.setPersonName(personName);
				userInfo.setMobileExtras(mobileExtras);
			}
		} catch (Exception ex) {
			logDbError("Error reading user.", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userInfo;
	}

	/**
	 * Returns the FACP value from the USER_DATA category, or defVal when none is stored.
	 */
	public synchronized String getFacpValue(String personNum, String defVal) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, FACP_KEY, USER_DATA_CATEGORY);
		if (entry.value == null) {  //Null check is here so we don't have to make this sort of check in the caller.
			entry.value = defVal;
		}
		return entry.value;
	}

	/**
	 * Returns how many parts the FACP value was stored in, or 0 when unset.
	 */
	public synchronized int getFacpCount(String personNum) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, FACP_KEY, USER_DATA_CATEGORY);
		return entry.partCount;
	}

	/**
	 * Maps a person number to its USERS._id through queryInt, or returns NOT_FOUND_ID (-1) when
	 * there is no match. Nearly every per-person method starts here.
	 */
	protected int findUserId(String personNum) {
		return queryInt(USERS_TABLE, PERSONNUM_COLUMN, personNum, ID_COLUMN, NOT_FOUND_ID);
	}



	/**
	 * Returns the last punch timestamp string from USER_DATA, or defVal when none is stored. The
	 * value is kept as text, not as a number.
	 */
	public synchronized String getLastPunchTs(String personNum, String defVal) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY);
		if (entry.value == null) {  //Null check is here so we don't have to make this sort of check in the caller.
			entry.value = defVal;
		}
		return entry.value;
	}

	/**
	 * Returns the stored part count of the last punch timestamp, or 0 when unset.
	 */
	public synchronized int getLastPunchTsCount(String personNum) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY);
		return entry.partCount;
	}

	/**
	 * Returns the TRANSFER_MRU string from USER_DATA, or defVal when none is stored.
	 */
	public synchronized String getTransferMru(String personNum, String defVal) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, TRANSFER_MRU_KEY, USER_DATA_CATEGORY);
		if (entry.value == null) {  //Null check is here so we don't have to make this sort of check in the caller.
			entry.value = defVal;
		}
		return entry.value;
	}

	/**
	 * Returns the stored part count of the TRANSFER_MRU value, or 0 when unset.
	 */
	public synchronized int getTransferMruCount(String personNum) {
		int userId = findUserId(personNum);
		CacheEntry entry = loadStringEntry(userId, TRANSFER_MRU_KEY, USER_DATA_CATEGORY);
		return entry.partCount;
	}

	/**
	 * Returns each user who has at least one offline punch, once each. The inner join drops users
	 * without punches, and DISTINCT collapses a user with several punches into one row.
	 */
	public synchronized List<UserInfo> getUsersWithPunches() {
		List<UserInfo> userList = new ArrayList<UserInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			cursor = db.rawQuery("SELECT DISTINCT "
					+ " u." + ID_COLUMN + ", u." + USERNAME_COLUMN + ", u." + PERSONNUM_COLUMN + ", u." + BADGE_NUMBER_COLUMN + ", u." + LAST_LOGIN_TIME_COLUMN + ", u." + PERSON_NAME_COLUMN + ", u." + MOBILE_EXTRAS_COLUMN +
					" FROM " + USERS_TABLE + " u" +
					" INNER JOIN " + OFFLINE_PUNCH_TABLE + " p ON p." + USER_ID_COLUMN + "=u." + ID_COLUMN, null);
			if (cursor.getCount() == 0) {
				logDebug("Did not find any user entries with punches in DB.");
			} else {
				cursor.moveToFirst();
				do {
					int userId = cursor.getInt(0);
					String userName = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNumber = cursor.getString(3);
					long loginTime = cursor.getLong(4);
					String personName = cursor.getString(5);
					String mobileExtras = cursor.getString(6);
					UserInfo userInfo = new UserInfo();
					userInfo.setUserId(userId);
					userInfo.setUserName(userName);
					userInfo.setPersonNum(personNum);
					userInfo.setBadgeNumber(badgeNumber);
					userInfo.setLastLogin(loginTime);
					userInfo.setPersonName(personName);
					userInfo.setMobileExtras(mobileExtras);
					userList.add(userInfo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Error getting user entries with punches", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			dbProvider.isValidDatabase(db);
		}
		return userList;
	}

	/**
	 * Inserts a new token row for the user with all token fields, including the OIDC flag as 1 or
	 * 0 and the expiry in seconds. The same values are logged with the tokens masked.
	 */
	protected synchronized void insertOAuthTokens(final int userId, @NonNull final OAuthTokenBean oAuthTokenBean) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			ContentValues values = createValues();
			putInt(values, USER_ID_COLUMN, userId);
			putString(values, ACCESS_TOKEN_COLUMN, oAuthTokenBean.getAccessToken());
			putInt(values, EXPIRES_IN_SECONDS_COLUMN, oAuthTokenBean.getExpiresInSeconds());
			putString(values, REFRESH_TOKEN_COLUMN, oAuthTokenBean.getRefreshToken());
			putInt(values, OIDC_FLAG_COLUMN, oAuthTokenBean.getOidcFlag() ? FLAG_ON : FLAG_OFF);
			putLong(values, ACCESS_TOKEN_EXPIRE_DATE_COLUMN, oAuthTokenBean.getExpirationDateInSeconds());
			logDebug("Inserting OAuth tokens for user: " + userId +
						", access token: " + LogFacade.maskSecret(oAuthTokenBean.getAccessToken()) +
						", refresh token: " + LogFacade.maskSecret(oAuthTokenBean.getRefreshToken()) +
						", expires in: " + oAuthTokenBean.getExpiresInSeconds() +
						", oidc flag: " + oAuthTokenBean.getOidcFlag() +
						", access token expiration date: " + new DateFormatter().formatLocalTime(oAuthTokenBean.getExpirationDateInSeconds() * 1000L, false) +
						", access token expiration date in seconds: " + oAuthTokenBean.getExpirationDateInSeconds());
			db.insert(OAUTH_TOKENS_TABLE, null, values);
		} catch (Exception ex) {
			logDbError("Error inserting OAuth tokens.", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Stores a string in the CACHE category for this person, replacing any earlier value under the
	 * same key.
	 */
	public synchronized void setCachedValue(String personNum, String keyToStore, String value) {
		int userId = findUserId(personNum);
		writeCachedValue(userId, keyToStore, value);
	}

	/**
	 * Replaces a stored string in three steps: delete the old key and parts, insert a new
	 * STRING_KEYS row, then read its id back and insert each chunk with a 0-based index. It
	 * returns the new key id. The key row must exist first because every part stores that id.
	 */
	public synchronized int saveStringValue(int userId, String keyToStore, String categoryName, String value) {
		//First, delete -- just in case it is already in the DB.
		deleteStringEntry(userId, keyToStore, categoryName);

		//Create the key
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = createValues();
			putString(values, KEY_COLUMN, keyToStore);
			putString(values, CATEGORY_COLUMN, categoryName);
			putInt(values, USER_ID_COLUMN, userId);

			// Insert the new row, returning the primary key value of the new row

			logDebug("Inserting into string key table: key=" + keyToStore + ", user=" + userId);
			// The row id returned by insert is not kept, so the id is looked up afterwards by
			// user, key and category.
			db.insert(STRING_KEYS_TABLE, null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
			logDbError("Error inserting cache entry: key=" + keyToStore , ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}

		// A value of 1,200,000 characters with the default part size becomes three inserts, with
		// indexes 0, 1 and 2.
		int keyId = findStringKeyId(userId, keyToStore, categoryName);
		List<String> parts = splitIntoParts(value);
		for (int i = 0; i < parts.size(); i++) {
			insertStringPart(keyId, i, parts.get(i));
		}
		return keyId; //Might as well return it in case caller wants it
	}

	/**
	 * Stores tokens only for a person already present in USERS. Otherwise it logs and returns
	 * without writing. An existing token row is updated in place, otherwise a new one is inserted,
	 * which keeps one row per user.
	 */
	public synchronized void addOrUpdateOAuthTokens(final String personNum, @NonNull final OAuthTokenBean oAuthTokenBean) {
		int userId = findUserId(personNum);
		if (userId != NOT_FOUND_ID) {
			try {
				int authId = findOAuthTokensId(userId);
				if (authId == NOT_FOUND_ID) {
					insertOAuthTokens(userId, oAuthTokenBean);
				} else {
					updateOAuthTokens(userId, oAuthTokenBean);
				}
			} catch (Exception ex) {
				logDbError("Failure in addOrUpdateOAuthTokens.", ex);
			}
		} else {
			logDebug("No user found for personNum = " + personNum);
		}
	}

	public synchronized void setTempValue(String personNum, String key, String value) {
		int userId = findUserId(personNum);
		writeTempValue(userId, key, value);
	}

	/**
	 * Inserts a primer count row the first time and updates it afterwards. It does not check that
	 * the person exists, so an unknown person is stored under NOT_FOUND_ID.
	 */
	public synchronized void addOrUpdatePushPrimerCount(String personNum, int primerCount) {
		int userId = findUserId(personNum);
		try {
			int primerCountId = findPrimerCountId(userId);
			if (primerCountId == NOT_FOUND_ID) {
				insertPrimerCount(userId, primerCount);
			} else {
				updatePrimerCount(userId, primerCount);
			}
		} catch (Exception ex) {
			logDbError("Failure in addOrUpdatePushPrimerCount.", ex);
		}
	}

	/**
	 * Stores the FACP value in USER_DATA for this person, replacing any earlier one.
	 */
	public synchronized void setFacpValue(String personNum, String value) {
		int userId = findUserId(personNum);
		saveStringValue(userId, FACP_KEY, USER_DATA_CATEGORY, value);
	}

	/**
	 * Inserts the user when the person number is not yet in USERS, otherwise updates that row.
	 * Person number therefore acts as the lookup key that keeps one row per person when writes go
	 * through here.
	 */
	public synchronized void addOrUpdateUser(UserInfo userInfo) {
		try {
			int userId = findUserId(userInfo.getPersonNum());
			if (userId == NOT_FOUND_ID) {
				insertUser(userInfo);
			} else {
				// The looked-up id is written back into the caller's UserInfo, because updateUser
				// selects its row by id.
				userInfo.setUserId(userId);
				updateUser(userInfo);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			logDbError("Failure in addOrUpdateUser, personNum=" + userInfo.getPersonNum(), ex);
		}
	}

	/**
	 * Stores the last punch timestamp as text under USER_DATA, replacing any earlier value.
	 */
	public synchronized void setLastPunchTs(String personNum, String value) {
		int userId = findUserId(personNum);
		saveStringValue(userId, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY, value);
	}

	/**
	 * Stores the TRANSFER_MRU value under USER_DATA, replacing any earlier value.
	 */
	public synchronized void setTransferMru(String personNum, String value) {
		int userId = findUserId(personNum);
		saveStringValue(userId, TRANSFER_MRU_KEY, USER_DATA_CATEGORY, value);
	}

	/**
	 * Sets SESSION_FLAG to 0 on every user row, so getSessionUser returns null until a session
	 * flag is set again.
	 */
	protected synchronized void clearSession() {
		SQLiteDatabase db = null;
		try {
			db = dbProvider.getDatabase();
			ContentValues values = createValues();
			putInt(values, SESSION_FLAG_COLUMN, FLAG_OFF);
			logDebug("Clearing session");
			db.update(USERS_TABLE, values, null, null);
		} catch (Throwable ex) {
			logDbError("Error clearing session", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Adds one offline punch for the person, with booleans stored as 1 or 0. REBOOT_SINCE_PUNCH is
	 * not written, so the column default of 0 applies. An unknown person number stores the punch
	 * under NOT_FOUND_ID.
	 */
	public synchronized void insertPunch(String personNum, long punchTimeMS, long punchUptimeMS, boolean isVerified, String location, String transfer, boolean mealOverride, String punchBody) {
		SQLiteDatabase db = null;
		int userId = findUserId(personNum);
		int mealOverrideFlag = (mealOverride ? FLAG_ON : FLAG_OFF);
		db = dbProvider.getDatabase();
		try {
			ContentValues punchData = createValues();
			putLong(punchData, PUNCH_TIMESTAMP_COLUMN, punchTimeMS);
			putLong(punchData, PUNCH_UPTIME_COLUMN, punchUptimeMS);
			putInt(punchData, VERIFIED_COLUMN, isVerified ? FLAG_ON : FLAG_OFF);
			putInt(punchData, USER_ID_COLUMN, userId);
			putString(punchData, LOCATION_COLUMN, location);
			putString(punchData, TRANSFER_COLUMN, transfer);
			putInt(punchData, MEAL_OVERRIDE_COLUMN, mealOverrideFlag);
			putString(punchData, PUNCH_BODY_COLUMN, punchBody);
			logDebug("Inserting punch data for user: " + userId);
			db.insert(OFFLINE_PUNCH_TABLE, null, punchData);
		} catch (Exception ex) {
			logDbError("Error inserting punch.", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}

	}

	/**
	 * Deletes every USERS row. Rows in other tables that reference those users are not removed
	 * here.
	 */
	public synchronized void clearUserTable() {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			int result = db.delete(USERS_TABLE, null, null);
			LogFacade.verbose("clearUserTable:User rows deleted: " + result);
		} catch (Exception ex) {
			logDbError("Error deleting contents of user table.", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Creates the primer count row for a user. addOrUpdatePushPrimerCount calls it only when
	 * findPrimerCountId returned NOT_FOUND_ID.
	 */
	protected synchronized void insertPrimerCount(int userId, int primerCount) {
		SQLiteDatabase db = dbProvider.getDatabase();
		try {
			ContentValues values = createValues();
			putInt(values, PRIMER_COUNT_COLUMN, primerCount);
			putInt(values, USER_ID_COLUMN, userId);
			logDebug("Inserting push notification primer count data for user: " + userId);
			db.insert(PUSH_PRIMER_COUNT_TABLE, null, values);
		} catch (Exception ex) {
			logDbError("Error inserting push notification primer count.", ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Only asks dbProvider to close the database. No rows are deleted by this method itself.
	 */
	public synchronized void clearDatabase() {
		dbProvider.closeDatabase();
	}

	/**
	 * Inserts a new USERS row with the person number and profile fields. Login time and session
	 * flag are left unset, so the user is skipped by getMostRecentUser until updateLoginTime runs.
	 */
	protected void insertUser(UserInfo user) {
		SQLiteDatabase db = null;
		try {
			int offlineUserFlag = (user.isOfflineUser() ? FLAG_ON : FLAG_OFF);
			// Create a new map of values, where column names are the keys
			ContentValues userValues = createValues();
			db = dbProvider.getDatabase();
			// Insert the new row, returning the primary key value of the new row
			logDebug("Inserting user: "+LogFacade.maskSecret(user.getUserName()));
			putString(userValues, USERNAME_COLUMN, user.getUserName());
			putString(userValues, PERSON_NAME_COLUMN, user.getPersonName());
			putString(userValues, PERSONNUM_COLUMN, user.getPersonNum());
			putString(userValues, BADGE_NUMBER_COLUMN, user.getBadgeNumber());
			putInt(userValues, OFFLINE_USER_COLUMN, offlineUserFlag);
			putString(userValues, MOBILE_EXTRAS_COLUMN, user.getMobileExtras());

			// SQLite insert reports failure by returning -1 instead of throwing, so that case is
			// checked and logged separately.
			long newRowId = db.insert(USERS_TABLE, null, userValues);
			if (newRowId == -1)
				logDebug("failed to insert.");
			else
				logDebug("insert complete.");
		} catch (Throwable ex) {
			logDbError("Error inserting user:"+LogFacade.maskSecret(user.getUserName()), ex);
		} finally {
			dbProvider.isValidDatabase(db);
		}
	}

	/**
	 * Result holder for loadStringEntry that carries the joined text and the number of parts it
	 * came from.
	 */
	class CacheEntry {
		/**
		 * null when no key row or no parts were found, or when reading failed before the parts
		 * were joined.
		 */
		String value;
		/**
		 * Number of part rows read, or 0 when nothing is stored.
		 */
		int partCount;
	}
}
