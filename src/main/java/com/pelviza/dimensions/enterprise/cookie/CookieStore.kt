package com.pelviza.dimensions.enterprise.cookie

import okhttp3.CookieJar

/**
 * The cookie jar the HTTP clients share: OkHttp saves and loads cookies through it, flush keeps
 * them, and removeSessionCookies drops the non-persistent ones, then calls back with whether any
 * were removed.
 */
interface CookieStore : CookieJar {
    fun flush()

    fun removeSessionCookies(callback: (Boolean) -> Unit)
}
