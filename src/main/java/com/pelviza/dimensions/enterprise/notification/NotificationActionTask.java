/*
 * Performs a user-tapped notification action on a background thread. run() checks that the
 * payload's tenantid and personid match the stored session. If they match, it sends the payload
 * wrapped as a /mobileapp/push/action message over a web socket opened with the CSRF token. A
 * recipient mismatch or an unexpected error shows a local failure notification through the
 * NotificationUtils singleton. A missing session or a socket URL failure goes through
 * handleFailure() instead, which chooses its recovery from the POST_APP_LOGIN and POST_OAUTH_LOGIN
 * flags in the extras.
 */
package com.pelviza.dimensions.enterprise.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.pelviza.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.NoSessionException;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.ServerInfo;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.WebSocketResource;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.event.EventActionListener;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionTask implements Runnable {
    private static final String logTag = "NotificationActionTask::";

    private Context context;
    private Bundle extras;

    public NotificationActionTask(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    /**
     * Formats the notification_action_failed string with the action name and posts it under the
     * original notification title; launchOnTap is false, so tapping does not open the app.
     */
    private void showFailureNotification(String notificationTitle, String actionDisplayName) {
        // Display error message local notification
        String message = context.getResources().getString(R.string.notification_action_failed, actionDisplayName);
        getNotificationUtils().showLocalNotification(this.context, notificationTitle, message, false);
    }


    /**
     * Checks the flags in order. Example: with neither flag set, it broadcasts an OAuth login with
     * POST_OAUTH_LOGIN true and POST_APP_LOGIN false. With only POST_OAUTH_LOGIN set, it
     * broadcasts an app launch with both flags true. With POST_APP_LOGIN set, it shows the failure
     * notification whatever the other flag is.
     */
    protected void handleFailure(boolean isPostAppLogin, boolean isPostOAuthLogin, String notificationTitle, String actionDisplayName) {
        if (isPostAppLogin) {
            showFailureNotification(notificationTitle, actionDisplayName);
        } else if (isPostOAuthLogin) {
            broadcastLaunchApp();
        } else {
            broadcastOAuthLogin();
        }
    }

    /**
     * Throws NoSessionException when the stored session lacks a URL or person number. Otherwise it
     * returns true only if the realm URL stored for the push tenant equals the session's full URL
     * and the person ID equals its person number.
     */
    protected boolean isSessionMatching(String pushTenantId, String pushPersonId, String pushUsername) throws NoSessionException {
        ServerInfo sessionInfo = getDataStore().getSession();
        String pushRealmUrl = getDataStore().getRealmUrl(pushTenantId);

        // Check stored session to make sure push recipient matches
        if (sessionInfo.getUrl() == null || sessionInfo.getPersonNum() == null) {
            throw new NoSessionException("No session stored in the database.");
        }
        if (!pushRealmUrl.equals(sessionInfo.getFullUrl()) ||
                !pushPersonId.equals(sessionInfo.getPersonNum())) {
            return false;
        }
        return true;
    }

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    protected NotificationUtils getNotificationUtils() {
        return NotificationUtils.getInstance();
    }

    /**
     * Unlike the post-OAuth task, no tenant ID is passed with the connection, and the listener
     * gets no post-OAuth handler.
     */
    protected WebSocketResource sendMessages(List<String> messages) throws RelativeUrlException {
        String token = this.getDataStore().getToken("CSRF_TOKEN");
        String url = "/primus?csrf=" + token;

        return getConnectionManager().createWebSocketResource(url,
                messages, new EventActionListener(context, extras, null), null);
    }

    protected NetworkFactory getConnectionManager() {
        return NetworkFactory.Companion.getInstance();
    }

    protected void broadcastLaunchApp() {
        Intent intent = new Intent(this.context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        intent.putExtras(this.extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);
        this.context.sendBroadcast(intent);
    }

    /**
     * Passes the extras with POST_OAUTH_LOGIN true and POST_APP_LOGIN false, so a later run with
     * these extras would reach the app-launch branch of handleFailure.
     */
    protected void broadcastOAuthLogin() {
        Intent intent = new Intent(this.context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION");
        intent.putExtras(this.extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String payload = this.extras.getString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");
        String actionDisplayName = this.extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        String notificationTitle = this.extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        boolean isPostAppLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
        boolean isPostOAuthLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);

        LogFacade.verbose(logTag + "Action name = " + actionDisplayName
                + ", Action payload = " + payload);
        try {
            JSONObject object = new JSONObject(payload);
            // A missing payloadParams throws here and ends in the failure notification; the IDs
            // use optString, so absent keys do not throw.
            JSONObject actionPayloadParams = object.getJSONObject("payloadParams");
            String actionTenantId = actionPayloadParams.optString("tenantid");
            String actionPersonId = actionPayloadParams.optString("personid");
            String actionUsername = actionPayloadParams.optString("username");

            // A mismatch is not routed through handleFailure; nothing is sent.
            if (!isSessionMatching(actionTenantId, actionPersonId, actionUsername)) {
                LogFacade.warn(logTag + "Push recipient doesn't match current session user and server");
                showFailureNotification(notificationTitle, actionDisplayName);
                return;
            }
            JSONObject wrapper = new JSONObject();
            JSONArray parts = new JSONArray();

            wrapper.put("name", "/mobileapp/push/action");
            parts.put(object);
            wrapper.put("args", parts);

            List<String> messages = new ArrayList<>();
            messages.add(wrapper.toString());
            sendMessages(messages).send(null);

        }  catch (RelativeUrlException e) {
            // This case and the NoSessionException case take the flag-dependent recovery of
            // handleFailure.
            LogFacade.errorWithException(logTag + "Failed to create web socket web socket connection to server", e);
            handleFailure(isPostAppLogin, isPostOAuthLogin, notificationTitle, actionDisplayName);
        } catch (NoSessionException e) {
            LogFacade.errorWithException(logTag + "No session found", e);
            handleFailure(isPostAppLogin, isPostOAuthLogin, notificationTitle, actionDisplayName);
        } catch (Exception e) {
            // Any other exception, such as malformed payload JSON, shows the failure notification
            // whatever the flags are.
            LogFacade.errorWithException(logTag + "Unexpected exception: ", e);
            showFailureNotification(notificationTitle, actionDisplayName);
        }
    }
}
