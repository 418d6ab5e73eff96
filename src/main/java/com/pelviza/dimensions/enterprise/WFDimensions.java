/*
 * Sets up process-wide services when the app starts, follows the whole app's foreground and
 * background lifecycle, and supplies the WorkManager configuration. onCreate registers this object
 * with ProcessLifecycleOwner, so the annotated methods run on process-level events. On each resume
 * the current managed restrictions are published, a receiver for restriction changes is attached,
 * and the logout receiver is rebuilt from the logout action stored in the cached configuration. On
 * pause the restriction receiver is dropped, and on destroy the logout receiver is dropped. The
 * protected create and get helpers supply every dependency, so a subclass can replace them.
 */
package com.pelviza.dimensions.enterprise;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.DelegatingWorkerFactory;

import com.pelviza.dimensions.enterprise.notification.NotificationActionLauncher;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.callbacks.ForwardingListener;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.event.config.runner.EventConfigThreadLauncher;
import com.pelviza.dimensions.enterprise.offline.punch.upload.OfflinePunchUploadWorkerFactory;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchService;
import com.pelviza.dimensions.enterprise.offline.punch.OfflinePunchServiceImpl;
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;
import com.pelviza.dimensions.enterprise.restrictions.RestrictionApplier;
import com.pelviza.dimensions.enterprise.restrictions.RestrictionServiceMgr;
import com.pelviza.dimensions.enterprise.review.ReviewRules;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.FcmMessagingService;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * LifecycleObserver lets the annotated methods receive process lifecycle events, and
 * Configuration.Provider makes WorkManager build itself from getWorkManagerConfiguration instead
 * of its default setup.
 */
public class WFDimensions extends Application implements LifecycleObserver, Configuration.Provider {

    public static final String LOG_TAG_PREFIX = "WFDimensions::";
    private static final String brandName = "kronos";
    private static WFDimensions instance;

    public WFDimensions() {
        // Assigned in the constructor, so getInstance returns this object even before onCreate
        // runs.
        instance = this;
    }

    /**
     * Non-null only between a resume and the next pause; the null check is what keeps it from
     * being registered twice.
     */
    private BroadcastReceiver configReceiver;

    public static final String WEBVIEW_DEBUG_PROPERTY = "kronos.webview.debug";

    /**
     * Either null or the one registered logout receiver; registerLogoutReceiverIfNeeded compares
     * its action with the cached one to decide whether to rebuild it.
     */
    private LogoutReceiver logoutReceiver;

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = getResources().getString(R.string.default_notification_channel_id);
            String channelName = getResources().getString(R.string.default_notification_channel_name);
            String description = getResources().getString(R.string.default_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The first constructor argument is the channel id, so the value read into name serves
            // as the id, while channelName is the label users see.
            NotificationChannel channel = new NotificationChannel(name, channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorNotificationLight));
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getInstance().getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every onCreate is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static WFDimensions getInstance() {
        return instance;
    }

    /**
     * Overwrites the field without unregistering anything; both callers reach it only when the
     * field is null or has just been cleared.
     */
    private void registerLogoutReceiver(String intentAction, IntentFilter intentFilter) {
        logoutReceiver = new LogoutReceiver(intentAction);
        registerReceiver(logoutReceiver, intentFilter);
    }

    private void enableRuntimeFlags() {
        ReviewRules.ReviewSwitch.setEnabled(true);
    }

    private void registerLogSink() {
        LogHub.setSink(new ForwardingListener());
    }

    private void unregisterLogoutReceiver() {
        // unregisterReceiver throws if the receiver is not registered, so callers check the field
        // first, and clearing it here keeps later checks accurate.
        unregisterReceiver(logoutReceiver);
        logoutReceiver = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void appInDestroyState() {
        if (logoutReceiver != null) {
            unregisterLogoutReceiver();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        // Restriction broadcasts are only listened for while the app is in the foreground.
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {

        // Runs before the receiver exists, so restrictions that changed while the app was in the
        // background are still applied.
        publishConfiguration();

        if (configReceiver == null) {

            configReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogFacade.verbose("WFDimensions::Broadcast received for configuration pushed");
                    // Re-applies the whole configuration rather than only the part that changed.
                    publishConfiguration();
                }
            };

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(configReceiver, intentFilter);
        }
        // Re-evaluated on every resume, so a changed logout action in the cached configuration
        // replaces the old receiver.
        registerLogoutReceiverIfNeeded();

    }

    /**
     * Helper to make a logout filter.
     */
    protected IntentFilter createLogoutFilter(@NonNull final String intentAction) {
        // An empty action leaves the filter with zero actions, which
        // registerLogoutReceiverIfNeeded treats as "register no receiver".
        IntentFilter logoutFilter = createIntentFilter();
        if (!intentAction.isEmpty()) {
            logoutFilter.addAction(intentAction);
        }
        return logoutFilter;
    }

    /**
     * Helper to make a local database.
     */
    protected SessionDataManager createLocalDatabase() {
        // Returns the shared singleton rather than building a new database.
        return SessionDataManager.getInstance();
    }

    protected DateFormatter createDateFormatter() {
        return new DateFormatter();
    }


    /**
     * Retrieve any cached configuration and try to get a intent from it.
     * If found, use it as the action to look for when creating the logout receiver
     */
    protected String getLogoutIntentAction() {
        SessionDataManager sessionDataManager = createLocalDatabase();
        // The cached configuration is a JSON object stored as a credential under the configuration
        // storage key.
        String configurationData = sessionDataManager.getCredential(ConfigConstants.Keys.getConfigStorageKey());
        if (!configurationData.isEmpty()) {
            LogFacade.warn("WFDimensions::Saved EMM configuration data found, attempting to parse logout intent action");
            try {
                JSONObject currentConfigJson = new JSONObject(configurationData);
                if (currentConfigJson.has(ConfigConstants.Keys.getAppLogoutIntentKey())) {
                    return currentConfigJson.getString(ConfigConstants.Keys.getAppLogoutIntentKey());
                }
            } catch (Exception e) {
                LogFacade.errorWithException("WFDimensions::Error getting app logout intent value from EMMConfig", e);
            }
        } else {
            LogFacade.warn("WFDimensions::No saved EMM configuration data");
        }
        // The empty string means no logout action, so no receiver gets registered.
        return "";
    }


    /**
     * Helper to make an empty intent filter
     */
    protected IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    /**
     * Retrieve the WorkManager configuration for the system
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The delegating factory asks each added factory in turn, and falls back to WorkManager's
        // default reflective creation when a factory returns null.
        DelegatingWorkerFactory delegatingWorkerFactory = new DelegatingWorkerFactory();
        delegatingWorkerFactory.addFactory(new OfflinePunchUploadWorkerFactory(
                createLocalDatabase(),
                createNotificationUtils(),
                createOfflinePunchService(),
                createNetworkFactory()));
        // DEBUG is false in this build, so WorkManager logs at INFO and above.
        int logLevel = BuildConfig.DEBUG ?
                android.util.Log.DEBUG :
                android.util.Log.INFO;
        return new Configuration.Builder()
                .setMinimumLoggingLevel(logLevel)
                .setWorkerFactory(delegatingWorkerFactory)
                .build();
    }

    /**
     * Helper to get the notification utils
     */
    protected NotificationUtils createNotificationUtils() {
        return NotificationUtils.getInstance();
    }

    /**
     * Helper to make an offline punch manager
     */
    protected OfflineManager createOfflineManager() {
        return OfflineManager.getInstance();
    }

    /**
     * Helper to make an offline punch repository
     */
    protected OfflinePunchService createOfflinePunchService() {
        // A new service is built on each call, but it wraps the shared database and offline
        // manager singletons.
        return new OfflinePunchServiceImpl(createLocalDatabase(), createOfflineManager(), createDateFormatter());
    }

    /**
     * Helper to get the network factory
     */
    protected NetworkFactory createNetworkFactory() {
        return NetworkFactory.Companion.getInstance();
    }

    protected WFDUtils getAppRuntime() {
        return WFDUtils.getInstance();
    }

    protected String getServerWhitelistSetting() {
        return getResources().getString(R.string.server_whitelist);
    }

    public List<String> getServerWhitelist() {
        List<String> response = new ArrayList<>();
        // The trim removes only outer whitespace: " a,b " becomes the list ["a","b"], but "a, b"
        // gives ["a"," b"]. An empty resource gives a one-element list holding "".
        Collections.addAll(response, getServerWhitelistSetting().trim().split(","));
        return response;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Sets a JVM system property that any code in this process can read.
        System.setProperty("is.wfd.app", Boolean.toString(true));

        // Must happen here so that the first ON_RESUME reaches appInResumeState.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this); // attach observer to app lifecycle

        WFDUtils.setAppContext(null);
        // The push, event-configuration and notification-action handlers are attached before init
        // is called with the application context.
        WFDUtils wfdAppRuntime = getAppRuntime();
        wfdAppRuntime.setPushNotificationUtils(new FcmMessagingService());
        wfdAppRuntime.setPushEventConfiguration(new EventConfigThreadLauncher());
        wfdAppRuntime.setNotificationActionMgr(new NotificationActionLauncher());
        wfdAppRuntime.init(getApplicationContext());

        // IS_AUTOMATION_BUILD is false in this build, so the property is set only when a subclass
        // overrides isAutomationBuild.
        if (isAutomationBuild()) {
            System.setProperty(WEBVIEW_DEBUG_PROPERTY, "true");
        }

        createNotificationChannel();

        // Turns on the review switch unconditionally at startup.
        enableRuntimeFlags();

        // Routes LogHub output through a ForwardingListener for the rest of the process.
        registerLogSink();
    }

    /**
     * Default behavior on resume to catch EMM pushed configuration publish it to the running application
     */
    protected void publishConfiguration() {
        // A fresh service manager is built on each call, while the restriction applier is a shared
        // singleton.
        RestrictionServiceMgr serviceMgr = new RestrictionServiceMgr();
        RestrictionApplier.Companion.getInstance().applyRestrictions(getInstance(), serviceMgr);
    }

    protected boolean isAutomationBuild() {
        return BuildConfig.IS_AUTOMATION_BUILD;
    }


    /**
     * Four outcomes: no receiver and no action leaves nothing registered; no receiver and an
     * action registers one; an existing receiver with the same action is kept; an existing
     * receiver with a different action is removed and replaced only if the new action is
     * non-empty.
     */
    protected void registerLogoutReceiverIfNeeded() {
        LogFacade.warn("WFDimensions::Registering logout receiver");
        String logoutIntentAction = getLogoutIntentAction();
        IntentFilter logoutFilter = createLogoutFilter(logoutIntentAction);
        // If there is no logout receiver currently set up, set one up if necessary
        if (logoutReceiver == null) {
            LogFacade.verbose("WFDimensions::No existing receiver, making a new one");
            // The filter has an action only when the cached logout action is non-empty.
            if (logoutFilter.countActions() > 0) {
                LogFacade.verbose("WFDimensions::At least one intent action found, registering new logout receiver");
                registerLogoutReceiver(logoutIntentAction, logoutFilter);
            } else {
                LogFacade.verbose("WFDimensions::No intent action found, not registering a logout receiver");
            }

        } else { // Check if the receiver already checking for appropriate intent action
            LogFacade.verbose("WFDimensions::Existing receiver, checking if it should be registered");
            // If the action is unchanged, the existing registration is kept as it is.
            if (logoutReceiver.isDifferentAction(logoutIntentAction)) {
                LogFacade.verbose("WFDimensions::Saved EMM intent action is different from what the receiver looks for, unregistering");
                // Unregistered first so two logout receivers are never active at the same time.
                unregisterLogoutReceiver();
                if (logoutFilter.countActions() > 0) {
                    LogFacade.verbose("WFDimensions::At least one intent action found, registering new logout receiver");
                    registerLogoutReceiver(logoutIntentAction, logoutFilter);
                } else {
                    LogFacade.verbose("WFDimensions::No intent action found, not registering a logout receiver");
                }
            }
        }
    }
}
