package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelviza.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.auth.NoOpPostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.auth.PostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.net.CloseCodeListener;
import com.pelviza.dimensions.enterprise.notification.NotificationUtils;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link CloseCodeListener} which listens to the state of the
 * WebSocket after an event action has taken place.
 */
public class EventActionListener extends CloseCodeListener {

    private static final String LOG_TAG = "EventActionListener::";

    private final Context context;
    private final Bundle extras;
    private final PostOAuthActionHandler postActionHandler;
    /**
     * Counts text messages only, and the socket is closed once five have arrived.
     */
    private int messageCount = 0;
    /**
     * Set only when a message carries pushActionResult, and it stops the close and failure paths
     * from retrying.
     */
    private boolean pushActionReceived = false;
    /**
     * Set once a submitted or failed notice is shown, so this listener shows at most one.
     */
    private boolean finished = false;

    /**
     * Creates a new listener based on the provided
     * context, extras, and handler to execute after a
     * connection has closed or errored out
     *
     * @param context           context used to start activities and send broadcasts if needed
     * @param extras            bundle enclosing additional data related to actions performed
     * @param postActionHandler handler executed after the connection has closed or failed
     */
    public EventActionListener(Context context, Bundle extras, PostOAuthActionHandler postActionHandler) {
        this.context = context;
        this.extras = extras;
        // A null handler becomes a no-op, so onClosed and onFailure can call execute()
        // unconditionally.
        this.postActionHandler = postActionHandler != null ? postActionHandler : new NoOpPostOAuthActionHandler();
    }

    /**
     * Sends a broadcast to launch the app so the user can log in.
     */
    protected void sendLaunchAppBroadcast() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        // The extras are copied first so the two putExtra calls below override the copied flag
        // values.
        intent.putExtras(extras);
        // Both flags are true, so a listener built from these extras shows the failure on its next
        // close or failure instead of broadcasting again.
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        context.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to start a session via OAuth for the notification action.
     */
    protected void sendOAuthBroadcast() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION");
        intent.putExtras(extras);
        // Only POST_OAUTH_LOGIN is true, so the next close or failure moves on to the app launch
        // rather than another OAuth attempt.
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        context.sendBroadcast(intent);
    }

    /**
     * Shows a local notification stating the action failed.
     */
    protected void showActionFailed() {
        final String actionName = extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        final String notificationTitle = extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        final String content = context.getResources().getString(R.string.notification_action_failed, actionName);
        getNotifier().showLocalNotification(context, notificationTitle, content, false);
    }

    /**
     * Shows a local notification stating the action was submitted.
     */
    protected void showActionSubmitted() {
        final String actionName = extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        final String notificationTitle = extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        final String content = context.getResources().getString(R.string.notification_action_submitted, actionName);
        getNotifier().showLocalNotification(context, notificationTitle, content, false);
    }

    protected NotificationUtils getNotifier() {
        return NotificationUtils.getInstance();
    }

    /**
     * {@inheritDoc}
     * If no push action result was received, reports the failure or retries via
     * OAuth or an app launch, then runs the post action handler.
     */
    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        LogFacade.warn(LOG_TAG + "CLOSED: " + code + " " + reason);

        // The extras flags drive the retry ladder. With both false, the OAuth broadcast is sent.
        // With POST_OAUTH_LOGIN alone, the app launch is sent. With POST_APP_LOGIN, the failure
        // notice is shown and retries end.
        if (!pushActionReceived && !finished) {
            final boolean postOAuthLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);
            final boolean postAppLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);

            if (postAppLogin) {

                showActionFailed();
                finished = true;
            } else {

                if (postOAuthLogin) {
                    sendLaunchAppBroadcast();
                } else {
                    sendOAuthBroadcast();
                }
            }
        }

        LogFacade.warn(LOG_TAG + "Handling post action steps");
        // Runs on every close, whether or not the action succeeded.
        postActionHandler.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        LogFacade.warn(LOG_TAG + "CLOSING: " + code + " " + reason);
        // Answers the server's close with 1000 (normal closure) to complete the close handshake.
        webSocket.close(CLOSE_NORMAL, null);
    }

    /**
     * {@inheritDoc}
     * If no push action result was received, reports the failure or retries via
     * OAuth or an app launch, then runs the post action handler and closes the socket.
     */
    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
        LogFacade.errorWithException(LOG_TAG + "Web socket failure", t);
        if (response != null) {
            try {
                LogFacade.error(LOG_TAG + "Response code: " + response.code() + ", response message: " + response.message());
            } catch (Exception ex) {
                LogFacade.errorWithException(LOG_TAG + "Exception reading response", ex);
            }
        }

        // Same retry ladder as onClosed.
        if (!pushActionReceived && !finished) {
            final boolean postOAuthLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);
            final boolean postAppLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);

            if (postAppLogin) {

                showActionFailed();
                finished = true;
            } else {

                if (postOAuthLogin) {
                    sendLaunchAppBroadcast();
                } else {
                    sendOAuthBroadcast();
                }
            }
        }

        LogFacade.warn(LOG_TAG + "Handling post action steps");
        postActionHandler.execute();

        // 1008 is the WebSocket policy-violation close code.
        webSocket.close(CLOSE_POLICY_VIOLATION, null);
    }

    /**
     * {@inheritDoc}
     * Looks for a push action result in the message arguments and closes the
     * socket once it arrives or after five messages.
     */
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        LogFacade.warn(LOG_TAG + "MESSAGE: " + text);
        messageCount++;
        try {
            final JSONObject json = new JSONObject(text);
            // Messages without args are otherwise ignored but still count toward the five-message
            // limit.
            if (json.has("args")) {
                final JSONArray jsonArray = json.getJSONArray("args");
                JSONObject result = null;
                // Stops at the first element that is a JSON object. Non-object elements are
                // skipped, and later objects are never checked.
                for (int i = 0; i < jsonArray.length() && result == null; i++) {
                    result = jsonArray.optJSONObject(i);
                }

                if (result != null && result.has("pushActionResult")) {
                    pushActionReceived = true;
                    showActionSubmitted();
                    finished = true;
                    LogFacade.verbose(LOG_TAG + "Received response for push action, closing socket");
                    webSocket.close(CLOSE_NORMAL, null);
                } else {
                    LogFacade.warn(LOG_TAG + "The push action result was not retrieved.");
                }
            }
        } catch (JSONException jEx) {
            // Malformed JSON is only logged and still counts toward the limit.
            LogFacade.errorWithException(LOG_TAG + "Message exception", jEx);
        }

        LogFacade.verbose(LOG_TAG + "Message count: " + messageCount);
        if (messageCount >= 5) {
            // If the result arrived on this message, finished is already true, so no failure
            // notice follows, though close is still called.
            if (!pushActionReceived && !finished) {

                showActionFailed();
                finished = true;
            }

            LogFacade.verbose(LOG_TAG + "Message count max reached, closing socket");
            webSocket.close(CLOSE_NORMAL, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        LogFacade.warn(LOG_TAG + "Open socket. " + response.message());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
        LogFacade.warn(LOG_TAG + "MESSAGE: " + bytes.hex());
        // Binary frames are not expected here, and 1003 is the unsupported-data close code.
        webSocket.close(CLOSE_UNSUPPORTED, null);
    }
}
