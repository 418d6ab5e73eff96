package com.pelviza.dimensions.enterprise;

/**
 * The app under test (robolectric.properties names it): WFDimensions itself, started with a new, empty store.
 * The store's singletons outlive each test's app in Robolectric's sandbox, so they are dropped before onCreate.
 */
public class TestWFDimensions extends WFDimensions {
    @Override
    public void onCreate() {
        PluginTestSupport.newStore();
        super.onCreate();
    }
}
