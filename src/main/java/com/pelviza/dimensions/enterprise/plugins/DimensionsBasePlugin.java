package com.pelviza.dimensions.enterprise.plugins;

import com.pelviza.dimensions.enterprise.security.WFDUtils;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
  * DimensionsBasePlugin - base class for the app's Cordova plugins.
  * Initialization runs only once across all plugins.
 */
public abstract class DimensionsBasePlugin extends CordovaPlugin {
  /**
   * Static, so shared by every plugin subclass.
   */
  private static boolean initialized = false;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    synchronized (this) {
      if (initialized) {
        return;
      } else {
        // Only the first plugin to initialize gets past here to super.initialize and the WFDUtils
        // setup.
        initialized = true;
      }
    }

    super.initialize(cordova, webView);

    // initialize the helper classes
    WFDUtils.getInstance().init(cordova.getActivity().getApplicationContext());
  }
}
