/*
 * Hosts the web front end; super.onCreate must run first, as it reads the config that launchUrl
 * comes from.
 */
package com.pelviza.dimensions.enterprise;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The Cordova shell: loads the web front end named by config.xml's content src. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
