package com.pelviza.dimensions.enterprise.http.processor;

import android.content.Context;
import android.os.Looper;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.http.BaseHttpProcessor;
import com.pelviza.dimensions.enterprise.net.BaseRequest.HttpMethod;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A basic HTTP/HTTPS request processor implementation. It executes the request on a background thread and delivers
 * the response body as a string to the response handler, with the callback posted on the main thread.
 *
 */
public class StringRequestProcessor extends BaseHttpProcessor implements RequestExecutor<String>{

    // Variable to hold a tag representing the current instance of processor
    protected String LOG_TAG = "HttpRequestProcessor::";
    // Context object
    protected Context context;
    // Calling class listener instance. The result will be returned back via one of the callbacks on this instance
    // the processor should call the response listener on the main(UI) thread to facilitate easier app integration
    protected ResponseHandler<String> responseHandler;
    // The ID of the request
    protected long requestId;
    // HTTP request method
    protected HttpMethod method;
    // Request body for POST/PUT requests
    protected RequestBody body;
    // Whether or not the request was successful
    protected boolean successful;
    // Response code from the response
    protected int statusCode;
    // The response body of the response
    protected String responseBody;
    // The origin URL from the response
    protected String originUrl;

    /**
     * Constructor.
     *
     * @param okClient The OkHttp library client that will be used for executing the Request
     */
    public StringRequestProcessor(OkHttpClient okClient, CookieStore cookieStore, SecureHeaderGenerator secureHeaderGenerator) {
        super(okClient, cookieStore, secureHeaderGenerator);
    }

    /**
     *
     * @param context - context to return with response
     * @param requestId - request ID to return with response
     * @param responseHandler -  handler that will handle processors callbacks
     * @param url - request URL
     * @param method - request method GET/POST/PUT/DELETE
     * @param headers - HTTP request headers
     * @param requestBody - request body for POST/PUT request
     */
    @Override
    public void execute(Context context, long requestId, ResponseHandler<String> responseHandler, String url, HttpMethod method,
                         @Nullable Map<String, String> headers, @Nullable RequestBody requestBody) {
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
            responseHandler.onSuccess(requestId, responseBody, statusCode, context, originUrl);
            // Call responseHandler.onError if there was a failure
        } else {
            responseHandler.onError(requestId, responseBody, statusCode, context, originUrl);
        }
    }

    protected void executeRequest(Request request) throws IOException {
        Response response = getHttpClient().newCall(request).execute();

        // string() reads the entire body into memory and closes it, so the body cannot be read
        // again later.
        this.responseBody = response.body().string();
        this.statusCode = response.code();
        this.successful = response.isSuccessful();
        // response.request() reflects any redirects. The stored string is scheme and host with a
        // trailing slash.
        HttpUrl responseUrl = response.request().url();
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder();
        httpBuilder.scheme(responseUrl.scheme()).host(responseUrl.host());
        this.originUrl = httpBuilder.build().toString();
        // Called last, so overrides already see the new statusCode, successful and responseBody.
        // RetryRequestProcessor depends on this for its retry check.
        this.onResponseHeaders(response.headers());
    }

    /**
     * Invoked by executor, executes HTTP request and pushes callback result(s) to main thread
     */
    @Override
    public void run() {

        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";

        // Requests are expected to run on the executor's background thread.
        // Post an error log if we are on the main thread
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(logPrefix + "Currently executing on main (UI) thread");
        }
        LogFacade.verbose(logPrefix + "Executing request for: " + url);

        // Cleared first so that a failed run never reports the body from an earlier run.
        this.responseBody = null;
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
            this.addHeaders(requestBuilder, true,null);
            Request request = requestBuilder.build();
            executeRequest(request);
            // Runs after the first response is stored. An override may execute the request again,
            // which replaces those fields before deliverResult reads them.
            this.onRequest(request);
        } catch (Exception e) {
            // Only responseBody and successful are reset here. statusCode and originUrl keep
            // whatever values they last held.
            this.responseBody = null;
            successful = false;

            // Log exception
            LogFacade.errorWithException(logPrefix + "Error processing request for URI: " + url, e);
        }

        postCallback();
    }

    /**
     * Hook called by executeRequest with the headers of every response. It does nothing here.
     */
    protected void onResponseHeaders(Headers headers) {
    }

    /**
     * Hook called once per run after the first response. An IOException thrown from it goes to the
     * catch block in run, like a request failure.
     */
    protected void onRequest(Request request) throws IOException {
    }

}
