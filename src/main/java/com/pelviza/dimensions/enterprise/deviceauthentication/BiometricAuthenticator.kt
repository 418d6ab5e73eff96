/*
 * Shows an androidx BiometricPrompt and turns its outcome into calls on a LocalAuth.AuthCallback.
 * isAvailable and isEnrolled both come from one canAuthenticate status for the set that
 * getAllowedAuthenticators returns, which subclasses can widen. requestAuth builds the prompt info
 * through createPromptBuilder and then configurePromptBuilder, creates a fresh single-thread
 * executor and callback, and starts the prompt. The callback reports success, rejected attempts
 * and errors to the listener. Error text comes from the prompt, except that a negative-button
 * press or an empty text leads to a string resource looked up by name.
 */
package com.pelviza.dimensions.enterprise.deviceauthentication

import android.content.Context
import android.os.CancellationSignal
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity
import com.pelviza.dimensions.enterprise.callbacks.LogFacade
import com.pelviza.dimensions.enterprise.security.ResourceLookup
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class BiometricAuthenticator(
        val activity: FragmentActivity,
        val authListener: LocalAuth.AuthCallback,
        protected val biometricManager: BiometricManager = BiometricManager.from(activity)
) : LocalAuth.AuthChecker {

    /**
     * Weak or strong biometrics only; because device credential is not included, the prompt needs
     * the negative button that configurePromptBuilder sets.
     */
    private val allowedAuthenticators = Authenticators.BIOMETRIC_WEAK or Authenticators.BIOMETRIC_STRONG
    /**
     * Holds the callback created by the latest requestAuth call; each call replaces it.
     */
    var authCallback : BiometricPrompt.AuthenticationCallback? = null

    override fun isAvailable(): Boolean {
        return isBiometricAvailable(biometricManager)
    }

    /**
     * The first test is implied by the second, so this is false only for
     * BIOMETRIC_ERROR_NONE_ENROLLED; a status such as BIOMETRIC_ERROR_HW_UNAVAILABLE still counts
     * as enrolled.
     */
    override fun isEnrolled(): Boolean {
        val status:Int =  getAuthenticatorStatus()
        return status == BiometricManager.BIOMETRIC_SUCCESS || status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
    }


    override fun requestAuth(title: String) {

        // Prompt callbacks run on this background thread, so authListener is called off the main
        // thread. It is shut down after the prompt's final callback (error or success).
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        var promptInfoBuilder = createPromptBuilder(activity)
                .setTitle(title)
                .setSubtitle("")

        // Runs after the title is set, so an override changes the authenticators and buttons
        // without touching the title; its result must still pass build(), which throws when the
        // negative text and device credential rules are broken.
        promptInfoBuilder = configurePromptBuilder(promptInfoBuilder)

        val promptInfo = promptInfoBuilder.build()

        // One callback per requestAuth call; it closes over this call's executor, so only that
        // executor is shut down.
        val callback = object : BiometricPrompt.AuthenticationCallback() {

            // Terminal for the prompt: the listener gets one onError call, then the executor is
            // shut down.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                logMessage("Auth error occurred: msg=$errString, code=$errorCode")
                var errorMessage: String

                // The negative button reports the localized cancel message
                errorMessage = if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    /**
                     * Create resource helper
                     */
                    val resourceHelper = createResourceHelper()
                    resourceHelper.getStringOrDefault(
                        activity.applicationContext, "local_auth_error_canceled_msg"
                    )
                } else {
                    errString.toString()
                }

                // Example: ERROR_LOCKOUT arriving with an empty errString falls back to the
                // local_auth_error_lockout_msg resource.
                if (errorMessage.isEmpty()) {
                    errorMessage = errorMessageFor(errorCode)
                    logMessage("Empty error message, using fallback message: msg=$errorMessage")

                }
                authListener.onError(errorMessage)
                // The executor's own thread is running this callback; shutdown() lets it finish
                // and only refuses new tasks.
                executor.shutdown()
            }


            /**
             * @param   errorCode An integer identifying the error message
             * @return  a localized message for the error code.
             */
            private fun errorMessageFor(errorCode: Int): String {
                /**
                 * Create resource helper
                 */
                val resourceHelper = createResourceHelper()
                // Generate appropriate error message based on errorCode
                return when (errorCode) {
                    // Each listed code maps to its own resource name; any code not listed uses
                    // local_auth_error_general_msg.
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_no_device_credential_msg"
                    )
                    BiometricPrompt.ERROR_HW_UNAVAILABLE -> {
                        resourceHelper.getStringOrDefault(
                                activity.applicationContext, "local_auth_error_hw_unavailable_msg"
                        )
                    }
                    BiometricPrompt.ERROR_HW_NOT_PRESENT -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_hw_not_present_msg"
                    )
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_no_biometrics_msg"
                    )
                    BiometricPrompt.ERROR_LOCKOUT -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_lockout_msg"
                    )
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_lockout_permanent_msg"
                    )
                    BiometricPrompt.ERROR_TIMEOUT -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_timeout_msg"
                    )
                    BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_unable_to_process_msg"
                    )
                    // The three cancel-type codes share one message.
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED -> resourceHelper.getStringOrDefault(
                            activity.applicationContext, "local_auth_error_canceled_msg"
                    )
                    else -> {
                        resourceHelper.getStringOrDefault(
                                activity.applicationContext, "local_auth_error_general_msg"
                        )
                    }
                }
            }

            // Called for a rejected biometric attempt while the prompt stays open, so the executor
            // is not shut down and the outcome is not final; the listener only hears onCancel.
            override fun onAuthenticationFailed() {
                logMessage("Auth failed.")

                authListener.onCancel()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The authentication type is only used for the log line; the listener receives no
                // detail about it.
                val authTypeStr: String = when (result.authenticationType) {
                    BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "Device credentials"
                    BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "Biometrics"
                    BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN -> "Unknown"
                    else -> "Unknown type"
                }

                logMessage("Auth succeeded. Auth used: $authTypeStr")

                authListener.onSuccess()
                executor.shutdown()
            }

        }
        authCallback = callback

        // Authenticate
        createBiometricPrompt(
                activity,
                executor,
                callback
        ).authenticate(promptInfo)


    }

    /**
     * Asks BiometricManager whether the allowed set can authenticate now; isAvailable and
     * isEnrolled both read this one status.
     */
    protected open fun getAuthenticatorStatus(): Int {
        return biometricManager.canAuthenticate(getAllowedAuthenticators())
    }

    open fun getAllowedAuthenticators(): Int {
        return allowedAuthenticators;
    }

    protected open fun createPromptBuilder(context: Context):
            PromptInfo.Builder {
        return PromptInfo.Builder()
    }

    protected open fun createBiometricPrompt(
            activity: FragmentActivity,
            executor: ExecutorService,
            cb: BiometricPrompt.AuthenticationCallback
    ): BiometricPrompt {
        return BiometricPrompt(activity, executor, cb)
    }

    protected open fun createCancellationSignal(): CancellationSignal {
        return CancellationSignal()
    }

    /**
     * Each caller gets a new ResourceLookup; open so a subclass can supply a different lookup.
     */
    open fun createResourceHelper(): ResourceLookup {
        return ResourceLookup()
    }

    /**
     * True unless the status is HW_UNAVAILABLE or NO_HARDWARE; for example
     * BIOMETRIC_ERROR_NONE_ENROLLED still counts as available, leaving that case to isEnrolled.
     */
    protected open fun isBiometricAvailable(biometricManager: BiometricManager?): Boolean {
        val status:Int =  getAuthenticatorStatus()
        return (status == BiometricManager.BIOMETRIC_SUCCESS) ||
                ((status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) &&
                        (status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE))
    }

    /**
     * Configures prompt builder
     * @param builder PromptInfo builder
     * @return configured PromptInfo
     */
    open fun configurePromptBuilder(builder: PromptInfo.Builder): PromptInfo.Builder {
        /**
         * Create resource helper
         */
        val resourceHelper = createResourceHelper()

        // PromptInfo.Builder.build() requires non-empty negative text when device credential is
        // not allowed, so the dialog_negative resource must resolve to text.
        val negativeButtonText =
                resourceHelper.getStringOrDefault(activity.applicationContext, "dialog_negative")
        return builder.setAllowedAuthenticators(getAllowedAuthenticators())
                .setConfirmationRequired(false)
                .setNegativeButtonText(negativeButtonText)
    }

    /**
     * Every prompt event is logged at warn level with a fixed prefix.
     */
    open fun logMessage(msg : String){
        LogFacade.warn("BioAuthenticator:: $msg")
    }
}
