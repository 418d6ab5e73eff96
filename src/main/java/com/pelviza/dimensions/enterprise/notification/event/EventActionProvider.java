package com.pelviza.dimensions.enterprise.notification.event;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelviza.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;
import com.pelviza.dimensions.enterprise.push2.PushData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to encapsulate creating action buttons for event notifications.  The buttons
 * created (if the event contains actions) will be clickable from the notification
 * itself and will launch actions within the app against the user's current
 * session with the application server.
 */
public class EventActionProvider {

    private static final String LOG_TAG = "EventActionProvider::";
    public static final String REVIEW_ACTION = "review";
    public static final String DELETE_ACTION = "delete";
    public static final String REFUSE_ACTION = "refuse";
    public static final String REJECT_ACTION = "reject";
    public static final String APPROVE_ACTION = "approve";
    public static final String ACCEPT_ACTION = "accept";
    public static final String GOTO_ACTION = "goto";
    public static final String REQUEST_ACTION = "request";
    public static final String PUNCH_ACTION = "punch";

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    /**
     * Creates action buttons for a notification.  These buttons will have
     * {@link EventAction} instances attached containing names and display
     * name which will be shown in the notification tray.  Selection of an
     * action will send a broadcast to {@link EventActionReceiver} to process
     * the action.
     * <p>
     * If no actions can be determined or no actions are attached, this will return
     * an empty list.
     *
     * @param context        the current context for building intents/pending intents
     * @param notificationId the ID of the notification the actions belong to
     * @param event          the event holding the actions
     * @param pushMsg        the push message with data in a notification
     * @return returns a list of actions to be applied to a server event notification
     */
    public List<NotificationCompat.Action> createActionButtons(Context context, int notificationId, Event event, PushData pushMsg) {

        LogFacade.warn(LOG_TAG + "Generating notification action buttons");

        final List<NotificationCompat.Action> actionList = new ArrayList<>();
        // getActions() must not be null, and an empty list returns an empty result.
        final List<EventAction> eventActions = event.getActions();

        LogFacade.verbose(LOG_TAG + eventActions.size() + " potential actions");

        for (EventAction action : eventActions) {
            try {

                LogFacade.verbose(LOG_TAG + "Generating intent ACTION_PAYLOAD");
                JSONObject actionPayload = new JSONObject();
                // mobileGroup and payloadParams are the same for every button; only actionSelected
                // differs.
                actionPayload.put("mobileGroup", event.getMobileGroup());
                actionPayload.put("actionSelected", action.toJson());
                // Rebuilt for each action. Invalid urlparams throws JSONException every time, so
                // every action is skipped and the list comes back empty.
                actionPayload.put("payloadParams", buildActionPayload(pushMsg));

                LogFacade.verbose(LOG_TAG + "Generating intent pointing to EventActionReceiver");
                Intent intent = new Intent(context, EventActionReceiver.class);
                intent.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION");
                intent.putExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", actionPayload.toString());
                intent.putExtra("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME", action.getDisplayName());
                intent.putExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", notificationId);
                intent.putExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE", pushMsg.getTitle());
                // Both flags start false to mark a first attempt. EventActionListener then retries
                // via OAuth, then an app launch, and then reports failure.
                intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);
                intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
                intent.putExtra("com.pelviza.dimensions.enterprise.PERSON_ID", pushMsg.getValue("personid"));
                intent.putExtra("com.pelviza.dimensions.enterprise.TENANT_ID", pushMsg.getValue("tenantid"));

                // Android treats intents that differ only in extras as the same PendingIntent.
                // Each button therefore needs its own request ID, or FLAG_CANCEL_CURRENT would
                // cancel earlier buttons.
                final int requestId = getDataStore().nextPendingIntentId();

                LogFacade.verbose(LOG_TAG + "Action being created: " + action.getDisplayName() + ", PendingIntent request ID: " + requestId);

                // FLAG_IMMUTABLE keeps the extras fixed, and Android 12 and later require a
                // mutability flag.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestId,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                NotificationCompat.Action notifAction = null;
                // getName() must not be null, since a switch on null throws NullPointerException,
                // which the JSONException catch does not handle.
                switch (action.getName()) {
                    case REVIEW_ACTION:
                        notifAction = new NotificationCompat.Action(R.drawable.ic_mark_as_reviewed, action.getDisplayName(), pendingIntent);
                        break;
                    case ACCEPT_ACTION:
                    case APPROVE_ACTION:
                        notifAction = new NotificationCompat.Action(R.drawable.ic_checkmark, action.getDisplayName(), pendingIntent);
                        break;
                    case DELETE_ACTION:
                        notifAction = new NotificationCompat.Action(R.drawable.ic_delete, action.getDisplayName(), pendingIntent);
                        break;
                    case REFUSE_ACTION:
                    case REJECT_ACTION:
                        notifAction = new NotificationCompat.Action(R.drawable.ic_close, action.getDisplayName(), pendingIntent);
                        break;
                    case REQUEST_ACTION:
                    case PUNCH_ACTION:
                    case GOTO_ACTION:
                        // The PendingIntent above captured the old action, so changing it here
                        // routes the tap to handleNotificationNav only through the new
                        // PendingIntent made with the same request ID.
                        intent.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_NAV");
                        PendingIntent goToPendingIntent = PendingIntent.getBroadcast(
                            context,
                            requestId,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                        notifAction = new NotificationCompat.Action(R.drawable.ic_goto, action.getDisplayName(), goToPendingIntent);
                        break;
                    default:
                        // Unsupported types not defined in the above cases will not be shown
                }

                if (notifAction != null) {
                    actionList.add(notifAction);
                }

            } catch (JSONException ex) {
                LogFacade.errorWithException(LOG_TAG + "Issue creating action payload for notification action: " + action.getName(), ex);
            }
        }

        return actionList;
    }

    /**
     * Creates the ACTION_PAYLOAD for sending information back to the server for the
     * user.
     *
     * @param pushMsg the push notification for an event
     * @return returns a JSONObject containing the general ACTION_PAYLOAD to be used
     * for server notification actions.
     * @throws JSONException if a bad string for constructing a JSONObject is encountered
     */
    protected JSONObject buildActionPayload(PushData pushMsg) throws JSONException {

        JSONObject payload = new JSONObject();
        // getValue may return null, and JSONObject.put with a null value removes the key, so that
        // field is then absent.
        payload.put("uuid", pushMsg.getValue("uuid"));
        payload.put("personid", pushMsg.getValue("personid"));
        payload.put("username", pushMsg.getValue("username"));
        payload.put("tenantid", pushMsg.getValue("tenantid"));
        payload.put("event", pushMsg.getValue("event"));
        final String params = pushMsg.getValue("urlparams");
        // A missing urlparams becomes an empty object, so the key is always present. Text that is
        // not a JSON object throws.
        final JSONObject paramsObject = params != null ? new JSONObject(params) : new JSONObject();
        payload.put("urlparams", paramsObject);

        return payload;
    }
}
