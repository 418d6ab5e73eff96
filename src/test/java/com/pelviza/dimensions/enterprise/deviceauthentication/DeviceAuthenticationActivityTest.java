/*
 * Starts DeviceAuthenticationActivity with an auth mode, makes Robolectric's ShadowBiometricPrompt
 * fail the current prompt with a given error code and text, waits for the activity to finish, then
 * checks the result code and the result.msg.key extra.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;

import com.pelviza.dimensions.enterprise.PluginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Device authentication, the activity's side: a prompt error returns its text, or the fallback text of its code (LocalAuthTest covers success and not configured). */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticationActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its prompt is already
     * showing when the test makes it fail.
     */
    private static Activity start(LocalAuth.AuthMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceAuthenticationActivity.class)
                .putExtra("LocalAuthenticationType", mode)
                .putExtra("AUTH_TITLE", "Confirm it is you");
        return Robolectric.buildActivity(DeviceAuthenticationActivity.class, intent).setup().get();
    }

    /** Prompt callbacks run on the authenticator's own thread; wait until the activity finished. */
    private static void awaitFinish(Activity activity) throws Exception {
        PluginTestSupport.waitFor(activity::isFinishing);
    }

    /**
     * Returns the result intent so a caller can check further extras on it.
     */
    private static Intent assertResult(Activity activity, int code, String message) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(code, shadow.getResultCode());
        assertEquals(message, shadow.getResultIntent().getStringExtra("result.msg.key"));
        return shadow.getResultIntent();
    }

    @Test
    public void promptErrorsReturnTheirMessageOrTheFallbackForTheirCode() throws Exception {
        Activity lockout = start(LocalAuth.AuthMode.ANY);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out");
        awaitFinish(lockout);
        // A lockout keeps the prompt's own text and reports AUTH_GENERIC_ERROR as the failure
        // type.
        assertEquals(LocalAuth.AuthResult.AUTH_GENERIC_ERROR,
                assertResult(lockout, Activity.RESULT_CANCELED, "Locked out").getSerializableExtra("LocalAuthFailureType"));

        Activity timeout = start(LocalAuth.AuthMode.BIO);
        // The timeout error carries no text, so the fallback text for that code is returned.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "");
        awaitFinish(timeout);
        assertResult(timeout, Activity.RESULT_CANCELED, "Authentication timed out");

        // the user's cancel button
        Activity cancel = start(LocalAuth.AuthMode.BIO);
        // For the negative button, the fallback text replaces the prompt's own "Cancel".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Cancel");
        awaitFinish(cancel);
        assertResult(cancel, Activity.RESULT_CANCELED, "Authentication cancelled");
    }
}
