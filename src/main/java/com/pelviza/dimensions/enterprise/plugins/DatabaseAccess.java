/*
 * Bridges the JavaScript layer to locally stored session, user, property and offline punch data as
 * a Cordova plugin. execute fills a static table of command names to integer codes, then sends set
 * actions to setValue and get actions to getValue, each of which switches on the command's code
 * and delegates to SessionDataManager, OfflineManager, the offline punch service, the upload
 * controller or default shared preferences. Both methods record an outcome in the lastStatus and
 * lastMessage fields and copy it into a JSON reply with "status" and "msg"; getValue also adds
 * "command" and "value" for recognised commands. Many commands run only when getCurrentSession
 * finds a stored session with user name, URL and person number. Saving a session stores the server
 * before the user, because the server id it returns is needed for the secure-header flag.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.callbacks.ServiceLocator;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.ServerInfo;
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo;
import com.pelviza.dimensions.enterprise.data.oauth.UserInfo;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline.TimestampResult;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchServiceImpl;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadController;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadManager;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used by JS to retrieve data from and save it to SQLite.
 *
 */
public class DatabaseAccess extends DimensionsBasePlugin {

    // Command types
    protected static final String GLOBAL_PROPERTIES = "GLOBAL_PROPERTIES";
    /**
     * Each command string is mapped to its code in COMMAND_CODES by loadCommandCodes, and setValue
     * and getValue switch on these integers, so every code must stay distinct (they currently run
     * 0 to 16 without gaps or repeats).
     */
    private static final int GLOBAL_PROPERTIES_CODE = 12;
    /**
     * Only getValue has a case for this command; in setValue it reaches the default branch and is
     * reported as "save failed".
     */
    protected static final String EMM_GET_CONFIG_DICT = "EMM_GET_CONFIG_DICT";
    private static final int EMM_GET_CONFIG_DICT_CODE = 13;

    /**
     * Writable through setValue, which passes the parsed boolean to the upload controller, and
     * readable through getValue, which returns the controller's current flag as "true" or "false".
     */
    protected static final String OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD = "OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD";
    private static final int OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_CODE = 14;

    /**
     * Both setValue and getValue reject this command with a "cannot set with" / "cannot get with"
     * message, so it has no effect either way.
     */
    protected static final String OFFLINE_PUNCH_ALLOW_REMINDERS = "OFFLINE_PUNCH_ALLOW_REMINDERS";
    private static final int OFFLINE_PUNCH_ALLOW_REMINDERS_CODE = 15;

    /**
     * Read-only: getValue returns punches for every stored server and user, and setValue refuses
     * it.
     */
    protected static final String GET_ALL_PUNCHES = "GET_ALL_PUNCHES";
    private static final int GET_ALL_PUNCHES_CODE = 16;

    // command results
    protected static final String SAVE_SUCCESSFUL_MESSAGE = "save successful";
    /**
     * Put into the "msg" field of the reply; the JavaScript side receives it with "status" false.
     */
    protected static final String SAVE_FAILED_MESSAGE = "save failed";
    protected static final String GET_SUCCESSFUL_MESSAGE = "get successful";
    protected static final String GET_FAILED_MESSAGE = "get failed";

    /**
     * Prefixed to the command name for commands that work in one direction only, giving for
     * example "cannot set with GET_ALL_PUNCHES".
     */
    private static final String CANNOT_SET_PREFIX = "cannot set with ";
    private static final String CANNOT_GET_PREFIX = "cannot get with ";

    /**
     * These keys are read from the session JSON in saveSession and written back in the session,
     * user and punch JSON that getValue builds, so renaming one changes both the accepted input
     * and the returned output.
     */
    private static final String SERVER_URL_KEY = "serverUrl";
    private static final String DATA_TYPE_KEY = "dataType";
    private static final String PERSON_NAME_KEY = "personName";
    private static final String USER_NAME_KEY = "userName";
    private static final String PERSON_ID_KEY = "personId";
    private static final String PEOPLE_KEY = "people";
    private static final String PUNCHES_KEY = "punches";
    private static final String PERSON_BADGE_NUMBER_KEY = "personBadgeNumber";
    private static final String OFFLINE_USER_KEY = "offlineUser";
    private static final String FULL_URL_KEY = "fullURL";
    /**
     * Prepended to the log messages in this class, except the one in getCurrentSession.
     */
    private static final String LOG_TAG_PREFIX = "DatabaseAccess::";
    /**
     * saveSession reads this key with getJSONObject, so a session JSON without a mobileExtras
     * object throws and setValue reports "save failed".
     */
    private static final String  MOBILE_EXTRAS_KEY = "mobileExtras";
    /**
     * Marks a login without a server time; saveServerTimes and saveServerTime write only when the
     * value is greater than -1, so a server time of 0 would still be stored.
     */
    private static final long NO_SERVER_TIME = -1L;

    /**
     * Default-preferences key that getGlobalProperty copies into the GLOBAL_SERVER_URL credential
     * and then removes.
     */
    protected static final String FALCON_URL_KEY = "falconUrl";
    protected static final String FACP = "FACP";
    protected static final String OFFLINE_PATH = "OFFLINE_PATH";
    protected static final String MRU = "MRU";
    protected static final String CURRENT_SESSION = "CURRENT_SESSION";
    /**
     * Code 0; both switches handle it, saving the session in setValue and returning it as JSON in
     * getValue.
     */
    private static final int CURRENT_SESSION_CODE = 0;
    protected static final String GET_ALL_SERVER_URLS = "GET_ALL_SERVER_URLS";
    private static final int GET_ALL_SERVER_URLS_CODE = 1;
    protected static final String GET_ALL_USERNAMES = "GET_ALL_USERNAMES";
    private static final int GET_ALL_USERNAMES_CODE = 2;
    private static final int FACP_CODE = 3;
    private static final int OFFLINE_PATH_CODE = 4;
    private static final int MRU_CODE = 5;
    protected static final String LAST_PUNCH_TS = "LAST_PUNCH_TS";
    private static final int LAST_PUNCH_TS_CODE = 6;
    protected static final String STRING_PROPERTY = "STRING_PROPERTY";
    private static final int STRING_PROPERTY_CODE = 7;
    protected static final String SAVE_OFFLINE_PUNCH = "SAVE_OFFLINE_PUNCH";
    private static final int SAVE_OFFLINE_PUNCH_CODE = 8;
    protected static final String GET_OFFLINE_PUNCHES = "GET_OFFLINE_PUNCHES";
    private static final int GET_OFFLINE_PUNCHES_CODE = 9;
    protected static final String DELETE_OFFLINE_PUNCHES = "DELETE_OFFLINE_PUNCHES";
    private static final int DELETE_OFFLINE_PUNCHES_CODE = 10;
    protected static final String GLOBAL_PROPERTY = "GLOBAL_PROPERTY";
    private static final int GLOBAL_PROPERTY_CODE = 11;
    /**
     * Static and shared by all plugin instances; it stays empty until loadCommandCodes runs, and
     * until then setValue and getValue treat every command as unknown.
     */
    private static final Map<String, Integer> COMMAND_CODES = new HashMap<>();

    /**
     * Written by every path through setValue and getValue before the reply is built, so a reply
     * never carries the outcome of an earlier call.
     */
    private Boolean lastStatus = true;
    private String lastMessage = "";
    /**
     * Created lazily by getDateFormatter and then reused for every date this instance formats.
     */
    private DateFormatter dateFormatter;

    /**
     * Retrieves the session data manager, required to interact with the database.
     * @return The session data manager
     */
    protected SessionDataManager getSessionDataManager() {
        // Protected like the other getters below so a subclass can supply different collaborators;
        // each call here returns the shared singleton.
        return SessionDataManager.getInstance();
    }

    /**
     * Retrieves an instance of {@link DateFormatter} used to format all dates.
     *
     * @return An instance of {@link DateFormatter} used by the
     *     {@link DatabaseAccess} plugin
     */
    protected DateFormatter getDateFormatter() {
        // One formatter is created on first use and reused afterwards.
        if (dateFormatter == null) {
            dateFormatter = new DateFormatter();
        }

        return dateFormatter;
    }

    /**
     * Retrieves the default shared preferences.
     * @return The shared preferences
     */
    protected SharedPreferences getDefaultPreferences() {
        // Read by getGlobalProperty, which moves the server URL out of these preferences into the
        // credential store.
        return PreferenceManager.getDefaultSharedPreferences(WFDUtils.getInstance().getAppContext());
    }

    /**
     * Retrieves the network factory.
     * @return the network factory
     */
    protected NetworkFactory getNetworkFactory() {
        return NetworkFactory.Companion.getInstance();
    }

    /**
     * Retrieves the generator for secure request headers.
     * @return the secure header generator.
     */
    protected SecureHeaderGenerator getSecureHeaderGenerator() {
        // A new generator is built on each call from the network factory, the shared logger and a
        // fixed client name string.
        return getNetworkFactory().createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
    }

    /**
     * Retrieves the offline manager.
     * @return Active {@link OfflineManager}
     */
    protected OfflineManager getOfflineManager() {
        // Supplies the device-uptime-based timestamps for offline punches and is told to clear its
        // offline state when a login brings a server time.
        return OfflineManager.getInstance();
    }

    /**
     * Retrieves the service used to save offline punches.
     * @return The offline punch service
     */
    protected OfflinePunchService getOfflinePunchService() {
        // A new service is built on each call from the session manager, offline manager and date
        // formatter, so getAllPunches creates one per user it lists.
        return new OfflinePunchServiceImpl(getSessionDataManager(), getOfflineManager(), getDateFormatter());
    }

    /**
     * Gets the class that remotely uploads offline punches.
     *
     * @return The controller for uploading offline punches
     */
    protected OfflinePunchUploadController getUploadController() {
        // A new upload manager is built on each call around WorkManager for the application
        // context; the auto-upload flag, punch upload and cancellation all pass through it.
        return new OfflinePunchUploadManager(
            WorkManager.getInstance(WFDUtils.getInstance().getAppContext()),
            getSessionDataManager()
        );
    }

    /** Save the FACP value of the current user
     * @param facp
     */
    private void saveFacp(String facp) {
        // Reached only from setValue after getCurrentSession found a complete session.
        getSessionDataManager().setFacp(facp);
    }

    /** Save the Last Punch timestamp from the server.
      * @param lastPunchTime
      */
    private void saveLastPunchTs(String lastPunchTime) {

        // The timestamp string is stored as given; no parsing or validation happens here.
        getSessionDataManager().setLastPunchTimestamp(lastPunchTime);
    }

    private void saveOfflinePath(String path) {
        // Stored through the session manager; getOfflinePath reads it back by server URL rather
        // than from the current session.
        getSessionDataManager().setOfflinePath(path);
    }

    /**
     * Parses the session JSON and stores server, server time and user; personName, serverUrl,
     * personId, offlineUser and mobileExtras are required, and their getters throw JSONException
     * when absent, which setValue catches as "save failed" before anything has been saved.
     */
    private void saveSession(String jsonInput)
            throws JSONException {

        JSONObject jsonRec = new JSONObject(jsonInput);
        int serverId;

        // setValue turns an empty input into "{}", so an empty value lands in the else branch and
        // clears the stored session.
        if (jsonRec.length() > 0) {

            String userName;
            // userName falls back to personName when it is missing or empty; for example
            // {"userName":"","personName":"A",...} stores "A" as the user name.
            try {
                userName = jsonRec.getString(USER_NAME_KEY);
                if(userName.isEmpty()){
                    LogFacade.warn(LOG_TAG_PREFIX+"'" + USER_NAME_KEY + "' is empty, saving 'personName' as userName");
                    userName = jsonRec.getString(PERSON_NAME_KEY);
                }
            } catch (JSONException e){
                LogFacade.warn(LOG_TAG_PREFIX+"No '" + USER_NAME_KEY + "' found, saving 'personName' as userName");
                userName = jsonRec.getString(PERSON_NAME_KEY);
            }


            // Set current Server and user
            String personName = jsonRec.getString(PERSON_NAME_KEY);
            String serverUrl = jsonRec.getString(SERVER_URL_KEY);
            String personNumber = jsonRec.getString(PERSON_ID_KEY);
            String badgeNumber = jsonRec.optString(PERSON_BADGE_NUMBER_KEY);
            boolean offlineUser = jsonRec.getBoolean(OFFLINE_USER_KEY);
            String fullSessionUrl = jsonRec.optString(FULL_URL_KEY);
            // Stays -1 unless a numeric "serverTime" is present, which leaves the stored server
            // time and offline state untouched.
            long serverTime = NO_SERVER_TIME;
            // Captured at parse time so the stored pair of server time and device uptime refer to
            // the same moment.
            long uptime = SystemClock.elapsedRealtime();
            
            JSONObject jsonMobileExtras = jsonRec.getJSONObject(MOBILE_EXTRAS_KEY);

            try {
                // The payload gives seconds and the store expects milliseconds, so 5 becomes 5000;
                // a missing or non-numeric value throws, is logged, and leaves serverTime at -1.
                serverTime = jsonRec.getLong("serverTime") * 1000;
                LogFacade.verbose(LOG_TAG_PREFIX+"Server time at login: " +
                        getDateFormatter().formatUtcTime(serverTime, true));
            } catch(JSONException e) {
                LogFacade.verbose(LOG_TAG_PREFIX+e.getMessage());
            }

            // The server is saved first because its returned id is needed below for the
            // secure-header flag.
            serverId = saveCurrentServer(serverUrl);
            getSessionDataManager().setCurrentServer(serverUrl);
            // Also clears the offline manager's state when a server time is known.
            saveServerTimes(serverTime, uptime);
            saveFullSessionUrl(fullSessionUrl);
            // The mobile extras object is stored as its JSON text; setPersonNum then records the
            // person number separately.
            saveCurrentUser(userName, personName, personNumber, badgeNumber, offlineUser, jsonMobileExtras.toString());
            getSessionDataManager().setPersonNum(personNumber);
            saveServerTime(serverTime);
            // Boolean.parseBoolean gives true only for "true" in any case, and false for a missing
            // token; the token is deleted just below in both cases, so it affects only this one
            // session save.
            if (Boolean.parseBoolean(getSessionDataManager().getToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER"))) {
                LogFacade.warn(LOG_TAG_PREFIX+"Secure header generation allowed during headless auth for session server");
                getSessionDataManager().setSecureHeaderAllowed(serverId, true);
            }
            getSessionDataManager().deleteToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");
            // Each session save resets the stored push sender id to an empty string.
            getSessionDataManager().setPushSenderId("");
        }

        else {
            // Reached with an empty JSON object; removes the stored current server and user.
            clearSession();
        }

    }

    /**
     * Sets the Message Router URL.
     *
     * @param mru - MRU URL
     */
    private void saveMru(String mru) {
        // Reached only from setValue after getCurrentSession found a complete session.
        getSessionDataManager().setMru(mru);
    }

    /**
     * Applies one write command; propName is used only by STRING_PROPERTY and GLOBAL_PROPERTY and
     * is null when called for setStringValues or setObjectValues, and the returned object holds
     * only "status" and "msg".
     */
    private JSONObject setValue(String serverAction,
                                String inputValue,
                                String propName) throws JSONException {
        JSONObject obj = new JSONObject();

        // Verify that the action was specified and is a valid one
        if (serverAction == null
                || !DatabaseAccess.COMMAND_CODES.containsKey(serverAction)
                || inputValue == null) {
            // Reached for a null or unknown command or a null value; execute's optString never
            // yields a null value, but getString(2) in setStringPropertyValue depends on the
            // argument type.
            this.lastStatus = false;
            this.lastMessage = SAVE_FAILED_MESSAGE;
        }

        else {
            // Starts as success; each case that fails overwrites both fields.
            this.lastStatus = true;
            this.lastMessage = SAVE_SUCCESSFUL_MESSAGE;

            // Log the request - make sure we mask the user and person names in the value
            LogFacade.verbose(LOG_TAG_PREFIX+"Setting values. Command=" + serverAction + ", value=" +
                    LogFacade.maskField(USER_NAME_KEY, LogFacade.maskField(PERSON_NAME_KEY, inputValue)) + ", key=" + propName);

            // containsKey was checked above, so get returns a code and unboxing it cannot hit
            // null.
            switch (DatabaseAccess.COMMAND_CODES.get(serverAction)) {
                // Save the server and user info
                case CURRENT_SESSION_CODE:
                    // Any exception while saving the session, including missing required keys, is
                    // logged and turned into a "save failed" reply rather than thrown.
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting session");
                    try {
                        if (inputValue.isEmpty()) {
                            inputValue = "{}";
                        }
                        saveSession(inputValue);
                    } catch (Exception e) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                        LogFacade.errorWithException(LOG_TAG_PREFIX+e.getMessage(),e);
                    }
                    break;
                // Server and user lists are read-only here; they are built from stored data in
                // getValue.
                case GET_ALL_SERVER_URLS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting all servers");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + GET_ALL_SERVER_URLS;
                    break;
                case GET_ALL_USERNAMES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting all users");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + GET_ALL_USERNAMES;
                    break;
                case FACP_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting FACP");
                    // getCurrentSession reloads the session on every call; without a user name,
                    // URL and person number the write is refused.
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        saveFacp(inputValue);
                    }
                    break;
                case OFFLINE_PATH_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting offline path");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        saveOfflinePath(inputValue);
                    }
                    break;
                case MRU_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting transfer MRU");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        saveMru(inputValue);
                    }
                    break;
                case LAST_PUNCH_TS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting last punch");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        saveLastPunchTs(inputValue);
                    }
                    break;
                case STRING_PROPERTY_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting string prop");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        // Stored per user under the caller's property name; getValue reads it back
                        // with the criterion as key.
                        getSessionDataManager().setUserValue(propName, inputValue);
                    }
                    break;
                case SAVE_OFFLINE_PUNCH_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting save offline punch");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        // A malformed outer JSON in saveOfflinePunch throws a JSONException that
                        // this switch does not catch, so it leaves setValue and execute as an
                        // exception rather than a failed reply.
                        saveOfflinePunch(inputValue);
                    }
                    break;
                case GET_OFFLINE_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting getOfflinePunch");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + GET_OFFLINE_PUNCHES;
                    break;
                case DELETE_OFFLINE_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting delete offline punches");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = SAVE_FAILED_MESSAGE;
                    }
                    else {
                        // Requires a current session and removes the stored offline punches before
                        // cancelling any pending upload.
                        deleteOfflinePunches();
                    }
                    break;
                case GLOBAL_PROPERTY_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting global prop");
                    // No session is required; the value goes into the credential store under
                    // propName, where getGlobalProperty reads ordinary keys.
                    getSessionDataManager().putCredential(propName, inputValue);
                    break;
                case GLOBAL_PROPERTIES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting global properties");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + GLOBAL_PROPERTIES;
                    break;
                case OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting allow offline punches auto upload");
                    // Only "true" in any case enables auto upload; any other text, including an
                    // empty value, disables it.
                    boolean val = Boolean.parseBoolean(inputValue);
                    getUploadController().setAutoUploadEnabled(val);
                    break;
                case OFFLINE_PUNCH_ALLOW_REMINDERS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting allow offline punches reminders");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + OFFLINE_PUNCH_ALLOW_REMINDERS;
                    break;
                case GET_ALL_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Setting all punches");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_SET_PREFIX + GET_ALL_PUNCHES;
                    break;
                // EMM_GET_CONFIG_DICT has no case in this switch and arrives here.
                default:
                    this.lastStatus = false;
                    this.lastMessage = SAVE_FAILED_MESSAGE;
            }
        }

        // Build up a response object
        obj.put("status", this.lastStatus);
        obj.put("msg", this.lastMessage);

        return obj;
    }

    /**
     * Save the full session URL in the locator.
     *
     * @param fullSessionUrl
     */
    private void saveFullSessionUrl(String fullSessionUrl) {
        // optString returns "" when fullURL is absent, so a login without it leaves the previously
        // stored URL unchanged.
        if (fullSessionUrl.length() > 0) {
            getSessionDataManager().setFullSessionUrl(fullSessionUrl);
        }
    }

    /**
     * Save server time vs. device uptime in the locator.
     *
     * @param serverTime  Server time (ms)
     * @param deviceUptime  Elapsed device uptime (ms)
     */
    private void saveServerTimes(long serverTime, long deviceUptime) {
        // A login that carries a server time both records the server-time/uptime pair and resets
        // the offline manager's state; without one, both are kept as they were.
        if (serverTime > NO_SERVER_TIME) {
            getSessionDataManager().updateServerTimes(serverTime, deviceUptime);
            getOfflineManager().clearOfflineState();
        }
    }

    /**
     * Save server time to local storage
     *
     * @param serverTime  Server time (ms)
     */
    private void saveServerTime(long serverTime) {
        // Stored separately from the pair written by saveServerTimes, under the same -1 rule.
        if (serverTime > NO_SERVER_TIME) {
            getSessionDataManager().setServerTime(serverTime);
        }
    }

    /**
     * Set the current server in use by the app.
     * @param serverUrl
     * @return server ID
     */
    private int saveCurrentServer(String serverUrl) {
        // Reuses the stored record for this URL when one exists, otherwise creates one holding
        // only the URL.
        SessionInfo session = getSessionDataManager().getServerForUrl(serverUrl);

        if (session == null) {
            session = new SessionInfo();
            session.setServerUrl(serverUrl);
        }

        getSessionDataManager().saveServer(session);
        // Re-read after saving so the returned id comes from the stored record, including a record
        // created just above.
        session = getSessionDataManager().getServerForUrl(serverUrl);
        return session.getSessionId();
    }

    /**
     * Save the current user in use by the app.
     * @param userName
     * @param personName
     * @param personNum
     * @param badgeNum
     * @param offlineUser
     * @param mobileExtras JSON string to be stored as user's mobile extras array of key-value pairs
     */
    private int saveCurrentUser(String userName, String personName, String personNum, String badgeNum,
                               boolean offlineUser, String mobileExtras) {
        // A fresh UserInfo with no id is filled in; the stored user is then looked up by user name
        // to return its id.
        UserInfo user = new UserInfo();
        user.setUserName(userName);
        user.setPersonNum(personNum);
        user.setBadgeNumber(badgeNum);
        user.setOfflineUser(offlineUser);
        user.setPersonName(personName);
        user.setMobileExtras(mobileExtras);

        getSessionDataManager().setCurrentUser(user);
        user = getSessionDataManager().getUserByName(userName);

        return user.getUserId();
    }

    /**
     * Delete the current server and user from the database.
     */
    private void clearSession() {
        // Delegates entirely to the session manager, which removes the stored current server and
        // user.
        getSessionDataManager().clearSession();
    }

    /*
      Deletes the stored offline punch data and cancels any pending upload.
     */
    private void deleteOfflinePunches() {
        // The current user's offline punches are deleted first, then any pending upload is cancelled.
        getSessionDataManager().deleteOfflinePunches();
        getUploadController().cancelUpload();
    }

    /*
      Returns all punch data found in the local database formatted in the following format:

      [
          {
              "serverUrl": "server.example",
              "people": [
                  { "personId": "1", "punches": [...] },
                  { "personId": "2", "punches": [...] }
              ]
          }
      ]
     */
    private String getAllPunches(){
        // Servers with no user holding an OFFLINE_PUNCH record are skipped, so the result is "[]"
        // when nothing is stored; a JSON error while building one server's entry is logged and
        // leaves only that server out.
        JSONArray allPunches = new JSONArray();
        // Get every server in the database
        LogFacade.verbose(LOG_TAG_PREFIX+"Retrieving every server");
        for (SessionInfo server : getSessionDataManager().getServers()) {
            LogFacade.verbose(LOG_TAG_PREFIX+"Retrieving every user with a saved offline punch for server: "
                    + server.getServerUrl());
            // Get every user in the database that has an offline punch for the above server
            List<UserInfo> users = getSessionDataManager().getUsersByDataType(server.getServerUrl(), "OFFLINE_PUNCH");
            if (users.isEmpty()) {
                LogFacade.verbose(LOG_TAG_PREFIX+"No users with offline punches on server: " + server.getServerUrl());
                continue;
            }
            try {
                JSONArray people = new JSONArray();
                JSONObject serverObj = new JSONObject();

                for (UserInfo user : users) {
                    JSONObject personObj = new JSONObject();
                    LogFacade.verbose(LOG_TAG_PREFIX+"Retrieving offline punches for personNum: "
                            + user.getPersonNum());

                    // Each user's punches are read for this server through a newly built punch
                    // service and converted to a JSON array.
                    JSONArray punches = getOfflinePunchService().getOfflinePunches(server, user).toJson();
                    personObj.put(PERSON_ID_KEY, user.getPersonNum());
                    personObj.put(PUNCHES_KEY, punches);

                    people.put(personObj);
                }

                serverObj.put(SERVER_URL_KEY, server.getServerUrl());
                serverObj.put(PEOPLE_KEY, people);

                allPunches.put(serverObj);
            } catch (JSONException e) {
                LogFacade.errorWithException(LOG_TAG_PREFIX+"Issue creating punch JSON for server: "
                                + server.getServerUrl(), e);
            }
        }
        return allPunches.toString();
    }

    /**
     * Lists every stored server with serverUrl, friendlyName and a UTC-formatted usageDate taken
     * from its last login; users are not included, and no servers gives "[]".
     */
    private String getAllServers() throws JSONException {

        List<SessionInfo> serverList;
        JSONObject serverRec;
        JSONArray serverRecList;
        String lastLogin = "";
        String serverUrl = "";
        String friendlyName = "";

        serverList = getSessionDataManager().getServers();
        serverRecList = new JSONArray();

        // Convert each server into a JSON record. Do not include users.
        for (SessionInfo server : serverList) {
            serverRec = new JSONObject();

            lastLogin = getDateFormatter().formatUtcTime(server.getLastLogin(), false);
            serverUrl = server.getServerUrl();
            friendlyName = server.getDisplayName();

            serverRec.put(SERVER_URL_KEY, serverUrl);
            serverRec.put("friendlyName", friendlyName);
            serverRec.put("usageDate", lastLogin);

            serverRecList.put(serverRec);
        }

        return serverRecList.toString();
    }

    /**
     * The criterion must be a JSON object; missing serverUrl or dataType become "" through
     * optString, while an empty or malformed criterion throws JSONException out of getValue and
     * execute.
     */
    private String getAllUsers(String jsonInput) throws JSONException {

        JSONObject inputData;
        String dataType;
        String serverUrl;
        JSONArray jsonArr;
        List<UserInfo> users;

        // Retrieve the data type and server URL to be searched
        inputData = new JSONObject(jsonInput);
        serverUrl = inputData.optString(SERVER_URL_KEY);
        dataType = inputData.optString(DATA_TYPE_KEY);

        users = getSessionDataManager().getUsersByDataType(serverUrl, dataType);

        jsonArr = new JSONArray();
        for (UserInfo user : users) {
            JSONObject userRec = new JSONObject();
            userRec.put(PERSON_NAME_KEY, user.getPersonName());
            userRec.put(USER_NAME_KEY, user.getUserName());
            userRec.put(PERSON_ID_KEY, user.getPersonNum());
            userRec.put(MOBILE_EXTRAS_KEY, user.getMobileExtrasJson());
            jsonArr.put(userRec);
        }

        return jsonArr.toString();
    }

    /**
     * Retrieve the FACP value from local storage.
     *
     * @return FACP value
     */
    private String getFacp() {

        // Reached only from getValue when a current session exists.
        return getSessionDataManager().getFacp();
    }


    /**
     * Gets the value associated with a set of keys contained in a JSON string parameter. If one of the keys
     * is not found, an empty string is assigned as its value.
     * @param keysJson Keys from which we wish to retrieve their values
     * @return A JSON string with all of the keys and their values
     */
    private String getGlobalProperties(String keysJson) {

        // Only the keys of the input object are used, not its values; for example {"A":1,"B":2}
        // with only A stored gives {"A":"<A's value>","B":""}.
        String value;
        JSONObject json = new JSONObject();
        if (keysJson != null) {
            try {
                Iterator<String> keys = new JSONObject(keysJson).keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key goes through getGlobalProperty, so build-config keys and the server
                    // URL move work here as well.
                    value = getGlobalProperty(key);
                    if (value == null) {
                        value = "";
                    }
                    json.put(key, value);
                }
            } catch (JSONException e) {
                LogFacade.errorWithException(LOG_TAG_PREFIX+"Error trying to get properties, returning empty object", e);
                // A parse failure drops any keys already collected and returns "{}".
                json = new JSONObject();
            }
        }

        return json.toString();
    }

    /**
     * Get a global property from local storage.
     *
     * @param key Property key
     * @return Property value
     */
    private String getGlobalProperty(String key) {

        // Most keys are read from the credential store; a few are computed from build
        // configuration or moved from default preferences on first read.
        String value;
        SharedPreferences prefs = getDefaultPreferences();
        SharedPreferences.Editor editor;

        // Check to see if we are migrating the url and save to the new row if present.
        if (key.equals("GLOBAL_SERVER_URL") && prefs.contains(FALCON_URL_KEY)) {
            // While the preferences still hold the old key, its value is copied into the
            // credential store under GLOBAL_SERVER_URL and the preference is removed, so later
            // reads take the final branch and read the credential.
            value = prefs.getString(FALCON_URL_KEY, "");
            getSessionDataManager().putCredential(key, value);
            editor = prefs.edit();

            // Delete the old value
            editor.remove(FALCON_URL_KEY);
            editor.apply();
        }
        else if (key.equals("GLOBAL_APP_VERSION")){
            // Build-config values are read on every request and are never written to storage.
            value = WFDUtils.getStringBuildConfig("VERSION_NAME");
        }

        else if (key.equals("GLOBAL_BUILD_TYPE")) {
            // Upper-cased so callers can compare the build type without regard to case.
            value = WFDUtils.getStringBuildConfig("BUILD_TYPE").toUpperCase();
        }

        else if (key.equals("GLOBAL_IS_AUTOMATION")) {
            // Returned as the text "true" or "false".
            value = Boolean.toString(WFDUtils.getBooleanBuildConfig("IS_AUTOMATION_BUILD"));
        } else{
            // Also serves keys written by the GLOBAL_PROPERTY set command, and returns whatever
            // the credential store holds for unknown keys.
            value = getSessionDataManager().getCredential(key);
        }

        return value;
    }

    private String getLastPunchTs() {

        // Reached only from getValue when a current session exists.
        return getSessionDataManager().getLastPunchTimestamp();
    }

    private String getOfflinePath(String serverUrl) {

        // Looked up by the server URL the caller passes, so it works without a current session.
        return getSessionDataManager().getOfflinePath(serverUrl);
    }

    private String getOfflinePunches(String jsonInput) throws JSONException {

        JSONObject inputParams = new JSONObject(jsonInput);
        // optLong gives 0 when serverTime is absent; unlike saveSession, the value is passed on
        // unchanged, not multiplied by 1000.
        long lastSyncTime = inputParams.optLong("serverTime");

        return getOfflinePunchService().getVerifiedPunches(lastSyncTime).toJsonString();
    }

    // Returns the current session, or null when it is incomplete or cannot be loaded.
    private ServerInfo getCurrentSession() {
        // A session missing its user name, URL or person number counts as none, as does any
        // exception while loading it, which is logged.
        ServerInfo serverInfo;

        try {
            serverInfo = getSessionDataManager().getSession();

            if (serverInfo.getUserName() == null
                || serverInfo.getUrl() == null
                || serverInfo.getPersonNum() == null) {

                serverInfo = null;
            }
        }

        catch (Exception ex) {
            serverInfo = null;
            LogFacade.errorWithException("Error getting session", ex);
        }

        return serverInfo;
    }


    /**
     * Retrieve transfer data from the datastore.
     *
     * @return Last used transfer data
     */
    private String getTransferMru() {
        // Reached only from getValue when a current session exists.
        return getSessionDataManager().getMru();
    }

    /**
     * Applies one read command; for a recognised command the reply gets "command" and a "value"
     * string that stays "" whenever the case fails or refuses the command.
     */
    private JSONObject getValue(String serverAction, String criterion) throws JSONException {
        JSONObject obj = new JSONObject();
        String results = "";
        String key = null;
        ServerInfo user;

        // Verify that the action was specified and is a valid one
        if (serverAction == null
                || !DatabaseAccess.COMMAND_CODES.containsKey(serverAction)) {
            this.lastStatus = false;
            this.lastMessage = GET_FAILED_MESSAGE;
        }

        else {
            // Starts as success; each failing case overwrites both fields.
            this.lastStatus = true;
            this.lastMessage = GET_SUCCESSFUL_MESSAGE;

            LogFacade.verbose(LOG_TAG_PREFIX+"Getting values. Command=" + serverAction + ", criteria=" + criterion);
            // Loaded once before the switch for every recognised command, and reused by the
            // session, FACP, MRU and last-punch cases.
            user = getCurrentSession();

            switch (DatabaseAccess.COMMAND_CODES.get(serverAction)) {

                // Load the server and user info and return it as a JSON string.
                case CURRENT_SESSION_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX + "Getting session");

                    if (user == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    } else {
                        // Returns the fields saveSession accepts except personBadgeNumber and
                        // fullURL, with offlineUser as a boolean and the stored mobile extras.
                        JSONObject userRec = new JSONObject();
                        userRec.put(SERVER_URL_KEY, user.getUrl());
                        userRec.put(PERSON_NAME_KEY, user.getPersonName());
                        userRec.put(USER_NAME_KEY, user.getUserName());
                        userRec.put(PERSON_ID_KEY, user.getPersonNum());
                        userRec.put(OFFLINE_USER_KEY, user.isOfflineUser());
                        userRec.put(MOBILE_EXTRAS_KEY, user.getMobileExtrasJson());
                        results = userRec.toString();
                    }
                    break;

                // Load the server list and return the list as a JSON string.
                case GET_ALL_SERVER_URLS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting all servers");
                    results = getAllServers();
                    break;

                // Load the user and return the list as a JSON object.
                case GET_ALL_USERNAMES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting all users");

                    results = getAllUsers(criterion);
                    break;

                case FACP_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting FACP");

                    if (user == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    else {
                        results = getFacp();
                    }
                    break;

                case OFFLINE_PATH_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting offline path");

                    // No session is required; an empty stored path is reported as "get failed"
                    // with an empty value.
                    results = getOfflinePath(criterion);
                    if (results.equals("")) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    break;

                case MRU_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting transfer MRU");

                    if (user == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    else {
                        results = getTransferMru();
                    }
                    break;

                // used to get the last punch timestamp
                case LAST_PUNCH_TS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting last punch");


                    if (user == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    else {
                        results = getLastPunchTs();
                    }
                    break;

                case STRING_PROPERTY_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting string prop");
                    // Checks the session again instead of reusing user, so the session is loaded a
                    // second time for this command.
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    else {
                        key = criterion;
                        // Reads the per-user value stored under the criterion by the
                        // STRING_PROPERTY set command.
                        results = getSessionDataManager().getUserValue(key);
                    }
                    break;

                case SAVE_OFFLINE_PUNCH_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting save offline punch");
                    // Write-only commands are refused in this direction with a "cannot get with"
                    // message.
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_GET_PREFIX + SAVE_OFFLINE_PUNCH;
                    break;

                case GET_OFFLINE_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting offline punches");
                    if (getCurrentSession() == null) {
                        this.lastStatus = false;
                        this.lastMessage = GET_FAILED_MESSAGE;
                    }
                    else {
                        results = getOfflinePunches(criterion);
                    }
                    break;

                case DELETE_OFFLINE_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting delete offline punches");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_GET_PREFIX + DELETE_OFFLINE_PUNCHES;
                    break;

                case GLOBAL_PROPERTY_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting global property");

                    key = criterion;
                    // No session is required; the criterion is used directly as the property key.
                    results = getGlobalProperty(key);
                    break;

                case GLOBAL_PROPERTIES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting global properties");
                    results = getGlobalProperties(criterion);
                    break;

                case EMM_GET_CONFIG_DICT_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting global property "+ EMM_GET_CONFIG_DICT);

                    // Reads the global property whose key ConfigConstants.Keys supplies, not the
                    // criterion.
                    key = ConfigConstants.Keys.getConfigStorageKey();
                    // The criterion is ignored for this command.
                    results = getGlobalProperty(key);
                    break;

                case OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting allow offline punches");
                    OfflinePunchUploadController uploadController = getUploadController();
                    // Reports the controller's current flag as "true" or "false"; no session is
                    // required.
                    results = Boolean.toString(uploadController.isAutoUploadEnabled());
                    break;
                case OFFLINE_PUNCH_ALLOW_REMINDERS_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting allow offline punches reminders");
                    this.lastStatus = false;
                    this.lastMessage = CANNOT_GET_PREFIX + OFFLINE_PUNCH_ALLOW_REMINDERS;
                    break;
                case GET_ALL_PUNCHES_CODE:
                    LogFacade.warn(LOG_TAG_PREFIX+"Getting all punches");
                    // Covers every stored server and user, not only the current session.
                    results = getAllPunches();
                    break;


                default:
                    this.lastStatus = false;
                    this.lastMessage = GET_FAILED_MESSAGE;
            }

            // Reached only for recognised commands, so a null or unknown command gets just
            // "status" and "msg".
            obj.put("command", serverAction);
            obj.put("value", results);
        }

        // Build up a response object
        obj.put("status", this.lastStatus);
        obj.put("msg", this.lastMessage);

        return obj;
    }

    private void loadCommandCodes() {
        // Fills the shared table once; later calls return at once, so execute can call it every
        // time.
        if (!DatabaseAccess.COMMAND_CODES.isEmpty()) {
            return;
        }

        // Load all actions
        DatabaseAccess.COMMAND_CODES.put(CURRENT_SESSION, CURRENT_SESSION_CODE);
        DatabaseAccess.COMMAND_CODES.put(GET_ALL_SERVER_URLS, GET_ALL_SERVER_URLS_CODE);
        DatabaseAccess.COMMAND_CODES.put(GET_ALL_USERNAMES, GET_ALL_USERNAMES_CODE);
        DatabaseAccess.COMMAND_CODES.put(FACP, FACP_CODE);
        DatabaseAccess.COMMAND_CODES.put(OFFLINE_PATH, OFFLINE_PATH_CODE);
        DatabaseAccess.COMMAND_CODES.put(MRU, MRU_CODE);
        DatabaseAccess.COMMAND_CODES.put(LAST_PUNCH_TS, LAST_PUNCH_TS_CODE);
        DatabaseAccess.COMMAND_CODES.put(STRING_PROPERTY, STRING_PROPERTY_CODE);
        DatabaseAccess.COMMAND_CODES.put(SAVE_OFFLINE_PUNCH, SAVE_OFFLINE_PUNCH_CODE);
        DatabaseAccess.COMMAND_CODES.put(GET_OFFLINE_PUNCHES, GET_OFFLINE_PUNCHES_CODE);
        DatabaseAccess.COMMAND_CODES.put(DELETE_OFFLINE_PUNCHES, DELETE_OFFLINE_PUNCHES_CODE);
        DatabaseAccess.COMMAND_CODES.put(GLOBAL_PROPERTY, GLOBAL_PROPERTY_CODE);
        DatabaseAccess.COMMAND_CODES.put(GLOBAL_PROPERTIES, GLOBAL_PROPERTIES_CODE);
        DatabaseAccess.COMMAND_CODES.put(EMM_GET_CONFIG_DICT, EMM_GET_CONFIG_DICT_CODE);
        DatabaseAccess.COMMAND_CODES.put(OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD, OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD_CODE);
        DatabaseAccess.COMMAND_CODES.put(OFFLINE_PUNCH_ALLOW_REMINDERS, OFFLINE_PUNCH_ALLOW_REMINDERS_CODE);
        DatabaseAccess.COMMAND_CODES.put(GET_ALL_PUNCHES, GET_ALL_PUNCHES_CODE);
    }

    /**
     * Extracts information from the argument of this offline punch request and save the punch as per the punch's
     * information
     * @param inputsJson JSON string with the punch's data
     * @throws JSONException
     */
    private void saveOfflinePunch(String inputsJson) throws JSONException {
        // The punch information arrives stringified in the punchXferJson property
        String punchJson = new JSONObject(inputsJson).optString("punchXferJson");

        // Defaults used when punchXferJson cannot be parsed; the punch is still saved, with empty
        // transfer and location data.
        String punchData = "";
        String punchLocData = "";
        boolean punchCancelDeduct = false;

        try {
            JSONObject jsonObj = new JSONObject(punchJson);
            punchLocData = jsonObj.optString("punchGeoLocation");
            punchData = jsonObj.optString("transfer");
            punchCancelDeduct = jsonObj.optBoolean("isCancelDeduct");
        } catch (Exception e) {
            // Reset because the parse may fail after some fields were already read; a missing
            // punchXferJson gives "" through optString, which fails to parse and lands here.
            punchData = "";
            punchCancelDeduct = false;
            punchLocData = "";
            LogFacade.errorWithException(LOG_TAG_PREFIX+"Issue parsing punch body.", e);
        }

        // Use the latest device uptime and try to determine the GMT time
        long uptime = SystemClock.elapsedRealtime();
        // The punch time is derived from the current device uptime by the offline manager, which
        // also reports whether that time is verified.
        TimestampResult timestampResult = getOfflineManager().getTimestampFromDeviceUptime(uptime);

        long punchTime = timestampResult.getTimestampMS();
        boolean verified = timestampResult.isVerified();

        LogFacade.verbose(LOG_TAG_PREFIX+"Storing punch: punchTime=" + getDateFormatter().formatLocalTime(punchTime, false) +
                ", verified=" + verified);

        // Save the punch and, for the WFD app, start the upload
        getSessionDataManager().savePunchRecord(punchTime, uptime, verified, punchLocData, punchData,
                punchCancelDeduct, punchJson);

        // Punches are uploaded right away only when WFDUtils reports the app as the WFD app;
        // otherwise they stay stored.
        if (WFDUtils.getInstance().isWfdApp()) {
            OfflinePunchUploadController uploadController = getUploadController();
            uploadController.uploadPunches();
        }
    }

    /**
     * Actions handled by this plugin:
     *
     *  setStringValues / setObjectValues - parameter #1 is the command, parameter #2 the value to save.
     *  getStringValues / getStringPropertyValue / getObjectValues - parameter #1 is the command,
     *          parameter #2 the criteria.
     *  setStringPropertyValue - parameter #1 is the command, parameter #2 the key, parameter #3 the value.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cbc)
        throws JSONException {

        // Every handled action answers with PluginResult status OK, even when the JSON reply
        // carries "status" false; only an unknown action returns false.
        JSONObject results;
        // Must run before setValue or getValue, which treat every command as unknown while the
        // table is empty.
        loadCommandCodes();

        // All actions related to saving information
        if (action.equals("setStringValues")
            || action.equals("setObjectValues")) {

            // getString(0) throws JSONException when the command argument is missing; optString(1)
            // turns a missing value into "", so an absent value reaches setValue as an empty
            // string.
            results = setValue(args.getString(0), args.optString(1), null);
            PluginResult pr = new PluginResult(PluginResult.Status.OK, results);
            cbc.sendPluginResult(pr);
        }

        else if (action.equals("getStringValues") || action.equals("getStringPropertyValue")) {
            // optString(1) passes an empty criterion when none is given; commands that parse it as
            // JSON then throw.
            results = getValue(args.getString(0), args.optString(1));
            PluginResult pr = new PluginResult(PluginResult.Status.OK, results);
            cbc.sendPluginResult(pr);
        }



        else if (action.equals("getObjectValues")) {
            // Handled exactly like getStringValues; the value in the reply is still a string, with
            // JSON content where the command builds it.
            results = getValue(args.getString(0), args.optString(1));
            PluginResult pr = new PluginResult(PluginResult.Status.OK, results);
            cbc.sendPluginResult(pr);
        }

        else if (action.equals("setStringPropertyValue")) {
            // All three arguments are required, since getString throws JSONException when any is
            // missing.
            String serverAction = args.getString(0);
            String propName = args.getString(1);
            results = setValue(serverAction, args.getString(2), propName);
            PluginResult pr = new PluginResult(PluginResult.Status.OK, results);
            cbc.sendPluginResult(pr);
        }

        else {
            return false;
        }

        return true;
    }
}
