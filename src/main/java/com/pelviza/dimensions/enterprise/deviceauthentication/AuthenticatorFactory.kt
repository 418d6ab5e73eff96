/*
 * Maps a requested local authentication mode to an authenticator: NONE yields null, ANY one that
 * also accepts the device credential, and BIO one limited to biometrics. The when has no else
 * branch, so a new AuthMode value needs a branch here.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import androidx.fragment.app.FragmentActivity

open class AuthenticatorFactory {
    fun createAuthenticator(
        parentActivity: FragmentActivity,
        authListener: LocalAuth.AuthCallback,
        type: LocalAuth.AuthMode
    ): LocalAuth.AuthChecker? {
        return when (type) {
            LocalAuth.AuthMode.NONE -> null
            LocalAuth.AuthMode.ANY -> {
                CombinedAuthenticator(parentActivity, authListener)
            }
            LocalAuth.AuthMode.BIO -> {
                BiometricAuthenticator(parentActivity, authListener)
            }

        }
    }
}
