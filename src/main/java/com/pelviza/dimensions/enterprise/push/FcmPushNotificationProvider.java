/*
 * Wraps the data map of an incoming FCM message in PushData, and starts the registration and
 * deregistration tasks, each on a fresh thread, so the callers return at once. Thread creation is
 * in protected methods, so a subclass can run the tasks another way.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.fcm.FcmMessage;
import com.pelviza.dimensions.enterprise.push2.PushData;

import java.util.Map;

/**
 * FCM implementation of PushNotificationProvider.
 */
public class FcmPushNotificationProvider implements PushNotificationProvider {
    private static final String TAG = "FCMPushNotificationProvider::";

    @Override
    public PushData toPushNotification(FcmMessage message) {
        // The raw map is passed unchanged to PushData and logged in full at verbose level.
        Map data = message.getData();

        LogFacade.verbose(TAG + "Message data payload: " + data);

        return new PushData(data);
    }

    @Override
    public void register(String senderId) {
        // Each call starts a new thread, so two quick calls run two registration tasks side by
        // side.
        createRegistrationThread(senderId).start();
    }

    @Override
    public void unregister() {
        createDeregistrationThread().start();
    }

    /**
     * protected so that it is testable
     */
    protected Thread createDeregistrationThread() {
        return new Thread(new FcmDeregistrationTask());
    }

    
    /**
     * protected so that it is testable
     */
    protected Thread createRegistrationThread(String senderID) {
        return new Thread(new FcmRegistrationTask(senderID));
    }
}
