package com.pelviza.dimensions.enterprise.fcm;

import java.util.Map;

/**
 * A received push message.
 */
public interface FcmMessage {

    /**
     * Get the sender id
     * 
     * @return the sender id
     */
    String getSenderId();

    /**
     * Get The data from the push notification
     * 
     * @return map of the data
     */
    Map<String, String> getData();
}
