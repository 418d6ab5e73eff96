/*
 * Performs a notification action after an OAuth login on a background thread. run() wraps the
 * ACTION_PAYLOAD JSON as the single argument of a /mobileapp/push/action message. It sends that
 * message over a web socket opened with the stored CSRF token and the extras' tenant ID. Replies
 * go to an EventActionListener built from the same context, extras and post-OAuth handler. If
 * anything throws, the handler is executed and the app is launched instead.
 */
package com.pelviza.dimensions.enterprise.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.pelviza.dimensions.enterprise.auth.PostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.WebSocketResource;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.notification.event.EventActionListener;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionForOAuthTask implements Runnable {
    private static final String logTag = "NotificationActionForOAuthTask::";

    private Context context;
    private Bundle extras;
    /**
     * Executed on both failure paths of run(), before the launch broadcast, and also handed to the
     * socket listener.
     */
    private PostOAuthActionHandler postOAuthActionHandler;

    public NotificationActionForOAuthTask(Context context, Bundle extras, PostOAuthActionHandler postOAuthActionHandler) {
        this.context = context;
        this.extras = extras;
        this.postOAuthActionHandler = postOAuthActionHandler;
    }

    protected SessionDataManager getDataStore() {
        return SessionDataManager.getInstance();
    }

    /**
     * Builds the relative socket URL from the CSRF token in the session store and tags the
     * connection with the extras' tenant ID; a RelativeUrlException propagates to run().
     */
    protected WebSocketResource sendMessages(List<String> messages) throws RelativeUrlException {
        String token = this.getDataStore().getToken("CSRF_TOKEN");
        String url = "/primus?csrf=" + token;
        String realmId = this.extras.getString("com.pelviza.dimensions.enterprise.TENANT_ID");

        return getConnectionManager().createWebSocketResource(url,
                messages, new EventActionListener(context, extras, postOAuthActionHandler), realmId);
    }

    protected NetworkFactory getConnectionManager() {
        return NetworkFactory.Companion.getInstance();
    }

    /**
     * Sends the original extras to EventActionReceiver under LAUNCH_APP, with POST_OAUTH_LOGIN and
     * POST_APP_LOGIN both set true.
     */
    protected void broadcastLaunchApp() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        intent.putExtras(this.extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);
        context.sendBroadcast(intent);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        String payload = this.extras.getString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");

        LogFacade.verbose(logTag + "Action name = " + this.extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME")
                + ", Action payload = " + payload);

        try {
            // A missing or malformed payload throws here and lands in the general catch. Example:
            // payload {"a":1} is sent as a message named /mobileapp/push/action with args
            // [{"a":1}].
            JSONObject object = new JSONObject(payload);
            JSONObject wrapper = new JSONObject();
            JSONArray parts = new JSONArray();

            wrapper.put("name", "/mobileapp/push/action");
            parts.put(object);
            wrapper.put("args", parts);

            List<String> messages = new ArrayList<>();
            messages.add(wrapper.toString());

            sendMessages(messages).send(null);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(logTag + "Failed to create web socket web socket connection to server", e);
            this.postOAuthActionHandler.execute();
            this.broadcastLaunchApp();
        } catch (Exception e) {
            LogFacade.errorWithException(logTag + "Unexpected exception: ", e);
            this.postOAuthActionHandler.execute();
            this.broadcastLaunchApp();
        }
    }
}
