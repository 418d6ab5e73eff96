/*
 * Provides an abstract Runnable base for HTTP processors that holds an OkHttp client, a cookie
 * store and a secure-header generator. It also holds a single-thread executor for background work
 * and a main-looper Handler for posting results back. Before calling addHeaders, a subclass must
 * set url and headers. addHeaders then puts the combined User-Agent, an optional MobileApp token,
 * an optional XSRF header read from the cookie store, the caller's headers and an optional Origin
 * onto the request.
 */
package com.pelviza.dimensions.enterprise.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class BaseHttpProcessor implements Runnable {

    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String MOBILE_APP_HEADER = "MobileApp";

    protected Executor executor;
    protected Handler mainHandler;
    protected String url;
    protected Map<String, String> headers;

    public static final String XSRF_COOKIE_NAME = "XSRF-TOKEN";
    public static final String XSRF_HEADER_NAME = "X-XSRF-TOKEN";

    @NonNull
    private final OkHttpClient httpClient;
    @NonNull
    private final CookieStore cookieStore;
    @NonNull
    private final SecureHeaderGenerator secureHeader;

    public BaseHttpProcessor(@NonNull OkHttpClient httpClient, @NonNull CookieStore cookieStore, @NonNull SecureHeaderGenerator secureHeaderGenerator) {
        // Each instance gets its own single-thread executor, so runs submitted through one
        // processor execute one at a time, in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.httpClient = httpClient;
        this.cookieStore = cookieStore;
        this.secureHeader = secureHeaderGenerator;
    }

    /**
     * Writes the value of the first XSRF-TOKEN cookie for this.url into the headers map, which
     * changes the caller's map. With no such cookie, the map is left as it was.
     */
    private void loadXsrfToken() throws IOException{
        HttpUrl httpUrl = HttpUrl.parse(this.url);
        List<Cookie> cookies = this.getCookieStore().loadForRequest(httpUrl);
        for (Cookie cookie: cookies) {
            if (cookie.name().equals(XSRF_COOKIE_NAME)) {
                headers.put(XSRF_HEADER_NAME, cookie.value());
                return;
            }
        }
    }

    protected void addHeaders(Request.Builder requestBuilder, boolean setXsrfHeader, @Nullable HttpUrl origin) throws IOException{

        // Combines the library and app agents, for example "okhttp/4.9.0 " followed by the value
        // from getUserAgent.
        requestBuilder.addHeader(USER_AGENT_HEADER, getLibraryUserAgent() + " " + getUserAgent());
        String secureHeaderToken = this.getSecureHeader().getStoredHeader();
        // The MobileApp header is only sent when a stored token exists.
        if(!secureHeaderToken.isEmpty()) {
            requestBuilder.addHeader(MOBILE_APP_HEADER, secureHeaderToken);
        }
        if(setXsrfHeader) {
            // Runs before the header copy below, so the X-XSRF-TOKEN entry it adds is included.
            this.loadXsrfToken();
        }
        // Drops any caller-supplied User-Agent so that only the combined value added above is
        // sent.
        headers.remove(USER_AGENT_HEADER);
        for ( String key : headers.keySet()){
            requestBuilder.addHeader(key, headers.get(key));
        }
        if(origin != null) {
            HttpUrl.Builder httpBuilder = new HttpUrl.Builder();
            httpBuilder.scheme(origin.scheme()).host(origin.host());
            String originString = httpBuilder.build().toString();
            // the Origin header is sent without a trailing slash
            if (originString.endsWith("/")) {
                originString = originString.substring(0, originString.length() - 1);
            }
            requestBuilder.addHeader("Origin", originString);
        }
    }

    protected CookieStore getCookieStore() {return this.cookieStore;}

    protected SessionDataManager getAppConfig() {
        return SessionDataManager.getInstance();
    }

    protected OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    protected String getUserAgent() {
        // The session token overrides the device-derived agent; the fallback is used only when
        // that token is empty.
        String userAgent = getAppConfig().getToken("MOBILE_APP_USER_AGENT");
        if (userAgent.isEmpty()) {
            userAgent = getAppInfo().getUserAgent();
        }
        return userAgent;
    }

    protected SecureHeaderGenerator getSecureHeader() {
        return this.secureHeader;
    }

    protected WFDUtils getAppInfo() {
        return WFDUtils.getInstance();
    }

    protected String getLibraryUserAgent() {
        return "okhttp/4.9.0";
    }
}
