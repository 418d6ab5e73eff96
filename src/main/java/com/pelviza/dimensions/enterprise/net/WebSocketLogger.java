/*
 * Listener that logs each WebSocket lifecycle event and closes the socket after most of them. A
 * text or binary message is logged and then followed by a normal close, so the socket is shut down
 * after the first message it gets. A close from the peer is answered with a normal close, and a
 * failure is logged along with any response details before the socket is closed with the
 * policy-violation code.
 */
package com.pelviza.dimensions.enterprise.net;

import javax.annotation.Nullable;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

/**
 * <pre class="prettyprint lang-java">
 *   WebSocketLogger
 *
 *   Logging implementation of WebSocketListener.
 * </pre>
 */
public class WebSocketLogger extends CloseCodeListener {

    /**
     * <b>TAG:</b> <br>
     * This String object is used as prefix for every line of log
     */
    private static final String LOG_PREFIX = "LoggerListener::";

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        LogFacade.warn(LOG_PREFIX + "CLOSED: " + code + " " + reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LogFacade.warn(LOG_PREFIX + "CLOSING: " + code + " " + reason);
        // Replying to the peer's close lets the closing handshake finish so that onClosed can
        // follow.
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        LogFacade.errorWithException(LOG_PREFIX + "Web socket failure", t);
        if (response != null) {
            // Reading the body can throw, and the body may be null; both are caught so the socket
            // is still closed below.
            try {
                LogFacade.error(LOG_PREFIX + "Response code: " + response.code() +", response message: " + response.message() +
                        ", response body: " + response.body().string());
            } catch (Exception e) {
                LogFacade.errorWithException(LOG_PREFIX + "Exception reading response", e);
            }
        }
        webSocket.close(CLOSE_POLICY_VIOLATION, null);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        LogFacade.warn(LOG_PREFIX + "MESSAGE: " + text);
        webSocket.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LogFacade.warn(LOG_PREFIX + "Open socket. " + response.message());
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        LogFacade.warn(LOG_PREFIX + "MESSAGE: " + bytes.hex());
        webSocket.close(CLOSE_NORMAL, null);
    }
}
