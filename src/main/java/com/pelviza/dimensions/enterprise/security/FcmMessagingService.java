package com.pelviza.dimensions.enterprise.security;

import com.pelviza.dimensions.enterprise.fcm.FcmMessage;
import com.pelviza.dimensions.enterprise.push.PushNotificationProviderFactory;
import com.pelviza.dimensions.enterprise.push2.PushData;

/**
 * Asset for getting FCM push notifications
 *
 */
public class FcmMessagingService extends PushNotificationUtils {

    /**
     * Each call goes to the provider returned by the factory singleton at that moment.
     */
    @Override
    public void deregisterSenderId() {
        this.getPushManager().getProvider().unregister();
    }

    @Override
    public void registerSenderId(String currentSenderId) {
        this.getPushManager().getProvider().register(currentSenderId);
    }

    /**
     * Overridable so a different factory can be supplied.
     */
    protected PushNotificationProviderFactory getPushManager() {
        return PushNotificationProviderFactory.getInstance();
    }

    /**
     * Get the push notification data
     *
     * @param message remote message
     * @return push notification data
     */
    public PushData getPushData(FcmMessage message) {
        // Parsing of the message is left to the current provider.
        return getPushManager().getProvider().toPushNotification(message);
    }

}
