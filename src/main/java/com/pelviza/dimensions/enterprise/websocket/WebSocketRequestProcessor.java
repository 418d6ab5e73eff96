/*
 * Opens an OkHttp web socket on a background executor and sends a list of messages through it.
 * connect stores the URL, headers, messages and listener on the instance and queues the processor
 * itself on the inherited executor. run then builds the request with the inherited addHeaders,
 * opens the socket with the caller's listener and sends each message. Because the request lives in
 * instance fields, one processor carries one pending request at a time.
 */
package com.pelviza.dimensions.enterprise.websocket;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;
import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.BaseHttpProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Executor for processing web socket requests.
 */
public class WebSocketRequestProcessor extends BaseHttpProcessor implements WebSocketRequester {
    private WebSocketListener listener;
    private List<String> messages;
    private static final String LOG_TAG = "WebSocketRequestProcessor::";


    /**
     * Construct a new processor with injected dependencies.
     *
     * @param client client for executing web request
     * @param cookieStore Store for retrieving cookies
     * @param secureHeaderGenerator generator for secure headers to be inserted into every request
     */
    public WebSocketRequestProcessor(@NonNull final OkHttpClient client, @NonNull final CookieStore cookieStore, @NonNull final SecureHeaderGenerator secureHeaderGenerator) {
        super(client, cookieStore, secureHeaderGenerator);
    }

    @Override
    public void connect(String url, Map<String, String> headers, List<String> messages, final WebSocketListener listener) {
        this.url = url;
        // Null headers or messages become empty collections, so run can iterate without null
        // checks.
        this.headers = headers != null ? headers : new HashMap<String,String>();
        this.messages = messages != null ? messages : new ArrayList<String>();
        this.listener = listener;

        String threadHeader = LOG_TAG + Thread.currentThread().getName() + "::";
        LogFacade.verbose(threadHeader + "About to execute request for: " + url);

        // Returns once queued; connection results reach only the listener.
        executor.execute(this);
    }

    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    protected WebSocket createSocket(Request request, final WebSocketListener listener){
        return getHttpClient().newWebSocket(request, listener);
    }

    @Override
    public void run() {

        String threadHeader = LOG_TAG + Thread.currentThread().getName() + "::";
        // Running on the main thread is only logged, and the request still proceeds.
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(threadHeader + "Currently executing on main (UI) thread");
        }

        LogFacade.verbose(threadHeader + "Executing request for: " + url);

        try {
            Request.Builder builder = new Request.Builder();
            addHeaders(builder, false, HttpUrl.parse(url));
            builder.url(url);
            // OkHttp opens the socket asynchronously and queues the sends until it connects, so
            // this loop does not wait for the handshake.
            WebSocket webSocket =  createSocket(builder.build(), listener);
            for(String message : messages){
                webSocket.send(message);
            }
        }
        catch (Exception e){
            // Failures such as an invalid URL are logged and swallowed, not passed to the
            // listener.
            LogFacade.errorWithException(threadHeader + "Error processing request for URI: " + url, e);
        }
    }
}
