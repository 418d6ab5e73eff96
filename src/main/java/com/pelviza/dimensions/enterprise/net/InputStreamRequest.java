/*
 * Fetches a resource with GET and gives the body to the handler as an InputStream. The constructor
 * resolves a relative path against the saved session server, and fetch returns the id the executor
 * was given, so later handler callbacks can be matched to the call.
 */
package com.pelviza.dimensions.enterprise.net;

import android.content.Context;

import com.pelviza.dimensions.enterprise.http.processor.RequestExecutor;

import java.io.InputStream;
import java.util.Map;

import okhttp3.RequestBody;

public class InputStreamRequest extends BaseRequest<InputStream> {

    public InputStreamRequest(Context context, String uri,
                              RequestExecutor<InputStream> processor)
            throws RelativeUrlException {
        super.context = context;
        // A null realm selects the default session URL; a relative path with no saved http server
        // URL throws here.
        setResolvedUri(uri, null);
        super.processor = processor;
    }

    @Override
    void send(HttpMethod method, ResponseHandler<InputStream> handler, Map<String, String> headers, RequestBody body) {
        // Pre-increment: the executor receives the id that fetch returns, so the first request
        // from an instance uses 1.
        long currentId = ++requestId;
        processor.execute(context, currentId, handler, uri, method, headers, body);
    }

    public long fetch(ResponseHandler<InputStream> handler, Map<String, String> headers) {
        send(HttpMethod.GET, handler, headers,null);
        return requestId;
    }
}
