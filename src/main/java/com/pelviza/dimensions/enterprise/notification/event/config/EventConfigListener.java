/*
 * Handles the web socket that carries the event configuration request. Each text message is parsed
 * as a JSON object. When the object holds an "args" array, that array is handed as text to a new
 * launcher, which saves it on its own thread, and the socket is closed. Binary messages, failures
 * and server-initiated closing also close the socket, each with its own close code from
 * CloseCodeListener, and every callback logs what it received. messageCount is the only state, and
 * it caps how many text messages one listener instance handles.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.net.CloseCodeListener;
import com.pelviza.dimensions.enterprise.notification.event.config.runner.EventConfigThreadLauncher;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventConfigListener extends CloseCodeListener {
    private final static String logTag = "EventConfigListener::";

    /**
     * Counts every text message this listener receives, including ones that fail to parse; once it
     * reaches 5 the socket is closed.
     */
    private int messageCount = 0;

    /**
     * Subclasses can override this to supply another launcher; a new one is created for each
     * message that carries "args".
     */
    protected EventConfigThreadLauncher createLauncher() {
        return new EventConfigThreadLauncher();
    }

    @Override
    public void onClosed(WebSocket ws, int status, String reason) {
        LogFacade.warn(logTag + "CLOSED: " + status + " " + reason);
    }

    @Override
    public void onClosing(WebSocket ws, int status, String reason) {
        LogFacade.warn(logTag + "CLOSING: " + status + " " + reason);
        //Close gracefully when we believe it's safe
        ws.close(CLOSE_NORMAL, null);
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, @Nullable Response response) {
        LogFacade.errorWithException(logTag + "Web socket failure", t);
        if (response != null) {
            try {
                LogFacade.error(logTag + "Response code: " + response.code() + ", response message: " + response.message() + ", response body: " + response.body().string());
            } catch (Exception ex) {
                LogFacade.errorWithException(logTag + "Exception reading response", ex);
            }
        }
        // A failure always ends the socket with the policy violation code, whether or not the
        // response body could be read.
        ws.close(CLOSE_POLICY_VIOLATION, null);
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        LogFacade.warn(logTag + "MESSAGE: " + message);

        //Stop listening for messages after 5 retrievals of the the configuration
        messageCount++;

        try {
            JSONObject json = new JSONObject(message);
            // Messages without "args" are only logged and counted, so {"name":"x"} leaves the
            // socket open until the count reaches 5.
            if (json.has("args")) {
                JSONArray args = json.getJSONArray("args");
                EventConfigThreadLauncher configRetriever = createLauncher();
                // The array is passed on as text; SaveEventConfigTask parses it again and uses its
                // first object element.
                configRetriever.saveConfiguration(args.toString());

                //Close gracefully when we believe it's safe
                ws.close(CLOSE_NORMAL, null);
            }
        } catch (JSONException ex) {
            LogFacade.errorWithException(logTag + "Message exception", ex);

        }

        LogFacade.verbose(logTag + "Message count: " + messageCount);
        // This check runs even after the close above or a parse error, so the fifth message closes
        // the socket whatever it holds.
        if (messageCount >= 5) {
            LogFacade.verbose(logTag + "Message count max reached, closing socket");
            ws.close(CLOSE_NORMAL, null);
        }
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        LogFacade.warn(logTag + "MESSAGE: " + bytes.hex());
        // Binary frames are never parsed; their hex form is logged and the socket is closed with
        // the unsupported-data code.
        ws.close(CLOSE_UNSUPPORTED, null);
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        LogFacade.warn(logTag + "Open socket. " + response.message());
    }
}
