/*
 * OkHttp interceptor that logs each request's method, URL, connection and headers at verbose
 * level, passes the request down the chain, then logs the response's URL, elapsed time, protocol,
 * status and headers before returning the response unchanged.
 */
package com.pelviza.dimensions.enterprise.net;

import java.io.IOException;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {
    private static final String LOG_PREFIX = "LoggingInterceptor::";

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        // Request logging
        String method = request.method();
        String headers = request.headers().toString();

        // The timer starts before proceed, so the logged time covers the rest of the chain and the
        // round trip; for example, a difference of 2,500,000 ns is logged as 2.5ms.
        long t1 = System.nanoTime();
        LogFacade.verbose(LOG_PREFIX + "Sending request " + method + " " + request.url() + " on "
                + chain.connection() + "\nHeaders (" + request.headers().size() + "):\n" + headers
        );

        // Perform request
        Response response = chain.proceed(request);

        // Response logging
        String protocol = response.protocol().toString();
        int code = response.code();
        String message = response.message();
        long t2 = System.nanoTime();

        // The URL comes from response.request(), which can differ from the one sent if redirects
        // were followed.
        LogFacade.verbose(LOG_PREFIX + "Received response for " + response.request().url()
                + " in " + (t2 - t1) / 1e6d + "ms\n" + protocol + " " + code + " " + message + "\nHeaders:\n"
                + response.headers()
        );

        return response;
    }


}
