package com.pelviza.dimensions.enterprise.network

import android.content.Context
import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr
import com.pelviza.dimensions.enterprise.auth.threads.AuthThreadStarter
import com.pelviza.dimensions.enterprise.callbacks.Logger
import com.pelviza.dimensions.enterprise.callbacks.ServiceLocator
import com.pelviza.dimensions.enterprise.net.RetryPolicy
import com.pelviza.dimensions.enterprise.net.InputStreamRequest
import com.pelviza.dimensions.enterprise.net.RelativeUrlException
import com.pelviza.dimensions.enterprise.net.StringRequest
import com.pelviza.dimensions.enterprise.net.WebSocketResource
import com.pelviza.dimensions.enterprise.cookie.CookieStore
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator
import okhttp3.OkHttpClient
import okhttp3.WebSocketListener

/**
 * Network building factory.
 */
interface NetworkFactory {

    /**
     * Overrides can't declare their own defaults, so these defaults always apply. The logger is
     * looked up again on each call that omits it.
     */
    fun createSecureHeader(logger: Logger = ServiceLocator.getLogger(), loggerTag: String = "UKGDimensions"): SecureHeaderGenerator

    fun getAuthenticationMgr(): AuthenticationMgr

    /**
     * HTTP client.
     */
    fun getHttpClient(): OkHttpClient

    /**
     * The Cookie store.
     */
    fun getCookieStore(): CookieStore

    /**
     * Each call builds a new starter bound to this factory.
     */
    fun getAuthThreadStarter() = AuthThreadStarter(this)

    /**
     * Create a websocket request.
     *
     * @param uri The connection url.
     * @param messages Messages to send on successful connection.
     * @param listener Websocket listener.
     * @param realm The realm whose server a relative uri is resolved against; null for the session's server.
     */
    @Throws(RelativeUrlException::class)
    fun createWebSocketResource(uri: String, messages: List<String>, listener: WebSocketListener, realm: String? = null): WebSocketResource

    /**
     * Create a web request.
     *
     * @param context The context.
     * @param uri The endpoint
     * @param realm The realm whose server a relative uri is resolved against; null for the session's server.
     * @param retryPolicy Http request policy, default value is NONE.
     */
    @Throws(RelativeUrlException::class)
    fun createWebResource(context: Context, uri: String, realm: String? = null, retryPolicy: RetryPolicy = RetryPolicy.NONE): StringRequest

    /**
     * Like the other creators, this is declared to throw RelativeUrlException.
     */
    @Throws(RelativeUrlException::class)
    fun createInputStreamRequest(context: Context, uri: String): InputStreamRequest

    /**
     * Both return singleton objects. Every caller of one kind shares a single HTTP client and
     * cookie store.
     */
    companion object {

        /**
         * Return a production network factory.
         *
         * @return The factory.
         */
        fun getProduction(): NetworkFactory = ProductionNetworkFactory

        /**
         * Return a WebView network factory.
         *
         * @return The factory.
         */
        fun getWebView(): NetworkFactory = WebViewNetworkFactory

        /**
         * The factory the app uses: the WebView one, as the hybrid app shares its cookies.
         */
        fun getInstance(): NetworkFactory = getWebView()
    }
}
