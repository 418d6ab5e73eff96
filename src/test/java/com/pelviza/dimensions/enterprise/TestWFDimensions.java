package com.pelviza.dimensions.enterprise;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.lang.reflect.Field;

/**
 * The app under test (robolectric.properties names it): WFDimensions itself, started with a new, empty store.
 * The store's singletons outlive each test's app in Robolectric's sandbox, so they are dropped before onCreate.
 */
public class TestWFDimensions extends WFDimensions {
    @Override
    public void onCreate() {
        PluginTestSupport.newStore();
        newProcessLifecycle();
        super.onCreate();
    }

    /**
     * Robolectric installs no manifest providers: the manifest's ProcessLifecycleOwnerInitializer starts the process
     * lifecycle (WFDimensions' resume and pause), on a new registry, as the owner is a static too.
     */
    private void newProcessLifecycle() {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        new ProcessLifecycleOwnerInitializer().attachInfo(this, null);
    }

    private static void set(Object owner, String name, Object value) {
        try {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
