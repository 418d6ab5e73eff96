package com.pelviza.dimensions.enterprise.net;

import android.content.Context;

/**
 * <pre class="prettyprint lang-java">
 *
 *   ResponseHandler<T> is a callback for responses received after an http request has been sent.
 *
 * </pre>
 */
public interface ResponseHandler<T> {
    /**
     * onSuccess  https response with success status code
     * @param requestId  id
     * @param data    T object type
     * @param respcode  response code
     * @param context  application context
     * @param requestURI  it's have endpoint from service request
     */
    void onSuccess(long requestId,T data, int respcode,Context context,String requestURI);
    /**
     * onError  https response with error status code
     * @param requestId  id
     * @param data    T object type
     * @param respcode  response code
     * @param context  application context
     * @param requestURI  it's have endpoint from service request
     */
    void onError(long requestId, T data, int respcode,Context context,String requestURI);
    /**
     * onCancel  https response is cancelled
     * @param requestId  id
     * @param data    T object type
     * @param respcode  response code
     * @param context  application context
     * @param requestURI  it's have endpoint from service request
     */
    void onCancel(long requestId, T data,  int respcode,Context context,String requestURI);
    /**
     * onRetry  https response with retries the request
     * @param requestId  id
     * @param data    T object type
     * @param respcode  response code
     * @param context  application context
     * @param requestURI  it's have endpoint from service request
     */
    void onRetry(long requestId,T data, int respcode, Context context, String requestURI);

}
