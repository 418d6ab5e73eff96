package com.pelviza.dimensions.enterprise.push2;

import java.util.HashMap;
import java.util.Map;

/**
 * Data object which provides access to the data associated with a push notification message.
 */
public class PushData {

    /**
     * Holds the caller's map itself rather than a copy, so later changes the caller makes to it
     * show through the getters.
     */
    private Map<String,String> data;

    /**
     * Creates an instance containing the specified push data.
     *
     * @param data  the data associated with a push notification
     */
    public PushData(Map<String,String> data) {
        // A null map becomes empty, so every getter returns null instead of throwing.
        this.data = (data == null) ? new HashMap<String,String>() : data;
    }

    /**
     * @return  the push notification message
     */
    public String getBody() {
        return data.get("body");
    }

    /**
     * @return  push notification title
     */
    public String getTitle() {
        return data.get("title");
    }

    /**
     * Returns the specified value from the push notification data.
     *
     * @param key   the key of the value to be returned
     * @return  the value specified by the given key
     */
    public String getValue(String key) {
        return data.get(key);
    }
}
