/*
 * Provides one shared helper, reached through getInstance(), that sets up the app once an
 * application context is stored: it loads the database native libraries, wires the message bus,
 * logs build details, records whether the device should be blocked, clears the temp folder and,
 * outside the WFD app, registers the EMM logout receiver and configures WorkManager. The context
 * is kept in a static field that init() fills, so getAppContext(), createTempFile() and the
 * detectors all depend on init() or setAppContext() having run first. Build settings are read by
 * reflection from a BuildConfig class and fall back to false, -1 or "" when missing. Protected
 * factory methods supply collaborators so a subclass can substitute them.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.DelegatingWorkerFactory;
import androidx.work.WorkManager;

import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.MessageBus;
import com.pelviza.dimensions.enterprise.message.MessageListener;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.LocalNotificationUtils;
import com.pelviza.dimensions.enterprise.notification.NotificationActionHandler;
import com.pelviza.dimensions.enterprise.notification.event.config.runner.PushEventConfiguration;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchServiceImpl;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorkerFactory;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.annotation.Nullable;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class WFDUtils {
    public static final String logPrefix = "WFDUtils::";
    public static final String wfdAppProperty = "is.wfd.app";
    public static final String appName = "UKGDimensions";
    private static final String tempDirName = "KronosMobileTemp";
    /**
     * Created during class loading before deviceInfo; the constructor does not read deviceInfo, so
     * this order is harmless.
     */
    private static final WFDUtils instance = new WFDUtils();
    /**
     * Computed once when the class loads, so the locale and OS values stay fixed for the life of
     * the process.
     */
    private static final String deviceInfo = computeDeviceInfo();
    private static final String unitTestProperty = "wfd.unit.test";
    /**
     * Static, so it is shared by every instance; it stays null until init() or setAppContext()
     * runs, and while it is null init() runs its whole setup.
     */
    private static Context appContext;
    private final MessageBus messageBus;
    private PushEventConfiguration pushEventConfiguration;
    private PushNotificationUtils pushNotificationUtils;
    private NotificationActionHandler notificationActionMgr;
    /**
     * Null whenever no logout receiver is registered; registerLogoutReceiverIfNeeded() uses this
     * to choose between first registration and replacement.
     */
    private LogoutReceiver logoutReceiver;

    public WFDUtils() {
        this.messageBus = new MessageBus();
        this.pushNotificationUtils = new PushNotificationUtils();
        this.pushEventConfiguration = new PushEventConfiguration();
        this.notificationActionMgr = new NotificationActionHandler();
    }

    /**
     * Finds the VERSION_CODES constant whose int value equals the running SDK level and returns
     * its name, or "" when none matches.
     */
    private static String getVersionCodeName() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String codeName = "";
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored; fields that are not
                // ints throw, are skipped, and keep -1, which never equals a real SDK level.
                fieldValue = field.getInt(new Object());
            } catch (Exception ignored) {
            }
            // No break here, so when several constants share the SDK value the last one in
            // reflection order wins.
            if (fieldValue == Build.VERSION.SDK_INT) {
                codeName = fieldName;
            }
        }
        return codeName;
    }

    @NonNull
    private static File getTempDir(@NonNull Context context) {
        // Prefers app-specific external storage and falls back to internal storage when that is
        // unavailable, giving null.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }

        File tempDir = new File(dir + File.separator + WFDUtils.tempDirName);

        // A failed mkdir is only logged; the File is still returned, so callers may get a
        // directory that does not exist.
        if (!tempDir.exists() && !tempDir.mkdir()) {
            LogFacade.error(logPrefix+"Was not able to make the temp file directory");
        }

        return tempDir;
    }

    public static void loadDatabaseLibs() {
        try {
            SQLiteDatabase.loadLibs(appContext);
        } catch (Exception ex) {
            if (!isUnitTest()) {
                LogFacade.errorWithException(logPrefix+"Failed to initialize database.", ex);
            }
        }
    }

    public static boolean isUnitTest() {
        // Only the exact string "false" turns unit-test mode off, so an unset property counts as a
        // unit test; init() sets "false" before anything else checks this.
        return !Boolean.FALSE.toString().equals(System.getProperty(unitTestProperty));
    }


    /**
     * Purges a directory recursively
     * @param directory Directory to purge
     */
    private void purgeDirectory(File directory) {
        try {
            if (directory != null && directory.exists()) {
                File[] tempDirectoryListing = directory.listFiles();
                if (tempDirectoryListing != null) {
                    for (File file : tempDirectoryListing) {
                        if (file.isDirectory()) {
                            purgeDirectory(file);
                        }

                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            LogFacade.errorWithException(logPrefix+"Exception purging directory: "+directory.getAbsolutePath(), ex);
        }
    }

    private void registerLogoutReceiver(String emmAction, IntentFilter intentFilter) {
        // The receiver remembers the action it was built for, which isDifferentAction() later
        // compares against the saved EMM action.
        logoutReceiver = new LogoutReceiver(emmAction);
        appContext.registerReceiver(logoutReceiver, intentFilter);
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Produces JSON such as
     * {"device":"android","manufacturer":...,"model":...,"os":{"osApiLevel":"34","osVersion":...,"osCodeName":...},"locale":"en_US"};
     * a JSONException only prints a trace, and whatever keys were already added are still
     * returned.
     */
    @NonNull
    public static String buildDeviceInfo(String manufacturer, String model, String oSApiLevel, String oSVersion,
                                         String oSReleaseName) {
        JSONObject oDeviceInfo = new JSONObject();

        try {
            oDeviceInfo.put("device", "android");
            oDeviceInfo.put("manufacturer", manufacturer);
            oDeviceInfo.put("model", model);
            JSONObject os = new JSONObject();
            os.put("osApiLevel", oSApiLevel);
            os.put("osVersion", oSVersion);
            os.put("osCodeName", oSReleaseName);
            oDeviceInfo.put("os", os);
            oDeviceInfo.put("locale", Locale.getDefault().toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return oDeviceInfo.toString();
    }
    
    private void unregisterLogoutReceiver() {
        appContext.unregisterReceiver(logoutReceiver);
        logoutReceiver = null;
    }

    private void registerMessageListeners() {
        // OfflineManager is subscribed before init() posts the launch message, so it is already
        // registered when that message is posted.
        messageBus.register(OfflineManager.getInstance());
    }

    private void postAppLaunchMessage() {
        postMessage(new AppLaunchMessage(System.currentTimeMillis(), SystemClock.elapsedRealtime()));
    }

    @NonNull
    public static String computeDeviceInfo() {
        return buildDeviceInfo(Build.MANUFACTURER, Build.MODEL, Integer.toString(Build.VERSION.SDK_INT),
                Build.VERSION.RELEASE, getVersionCodeName());
    }

    /**
     * Returns a file in the temp directory with the specified name, or a generated name if no name is specified.
     * An existing file with that name is deleted.
     * @param path The name of the temp file, if null then a generated name is used instead
     * @return The temp file with the specified name, or a generated name if no name specified
     */
    @NonNull
    public static File createTempFile(String path) {
        // With a null name a timestamped name such as "km_1700000000000.tmp" is used, so two calls
        // in the same millisecond get the same file.
        String fileName = path != null ? path : "km_" + System.currentTimeMillis() + ".tmp";

        // getAppContext() throws IllegalStateException if no context has been set yet.
        String tempPath = getTempDir(WFDUtils.getInstance().getAppContext()).getAbsolutePath() + "/" + fileName;
        File outFile = new File(tempPath);

        if (outFile.exists()) {
            if(!outFile.delete()) {
                LogFacade.error(logPrefix+"Temp file already exists and was not able to be deleted");
            }
        }

        // Only the File handle is returned; nothing is created on disk, and a leftover file with
        // the same name is removed first.
        return outFile;
    }

    /**
     * Purge the temporary directory of files.
     */
    private void purgeTempDir() {
        purgeDirectory(getTempDir(WFDUtils.getInstance().getAppContext()));
    }

    @NonNull
    private static Class<?> getBuildConfigClass() throws ClassNotFoundException, IllegalStateException {
        // Unit tests load a fixed test class, so no context is needed on that path.
        if (WFDUtils.isUnitTest()) {
            return Class.forName("com.pelviza.dimensions.enterprise.TestBuildConfig");
        } else {
            String buildConfigClassName = (WFDUtils.getInstance().getAppContext().getPackageName() + ".BuildConfig");
            // Package names under "com.adp." map onto the "com.pelviza." class; replace hits every
            // occurrence, e.g. "com.adp.mobile" becomes "com.pelviza.mobile.BuildConfig".
            buildConfigClassName = buildConfigClassName.replace("com.adp.", "com.pelviza.");
            return Class.forName(buildConfigClassName);
        }
    }

    @NonNull
    public static Boolean getBooleanBuildConfig(@NonNull String propName) {
        // Any read failure or a non-Boolean field gives null, which becomes false.
        Boolean val = readBuildConfig(propName, Boolean.class);
        return val != null && val;
    }

    @NonNull
    public static Integer getIntBuildConfig(@NonNull String propName) {
        Integer val = readBuildConfig(propName, Integer.class);
        // A missing or non-Integer field yields -1, which logStartupInfo() shows as the version
        // code.
        return val == null ? -1 : val;
    }

    @Nullable
    private static <T> T readBuildConfig(@NonNull String propName, @NonNull Class<T> clazz) {
        try {
            Class<?> buildClass = WFDUtils.getBuildConfigClass();
            Field field = buildClass.getDeclaredField(propName);
            return clazz.cast(field.get(null));
        } catch (Exception exception) {
            LogFacade.errorWithException("Error reading build config.", exception);
            return null;
        }
    }

    @NonNull
    public static String getStringBuildConfig(@NonNull String propName) {
        String val = readBuildConfig(propName, String.class);
        // A missing value becomes "", so callers can compare with equals() without a null check.
        return val == null ? "" : val;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static WFDUtils getInstance() {
        return instance;
    }

    public PushEventConfiguration getPushEventConfiguration() {
        return pushEventConfiguration;
    }

    public PushNotificationUtils getPushNotificationUtils() {
        return pushNotificationUtils;
    }

    protected ResourceLookup createResourceLookup() {
        return new ResourceLookup();
    }

    protected RootedDeviceDetector createRootedDeviceDetector() {
        return new RootedDeviceDetector(appContext, this);
    }

    public String getUserAgent() {
        // Falls back to "wfdMobileApp" when the resource lookup has no "http_user_agent" value.
        return createResourceLookup().getStringOrDefault(appContext, "http_user_agent", "wfdMobileApp");
    }

    /**
     * Initializes the wfd utils with the application context.
     * @param context Application context.
     */
    public synchronized void init(Context context) {
        if(appContext == null) {
            // Must come first: every later step reads appContext through the static field or
            // getAppContext().
            WFDUtils.setAppContext(context.getApplicationContext());
            // Turning test mode off before loading the libraries lets load failures be logged
            // instead of silently swallowed.
            disableUnitTestMode();
            WFDUtils.loadDatabaseLibs();
            registerMessageListeners();
            logStartupInfo();
            postAppLaunchMessage();
            updateDefunctOrgFlag();
            purgeTempDir();

            // The logout receiver and WorkManager setup run only when the "is.wfd.app" system
            // property is not "true".
            if (!isWfdApp()) {
                registerLogoutReceiverIfNeeded();
                initWorkManager();
            }
        }
    }

    protected void initWorkManager() {
        DelegatingWorkerFactory delegatingWorkerFactory = new DelegatingWorkerFactory();
        // The delegating factory hands offline punch upload workers their data manager,
        // notifications, punch service and network factory.
        delegatingWorkerFactory.addFactory(new OfflinePunchUploadWorkerFactory(getDataManager(),
                createLocalNotificationUtils(), createOfflinePunchService(), getNetworkFactory()));
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.VERBOSE)
                .setWorkerFactory(delegatingWorkerFactory)
                .build();

        try {
            // WorkManager accepts a single initialize call per process; a second call throws
            // IllegalStateException, which is logged here instead of crashing startup.
            WorkManager.initialize(appContext, config);
        } catch (IllegalStateException ise) {
            LogFacade.errorWithException(logPrefix+"Error initialing the WorkManager, may already be initialized", ise);
        } catch (Exception e) {
            LogFacade.errorWithException(logPrefix+"Error initializing the WorkManager, offline punch auto upload and/or the EMM logout receiver may not work properly", e);
        }
    }

    protected boolean isReleaseBuild() {
        String buildType = getStringBuildConfig("BUILD_TYPE");
        boolean isAutomationBuild = getBooleanBuildConfig("IS_AUTOMATION_BUILD");

        // True only for BUILD_TYPE "release" that is not an automation build; a missing BUILD_TYPE
        // reads as "" and gives false.
        return buildType.equals("release") && !isAutomationBuild;
    }

    protected boolean isCommunityBuild() {
        String buildType = getStringBuildConfig("BUILD_TYPE");
        boolean isAutomationBuild = getBooleanBuildConfig("IS_AUTOMATION_BUILD");

        return buildType.equals("community") && !isAutomationBuild;
    }

    public boolean isWfdApp() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // an unset property gives false.
        return Boolean.getBoolean(wfdAppProperty);
    }

    /**
     * Log basic app info on startup
     */
    protected void logStartupInfo() {
        String appUuid;
        try {
            appUuid = InstallationId.getInstallationId(appContext);
        } catch (InstallationException e) {
            LogFacade.errorWithException(logPrefix+"There was an error reading the UUID", e);
            // A failed ID read still lets the startup banner be logged, with an empty UUID.
            appUuid = "";
        }

        String msg = "UKG Dimensions is starting up:\n" +
                "===========================================\n" +
                "App UUID: " + appUuid + "\n\n" +
                "App Flavor: " + getStringBuildConfig("FLAVOR") + "\n" +
                "App Version Name: " + getStringBuildConfig("VERSION_NAME") + "\n" +
                "App version Code: " + getIntBuildConfig("VERSION_CODE") + "\n" +
                "Application ID: " + getStringBuildConfig("APPLICATION_ID") + "\n" +
                "Build Type: " + getStringBuildConfig("BUILD_TYPE") + "\n" +
                "===========================================";

        // Logged at warn level, presumably so the banner appears even when lower levels are
        // filtered.
        LogFacade.warn(msg);
    }

    public void removeMessageListener(MessageListener listener) {
        messageBus.unregister(listener);
    }

    /**
     * Determine the current org transfer state and update {@link SessionDataManager}
     * with the current org transfer state.
     */
    protected final void updateDefunctOrgFlag() {
        EmulatorDetector emulatorDetector = createEmulatorDetector();
        RootedDeviceDetector rootDetector = createRootedDeviceDetector();

        // Emulator checks only count on release builds that are not automation builds.
        boolean hasValidConfigs = isReleaseBuild();

        // a community build never blocks
        boolean shouldBlockApps = !isCommunityBuild()
                && ((hasValidConfigs && emulatorDetector.isEmulator()) || rootDetector.isRooted());

        ResourceLookup resourceLookup = createResourceLookup();
        LogFacade.verbose(logPrefix + resourceLookup.getStringOrDefault(appContext, "wd_us", "wd_us")
                + shouldBlockApps);

        // cache the current org transfer state
        getDataManager().putCredential("IS_DEFUNCT_ORG_TRANSFER", Boolean.toString(shouldBlockApps));
    }

    public void setNotificationActionMgr(NotificationActionHandler manager) {
        notificationActionMgr = manager;
    }

    public void setPushEventConfiguration(PushEventConfiguration configuration) {
        pushEventConfiguration = configuration;
    }

    public void setPushNotificationUtils(PushNotificationUtils notificationUtils) {
        pushNotificationUtils = notificationUtils;
    }

    public void disableUnitTestMode() {
        System.setProperty(unitTestProperty, Boolean.FALSE.toString());
    }

    /**
     * Register the logout receiver with the saved EMM logout intent action, if it hasn't already been registered.
     * An existing receiver that looks for a different action is unregistered and replaced.
     */
    protected void registerLogoutReceiverIfNeeded() {
        LogFacade.warn(logPrefix+"Registering logout receiver");
        String savedEMMLogoutAction = getLogoutIntentAction();

        // The filter is built before branching; with no saved action it has zero actions and
        // nothing is registered.
        IntentFilter filter = buildLogoutFilter(savedEMMLogoutAction);
        if (logoutReceiver == null) {
            LogFacade.verbose(logPrefix+"No existing receiver, making a new one");
            if (filter.countActions() > 0) {
                LogFacade.verbose(logPrefix+"At least one intent action found, registering new logout receiver");
                registerLogoutReceiver(savedEMMLogoutAction, filter);
            } else {
                LogFacade.verbose(logPrefix+"No intent action found, not registering a logout receiver");
            }
        } else {
            LogFacade.verbose(logPrefix+"Existing receiver, checking if it should be registered");
            // When the saved action matches the current receiver, nothing changes and the
            // registered receiver stays in place.
            if (logoutReceiver.isDifferentAction(savedEMMLogoutAction)) {
                LogFacade.verbose(logPrefix+"Saved EMM intent action is different from what the receiver looks for, unregistering");
                // Unregistering before the check below means that when the saved action has been
                // cleared, the old receiver is removed and none replaces it.
                unregisterLogoutReceiver();

                if (filter.countActions() > 0) {
                    LogFacade.verbose(logPrefix+"At least one intent action found, registering new logout receiver");
                    registerLogoutReceiver(savedEMMLogoutAction, filter);
                } else {
                    LogFacade.verbose(logPrefix+"No intent action found, not registering a logout receiver");
                }
            }
        }
    }

    public void addMessageListener(MessageListener listener) {
        messageBus.register(listener);
    }

    public void enableUnitTestMode() {
        // Clearing the property, rather than setting "true", is enough because isUnitTest() treats
        // anything but "false" as test mode.
        System.clearProperty(unitTestProperty);
    }

    public <M extends Message> void postMessage(M message) {
        messageBus.post(message);
    }

    protected IntentFilter buildLogoutFilter(@NonNull String savedEMMLogoutAction) {
        IntentFilter intentFilter = createIntentFilter();

        // An empty action is not added, leaving the filter with no actions so callers can test
        // countActions() instead of the string.
        if (!savedEMMLogoutAction.isEmpty())
        {
            intentFilter.addAction(savedEMMLogoutAction);
        }

        return intentFilter;
    }

    public Context getAppContext() {
        // Throws rather than returning null so misuse before init() fails at the call site with a
        // logged explanation.
        if (appContext != null) {
            return appContext;
        } else {
            LogFacade.error("App context is null. WFDUtils.getAppContext() cannot be called until the context is set. Setting context is the responsibility of the application entry-point component (plugin, activity, service, broadcast receiver.");
            throw new IllegalStateException("App Context is Null");
        }

    }

    protected SessionDataManager getDataManager()
    {
        return SessionDataManager.getInstance();
    }

    protected DateFormatter createDateFormatter()
    {
        return new DateFormatter();
    }

    protected String getLogoutIntentAction() {
        SessionDataManager instance = getDataManager();

        // The EMM configuration is stored as a JSON string under the configuration storage key.
        String EMMConfigData = instance.getCredential(ConfigConstants.Keys.getConfigStorageKey());
        if (!EMMConfigData.isEmpty())
        {
            LogFacade.warn(logPrefix+"Saved EMM configuration data found, attempting to parse logout intent action");
            try {
                JSONObject jsonObject = new JSONObject(EMMConfigData);
                if (jsonObject.has(ConfigConstants.Keys.getAppLogoutIntentKey()))
                {
                    return jsonObject.getString(ConfigConstants.Keys.getAppLogoutIntentKey());
                }
            }
            catch (Exception ex)
            {
                LogFacade.errorWithException(logPrefix+"Error getting app logout intent value from EMMConfig", ex);
            }

        }
        else
        {
            LogFacade.warn(logPrefix+"No saved EMM configuration data");
        }

        // Reached when no config is saved, the JSON fails to parse or the logout key is absent; ""
        // means no receiver should be registered.
        return "";
    }

    protected EmulatorDetector createEmulatorDetector() {
        return new EmulatorDetector(appContext, this);
    }

    protected LocalNotificationUtils createLocalNotificationUtils() {
        return new LocalNotificationUtils();
    }

    protected IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    public NotificationActionHandler getNotificationActionMgr() {
        return notificationActionMgr;
    }

    protected OfflineManager getOfflineManager() {
        return OfflineManager.getInstance();
    }

    protected OfflinePunchService createOfflinePunchService() {
        // Builds a new punch service on each call from the shared data manager, the offline
        // manager and a fresh date formatter.
        return new OfflinePunchServiceImpl(getDataManager(), getOfflineManager(), createDateFormatter());
    }

    protected NetworkFactory getNetworkFactory() {
        return NetworkFactory.Companion.getInstance();
    }
}
