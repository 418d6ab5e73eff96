package com.pelviza.dimensions.enterprise.websocket;

import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

/**
 * Processes web socket requests.
 */
public interface WebSocketRequester {
    /**
     * Initiate a connection to a web socket
     *  @param url websocket url
     * @param headers optional http headers that should be added to the request
     * @param messages The messages to be sent after the connection is opened
     * @param listener The object that receives websocket events.
     */
    void connect(String url, Map<String, String> headers, List<String> messages, WebSocketListener listener);
}
