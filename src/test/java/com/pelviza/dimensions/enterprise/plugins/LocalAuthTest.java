/*
 * Checks the LocalAuth plugin's anyAuth and bioAuth actions under Robolectric. The authenticate
 * helper issues the action, finds the DeviceAuthenticationActivity it started for a result, builds
 * and resumes that activity and lets the test drive the shadow biometric prompt. It then hands the
 * activity's result code and intent back to MainActivity so the plugin can answer the pending
 * call. Answers are JSON with a status flag and a msg, sent as OK on success and ERROR otherwise.
 */
package com.pelviza.dimensions.enterprise.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.PluginTestSupport;
import com.pelviza.dimensions.enterprise.deviceauthentication.DeviceAuthenticationActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** anyAuth / bioAuth run DeviceAuthenticationActivity for a result and answer with its message. */
@RunWith(RobolectricTestRunner.class)
public class LocalAuthTest {

    /** Calls the action, runs the activity it started until it finishes, hands its result back. */
    private static PluginResult authenticate(MainActivity activity, String action, JSONArray args, Runnable sensor)
            throws Exception {
        PluginTestSupport.Recorder call = PluginTestSupport.exec(activity, "LocalAuth", action, args);
        // A one-element array lets the polling lambda store the started intent, since a lambda can
        // only capture an effectively final local.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        PluginTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(DeviceAuthenticationActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // setup creates, starts and resumes the activity with the exact intent MainActivity sent.
        DeviceAuthenticationActivity authActivity = Robolectric.buildActivity(DeviceAuthenticationActivity.class,
                started[0].intent).setup().get();
        ShadowActivity auth = shadowOf(authActivity);
        // The sensor callback runs only after setup, so it acts on the prompt the resumed activity
        // raised; a no-op fits cases where the activity finishes on its own.
        sensor.run();
        PluginTestSupport.waitFor(authActivity::isFinishing);
        // Delivering the result to MainActivity is what makes the plugin answer; without it the
        // call would receive no result.
        shadowOf(activity).receiveResult(started[0].intent, auth.getResultCode(), auth.getResultIntent());
        return call.await(5);
    }

    @Test
    public void successAndNotConfiguredAnswers() throws Exception {
        MainActivity activity = PluginTestSupport.startMain();
        PluginResult ok = authenticate(activity, "anyAuth", new JSONArray().put("Confirm it is you"),
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        JSONObject success = new JSONObject(ok.getMessage());
        assertTrue(success.getBoolean("status"));
        assertEquals("Authentication succeeded", success.getString("msg"));

        ShadowBiometricManager sensor = Shadow.extract(activity.getApplicationContext().getSystemService(BiometricManager.class));
        // With the biometric manager reporting it cannot authenticate, bioAuth answers ERROR with
        // the not-set-up message and no prompt action is needed.
        sensor.setCanAuthenticate(false);
        PluginResult refused = authenticate(activity, "bioAuth", new JSONArray(), () -> { });
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        JSONObject failure = new JSONObject(refused.getMessage());
        assertFalse(failure.getBoolean("status"));
        assertEquals("Device authentication is not set up", failure.getString("msg"));
    }

    @Test
    public void aSecondRequestAnswersThePendingOneAsCancelled() throws Exception {
        MainActivity activity = PluginTestSupport.startMain();
        PluginTestSupport.Recorder pending = PluginTestSupport.exec(activity, "LocalAuth", "bioAuth", new JSONArray());
        // The first started activity is taken off the started list here, so the helper below finds
        // the second request's activity.
        PluginTestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null);

        PluginResult ok = authenticate(activity, "anyAuth", new JSONArray(),
                ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);

        // The second request succeeds while the first is answered exactly once, with status false.
        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        assertEquals(1, pending.results.size());
        assertFalse(new JSONObject(pending.results.get(0).getMessage()).getBoolean("status"));
    }
}
