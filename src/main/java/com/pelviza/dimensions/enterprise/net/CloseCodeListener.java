/*
 * Abstract WebSocketListener base holding standard WebSocket close codes (normal, unsupported
 * data, policy violation) for subclasses.
 */
package com.pelviza.dimensions.enterprise.net;

import okhttp3.WebSocketListener;

public abstract class CloseCodeListener extends WebSocketListener {

    public static final int CLOSE_NORMAL = 1000;
    public static final int CLOSE_UNSUPPORTED = 1003;
    public static final int CLOSE_POLICY_VIOLATION = 1008;
}
