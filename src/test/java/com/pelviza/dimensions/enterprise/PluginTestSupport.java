/*
 * Drives the app the way the device and the web front end do. startMain launches MainActivity and
 * reports the page load itself. exec and perform call a config.xml plugin and hand back a Recorder
 * of its PluginResults. answers records a ResponseHandler's calls. Results are posted to the main
 * looper, so every helper idles it, and waitFor and Recorder.await poll it against a deadline.
 * newStore and webView reach private or protected fields by reflection and turn lookup failures
 * into AssertionErrors.
 */
package com.pelviza.dimensions.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelviza.dimensions.enterprise.data.DataHelper;
import com.pelviza.dimensions.enterprise.data.ServerDatabase;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Starts MainActivity as the app does and calls its config.xml plugins as the web front end does. */
public final class PluginTestSupport {
    private PluginTestSupport() {}

    /** The running MainActivity (created, started, resumed; its launch URL loaded). */
    public static MainActivity startMain() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // onCreate has already called loadUrl.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's WebView loads nothing: tell Cordova the page loaded, as the device's WebView does (else
        // Cordova's 20-second load timeout shows its error dialog in a later test).
        WebView view = (WebView) webView(activity).getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Started comes before finished, both with the launch URL Cordova asked for, as a real
        // page load reports them.
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        idle();
        return activity;
    }

    /** Drops the app's store singletons, which outlive each test's app (TestWFDimensions calls it before onCreate). */
    public static void newStore() {
        try {
            // Setting the static instance field to null, with null as the receiver, drops the
            // database singleton before the next app starts.
            Field server = ServerDatabase.class.getDeclaredField("instance");
            server.setAccessible(true);
            server.set(null, null);
            // The per-user map is cleared in place rather than replaced, which works even if the
            // field itself is final.
            Field users = DataHelper.class.getDeclaredField("INSTANCES");
            users.setAccessible(true);
            ((Map<?, ?>) users.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** MainActivity's CordovaWebView (CordovaActivity keeps it in a protected field). */
    public static CordovaWebView webView(MainActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static CordovaPlugin plugin(MainActivity activity, String service) {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** Calls the plugin through Cordova's PluginManager and returns what it answered so far. */
    public static Recorder exec(MainActivity activity, String service, String action, JSONArray args) {
        Recorder recorder = new Recorder(activity);
        try {
            // The plugin's execute is called directly on its instance; its boolean answer is
            // ignored, and only results sent to the recorder count.
            plugin(activity, service).execute(action, args, recorder);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // Results the plugin posts to the main looper arrive before returning; later ones, from
        // background work, need Recorder.await or waitFor.
        idle();
        return recorder;
    }

    /** A "performCommand" call: args[0] = {"type","action","value"}; returns the recorder. */
    public static Recorder perform(MainActivity activity, String service, String type, String action, String value) {
        JSONObject command = new JSONObject();
        try {
            command.put("type", type).put("action", action).put("value", value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // The command travels as a one-element array holding the command's JSON text, not as a
        // nested JSON object.
        return exec(activity, service, "performCommand", new JSONArray().put(command.toString()));
    }

    /** Waits up to 15 seconds, idling the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only when the condition is false, so a condition that already
        // holds returns without idling; an exception from the condition ends the wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Sends a request with a handler that keeps its calls as "name id thread"; once one came, returns them with the
     * id that send returned written "sent-id".
     */
    public static <T> List<String> answers(Function<ResponseHandler<T>, Long> send) throws Exception {
        // Copy-on-write, because handler calls may come from a background thread while waitFor
        // reads the list on this one.
        List<String> calls = new CopyOnWriteArrayList<>();
        ResponseHandler<T> handler = new ResponseHandler<T>() {
            private void call(String name, long id) {
                calls.add(name + " " + id + (Looper.getMainLooper().isCurrentThread() ? " main" : " background"));
            }
            public void onSuccess(long id, T data, int code, Context context, String uri) { call("onSuccess", id); }
            public void onError(long id, T data, int code, Context context, String uri) { call("onError", id); }
            public void onCancel(long id, T data, int code, Context context, String uri) { call("onCancel", id); }
            public void onRetry(long id, T data, int code, Context context, String uri) { call("onRetry", id); }
        };
        // send must start the request and return its id; the lambda decides how the request is
        // sent.
        long sent = send.apply(handler);
        waitFor(() -> !calls.isEmpty());
        // One more idle lets a second answer already posted to the main looper show up, so callers
        // can assert that only one call came.
        idle();
        // Only the whole id between spaces is replaced: with sent 42, "onError 42 main" becomes
        // "onError sent-id main", while an entry under id 7 stays as it is.
        return calls.stream().map(c -> c.replace(" " + sent + " ", " sent-id ")).collect(Collectors.toList());
    }

    /** Runs what is posted to the main looper (HTTP callbacks are posted there). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CallbackContext that keeps every PluginResult the plugin sends. */
    public static final class Recorder extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Recorder(MainActivity activity) {
            super("test" + System.nanoTime(), webView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
                results.notifyAll();
            }
        }

        /** The last result, waiting up to the given seconds (idling the main looper) for one to come. */
        public PluginResult await(long seconds) {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (true) {
                // Idling happens outside the lock on every round, so results posted to the main
                // looper are sent before the list is checked.
                idle();
                synchronized (results) {
                    if (!results.isEmpty()) {
                        // With several results the last one wins; for example, after three results
                        // the third is returned.
                        return results.get(results.size() - 1);
                    }
                    // The deadline is checked after the list, so a result already present is
                    // returned even when seconds is zero.
                    if (System.nanoTime() > end) {
                        return null;
                    }
                    try {
                        results.wait(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }

        /** The last result's message as JSON (the "performCommand" answer {command, value, status, msg}). */
        public JSONObject json() {
            PluginResult result = await(5);
            if (result == null) {
                throw new AssertionError("no plugin result");
            }
            try {
                return new JSONObject(result.getMessage());
            } catch (JSONException e) {
                throw new AssertionError("not JSON: " + result.getMessage(), e);
            }
        }
    }
}
