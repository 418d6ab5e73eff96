/*
 * Builds the app's network request objects from four pieces a subclass supplies: a secure header
 * store, a cookie store, an HTTP client and an authentication manager. Every creator is final.
 * Each one wires the same shared client and cookie store into a processor, together with a freshly
 * built secure header generator, so subclasses can vary only what these getters return.
 */
package com.pelviza.dimensions.enterprise.network

import android.content.Context
import com.pelviza.dimensions.enterprise.callbacks.Logger
import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderStore
import com.pelviza.dimensions.enterprise.net.RetryPolicy
import com.pelviza.dimensions.enterprise.net.InputStreamRequest
import com.pelviza.dimensions.enterprise.net.RelativeUrlException
import com.pelviza.dimensions.enterprise.net.StringRequest
import com.pelviza.dimensions.enterprise.net.WebSocketResource
import com.pelviza.dimensions.enterprise.http.processor.ImageRequestProcessor
import com.pelviza.dimensions.enterprise.websocket.WebSocketRequestProcessor
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator
import okhttp3.WebSocketListener

abstract class BaseNetworkFactory : NetworkFactory {

    abstract fun getSecureHeaderStore(): SecureHeaderStore

    /**
     * Builds a new generator on each call, reading the subclass's header store and cookie store.
     */
    final override fun createSecureHeader(logger: Logger, loggerTag: String): SecureHeaderGenerator {
        return SecureHeaderGenerator(getSecureHeaderStore(), getCookieStore(), logger, loggerTag)
    }

    @Throws(RelativeUrlException::class)
    final override fun createWebSocketResource(
        uri: String,
        messages: List<String>,
        listener: WebSocketListener,
        realm: String?
    ): WebSocketResource {
        // Called without arguments, createSecureHeader uses the interface's default logger and
        // tag.
        return WebSocketResource(uri,
            WebSocketRequestProcessor(getHttpClient(), getCookieStore(), createSecureHeader()),
            messages, listener, realm)
    }

    @Throws(RelativeUrlException::class)
    final override fun createWebResource(
        context: Context,
        uri: String,
        realm: String?,
        retryPolicy: RetryPolicy
    ): StringRequest {
        // The retry policy picks the HTTP stack, which is built around the shared client, the
        // cookie store and the header generator.
        return StringRequest(context, uri, retryPolicy.getHttpStack(getHttpClient(), getCookieStore(), createSecureHeader()), realm)
    }

    @Throws(RelativeUrlException::class)
    final override fun createInputStreamRequest(context: Context, uri: String): InputStreamRequest {
        return InputStreamRequest(context, uri, ImageRequestProcessor(getHttpClient(), getCookieStore(), createSecureHeader()))
    }
}
