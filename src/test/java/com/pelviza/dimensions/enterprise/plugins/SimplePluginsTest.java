/*
 * Covers two plugins with little logic of their own. The first test checks by reflection that
 * CookiesFlush is in Cordova's plugin map right after start. It then swaps the cookie store's
 * CookieManager for one that records flush and replays a page start and finish on the WebView to
 * see the flush happen. The second test calls DimensionsOfflinePunchPlugin's three actions and
 * checks that each answers OK.
 */
package com.pelviza.dimensions.enterprise.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.net.cookie.WebViewCookieStore;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** CookiesFlush and DimensionsOfflinePunchPlugin. */
@RunWith(RobolectricTestRunner.class)
public class SimplePluginsTest {

    @Test
    public void cookiesFlushIsLoadedAtStartAndHearsPageFinished() throws Exception {
        MainActivity activity = PluginTestSupport.startMain();
        PluginManager manager = PluginTestSupport.webView(activity).getPluginManager();
        // pluginMap is private in PluginManager, so reflection reads which plugins are already
        // instantiated; being present before any exec shows the plugin is loaded at start.
        Field pluginMap = PluginManager.class.getDeclaredField("pluginMap");
        pluginMap.setAccessible(true);
        assertTrue(((Map<?, ?>) pluginMap.get(manager)).get("CookiesFlush") instanceof CookiesFlush);

        // The store the plugin reaches wraps the WebView's CookieManager; Robolectric's one records no flush.
        Object store = NetworkFactory.Companion.getInstance().getCookieStore();
        Field cookieManager = WebViewCookieStore.class.getDeclaredField("cookieManager");
        cookieManager.setAccessible(true);
        // The original CookieManager is kept so the finally block can put it back, leaving the
        // shared store as it was even if the assertion fails.
        Object original = cookieManager.get(store);
        boolean[] flushed = {false};
        cookieManager.set(store, new RoboCookieManager() {
            @Override
            public void flush() {
                flushed[0] = true;
            }
        });
        try {
            WebView view = (WebView) PluginTestSupport.webView(activity).getView();
            // a new page load (Cordova ignores a page-finished without a page-started)
            shadowOf(view).getWebViewClient().onPageStarted(view, "https://localhost/index.html", null);
            shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/index.html");
            assertTrue(flushed[0]);
        } finally {
            cookieManager.set(store, original);
        }
    }

    @Test
    public void offlinePunchPluginAnswersEachActionWithSuccess() throws Exception {
        MainActivity activity = PluginTestSupport.startMain();
        PluginResult first = PluginTestSupport.exec(activity, "DimensionsOfflinePunchPlugin", "submitPunch",
                new JSONArray().put("{}").put(false)).await(1);
        PluginResult second = PluginTestSupport.exec(activity, "DimensionsOfflinePunchPlugin", "uploadPunches",
                new JSONArray().put("ann")).await(1);
        PluginResult third = PluginTestSupport.exec(activity, "DimensionsOfflinePunchPlugin", "getPunches",
                new JSONArray()).await(1);
        assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), second.getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), third.getStatus());
        JSONObject reply = new JSONObject(second.getMessage());
        assertEquals("true", reply.getString("result"));
        // The count in the answers goes up by one from submitPunch to uploadPunches, e.g. 0 then
        // 1.
        assertEquals(new JSONObject(first.getMessage()).getInt("count") + 1, reply.getInt("count"));
    }
}
