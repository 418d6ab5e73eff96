/*
 * Runs one local authentication challenge and returns its outcome to the caller as the activity
 * result. onCreate reads the AuthMode and title from the starting intent, builds an authenticator
 * through AuthenticatorFactory and, if it is both available and enrolled, starts the prompt with
 * this activity as the callback. Each terminal callback sets a result code and message through
 * setResultWithMessage and then finishes. onCancel only logs, because a rejected attempt leaves
 * the prompt open.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.security.ResourceLookup

open class DeviceAuthenticationActivity : FragmentActivity(), LocalAuth.AuthCallback {

    companion object {
        /**
         * Extra key under which the result intent carries the message chosen in
         * setResultWithMessage.
         */
        const val RESULT_MSG_KEY: String = "result.msg.key"
        const val AUTH_TITLE_KEY: String = "AUTH_TITLE"
    }

    /**
     * Set in onCreate from the LocalAuthenticationType extra; also copied into the not-configured
     * result.
     */
    private var authMode: LocalAuth.AuthMode? = null

    /**
     * Holds the text from the last onError; setResultWithMessage returns it as the message for
     * AUTH_GENERIC_ERROR.
     */
    private var deviceMessage: String? = null

    override fun onNotConfigured() {
        LogFacade.warn("Authentication option is not configured.")


        val intent = Intent()
        // This intent keeps these extras; setResultWithMessage then adds the message and writes
        // LocalAuthFailureType again with the same value.
        intent.putExtra("LocalAuthFailureType", LocalAuth.AuthResult.AUTH_NOT_CONFIGURED)
        intent.putExtra("LocalAuthenticationType", authMode)


        setResultWithMessage(LocalAuth.AuthResult.AUTH_NOT_CONFIGURED, intent)
        finish()

    }

    override fun onError(deviceMessage: String) {
        // Assigned before setResultWithMessage runs, because that method reads this field for the
        // generic error message.
        this.deviceMessage = deviceMessage
        LogFacade.warn("Authentication resulted in generic error.")
        setResultWithMessage(LocalAuth.AuthResult.AUTH_GENERIC_ERROR)
        finish()
    }

    override fun onCancel() {
        LogFacade.warn("Authentication failed.")

    }

    override fun onSuccess() {
        LogFacade.warn("Authentication succeeded.")
        setResultWithMessage(LocalAuth.AuthResult.AUTH_SUCCEEDED)
        finish()
    }

    /**
     * Reported as AUTH_CANCELLED, so the caller receives RESULT_CANCELED with the cancelled
     * message.
     */
    override fun onLockout() {
        LogFacade.warn("Authentication UI cancelled.")
        setResultWithMessage(LocalAuth.AuthResult.AUTH_CANCELLED)
        finish()
    }

    protected open fun onCreateSuper(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // If locking to portrait throws IllegalStateException, the catch leaves the orientation
        // unspecified and creation continues.
        try {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: IllegalStateException) {
            LogFacade.error("Caught IllegalStateException in OnCreate for DeviceAuthenticationActivity $e")

            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // FragmentActivity.onCreate is reached through this open method, which is why the
        // missing-super lint check is suppressed; an override must still call super.onCreate, or
        // Android rejects the activity.
        onCreateSuper(savedInstanceState)
        /**
         * Create resource helper
         */
        val resourceHelper = createResourceHelper()
        /**
         * Assign content view from the resource helper
         */
        setContentView(
            resourceHelper.getResourceId(
                applicationContext,
                "device_authentication",
                ResourceLookup.ResourceType.LAYOUT
            )
        )
        /**
         * Read and check supplied parameters
         */
        authMode = intent.getSerializableExtra("LocalAuthenticationType") as LocalAuth.AuthMode?
        if (authMode == null) {
            LogFacade.warn("Activity intent is missing IDeviceAuthentication.AuthenticationType. Cannot proceed. onAuthGenericError() called")

            // Without a mode there is nothing to authenticate: the result is AUTH_GENERIC_ERROR
            // with the passed text as message, and return stops before any authenticator is built.
            onError( "")
            return
        }
        /**
         * Create the authenticator for the requested type
         */
        val authenticator = buildAuthenticator(AuthenticatorFactory(), this, this, authMode!!)

        val stringExtra = intent.getStringExtra(
            AUTH_TITLE_KEY
        )

        // Null comes from AuthMode.NONE, which is reported the same way as an authenticator that
        // is unavailable or has nothing enrolled.
        if (authenticator == null) {
            LogFacade.warn("Authenticator is null. Cannot proceed. onAuthenticationFailure() called.")

            onNotConfigured()

        } else if (isAuthAvailable(authenticator)) {
            // The AUTH_TITLE extra may be absent; it is passed on unchanged as the prompt title.
            startAuthentication(authenticator, stringExtra)
        } else {
            LogFacade.warn("Authentication not configured by the user. Cannot proceed. onAuthNotConfigured() called")
            onNotConfigured()
        }
    }

    /**
     * Creates the instance of desired authenticator
     */
    protected open fun buildAuthenticator(
        daFactory: AuthenticatorFactory,
        act: FragmentActivity,
        authListener: LocalAuth.AuthCallback,
        type: LocalAuth.AuthMode
    ): LocalAuth.AuthChecker? {
        return daFactory.createAuthenticator(act, authListener, type)
    }

    open fun createResourceHelper(): ResourceLookup {
        return ResourceLookup()
    }

    private fun isAuthAvailable(authenticator: LocalAuth.AuthChecker): Boolean {
        // Both checks must pass; if either fails, onCreate calls onNotConfigured.
        return (authenticator.isAvailable() && authenticator.isEnrolled())
    }

    private fun startAuthentication(authenticator: LocalAuth.AuthChecker, subHeading: String?) {
        LogFacade.warn("Authentication challenge displayed")

        authenticator.requestAuth(subHeading)
    }

    @JvmOverloads
    protected fun setResultWithMessage(
        authFailureType: LocalAuth.AuthResult,
        intent: Intent? = null
    ) {

        // Reuses the caller's intent, so extras it already holds, such as the authentication type,
        // reach the result.
        val resultIntent = intent ?: Intent()
        var resultCode: Int
        val message: String?

        /**
         * Create resource helper
         */
        val resourceHelper = createResourceHelper()

        // Example: AUTH_SUCCEEDED gives RESULT_OK with local_auth_success_msg. Every other outcome
        // gives RESULT_CANCELED, and AUTH_GENERIC_ERROR uses deviceMessage instead of a resource.
        when (authFailureType) {
            LocalAuth.AuthResult.AUTH_SUCCEEDED -> {
                resultCode = Activity.RESULT_OK
                message = resourceHelper.getStringOrDefault(
                        applicationContext, "local_auth_success_msg"
                )
            }
            LocalAuth.AuthResult.AUTH_NOT_CONFIGURED -> {
                resultCode = Activity.RESULT_CANCELED
                message = resourceHelper.getStringOrDefault(
                        applicationContext, "localAuth_not_enforced"
                )
            }
            LocalAuth.AuthResult.AUTH_CANCELLED -> {
                resultCode = Activity.RESULT_CANCELED
                message =
                        resourceHelper.getStringOrDefault(
                                applicationContext, "local_auth_cancelled_msg"
                        )
            }
            LocalAuth.AuthResult.AUTH_GENERIC_ERROR -> {
                resultCode = Activity.RESULT_CANCELED
                message = deviceMessage

            }

        }
        resultIntent.putExtra(RESULT_MSG_KEY, message)
        resultIntent.putExtra("LocalAuthFailureType", authFailureType)
        setResultCode(resultCode, resultIntent)

    }

    /**
     * The one place where the result is set; it is open, so a subclass can intercept the code and
     * intent before setResult.
     */
    open fun setResultCode(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
    }
}
