package com.pelviza.dimensions.enterprise.net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.http.processor.RequestExecutor;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class BaseRequest<T> {
    static final String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    Context context;

    String uri;
    /**
     * Starts at 0. Subclasses increment it, then pass the new value to the executor.
     */
    long requestId;
    RequestExecutor<T> processor;

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    protected HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    /**
     * Build the server url directly
     * @return the server url
     * @throws RelativeUrlException when a server is not found
     */
    protected String resolveBaseUrl(@Nullable final String realm) throws RelativeUrlException {
        String serverUrl = getHttpUtils().resolveServerUrl(realm);

        // Strip any query string
        int index = serverUrl.indexOf('?');

        if (index > 0) {
            serverUrl = serverUrl.substring(0, index);
        }

        return serverUrl;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Build the server url based on current state, then set the url into uri
     */
    protected void setResolvedUri(@NonNull final String partialUri, @Nullable final String realm)
            throws RelativeUrlException {
        String tmpUri = partialUri;

        if (!tmpUri.toLowerCase().startsWith("http")) {
            String base = resolveBaseUrl(realm);

            if (base.endsWith("/") && tmpUri.startsWith("/")) {
                // Trim a slash to avoid duplication
                base = base.substring(0, base.length() - 1);
            }
            else if (!(base.endsWith("/")) && !(tmpUri.startsWith("/"))) {
                // Add a slash to avoid missing
                base = base + "/";
            }

            tmpUri = base + tmpUri;
        }

        this.uri = tmpUri;
    }

    abstract void send(HttpMethod method, ResponseHandler<T> handler, Map<String, String> headers,
                       RequestBody body);
}
