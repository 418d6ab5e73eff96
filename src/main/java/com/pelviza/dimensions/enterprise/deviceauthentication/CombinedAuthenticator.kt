/*
 * Widens the biometric prompt to also accept the device credential (PIN, pattern or password), so
 * canAuthenticate and the prompt both use that wider set.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity

open class CombinedAuthenticator(activity: FragmentActivity, authListener: LocalAuth.AuthCallback) : BiometricAuthenticator(activity,authListener) {


    private val  combinedAuthenticators = Authenticators.BIOMETRIC_STRONG or
            Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

    override fun getAuthenticatorStatus(): Int {
        return biometricManager.canAuthenticate(getAllowedAuthenticators())
    }

    override fun getAllowedAuthenticators(): Int {
        return combinedAuthenticators;
    }

    /**
     * Configures prompt builder
     * @param builder PromptInfo builder
     * @return configured PromptInfo
     */
    override fun configurePromptBuilder(builder: PromptInfo.Builder): PromptInfo.Builder {

        // No negative text is set here: PromptInfo.Builder.build() rejects negative text when
        // DEVICE_CREDENTIAL is allowed.
        return builder.setAllowedAuthenticators(getAllowedAuthenticators())
                .setConfirmationRequired(false);
    }
}
