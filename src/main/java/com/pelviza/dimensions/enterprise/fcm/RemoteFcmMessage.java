/*
 * Adapts a Firebase RemoteMessage to FcmMessage. When the wrapped message is null, the sender is
 * null and the data is a new empty map, so callers never get null data.
 */
package com.pelviza.dimensions.enterprise.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for {@link RemoteMessage} class.
 */
public class RemoteFcmMessage implements FcmMessage {

    private RemoteMessage message;

    RemoteFcmMessage(RemoteMessage msg) {
        message = msg;
    }

    @Override
    public String getSenderId() {
        return message != null ? message.getFrom() : null;
    }

    @Override
    public Map<String, String> getData(){
        return message != null ? message.getData() : new HashMap<String, String>();
    }

    private RemoteFcmMessage() {
    }
}
