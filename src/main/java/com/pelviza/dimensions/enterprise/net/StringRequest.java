/*
 * Sends HTTP requests whose response is handled as a String, as DELETE, GET, form POST, JSON POST
 * or JSON PUT. The constructor resolves a relative path against the session server for the given
 * realm, or the default session when realm is null. Each verb method builds its body, funnels
 * through send to the executor, and returns the id that send used.
 */
package com.pelviza.dimensions.enterprise.net;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.http.processor.RequestExecutor;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class StringRequest extends BaseRequest<String> {

    public StringRequest(Context context, String uri, RequestExecutor<String> processor,
                         @Nullable final String realm) throws RelativeUrlException {
        super.context = context;
        setResolvedUri(uri, realm);
        super.processor = processor;
    }

    @Override
    void send(HttpMethod method, ResponseHandler<String> handler,
              Map<String, String> headers, RequestBody body) {
        // The counter advances first, so the executor receives the id the caller gets back.
        long currentId = ++requestId;
        processor.execute(context, currentId, handler, uri, method, headers, body);
    }

    public long delete (ResponseHandler<String> handler, Map<String,String> headers) {
        send (HttpMethod.DELETE, handler, headers,null);
        return requestId;
    }

    public long get (ResponseHandler<String> handler, Map<String,String> headers) {
        send (HttpMethod.GET, handler, headers,null);
        return requestId;
    }

    public long post (ResponseHandler<String> handler, Map<String,String> headers,
                      Map<String,String> form) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each entry becomes a URL-encoded form field in the map's iteration order; an empty map
        // sends an empty form body, and a null map throws before anything is sent.
        for(Map.Entry<String, String> entry : form.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        send (HttpMethod.POST, handler, headers, builder.build());
        return requestId;
    }

    public long postJson (ResponseHandler<String> handler, Map<String,String> headers,
                      String jsonBody) {
        // The string is sent as given with the UTF-8 JSON media type; nothing checks that it is
        // valid JSON.
        MediaType JSON = MediaType.parse(JSON_MEDIA_TYPE);
        RequestBody body = RequestBody.create(jsonBody, JSON);

        send (HttpMethod.POST, handler, headers, body);
        return requestId;
    }

    public long putJson(ResponseHandler<String> handler, Map<String, String> headers,
                        String jsonBody) {
        MediaType JSON = MediaType.parse(JSON_MEDIA_TYPE);
        RequestBody body = RequestBody.create(jsonBody, JSON);

        send (HttpMethod.PUT, handler, headers, body);
        return requestId;
    }
}
