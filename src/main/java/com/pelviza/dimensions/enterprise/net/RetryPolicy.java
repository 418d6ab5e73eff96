/*
 * Maps a request's retry choice to the processor that executes it. Both processors get the same
 * client, cookie store and secure-header generator, so the choice changes only which processor
 * class runs the request.
 */
package com.pelviza.dimensions.enterprise.net;

import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.processor.RequestExecutor;
import com.pelviza.dimensions.enterprise.http.processor.RetryRequestProcessor;
import com.pelviza.dimensions.enterprise.http.processor.StringRequestProcessor;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;

import okhttp3.OkHttpClient;

/**
 * The retry policy of a request: it chooses the HTTP stack that runs it.
 */
public enum RetryPolicy {
    NONE,
    BACKOFF;

    public RequestExecutor<String> getHttpStack(OkHttpClient client, CookieStore cookieStore,
                                                SecureHeaderGenerator secureHeader) {
        // Each call builds a new processor; NONE, the only other value, gets the plain
        // StringRequestProcessor.
        return this == BACKOFF ? new RetryRequestProcessor(client, cookieStore, secureHeader, true)
                : new StringRequestProcessor(client, cookieStore, secureHeader);
    }
}
