/*
 * Checks in one test what the Application's start sets up and what MainActivity hosts. It covers
 * WFDUtils' helpers, the default notification channel, and the launch URL loaded into the WebView.
 * It also checks the class of every config.xml plugin and that the app's URL scheme with each of
 * three hosts opens MainActivity.
 */
package com.pelviza.dimensions.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pelviza.dimensions.enterprise.notification.NotificationActionLauncher;
import com.pelviza.dimensions.enterprise.notification.event.config.runner.EventConfigThreadLauncher;
import com.pelviza.dimensions.enterprise.security.FcmMessagingService;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application's start and MainActivity, the Cordova host of config.xml's plugins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndMainActivityHostsEveryPlugin() throws Exception {
        WFDUtils utils = WFDUtils.getInstance();
        // Each WFDUtils getter must return the implementation installed at start; instanceof also
        // fails on null.
        assertTrue(utils.getPushNotificationUtils() instanceof FcmMessagingService);
        assertTrue(utils.getPushEventConfiguration() instanceof EventConfigThreadLauncher);
        assertTrue(utils.getNotificationActionMgr() instanceof NotificationActionLauncher);
        WFDimensions app = WFDimensions.getInstance();
        // getNotificationChannel returns null for an unknown id, so a channel not created at start
        // fails here.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));

        MainActivity activity = PluginTestSupport.startMain();
        assertEquals("https://localhost/index.html",
                shadowOf((WebView) PluginTestSupport.webView(activity).getView()).getLastLoadedUrl());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        for (PluginEntry entry : parser.getPluginEntries()) {
            // pluginClass is the class name config.xml declares, so each entry must have been
            // instantiated as exactly that class, not a subclass.
            assertEquals(entry.pluginClass, PluginTestSupport.plugin(activity, entry.service).getClass().getName());
        }
        for (String host : new String[] {"launch", "notif", "emm"}) {
            Intent relaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_scheme) + "://" + host));
            assertEquals(MainActivity.class.getName(),
                    app.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
        }
    }
}
