package com.pelviza.dimensions.enterprise.notification.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelviza.dimensions.enterprise.auth.threads.AuthThreadStarter;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;

/**
 * {@link android.content.BroadcastReceiver} for listening to
 * intents from pressing notification action buttons or for the
 * notification itself.
 */
public class EventActionReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "EventActionReceiver::";
    /**
     * Type strings passed to handleTapAction to tell a notification tap apart from an app launch.
     */
    public static final String NOTIF_TYPE = "notif";
    protected static final String LAUNCH_TYPE = "launch";

    protected AuthThreadStarter getAuthThreadStarter() {
        return getNetworkFactory().getAuthThreadStarter();
    }

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    protected NotificationUtils getNotificationHelper() {
        return NotificationUtils.getInstance();
    }

    protected NetworkFactory getNetworkFactory() {
        return NetworkFactory.Companion.getInstance();
    }

    /**
     * Handles the intent where the user action performed resulted in the need
     * to receive credentials via OAuth2.  A session is started for the tenant and
     * person of the notification, and the intended notification action is processed
     * by a {@link LaunchActionHandler}.
     *
     * @param context the current context enabling configuring/starting activities
     * @param intent  the intent representing the notification action
     */
    protected void handleOAuthAction(Context context, Intent intent) {

        // Either ID is null if its extra is absent, and it is passed to startSession as is.
        String tenantId = intent.getStringExtra("com.pelviza.dimensions.enterprise.TENANT_ID");
        String personId = intent.getStringExtra("com.pelviza.dimensions.enterprise.PERSON_ID");
        // The whole extras bundle goes to the handler, so the flags and payload carry into its
        // launch broadcast or action task.
        final LaunchActionHandler actionHandler = new LaunchActionHandler(context, intent.getExtras());

        // Attempt to restore the session and from there acquire a new OAuth code
        getAuthThreadStarter().startAuthentication(tenantId, personId, actionHandler, true, true, true);
    }

    /**
     * Processes a request to launch the application (useful when authentication hasn't
     * occurred yet due to being logged out of the app).
     *
     * @param context the current context used for configuring/starting activities
     * @param intent  the intent representing the request to launch the application
     */
    protected void handleLaunchAction(Context context, Intent intent) {

        // A missing ID extra yields -1.
        final int notificationId = intent.getIntExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", -1);
        // The tokens are stored before the tap is handled, so they are in place when the app is
        // launched.
        getDataStore().putToken("APP_LAUNCH_NOTIFICATION_TITLE", intent.getStringExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE"));
        getDataStore().putToken("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD", intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD"));
        getDataStore().putToken("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME", intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME"));

        LogFacade.verbose(LOG_TAG + "Launching the app");
        getNotificationHelper().handleTapAction(context, LAUNCH_TYPE, notificationId);
    }

    /**
     * Processes a request to perform a specific task accessible from a
     * notification by enqueuing it to the {@link EventActionProcessorService}.
     *
     * @param context the current context enabling configuring/starting activities
     * @param intent  the intent representing the notification action
     */
    protected void handleNotificationAction(Context context, Intent intent) {

        // The received intent, with all its extras, becomes the work item. Its component is
        // redirected to the service while its action stays NOTIFICATION_ACTION.
        intent.setClass(context, EventActionProcessorService.class);
        EventActionProcessorService.enqueueWork(context, intent);
    }

    /**
     * Handles a notification nav or tap action, meaning to launch the web app
     * at a particular URL.
     *
     * @param context the current context enabling configuring/starting activities
     * @param intent  the intent representing the notification nav or tap action
     */
    protected void handleNotificationNav(Context context, Intent intent) {

        final int notificationId = intent.getIntExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", -1);
        final String actionPayload = intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");
        // This key is separate from the APP_LAUNCH_ tokens, so a nav tap does not overwrite launch
        // data.
        getDataStore().putToken("NOTIFICATION_ACTION_PAYLOAD", actionPayload);
        getNotificationHelper().handleTapAction(context, NOTIF_TYPE, notificationId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A switch on a null String throws NullPointerException, so a missing action is mapped to
        // an empty string and falls to default.
        final String action = intent.getAction() != null ? intent.getAction() : "";
        switch (action) {
            case "com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION":
                LogFacade.warn(LOG_TAG + "Attempting to handle notification action");
                handleNotificationAction(context, intent);
                break;
            case "com.pelviza.dimensions.enterprise.NOTIFICATION_NAV":
                LogFacade.warn(LOG_TAG + "Attempting to handle notification TAP or GOTO action");
                handleNotificationNav(context, intent);
                break;
            case "com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION":
                LogFacade.warn(LOG_TAG + "Attempting to start session via OAuth to handle notification action");
                handleOAuthAction(context, intent);
                break;
            case "com.pelviza.dimensions.enterprise.LAUNCH_APP":
                LogFacade.warn(LOG_TAG + "Attempting to launch the app for user login to handle action");
                handleLaunchAction(context, intent);
                break;
            default:
                LogFacade.warn(LOG_TAG + "Not a supported action:" + action );
                break;
        }
    }
}
