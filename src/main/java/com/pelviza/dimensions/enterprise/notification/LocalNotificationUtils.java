package com.pelviza.dimensions.enterprise.notification;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

/**
 * Base class for local notification features. It lets callers always call showLocalNotification()
 * while subclasses provide the actual display. This class itself does not display notifications and
 * fails when used outside of the WFD app.
 */

public class LocalNotificationUtils {

    /*
     ****************************************
     * Private data
     ****************************************
     */

    private static final String logTag = "LocalNotificationUtils::";

    /*
     ****************************************
     * Public methods
     ****************************************
     */

    public void showLocalNotification(Context context, String title, String message, boolean launchOnTap) {
        LogFacade.warn(logTag + "Creating local notification");

        // Outside the WFD app this always throws. Inside it, the method returns without posting
        // anything, so any display comes from a subclass such as NotificationUtils.
        if (!WFDUtils.getInstance().isWfdApp()) {
            LogFacade.error(logTag + "Local notifications not yet supported outside of WFD app.");
            throw new RuntimeException("Local Notification failure.");
        }
    }
}
