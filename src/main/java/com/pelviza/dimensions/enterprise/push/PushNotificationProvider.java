package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.fcm.FcmMessage;
import com.pelviza.dimensions.enterprise.push2.PushData;

/**
 * Sets up push notifications and converts from the SDK representation
 * of a push message to the WFD equivalent.
 */
public interface PushNotificationProvider {
    
    /**
     * Converts the SDK notification to a WFD notification object.
     * 
     * @param sdk the SDK notification
     * @return a converted WFD notification object. 
     */
    public PushData toPushNotification(FcmMessage sdk);
    
    /**
     * Register for push notifications.
     * 
     * @param senderId the sender id to register with
     */
    public void register(String senderId);

    /**
     * Unregister from push notifications.
     */
    public void unregister();

}
