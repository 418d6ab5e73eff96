package com.pelviza.dimensions.enterprise.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.oauth.OfflinePunch;
import com.pelviza.dimensions.enterprise.data.oauth.PunchList;
import com.pelviza.dimensions.enterprise.data.oauth.ServerInfo;
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo;
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Session data manager caches values needed while interacting with the database for session
 * storage, one-off values, and user clock in data.
 *
 */
public class SessionDataManager implements TokenStorage {
    /**
     * Package-visible and not final, so code in this package can swap the instance that
     * getInstance returns.
     */
    static SessionDataManager INSTANCE = new SessionDataManager();
    /**
     * The next two keys hold the last issued counter value as a decimal string; see
     * nextNotificationId and nextPendingIntentId.
     */
    protected static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";
    protected static final String PENDING_INTENT_ID_KEY = "PENDING_INTENT_ID";
    /** push messaging provider's push token. */
    protected static final String FCM_TOKEN_KEY = "FCMToken";
    protected static final String PUSH_SENDER_ID_KEY = "PUSH_SENDER_ID";
    /**
     * Stored as "true" or "false" through Boolean.toString; a missing key reads as "" and so as
     * false.
     */
    protected static final String NOTIFICATION_PERMISSION_KEY = "NOTIFICATION_PERMISSION_BEFORE_ON_PAUSE";
    public static final String LOG_TRACING_FLAG_KEY = "LOG_TRACING_FLAG";
    protected static final String LOG_TRACING_PASS_CODE_KEY = "LOG_TRACING_PASS_CODE";
    protected static final String LOG_TRACING_SALT_KEY = "LOG_TRACING_SALT";
    protected static final String LOG_TRACING_IV_BUFFER_KEY = "LOG_TRACING_IV_BUFFER";
    public static final String LOG_TRACING_EXPIRATION_KEY = "LOG_TRACING_EXPIRATION";
    public static final String CSRF_TOKEN_KEY = "CSRF_TOKEN";
    public static final String NOTIFICATION_ACTION_PAYLOAD_KEY = "NOTIFICATION_ACTION_PAYLOAD";
    public static final String APP_LAUNCH_ACTION_PAYLOAD_KEY = "APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD";
    public static final String APP_LAUNCH_NOTIFICATION_TITLE_KEY = "APP_LAUNCH_NOTIFICATION_TITLE";
    public static final String APP_LAUNCH_ACTION_DISPLAY_NAME_KEY = "APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME";
    public static final String SECURE_HEADER_ALLOWED_KEY = "SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER";
    public static final String MOBILE_APP_USER_AGENT_KEY = "MOBILE_APP_USER_AGENT";
    /**
     * The three DATA_TYPE values are the only ones getUsersByDataType handles; any other value
     * gives an empty list.
     */
    public static final String DATA_TYPE_ALL_USERNAMES = "ALL_USERNAMES";
    public static final String DATA_TYPE_OFFLINE_USERS = "OFFLINE_USERS";
    public static final String DATA_TYPE_OFFLINE_PUNCH = "OFFLINE_PUNCH";
    private static final String ERROR_RETRIEVING_SESSION_MESSAGE = "Error trying to retrieve session";
    private static final String ERROR_USER_DATABASE_MESSAGE = "Error trying to access user database for server ";
    private static final String LOG_PREFIX = "DBMgr::";

    public static SessionDataManager getInstance() {
        return INSTANCE;
    }

    @NonNull
    private PunchList loadOfflinePunches(@NonNull DataHelper dbHelper, @NonNull UserInfo user) {
        return dbHelper.getOfflinePunches(user.getPersonNum());
    }

    private void deleteOfflinePunches(@NonNull DataHelper dbHelper, @NonNull UserInfo user) {
        dbHelper.deleteOfflinePunchesForUser(user.getPersonNum());
    }

    // returns a list of all users on all servers. Catches any exception and logs but returns
    // the remaining users it finds.
    private List<UserInfo> getAllUsers() {
        List<UserInfo> allKnownUsers = new ArrayList<>();
        List<SessionInfo> allServers = getServers();
        for (SessionInfo server : allServers) {
            DataHelper db;
            try {
                LogFacade.verbose(LOG_PREFIX + "Getting users from server url=" + server.getServerUrl());
                // Each server's user data lives in its own database, keyed by the session id
                // written as a decimal string.
                db = getDatabaseById(Integer.toString(server.getSessionId()));
                allKnownUsers.addAll(db.getAllUsers());
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + ERROR_USER_DATABASE_MESSAGE + server.getSessionId(), e);
            }
        }
        return allKnownUsers;
    }

    /**
     * Gets the data helper class for the current session.
     *
     * @return the data helper for the existing session
     * @throws IllegalStateException if there is no session in the sessions storage
     */
    public DataHelper getCurrentServerDatabase() throws IllegalStateException {
        // Every per-user accessor below goes through here, so all of them throw
        // IllegalStateException when no session server is stored.
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        // getSession and clearSession match this exact message to log a warning instead of a stack
        // trace; keep the text in step with them.
        if (sessionServer == null) throw new IllegalStateException("Session not found");
        return getServerDatabase(sessionServer);
    }

    public void setPushSenderId(String pushSenderId) {
        putToken(PUSH_SENDER_ID_KEY, pushSenderId);
    }

    /**
     * Gets the data helper class for the given server.
     *
     * @return DataHelper specific for the given server
     */
    public DataHelper getServerDatabase(@NonNull SessionInfo sessionInfo) {
        return getDatabaseById(Integer.toString(sessionInfo.getSessionId()));
    }

    public void updateServerTimes(long serverTime, long deviceUptime) {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        // With no session this is a silent no-op.
        if (sessionServer != null) {
            getSessionStore().updateServerTimesAtLogin(
                    sessionServer.getServerUrl(), serverTime, deviceUptime);
        }
    }

    protected DataHelper getDatabaseById(String id) {
        return DataHelper.getInstance(id);
    }

    public void setServerTime(long time) {
        //this returns an empty serverInfo object if no session is found, so do not throw on null
        ServerInfo info = getSession();
        // Both fields are null only on the empty ServerInfo, so the database call below is reached
        // only while a session exists.
        if (info.getUrl() != null && info.getPersonNum() != null) {
            getSessionStore().updateLastLoginTime(info.getUrl(), time);

            getCurrentServerDatabase().updateLoginTime(info.getPersonNum(), time);
        }
    }

    public String getUserValue(String key) {
        // Each getCurrentServerDatabase call reads the session server again; the user and the
        // lookup come from the same session only while it does not change in between.
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        String value = getCurrentServerDatabase().getCachedValue(userInfo.getPersonNum(), key);
        // A missing cached value reads as "", so callers cannot tell an unset key from an empty
        // one.
        return value == null ? "" : value;
    }

    public void setResourceId(String resourceId) {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            getSessionStore().addOrUpdateDevicePushTokenResourceId(sessionServer.getSessionId(), resourceId);
        }
    }

    /**
     * @return The stored lastUpdateTime
     */
    public long getLastUpdateTime() {
        // Returns -1 when no session is stored, which is how callers should detect that case.
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            return getSessionStore().getServerTimeAtLogin(sessionServer.getServerUrl());
        }
        return -1;
    }

    public void setCurrentServer(String url) {
        getSessionStore().updateSession(url);
    }

    /**
     * Gets the notification event at the provided mobile group.
     *
     * @param mobileGroup mobile group to look for
     * @return notification event
     */
    public Event getNotificationEvent(String mobileGroup) {
        return getSessionStore().getNotificationEvent(mobileGroup);
    }

    /**
     * Sets the person number for the current session.
     */
    public void setPersonNum(String personNum) {
        getCurrentServerDatabase().updateSession(personNum);
    }

    /**
     * Get the user's FACP value
     *
     * @return the FACP value
     */
    public String getFacp() {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        return getCurrentServerDatabase().getFacpValue(userInfo.getPersonNum(), "");
    }

    /**
     * Sets the @link{Mru} data for the current user.
     *
     * @param mru new most recent use
     */
    public void setMru(String mru) {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        getCurrentServerDatabase().setTransferMru(userInfo.getPersonNum(), mru);
    }

    /**
     * Get the push notification provider's push token.
     */
    public String getFcmToken() {
        return getToken(FCM_TOKEN_KEY);
    }

    public void saveOAuthTokens(@NonNull final OAuthTokenBean oAuthTokens,
                                @Nullable final String realm,
                                @Nullable final String personNum) {
        // Only this primary branch catches and logs; the offline and federated branches let
        // database errors and a missing session reach the caller.
        if (realm == null && personNum == null) {
            // primary login (both null)
            try {
                UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
                getCurrentServerDatabase().addOrUpdateOAuthTokens(userInfo.getPersonNum(), oAuthTokens);
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + "Error saving the user OAuth tokens for session", e);
            }
        } else if (realm == null) {
            // offline login
            getCurrentServerDatabase().addOrUpdateOAuthTokens(personNum, oAuthTokens);
        } else if (personNum != null) {
            // federated login
            DataHelper db = getDatabaseById(Integer.toString(getSessionStore().getRealmAndOAuthServerId(realm)));
            db.addOrUpdateOAuthTokens(personNum, oAuthTokens);
        } else {
            // A realm without a personNum cannot name a user, so nothing is saved.
            LogFacade.info(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    public String getRealmUrl(String realm) {
        return getSessionStore().getFullSessionUrlByRealm(realm);
    }

    public void savePunch(OfflinePunch offlinePunch) {
        // save the offline punch info for the current user
        getCurrentServerDatabase().updateOfflinePunch(offlinePunch);
    }

    /**
     * Returns the trace log IV buffer.
     */
    public String getLogTraceIvBuffer() {
        return getToken(LOG_TRACING_IV_BUFFER_KEY);
    }

    /**
     * Find the user stored for the specified server url. Returns null if the server url
     * is empty or not known.
     *
     * @param serverURL Session Info url to match.
     * @return UserInfo The found user
     */
    public UserInfo getUserForServerUrl(String serverURL) {
        // Null or empty url returns null without touching the session store.
        if (serverURL == null || serverURL.isEmpty()) return null;
        DataHelper dataHelper;
        String sessionServerId = getSessionStore().getServerRowIdAsString(serverURL);
        // A row id of "-1" marks a url with no stored server.
        if (sessionServerId.equals(Integer.toString(ServerDatabase.ROW_NOT_FOUND)))
            return null;

        dataHelper = getDatabaseById(sessionServerId);
        return dataHelper.getMostRecentUser();
    }

    public String getLastPunchTimestamp() {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        return getCurrentServerDatabase().getLastPunchTs(userInfo.getPersonNum(), "");
    }

    /**
     * Gets the realm for the given URL.
     * @param serverURL the URL to look for last used realm for
     * @return realm, or null if the URL is null or empty
     */
    @Nullable
    public String findRealmForUrl(@Nullable String serverURL) {
        if (serverURL == null || serverURL.isEmpty()) return null;
        return getSessionStore().getLastUsedRealm(serverURL);
    }

    /**
     * Returns the trace log pass code.
     */
    public String getLogTracePassCode() {
        return getToken(LOG_TRACING_PASS_CODE_KEY);
    }

    /**
     * Returns the trace log salt.
     */
    public String getLogTraceSalt() {
        return getToken(LOG_TRACING_SALT_KEY);
    }

    public boolean hasNotificationPermission() {
        // Boolean.parseBoolean gives false for the "" returned when the key was never set.
        return Boolean.parseBoolean(getToken(NOTIFICATION_PERMISSION_KEY));
    }

    @NonNull
    public OAuthCredentialBean getRealmCredentials(@Nullable final String realm) {
        return getSessionStore().getOAuthCredentials(realm);
    }

    public String getOfflinePath(String serverURL) {
        String path = getSessionStore().getOfflineWebBundleStoragePath(serverURL);
        // A missing value reads as "", never null.
        return path == null ? "" : path;
    }

    @NonNull
    public PunchList getOfflinePunches() {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        return loadOfflinePunches(getCurrentServerDatabase(), userInfo);
    }

    @NonNull
    public PunchList getOfflinePunches(@NonNull SessionInfo sessionInfo, @NonNull UserInfo userInfo) {
        return loadOfflinePunches(getServerDatabase(sessionInfo), userInfo);
    }

    public int getPushNotificationPrimerCount() {
        // Defaults to 1 both when the stored count is -1 and when no session or database is
        // available.
        int count = 1;
        try {
            UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
            count = getCurrentServerDatabase().getPrimerCount(userInfo.getPersonNum());
            if (count == -1) {
                count = 1;
            }
        } catch (Exception e) {
            LogFacade.errorWithException(
                    LOG_PREFIX + "Error getting the push notification primer count", e);
        }
        return count;
    }

    public String getPushSenderId() {
        return getToken(PUSH_SENDER_ID_KEY);
    }

    @NonNull
    public SessionInfo getServerForRealm(String realm) {
        return getSessionStore().getServerByRealm(realm);
    }

    @Nullable
    public SessionInfo getServerForUrl(@NonNull String url) {
        return getSessionStore().getServerByUrl(url);
    }

    /**
     * All values stored in session data should be written as strings.
     */
    @Override
    public void putCredential(String key, String value) {
        getSessionStore().addOrUpdateGlobalProperty(key, value);
    }

    protected ServerDatabase getSessionStore() {
        return ServerDatabase.getInstance();
    }

    /**
     * Retrieve a string value from the global properties. If the key does not exist, this returns
     * an empty string.
     *
     * @param key is name of the global property
     */
    @Override
    @NonNull
    public String getCredential(String key) {
        // Missing keys read as "" so callers never see null.
        String value = getSessionStore().getGlobalProperty(key);
        return value == null ? "" : value;
    }

    /**
     * @return the stored deviceUptime
     */
    public long getDeviceUptime() {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            // Returns -1 when no session is stored.
            return getSessionStore().getDeviceUptimeAtLogin(sessionServer.getServerUrl());
        }
        return -1;
    }

    /**
     * Removes a global property.
     *
     * @param key is name of the global property
     */
    @Override
    public void deleteCredential(String key) {
        getSessionStore().deleteGlobalProperty(key);
    }

    /**
     * Get the current server session
     * @return the server info, or empty server info if not found
     */
    @NonNull
    public ServerInfo getSession() {
        ServerInfo server;
        try {
            // If no session server is stored, the getCurrentServerDatabase call below throws
            // before the null would be dereferenced.
            SessionInfo sessionServer = getSessionStore().getSessionServer();
            UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
            server = new ServerInfo();
            server.setUrl(sessionServer.getServerUrl());
            server.setFullUrl(sessionServer.getFullSessionUrl());
            server.setPersonNum(userInfo.getPersonNum());
            server.setUserName(userInfo.getUserName());
            server.setOfflineUser(userInfo.isOfflineUser());
            server.setPersonName(userInfo.getPersonName());
            server.setMobileExtras(userInfo.getMobileExtras());
        } catch (IllegalStateException e) {
            // don't print a stack trace when no session is stored
            if ("Session not found".equals(e.getMessage())) {
                LogFacade.warn(LOG_PREFIX + e.getMessage());
            } else {
                LogFacade.errorWithException(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            }
            server = new ServerInfo();
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            server = new ServerInfo();
        }
        return server;
    }

    /**
     * All values stored in the device properties should be written as strings.
     */
    @Override
    public void putToken(String key, String value) {
        getSessionStore().addOrUpdateDeviceProperty(key, value);
    }

    public String getResourceId() {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            return getSessionStore().getDevicePushTokenResourceId(sessionServer.getSessionId());
        }
        // Null here, unlike the "" fallbacks of getToken and getCredential.
        return null;
    }

    /**
     * Retrieve a string value from the device properties. If the key does not exist, this returns
     * an empty string.
     *
     * @param key is name of the device property
     */
    @Override
    @NonNull
    public String getToken(String key) {
        // Missing keys read as "", which nextNotificationId and nextPendingIntentId treat as
        // "start at 1".
        String value = getSessionStore().getDeviceProperty(key);
        return value == null ? "" : value;
    }

    /**
     * @return true if device has been rebooted since last login
     */
    public boolean hasRebootFlag() {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        // Without a session this reports false, never true.
        if (sessionServer != null) {
            return getSessionStore().isRebootSinceLastLogin(sessionServer.getServerUrl());
        }
        return false;
    }

    /**
     * Removes a device property.
     *
     * @param key is name of the device property
     */
    @Override
    public void deleteToken(String key) {
        getSessionStore().deleteDeviceProperty(key);
    }

    /**
     * Get the user's most recent use info
     *
     * @return the most recent use info
     */
    public String getMru() {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        return getCurrentServerDatabase().getTransferMru(userInfo.getPersonNum(), "");
    }

    /**
     * Saves the server.
     *
     * @param server the server to save into this setup
     */
    public void saveServer(SessionInfo server) {
        getSessionStore().addOrUpdateServer(server);
    }

    /**
     * Finds the user by the given user name on the current server session
     * @param userName user name to search for
     */
    public UserInfo getUserByName(String userName)  {
        return getCurrentServerDatabase().getUserByName(userName);
    }

    /**
     * Saves the given user registration.
     *
     * @param user the user registration to save
     */
    public void setCurrentUser(UserInfo user) {
        getCurrentServerDatabase().addOrUpdateUser(user);
    }

    /**
     * Gets OAuth tokens for the provided realm and person number
     * @param realm realm to use, null if the current session user
     * @param personNum person number to use, if null if it's the session user
     * @return OAuth tokens for provided data or empty tokens if something breaks
     *
     *   realm | personNum |   desc
     *   ------+-----------+------------
     *   null  |    null   | primary
     *   null  |   !null   | offline
     *  !null  |   !null   | fed
     *  !null  |    null   | ** invalid combo ** (message will get logged)
     */
    public OAuthTokenBean getOAuthTokens(@Nullable String realm,
                                         @Nullable String personNum) {
        if (realm == null && personNum == null) {
            // primary login (both null)
            try {
                UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
                return getCurrentServerDatabase().getOAuthTokens(userInfo.getPersonNum());
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + "Error getting the user OAuth tokens for session", e);
                return new OAuthTokenBean();
            }
        } else if (realm == null) {
            // offline login
            return getCurrentServerDatabase().getOAuthTokens(personNum);
        } else if (personNum != null) {
            // federated login
            DataHelper db = getDatabaseById(Integer.toString(getSessionStore().getRealmAndOAuthServerId(realm)));
            return db.getOAuthTokens(personNum);
        } else {
            LogFacade.info(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
            return new OAuthTokenBean();
        }
    }

    /**
     * Clears the current session data (user only)
     */
    public void clearSession() {
        // The server database is cleared first; if resolving it throws, the session store is left
        // untouched.
        try {
            getCurrentServerDatabase().clearSession();
            // Reached only when the server database was cleared without an exception.
            getSessionStore().clearSession();
        } catch (IllegalStateException e) {
            // don't print a stack trace when no session is stored
            if ("Session not found".equals(e.getMessage())) {
                LogFacade.warn(LOG_PREFIX + e.getMessage());
            } else {
                LogFacade.errorWithException(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
            }
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + ERROR_RETRIEVING_SESSION_MESSAGE, e);
        }
    }

    public void clearRebootFlag() {
        // No-op without a session; setRebootFlagOnAllServers is the counterpart that reaches every
        // server.
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            LogFacade.verbose(LOG_PREFIX + "Resetting reboot flag for server url=" + sessionServer.getServerUrl());
            getSessionStore().updateRebootSinceLastLogin(sessionServer.getServerUrl(), false);
        }
    }

    public void deleteAllOAuthCredentials() {
        getSessionStore().deleteAllOAuthCredentials();
    }

    public void setNotificationEvent(@Nullable Event event) {
        // A null event is ignored instead of stored.
        if (event != null) {
            getSessionStore().addOrUpdateNotificationEvent(event);
        }
    }

    /**
     * Runs over every server, logging and skipping any whose database fails, so the remaining
     * servers still get cleared.
     */
    public void deleteAllUserOAuthTokens() {
        List<SessionInfo> allServers = getServers();
        for (SessionInfo server : allServers) {
            DataHelper db;
            try {
                LogFacade.verbose(LOG_PREFIX + "Deleting user OAuth tokens from server url=" + server.getServerUrl());
                db = getDatabaseById(Integer.toString(server.getSessionId()));
                db.deleteOAuthTokens();
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + ERROR_USER_DATABASE_MESSAGE + server.getSessionId(), e);
            }
        }
    }

    /**
     * Save a punch record in the local database.
     *
     * @param punchTimestampMS    the time as UTC since January 1, 1970
     * @param deviceUptimeAtPunch is the amount of time device as been up in ms since last reboot
     *                            at the time the punch was made.
     * @param verified            whether the punch is verified
     * @param location            is the stringified location data to send to server
     * @param transfer            is the stringified transfer data to send to server
     * @param mealOverride        whether a meal override applies
     * @param punchBody           the punch body
     */
    public void savePunchRecord(long punchTimestampMS,
                                long deviceUptimeAtPunch,
                                boolean verified,
                                String location,
                                String transfer,
                                boolean mealOverride,
                                String punchBody) {

        // The punch is filed under the session user's personNum; throws IllegalStateException when
        // no session is stored.
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        getCurrentServerDatabase().insertPunch(userInfo.getPersonNum(),
                punchTimestampMS,
                deviceUptimeAtPunch,
                verified, location, transfer, mealOverride,
                punchBody);
    }

    /**
     * @param mobileGroup the mobile group of the events to clear
     */
    public void clearNotificationEvents(String mobileGroup) {
        getSessionStore().deleteNotificationEvent(mobileGroup);
    }

    /**
     * Sets a cached value for the current user.
     */
    public void setUserValue(String key, String value) {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        getCurrentServerDatabase().setCachedValue(userInfo.getPersonNum(), key, value);
    }

    /**
     * Clears the trace log IV buffer.
     */
    public void clearLogTraceIvBuffer() {
        deleteToken(LOG_TRACING_IV_BUFFER_KEY);
    }

    /**
     * Unlike setRebootFlagForAllUsers, a failure on one server is not caught here and stops the
     * loop.
     */
    public void setRebootFlagOnAllServers() {
        List<SessionInfo> allServers = getServers();
        for (SessionInfo server : allServers) {
            LogFacade.verbose(LOG_PREFIX + "Setting reboot flag for server url=" + server.getServerUrl());
            getSessionStore().updateRebootSinceLastLogin(server.getServerUrl(), true);
        }
    }

    public void clearLogTracePassCode() {
        deleteToken(LOG_TRACING_PASS_CODE_KEY);
    }

    /**
     * Sets the @link{Facp} for the current user.
     */
    public void setFacp(String facp) {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        getCurrentServerDatabase().setFacpValue(userInfo.getPersonNum(), facp);
    }

    public void clearLogTraceSalt() {
        deleteToken(LOG_TRACING_SALT_KEY);
    }

    /**
     * Save the push token , generally from Firebase.
     */
    public void setFcmToken(String fcmToken) {
        putToken(FCM_TOKEN_KEY, fcmToken);
    }

    /**
     * Deletes the current user's offline punches
     */
    public void deleteOfflinePunches() {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        // Deletes only the user's offline punches in the current server database.
        deleteOfflinePunches(getCurrentServerDatabase(), userInfo);
    }

    /**
     * Sets the @link{FullSessionUrl} of the session.
     */
    public void setFullSessionUrl(String fullSessionURL) {
        getSessionStore().updateFullSessionUrl(fullSessionURL);
    }

    /**
     * Set the last punch time stamp for the current user.
     */
    public void setLastPunchTimestamp(String lastPunchTS) {
        UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
        getCurrentServerDatabase().setLastPunchTs(userInfo.getPersonNum(), lastPunchTS);
    }

    /**
     * Deletes the given user's offline punches at the given server
     * @param sessionInfo the session info of the server to delete the punches from
     * @param userInfo the user whose punches are deleted
     */
    public void deleteOfflinePunches(@NonNull SessionInfo sessionInfo, @NonNull UserInfo userInfo) {
        deleteOfflinePunches(getServerDatabase(sessionInfo), userInfo);
    }

    /**
     * Save the trace log IV buffer.
     */
    public void setLogTraceIvBuffer(String ivBuffer) {
        putToken(LOG_TRACING_IV_BUFFER_KEY, ivBuffer);
    }

    /**
     * Clear data for a realm
     * @param realm the relevant realm
     */
    public void clearRealm(String realm) {
        getSessionStore().deleteRealmAndOAuth(realm);
    }

    /**
     * Save the trace log pass code.
     */
    public void setLogTracePassCode(String passCode) {
        putToken(LOG_TRACING_PASS_CODE_KEY, passCode);
    }

    public void clearResourceId() {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            // Only the push token resource id for the session is removed; nothing else of the
            // session changes.
            getSessionStore().deleteDevicePushTokenResourceId(sessionServer.getSessionId());
        }
    }

    /**
     * Save the trace log salt.
     */
    public void setLogTraceSalt(String logTraceSalt) {
        putToken(LOG_TRACING_SALT_KEY, logTraceSalt);
    }

    /**
     * Deletes persisted OAuth tokens for the given realm and personNum
     * @param realm the realm of the tokens to be deleted, null if the current session
     */
    public void deleteOAuthTokens(@Nullable String realm,
                                  @Nullable String personNum) {
        // Same realm and personNum rules as getOAuthTokens; only the both-null case catches
        // exceptions.
        if ((realm == null) && (personNum == null)) {
            try {
                UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
                getCurrentServerDatabase().deleteOAuthTokensForUser(userInfo.getPersonNum());
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + "Error deleting the user OAuth tokens for session", e);
            }
        } else if (realm == null) {
            // offline login
            getCurrentServerDatabase().deleteOAuthTokensForUser(personNum);
        } else if (personNum != null) {
            // federated login
            DataHelper db = getDatabaseById(Integer.toString(getSessionStore().getRealmAndOAuthServerId(realm)));
            db.deleteOAuthTokensForUser(personNum);
        } else {
            LogFacade.info(LOG_PREFIX + "Shouldn't pass in a realm but no personNum");
        }
    }

    public void setNotificationPermission(boolean hasPermission) {
        putToken(NOTIFICATION_PERMISSION_KEY, Boolean.toString(hasPermission));
    }

    public List<SessionInfo> getServers() {
        return getSessionStore().getAllServers();
    }

    public void setOfflinePath(String path) {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        if (sessionServer != null) {
            getSessionStore().updateOfflinePath(sessionServer.getServerUrl(), path);
        }
    }

    /**
     * Sets number of times to prime the push notification
     */
    public void setPushNotificationPrimerCount(int primerCount) {
        try {
            UserInfo userInfo = getCurrentServerDatabase().getSessionUser();
            getCurrentServerDatabase().addOrUpdatePushPrimerCount(userInfo.getPersonNum(), primerCount);
        } catch (Exception e) {
            LogFacade.errorWithException(
                    LOG_PREFIX + "Error saving the push notification primer count", e);
        }
    }

    /**
     * Finds a list of users by the given data type on the database that stores the server
     * user data to query data with.
     * @param serverURL Session Info url to match.
     * @param dataType data type to do the query by
     * @return list of users
     */
    @NonNull
    public List<UserInfo> getUsersByDataType(@Nullable String serverURL, String dataType) {
        List<UserInfo> users = new ArrayList<>();
        // With no url the data type is ignored and every user on every server is returned.
        if (serverURL == null || serverURL.isEmpty()) {
            // no server url: return the users of all servers
            return getAllUsers();
        }

        String sessionServerId = getSessionStore().getServerRowIdAsString(serverURL);
        // Unknown url: empty list, no database opened.
        if (sessionServerId.equals(Integer.toString(ServerDatabase.ROW_NOT_FOUND))) return users;
        try {
            // users stays the empty list if the type is unknown or the query throws, so the result
            // is never partial for one server.
            switch (dataType) {
                case DATA_TYPE_ALL_USERNAMES:
                    users = getDatabaseById(sessionServerId).getAllUsers();
                    break;
                case DATA_TYPE_OFFLINE_USERS:
                    users = getDatabaseById(sessionServerId).getOfflineUsers();
                    break;
                case DATA_TYPE_OFFLINE_PUNCH:
                    users = getDatabaseById(sessionServerId).getUsersWithPunches();
                    break;
                default:
                    LogFacade.warn(LOG_PREFIX + "No valid data type to search for users with");
                    break;
            }
        } catch (Exception e) {
            LogFacade.errorWithException(
                    LOG_PREFIX + ERROR_USER_DATABASE_MESSAGE + sessionServerId, e);
        }
        return users;
    }

    public void setCredentials(@NonNull final String realm,
                               @NonNull final OAuthCredentialBean creds) {
        SessionInfo sessionServer = getSessionStore().getSessionServer();
        // Without a session the credentials are dropped; otherwise they are tied to the session's
        // id and its last login time.
        if (sessionServer != null) {
            getSessionStore().addOrUpdateRealmAndOAuth(sessionServer.getSessionId(), realm, creds,
                    sessionServer.getLastLogin());
        }
    }

    /**
     * Gets and increments the key for the next notification id.
     * @return The key for the next notification id
     */
    public synchronized int nextNotificationId() {
        int key;
        String curKey = getToken(NOTIFICATION_ID_KEY);
        try {
            // A missing or non-numeric value throws NumberFormatException and restarts at 1. At
            // Integer.MAX_VALUE the +1 wraps to Integer.MIN_VALUE, which the check below maps back
            // to 1, so ids stay at 1 or above.
            int keyAsInt = Integer.parseInt(curKey) + 1;
            key = keyAsInt >= 1 ? keyAsInt : 1;
        } catch (NumberFormatException nfe) {
            key = 1;
        }
        // The stored value is the id just returned; the next call returns it plus one.
        putToken(NOTIFICATION_ID_KEY, Integer.toString(key));
        return key;
    }

    /**
     * Marks the punches in every server database; a server whose database fails is logged and
     * skipped.
     */
    public void setRebootFlagForAllUsers() {
        List<SessionInfo> allServers = getServers();
        for (SessionInfo server : allServers) {
            DataHelper db;
            try {
                LogFacade.verbose(LOG_PREFIX + "Setting reboot flag for server url=" + server.getServerUrl());
                db = getDatabaseById(Integer.toString(server.getSessionId()));
                db.markAllPunchesRebooted();
            } catch (Exception e) {
                LogFacade.errorWithException(
                        LOG_PREFIX + ERROR_USER_DATABASE_MESSAGE + server.getSessionId(), e);
            }
        }
    }

    /**
     * Gets and increments the key for the next pending intent id.
     * @return The key for the next pending intent id
     */
    public synchronized int nextPendingIntentId() {
        int key;
        String curKey = getToken(PENDING_INTENT_ID_KEY);
        try {
            // Same rules as nextNotificationId: "" or junk gives 1, and Integer.MAX_VALUE wraps
            // back to 1.
            int keyAsInt = Integer.parseInt(curKey) + 1;
            key = keyAsInt >= 1 ? keyAsInt : 1;
        } catch (NumberFormatException nfe) {
            key = 1;
        }
        putToken(PENDING_INTENT_ID_KEY, Integer.toString(key));
        return key;
    }

    public void setSecureHeaderAllowed(int sessionId, boolean secureHeaderAllowed) {
        getSessionStore().setSecureAppHeaderAllowed(sessionId, secureHeaderAllowed);
    }
}
