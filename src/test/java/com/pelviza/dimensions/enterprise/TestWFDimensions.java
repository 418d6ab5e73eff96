/*
 * Resets process-wide state before the real WFDimensions start runs: the store singletons, the
 * AuthenticationMgr held by both network factories, and the process lifecycle owner, each by
 * reflection. Only then does it call super.onCreate, so the app builds on the fresh state. Any
 * reflective lookup that fails becomes an AssertionError.
 */
package com.pelviza.dimensions.enterprise;

import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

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
        // Everything is replaced before super.onCreate, so the app's start sees only the new
        // objects.
        PluginTestSupport.newStore();
        newAuthenticationMgr(NetworkFactory.Companion.getWebView());
        newAuthenticationMgr(NetworkFactory.Companion.getProduction());
        newProcessLifecycle();
        super.onCreate();
    }

    /**
     * Robolectric installs no manifest providers: the manifest's ProcessLifecycleOwnerInitializer starts the process
     * lifecycle (WFDimensions' resume and pause), on a new registry, as the owner is a static too.
     */
    private void newProcessLifecycle() {
        // The counters and sent flags are set to a never-started owner's values: zero started and
        // zero resumed, with pause and stop already sent. The new registry drops the previous
        // app's observers.
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        // attachInfo with no provider info calls the initializer's onCreate, as a manifest
        // provider would at process start.
        new ProcessLifecycleOwnerInitializer().attachInfo(this, null);
    }

    /**
     * The network factories are process-wide objects: each app gets a new AuthenticationMgr, as a previous test's
     * authentication may still hold the old one, parked for a callback that went with that test's main looper.
     */
    private static void newAuthenticationMgr(NetworkFactory factory) {
        try {
            // a Kotlin object's property is a static final field: only Unsafe writes it
            Field field = factory.getClass().getDeclaredField("authenticationMgr");
            // The Unsafe instance is read from its private static field. It then writes the new
            // manager at the static field's base and offset, which the final modifier doesn't
            // block.
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), new AuthenticationMgr(factory));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
