/*
 * Supplies the network factory whose cookies live in Android's WebView CookieManager, so native
 * requests and web content share one cookie jar. Headers use the SecureAppHeader store over
 * session data.
 */
package com.pelviza.dimensions.enterprise.network

import android.webkit.CookieManager
import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import com.pelviza.dimensions.enterprise.data.secureheader.SecureAppHeader
import com.pelviza.dimensions.enterprise.data.secureheader.SecureHeaderStore
import com.pelviza.dimensions.enterprise.net.LoggingInterceptor
import com.pelviza.dimensions.enterprise.cookie.CookieStore
import com.pelviza.dimensions.enterprise.net.cookie.WebViewCookieStore
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object WebViewNetworkFactory : BaseNetworkFactory() {
    private val secureHeaderStore: SecureHeaderStore = SecureAppHeader(SessionDataManager.getInstance())
    private val cookieJar: CookieStore = WebViewCookieStore(CookieManager.getInstance())
    /**
     * Must follow cookieJar, because object properties initialize in declaration order and the
     * client captures the jar when it is built.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .addNetworkInterceptor(LoggingInterceptor())
        .cookieJar(cookieJar)
        .build()
    /**
     * Declared last so every other property is set before this factory is handed out.
     */
    private val authenticationMgr: AuthenticationMgr = AuthenticationMgr(this)

    override fun getAuthenticationMgr() = authenticationMgr

    override fun getSecureHeaderStore() = secureHeaderStore

    override fun getHttpClient() = httpClient

    override fun getCookieStore() = cookieJar
}
