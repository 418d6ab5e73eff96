/*
 * Puts OkHttp's cookies into the WebView's CookieManager under each request's URL string and reads
 * them back from there, so the HTTP client and the web content share one jar.
 */
package com.pelviza.dimensions.enterprise.net.cookie

import android.webkit.CookieManager
import com.pelviza.dimensions.enterprise.cookie.CookieStore
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps the cookies in the WebView's CookieManager, so native requests and web content share them.
 */
class WebViewCookieStore(private val cookieManager: CookieManager) : CookieStore {

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookieManager.setCookie(url.toString(), it.toString()) }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookieManager.getCookie(url.toString())?.split(";")?.mapNotNull { Cookie.parse(url, it.trim()) } ?: emptyList()

    override fun flush() = cookieManager.flush()

    override fun removeSessionCookies(callback: (Boolean) -> Unit) =
        cookieManager.removeSessionCookies { callback(it == true) }
}
