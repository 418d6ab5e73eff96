/*
 * Defines the contract for starting one HTTP request, with the id, context and handler that later
 * receive the typed result.
 */
package com.pelviza.dimensions.enterprise.http.processor;

import android.content.Context;

import com.pelviza.dimensions.enterprise.net.BaseRequest;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

import java.util.Map;

import okhttp3.RequestBody;

public interface RequestExecutor<T> {

    /**
     * The implementations shown accept null headers and return immediately, running the request on
     * an executor.
     */
    void execute(Context context,
                 long requestId,
                 ResponseHandler<T> responseHandler,
                 String url,
                 BaseRequest.HttpMethod method,
                 Map<String, String> headers,
                 RequestBody requestBody);
}
