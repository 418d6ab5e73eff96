package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.notification.NotificationActionLauncher;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;

/**
 * {@link JobIntentService} for processing actions to be performed for an
 * event notification.  This dismisses the notification and hands the
 * action payload to the action handler.
 */
public class EventActionProcessorService extends JobIntentService {

    private static final String LOG_TAG = "EventActionProcessorService::";
    /**
     * JobIntentService expects one job ID per service class, so every enqueue for this service
     * uses this value.
     */
    private static final int JOB_ID = 1000;

    /**
     * Enqueues a work request to handle processing the specified event actions in
     * the given {@link Intent} payload
     *
     * @param context the current context for enqueuing work
     * @param work    the intent representing the work to perform if background processing is required
     */
    public static void enqueueWork(Context context, Intent work) {

        enqueueWork(context, EventActionProcessorService.class, JOB_ID, work);
    }

    protected NotificationActionLauncher createActionHandler() {
        return new NotificationActionLauncher();
    }

    protected NotificationUtils getNotificationHelper() {
        return NotificationUtils.getInstance();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A missing ID extra yields -1, which is still passed to cancelNotification.
        final int notificationId = intent.getIntExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", -1);

        LogFacade.verbose(LOG_TAG + "Dismissing notification ID: " + notificationId);

        // The notification is dismissed before the action is handled, so it is removed even if
        // handling fails.
        getNotificationHelper().cancelNotification(this, notificationId);
        createActionHandler().handleAction(this, intent.getExtras());
    }
}
