package com.pelviza.dimensions.enterprise.notification;

import android.content.Context;
import android.os.Bundle;

/**
 * Runs notification action tasks on their own thread.
 */

public class NotificationActionLauncher extends NotificationActionHandler {

    /*
     ************************
     * Public methods
     ************************
     */

    @Override
    public void handleAction(Context context, Bundle extras) {
        // Each action gets a new thread, so handleAction returns at once and the task's network
        // work never runs on the caller's thread.
        createThread(context, extras).start();
    }

    /*
     ************************
     * Protected methods for test mocking
     ************************
     */

    protected Thread createThread(Context context, Bundle extras) {
        return new Thread(new NotificationActionTask(context, extras));
    }

}
