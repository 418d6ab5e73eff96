package com.pelviza.dimensions.enterprise.notification;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.notification.event.EventActionProvider;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.push2.PushData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for creating and/or posting Android notifications for push notifications
 * or locally-generated notifications. It handles rudimentary tasks such as creating the appropriate
 * notification builder object and runtime SDK checks when creating and posting notifications to the OS.
 */
public class NotificationUtils
    extends LocalNotificationUtils {

    /**************************************
     * Private data
     **************************************/

    private static final String logTag = "NotificationUtils::";

    /*
     **************************************
     * Public data
     **************************************
     */

    // Post notification with default priority
    public static final int PRIORITY_DEFAULT = 0;

    // No notification ID sent from web
    public static final int NOTIFICATION_ID_NONE = 0;

    /**************************************
     * Construction
     **************************************/

    private NotificationUtils() {
        // disallow external instantiation - use getInstance() instead
    }

    /**
     * Eagerly created singleton. The constructor is private, so all callers share this instance.
     */
    private static final NotificationUtils INSTANCE = new NotificationUtils();

    public static NotificationUtils getInstance() {
        return INSTANCE;
    }


    /**************************************
     * Private methods
     **************************************/

    // Generate a unique notification ID for this device
    private int nextNotificationId() {
        // IDs come from the session store so each posted notification gets its own slot. Reusing
        // an ID would replace the existing notification.
        return getDataStore().nextNotificationId();
    }

    /**************************************
     * Public methods
     **************************************/

    /*
     ***********************
     * Display the notification
     *
     * @param context
     * @param title
     * @param message
     * @param launchAppOnTap
     * @return void
     ***********************
     */
    @Override
    public void showLocalNotification(Context context, String title, String message, boolean launchAppOnTap) {
        LogFacade.warn(logTag + "Creating local notification");

        String channelId = getDefaultChannelId();

        // Construct local notification
        NotificationCompat.Builder builder = createBuilder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        // Lights are on for 500 ms and off for 1000 ms. On Android O and later, the channel's
        // light settings apply instead.
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setPriority(PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        // Launch app on tap if launchAppOnTap is true.
        if (launchAppOnTap) {
            LogFacade.verbose(logTag + "Launch the app on tap");
            builder.setContentIntent(getLaunchPendingIntent(context));
        }
        else {
            LogFacade.verbose(logTag + "No tap action, just dismiss notification");
            // Without launchAppOnTap, the content intent does not target MainActivity, so with
            // auto-cancel a tap only dismisses the notification. FLAG_IMMUTABLE is required when
            // targeting Android 12 or later.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        }

        // Stops the system from adding its own smart replies and actions.
        builder.setAllowSystemGeneratedContextualActions(false);

        // Post the notification to the OS
        LogFacade.warn(logTag + "Displaying local notification");
        // Each local notification gets a fresh ID, so several can be shown at once.
        int notificationId = nextNotificationId();
        postNotification(context, notificationId, builder);
    }

    /*
     ****************************************
     * Create/update a notification channel on the O SDK.
     *
     * @param context
     * @param notificationCategoryId
     * @param notificationCategoryDisplayName
     * @return void
     ****************************************
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected void createNotificationChannel(Context context, String notificationCategoryId, String notificationCategoryDisplayName) {

        // Notification channels only exist from the O SDK on.
        if (getSdkVersion() >= Build.VERSION_CODES.O) {
            LogFacade.warn(logTag + "Creating/Updating notification channel. "
                    + "Channel ID: "
                    + notificationCategoryId
                    + ", Channel Name: "
                    + notificationCategoryDisplayName);

            // Default importance, with lights enabled.
            NotificationChannel channel = new NotificationChannel(
                    notificationCategoryId,
                    notificationCategoryDisplayName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            // For an existing channel ID, the system keeps the first importance and light settings
            // and only updates the name. Changing these values does not affect channels already
            // created.
            channel.enableLights(true);
            channel.setLightColor(getLightColor());

            // Register channel with system
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void showPushNotification(Context context, @NonNull PushData msgBean, @Nullable Bitmap bitmap)
    {
        LogFacade.warn(logTag + "Creating push notification");

        // Look up event info for this notification if a thread ID is available from push data.
        String notificationId = msgBean.getValue("thread-id");
        // Without a thread-id an empty Event is used. The channel falls back to the default
        // whenever the event's category ID or display name is null.
        Event ev;
        if (notificationId != null) {
            ev = getDataStore().getNotificationEvent(notificationId);
        }
        // Else use an empty event
        else {
            ev = new Event();
        }
        String channelId = ev.getCategoryName();
        String channelName = ev.getCategoryDisplayName();

        // Both ID and name are needed to create a channel. On Android O and later, a notification
        // posted to a channel that was never created is not shown.
        if (channelId != null && channelName != null) {
            // Create notification channel for the event's category.
            createNotificationChannel(context, channelId, channelName);
        } else {
            // Use default channel since the event has no category.
            channelId = getDefaultChannelId();
        }
        LogFacade.verbose(logTag + "Notification category ID = " + channelId);

        // Generate unique notification ID locally for this device
        int pushNotificationId = nextNotificationId();
        LogFacade.verbose(logTag + "Push notification ID = " + pushNotificationId);

        // Build the notification using the builder.
        NotificationCompat.Builder builder = createBuilder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(msgBean.getTitle());
        builder.setTicker(msgBean.getTitle());
        builder.setContentText(msgBean.getBody());
        builder.setPriority(PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        // Adjust style based on whether image is present
        if (bitmap == null) {
            LogFacade.verbose(logTag + "Adding big text style to notification");
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msgBean.getBody()));
        }
        else {
            // Set bitmap as big picture
            LogFacade.verbose(logTag + "Adding image style to notification");
            // The large icon shows the image as a thumbnail when collapsed. bigLargeIcon(null)
            // hides it in the expanded view so the picture is not shown twice.
            builder.setLargeIcon(bitmap);
            builder.setStyle(new NotificationCompat.
                    BigPictureStyle().bigLargeIcon(null).bigPicture(bitmap));
        }

        // If the event has a mobile group, redirect the tap to the event action receiver.
        if (ev.getMobileGroup() != null) {
            JSONObject pushParams;
            try {
                // Convert push data to a JSON object
                pushParams = buildPushPayload(msgBean);
            } catch (Exception e) {
                // If conversion fails, the tap still goes to the action receiver, with empty push
                // params rather than partial ones.
                pushParams = new JSONObject();
            }
            // Only events with a mobile group route the tap through EventActionReceiver. All
            // others open the app.
            builder.setContentIntent(getActionPendingIntent(context, ev.getMobileGroup(), pushParams));

        }
        else {
            // Launch app on tap
            builder.setContentIntent(getLaunchPendingIntent(context));
        }


        // If action list is present add generated actions, which
        // may require user input in some cases.
        if (ev.hasActions()) {
            LogFacade.warn(logTag + "Adding action buttons");

            // Actions are built with the same ID the notification is posted under, which is why
            // the ID is generated before the builder.
            List<NotificationCompat.Action> actionList = getNotificationActionBuilder()
                    .createActionButtons(context, pushNotificationId, ev, msgBean);
            LogFacade.verbose(logTag + "Notification action count = " + actionList.size());
            for (NotificationCompat.Action action : actionList) {
                builder.addAction(action);
            }
        }

        builder.setAllowSystemGeneratedContextualActions(false);

        // Post the notification to the OS
        LogFacade.warn(logTag + "Displaying push notification");
        postNotification(context, pushNotificationId, builder);
    }

    public void showTapToOpenNotification(Context context, @Nullable String uri) {
        LogFacade.warn(logTag + "Creating tap to open notification");

        String title = context.getResources().getString(R.string.app_name);
        String body = context.getResources().getString(R.string.notification_tap_to_open);
        String channelId = getDefaultChannelId();

        // Construct local notification
        NotificationCompat.Builder builder = createBuilder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setColor(getNotificationColor());
        builder.setLights(getLightColor(), 500, 1000);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentText(body);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setPriority(PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        // Always launch app on tap.
        LogFacade.verbose(logTag + "Launch the app on tap");
        String launchPath = "launch";
        if (uri != null) {
            launchPath = uri;
        }
        // A null uri opens the "launch" path, the same as getLaunchPendingIntent.
        builder.setContentIntent(getAppPendingIntent(context, launchPath));

        builder.setAllowSystemGeneratedContextualActions(false);

        // Post the notification to the OS
        LogFacade.warn(logTag + "Displaying local notification");
        // Always ID 0, so a new tap-to-open notification replaces the previous one instead of
        // stacking.
        int notificationId = NOTIFICATION_ID_NONE;
        postNotification(context, notificationId, builder);
    }

    public void cancelNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    protected void postNotification(Context context, int notificationId, NotificationCompat.Builder builder) {
        // Post notification to the OS
        Notification notification = builder.build();
        // Posting again with an existing ID updates that notification in place.
        getNotificationManager(context).notify(notificationId, notification);
    }

    protected PendingIntent getLaunchPendingIntent(Context context) {
        return getAppPendingIntent(context, "launch");
    }

    protected PendingIntent getAppPendingIntent(Context context, String uri) {

        String scheme = context.getResources().getString(R.string.app_scheme);
        Intent appIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the intent may be started from a non-activity context.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.setAction(Intent.ACTION_VIEW);
        // For uri "launch", the data is the app_scheme string followed by "://launch".
        appIntent.setData(Uri.parse(scheme + "://" + uri));
        // Request code 0 is used for every call. Differing data URIs keep the PendingIntents
        // apart, but for the same URI an existing one is reused as is, since no update flag is
        // given.
        return PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
    }


    /**************************************
     * Protected methods for test mocking
     **************************************/

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    protected String getDefaultChannelId() {
        return WFDimensions.getInstance().getResources().getString(R.string.default_notification_channel_id);
    }

    protected EventActionProvider getNotificationActionBuilder() {
        return new EventActionProvider();
    }

    protected int getNotificationColor() {
        return ContextCompat.getColor(WFDimensions.getInstance(), R.color.colorNotification);
    }

    protected NotificationCompat.Builder createBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    protected int getLightColor() {
        return  ContextCompat.getColor(WFDimensions.getInstance(), R.color.colorNotificationLight);
    }

    protected NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    // Convert push data to JSONObject for use in notification payload.
    protected JSONObject buildPushPayload(PushData pushBean) throws JSONException {
        JSONObject pushParams = new JSONObject();
        // JSONObject.put with a null value removes the key, so absent push fields are left out of
        // the payload rather than stored as null.
        pushParams.put("uuid", pushBean.getValue("uuid"));
        pushParams.put("personid", pushBean.getValue("personid"));
        pushParams.put("username", pushBean.getValue("username"));
        pushParams.put("tenantid", pushBean.getValue("tenantid"));
        pushParams.put("event", pushBean.getValue("event"));

        // URL params are serialized JSON and are included as an object
        String urlParamsStr = pushBean.getValue("urlparams");
        JSONObject urlParams;
        // urlparams arrives as a JSON string and is nested as an object, so "{\"a\":1}" becomes
        // {"a":1}. Malformed text throws JSONException, and showPushNotification then drops all
        // push params, not just these.
        if (urlParamsStr == null) {
            urlParams = new JSONObject();
        }
        else {
            // Build valid object from original push string
            urlParams = new JSONObject(urlParamsStr);
        }
        pushParams.put("urlparams", urlParams);
        return pushParams;
    }

    protected PendingIntent getActionPendingIntent(Context context, String mobileGroup, JSONObject pushParams) {
        // Build intent for the event action receiver.
        Intent response = new Intent(context, EventActionReceiver.class);
        response.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_NAV");
        // Use a unique pending intent ID as the request code.
        int piId = getDataStore().nextPendingIntentId();

        // The payload is {"mobileGroup": ..., "payloadParams": {...}}, the shape
        // NotificationActionTask reads.
        JSONObject payload = new JSONObject();
        // Add mobile group and push info.
        try {
            payload.put("mobileGroup", mobileGroup);
            payload.put("payloadParams", pushParams);
        } catch (Exception e) {
            payload = new JSONObject();
        }

        response.putExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", payload.toString());
        // A new request code per call keeps one notification's PendingIntent from replacing
        // another's, since the intents differ only in extras. FLAG_CANCEL_CURRENT drops any
        // earlier match.
        return PendingIntent.getBroadcast(context, piId, response,
                        PendingIntent.FLAG_CANCEL_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
    }

    protected int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // Check lock state before offering notification
    public boolean isDeviceLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.isKeyguardLocked();
    }

    public void launchAppAndDismiss(Context context, String uri, int notificationId) {
        String scheme = context.getResources().getString(R.string.app_scheme);
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse(scheme + "://" + uri));
        // Don't require a pending intent here
        context.startActivity(appIntent);

        // Dismiss the notification
        LogFacade.verbose(logTag + "Dismissing notification ID: " + notificationId);
        // Cancelled explicitly because the app is opened here, not through the notification's
        // content intent, so auto-cancel does not apply.
        getNotificationManager(context).cancel(notificationId);
    }

    // Handle locked device and tap action for notification
    public void handleTapAction(Context context, @Nullable String uri, int notificationId) {
        // While locked, a tap-to-open notification is posted instead, and the original
        // notification is not cancelled in that branch.
        if (isDeviceLocked(context)) {
            // Show a tap to open notification instead of launching the app directly.
            showTapToOpenNotification(context, uri);
        }
        else {
            launchAppAndDismiss(context, uri, notificationId);
        }
    }
}
