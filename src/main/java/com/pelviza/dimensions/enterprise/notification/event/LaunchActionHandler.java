package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelviza.dimensions.enterprise.auth.AuthCompletionHandler;
import com.pelviza.dimensions.enterprise.auth.PostOAuthActionHandler;
import com.pelviza.dimensions.enterprise.notification.NotificationActionForOAuthTask;

/**
 * {@link AuthCompletionHandler} which completes notification actions
 * or launches the app if not logged into it.
 */
public class LaunchActionHandler implements AuthCompletionHandler {

    private Context context;
    private Bundle extras;

    public LaunchActionHandler(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    /**
     * Sends a broadcast to launch the app to allow the user to log in.
     */
    @Override
    public void onFailure() {
        // Launch the app so the user can log in
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        // The extras are forwarded unchanged, including any POST_ flags already in them.
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Starts a thread that completes this push notification action.
     * @param postOAuthActionHandler the handler to be
     *                                        executed after processing the action
     */
    @Override
    public void onSuccess(PostOAuthActionHandler postOAuthActionHandler) {

        // Each success starts a new thread running the action task with these extras and the given
        // post-action handler.
        Thread thread = createActionThread(postOAuthActionHandler);
        thread.start();
    }

    protected Thread createActionThread(PostOAuthActionHandler postOAuthActionHandler) {
        // The thread is returned unstarted, and onSuccess starts it.
        return new Thread(new NotificationActionForOAuthTask(context, extras, postOAuthActionHandler));
    }
}
