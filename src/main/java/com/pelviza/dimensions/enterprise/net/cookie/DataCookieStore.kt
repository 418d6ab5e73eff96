/*
 * Persists OkHttp cookies as a JSON array of strings under the COOKIES token of
 * SessionDataManager. The list loads lazily on first use, every change is written back by flush,
 * and the methods synchronize on the store so that the list and its saved copy change together.
 */
package com.pelviza.dimensions.enterprise.net.cookie

import com.pelviza.dimensions.enterprise.cookie.CookieStore
import com.pelviza.dimensions.enterprise.data.SessionDataManager
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray

/**
 * Keeps the cookies in the encrypted store (device property COOKIES), one "url cookie" entry each.
 */
class DataCookieStore(private val dataStore: SessionDataManager) : CookieStore {

    private val cookies: MutableList<Cookie> by lazy {
        // An empty token reads as "[]". Each entry splits at its first space into a URL, rebuilt
        // from scheme, domain and path, and the cookie text; entries whose URL won't parse are
        // dropped.
        val saved = JSONArray(dataStore.getToken(KEY).ifEmpty { "[]" })
        (0 until saved.length()).mapNotNull { i ->
            saved.getString(i).split(" ", limit = 2).let { it[0].toHttpUrlOrNull()?.let { url -> Cookie.parse(url, it[1]) } }
        }.toMutableList()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies.add(cookie)
        }
        flush()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    override fun flush() {
        val saved = JSONArray()
        cookies.forEach { saved.put("${if (it.secure) "https" else "http"}://${it.domain}${it.path} $it") }
        dataStore.putToken(KEY, saved.toString())
    }

    override fun removeSessionCookies(callback: (Boolean) -> Unit) {
        // flush takes the lock again itself; the callback gets whether any session cookie was
        // removed.
        val removed = synchronized(this) { cookies.removeAll { !it.persistent } }
        flush()
        callback(removed)
    }

    private companion object {
        const val KEY = "COOKIES"
    }
}
