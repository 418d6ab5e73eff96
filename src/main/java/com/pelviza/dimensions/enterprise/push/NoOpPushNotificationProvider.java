package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.fcm.FcmMessage;
import com.pelviza.dimensions.enterprise.push2.PushData;

/**
 *  NoOp Android implementation of PushNotificationProvider. Used if device does not have Google Play Services.
 */
public class NoOpPushNotificationProvider implements PushNotificationProvider {
    public NoOpPushNotificationProvider() {
    }

    @Override
    public PushData toPushNotification(FcmMessage message) {
        // Callers get null here and must handle a null result.
        return null;
    }

    @Override
    public void register(String senderId) {

    }

    @Override
    public void unregister() {

    }
}
