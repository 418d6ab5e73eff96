/*
 * Runs on a background thread to ask the server for the mobile event configuration. It builds one
 * JSON request naming the configuration route, opens a web socket through the shared
 * NetworkFactory with that request queued, and leaves the reply to EventConfigListener. Without a
 * token nothing is sent and only a warning is logged.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.WebSocketResource;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for contacting the push endpoint to retrieve
 * the configuration for the mobile event notification system.
 */
public class RetrieveEventConfigTask implements Runnable {
    private static final String logTag = "RetrieveEventConfigTask::";
    private String csrfToken;

    public RetrieveEventConfigTask(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    /**
     * The token goes into the query string of the relative URL, so token abc gives
     * /primus?csrf=abc. Subclasses can override this method or getClient to swap the connection.
     */
    protected WebSocketResource sendRequest(List<String> messages) throws RelativeUrlException {
        String url = "/primus?csrf=" + csrfToken;
        return getClient().createWebSocketResource(url, messages, new EventConfigListener(), null);
    }

    protected NetworkFactory getClient() {
        return NetworkFactory.Companion.getInstance();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        if (csrfToken != null && !csrfToken.isEmpty()) {
            try {
                LogFacade.verbose(logTag + "Requesting event configuration.");
                // The outgoing message is {"name":"/get/mobileapp/eventconfig","args":[]}, and it
                // is the only entry in the list given to the socket.
                JSONObject args = new JSONObject();
                args.put("name", "/get/mobileapp/eventconfig");
                args.put("args", new JSONArray());

                List<String> list = new ArrayList<>();
                list.add(args.toString());

                WebSocketResource request = sendRequest(list);
                request.send(null);
            } catch (RelativeUrlException ex) {
                LogFacade.errorWithException(logTag + "Failed to create web socket web socket connection to server", ex);
            } catch (Exception ex) {
                // Catches anything else, so the worker thread ends with a log entry instead of an
                // uncaught exception.
                LogFacade.errorWithException(logTag + "Unexpected exception: ", ex);
            }
        }
        else {
            LogFacade.warn(logTag + "Cannot retrieve the event configuration.");
        }
    }
}
