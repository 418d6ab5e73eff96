/*
 * Adds to OkHttp's CookieJar a flush to storage and a session-cookie removal reported through a
 * callback.
 */
package com.pelviza.dimensions.enterprise.cookie

import okhttp3.CookieJar

/**
 * The HTTP client's cookie jar, which can also persist its cookies and drop the session ones.
 */
interface CookieStore : CookieJar {

    fun flush()

    fun removeSessionCookies(callback: (Boolean) -> Unit)
}
