/*
 * Cordova plugin that calls flush on the cookie store held by the NetworkFactory singleton
 * whenever Cordova broadcasts that a page has finished loading.
 */
package com.pelviza.dimensions.enterprise.plugins;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

import org.apache.cordova.CordovaPlugin;

public class CookiesFlush extends CordovaPlugin {
    private final static String logTag = "CookiesFlush::";

    private static final String ON_PAGE_FINISHED = "onPageFinished";

    protected CookieStore getCookieStore() {
        return getClient().getCookieStore();
    }

    protected NetworkFactory getClient() {
        return NetworkFactory.Companion.getInstance();
    }

    @Override
    public Object onMessage(String id, Object data) {
        LogFacade.verbose(logTag + "onMessage: " + id + " data: " + data);
        // Every other message id is only logged, and in all cases the return value comes from
        // CordovaPlugin.onMessage.
        if (id.equals(ON_PAGE_FINISHED)) {
            LogFacade.verbose(logTag + "CookieStore flushed");
            getCookieStore().flush();
        }
        return super.onMessage(id, data);
    }
}
