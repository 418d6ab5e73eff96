package com.pelviza.dimensions.enterprise.http.processor;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.BaseHttpProcessor;
import com.pelviza.dimensions.enterprise.net.BaseRequest.HttpMethod;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image request processor that fetches image via passed URL and passes response data to class listener/callback
 * instance by invoking proper callbacks. Callbacks are executed on main thread
 */
public class ImageRequestProcessor extends BaseHttpProcessor implements RequestExecutor<InputStream> {

    private static final String LOG_TAG = "HttpImageProcessor::";

    private Context context;
    private long requestId;
    private ResponseHandler<InputStream> responseHandler;
    private HttpMethod method;
    private RequestBody body;

    /**
     * These fields are written on the executor thread and read later in deliverResult on the main
     * thread.
     */
    boolean successful;
    int statusCode;
    InputStream stream;
    String originUrl;

    public ImageRequestProcessor(@NonNull OkHttpClient httpClient, @NonNull CookieStore cookieStore, @NonNull SecureHeaderGenerator secureHeader) {
        super(httpClient, cookieStore, secureHeader);
    }

    /**
     *
     * @param context - context to return with response
     * @param requestId - request ID to return with response
     * @param responseHandler - handler that will handle processors callbacks
     * @param url - request URL
     * @param method - request method GET/POST/PUT/DELETE
     * @param headers - HTTP request headers
     * @param requestBody - request body (for POST/PUT request)
     */
    @Override
    public void execute(Context context, long requestId, ResponseHandler<InputStream> responseHandler, String url, HttpMethod method,
                        Map<String, String> headers, RequestBody requestBody) {
        // Request state lives in fields. A later call made before a queued run starts overwrites
        // the values that run will read.
        this.context = context;
        this.requestId = requestId;
        this.responseHandler = responseHandler;
        this.url = url;
        this.method = method;
        // A null map becomes an empty one, so addHeaders can iterate over it and insert the XSRF
        // header.
        if(headers == null) {
            headers = new HashMap<>();
        }
        this.headers = headers;
        this.body = requestBody;

        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";
        LogFacade.verbose(logPrefix + "About to execute request for: " + url);
        executor.execute(this);
    }

    /**
     * Returns the main (UI) thread.
     */
    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    /**
     * Post callback execution on main thread
     */
    protected void postCallback() {
        mainHandler.post(this::deliverResult);
    }

    /**
     * Delivers the fetched result as a callback on main thread
     */
    protected void deliverResult() {

        // Call responseHandler.onSuccess if request was successful
        if (successful) {
            responseHandler.onSuccess(requestId, stream, statusCode, context, originUrl);
            // Call responseHandler.onError if there was a failure
        } else {
            responseHandler.onError(requestId, stream, statusCode, context, originUrl);
        }
    }

    protected void executeRequest(Request request) throws IOException {
        Response response = getHttpClient().newCall(request).execute();

        ResponseBody bodyResponse = response.body();
        // stream is null when the response has no body. The body is read here, on the executor's
        // thread, because the handler gets the stream on the main thread.
        stream = bodyResponse != null ? new ByteArrayInputStream(bodyResponse.bytes()) : null;
        statusCode = response.code();
        successful = response.isSuccessful();

        // response.request() is the request that produced this response, so after redirects this
        // is the host that answered. The stored string keeps its trailing slash.
        HttpUrl responseUrl = response.request().url();
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder();
        httpBuilder.scheme(responseUrl.scheme()).host(responseUrl.host());
        this.originUrl = httpBuilder.build().toString();
    }

    @Override
    /**
     * Invoked by executor, executes HTTP request and pushes callback result(s) to main thread
     */
    public void run() {

        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";

        // Requests are expected to run on the executor's background thread.
        // Post an error log if we are on the main thread
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(logPrefix + "Currently executing on main (UI) thread");
        }
        LogFacade.verbose(logPrefix + "Executing request for: " + url);

        // Cleared first so that a failed run never hands on the stream from an earlier run.
        this.stream = null;
        try {
            Request.Builder requestBuilder = null;
            if (this.method.equals(HttpMethod.GET)) {
                requestBuilder = new Request.Builder().url(this.url);
            } else if (this.method.equals(HttpMethod.POST)) {
                requestBuilder = new Request.Builder().url(this.url).post(this.body);
            } else if (this.method.equals(HttpMethod.PUT)) {
                requestBuilder = new Request.Builder().url(this.url).put(this.body);
            } else if(this.method.equals(HttpMethod.DELETE)) {
                requestBuilder = new Request.Builder().url(this.url).delete();
            }
            // Image requests always ask for the XSRF header and never send an Origin header.
            this.addHeaders(requestBuilder, true,null);
            executeRequest(requestBuilder.build());
        } catch (Exception e) {
            // Only stream and successful are reset here. statusCode and originUrl keep whatever
            // values they last held.
            stream = null;
            successful = false;

            // Log exception
            LogFacade.errorWithException(logPrefix + "Error processing request for URI: " + url, e);
        }

        // Runs after both the success path and the exception path.
        postCallback();
    }
}
