package com.pelviza.dimensions.enterprise.deviceauthentication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.pelviza.dimensions.enterprise.PluginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** J26, the activity's side: the result it returns for each outcome of the device's biometric prompt. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticationActivityTest {

    private ShadowActivity start(LocalAuth.AuthMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceAuthenticationActivity.class)
                .putExtra("LocalAuthenticationType", mode)
                .putExtra("AUTH_TITLE", "Confirm it is you");
        return shadowOf(Robolectric.buildActivity(DeviceAuthenticationActivity.class, intent).setup().get());
    }

    /** Prompt callbacks run on the authenticator's own thread; wait until the activity finished. */
    private static void awaitFinish(ShadowActivity activity) throws InterruptedException {
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            PluginTestSupport.idle();
        }
    }

    private static void assertResult(ShadowActivity activity, int code, String message) {
        assertEquals(code, activity.getResultCode());
        assertEquals(message, activity.getResultIntent().getStringExtra("result.msg.key"));
    }

    @Test
    public void biometricSuccessReturnsOk() throws Exception {
        ShadowActivity activity = start(LocalAuth.AuthMode.BIO);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitFinish(activity);
        assertResult(activity, Activity.RESULT_OK, "Authentication succeeded");
    }

    @Test
    public void promptErrorsReturnTheirMessageOrTheFallbackForTheirCode() throws Exception {
        ShadowActivity lockout = start(LocalAuth.AuthMode.ANY);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out");
        awaitFinish(lockout);
        assertResult(lockout, Activity.RESULT_CANCELED, "Locked out");
        assertEquals(LocalAuth.AuthResult.AUTH_GENERIC_ERROR, lockout.getResultIntent().getSerializableExtra("LocalAuthFailureType"));

        ShadowActivity timeout = start(LocalAuth.AuthMode.BIO);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "");
        awaitFinish(timeout);
        assertResult(timeout, Activity.RESULT_CANCELED, "Authentication timed out");
    }

    @Test
    public void withoutBiometricHardwareOrModeItReportsNotConfigured() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)).setCanAuthenticate(false);
        ShadowActivity noHardware = start(LocalAuth.AuthMode.BIO);
        assertResult(noHardware, Activity.RESULT_CANCELED, "Device authentication is not set up");
        assertEquals(LocalAuth.AuthResult.AUTH_NOT_CONFIGURED, noHardware.getResultIntent().getSerializableExtra("LocalAuthFailureType"));

        assertResult(start(LocalAuth.AuthMode.NONE), Activity.RESULT_CANCELED, "Device authentication is not set up");
    }
}
