/*
 * Boots the app under Robolectric with WFDimensions as the Application and starts MainActivity
 * through PluginTestSupport. It then prints the Application class, the URL the WebView last loaded
 * and, for each plugin config.xml declares, the class PluginManager created for it.
 */
package com.pelviza.dimensions.enterprise;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here (not one of the tests: surefire runs it only when named,
 * see README): the Application is created (WFDimensions.onCreate runs), MainActivity is launched and what came
 * up is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WFDimensions.class)
public class AppMain {
    @Test
    public void start() {
        MainActivity activity = PluginTestSupport.startMain();
        System.out.println("Application: " + WFDimensions.getInstance().getClass().getName());
        System.out.println("MainActivity loaded: " + shadowOf((android.webkit.WebView) PluginTestSupport.webView(activity).getView()).getLastLoadedUrl());
        // An anonymous ConfigXmlParser subclass parses the activity's config in its instance
        // initializer, so the entries are ready as soon as it is built.
        for (PluginEntry entry : new org.apache.cordova.ConfigXmlParser() {{ parse(activity); }}.getPluginEntries()) {
            System.out.println("plugin " + entry.service + " -> "
                    + PluginTestSupport.plugin(activity, entry.service).getClass().getName());
        }
    }
}
