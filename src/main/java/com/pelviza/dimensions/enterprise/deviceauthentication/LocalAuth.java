package com.pelviza.dimensions.enterprise.deviceauthentication;

/**
 * Local (device) authentication types.
 */
public interface LocalAuth {
    /**
     * Outcome of one local authentication attempt.
     */
    enum AuthResult {
        AUTH_SUCCEEDED,
        AUTH_GENERIC_ERROR,
        AUTH_NOT_CONFIGURED,
        AUTH_CANCELLED
    }

    enum AuthMode {
        NONE,
        BIO,
        ANY
    }

    // Keys for the local authentication type and the local auth failure type.
    String LOCAL_AUTHENTICATION_TYPE_KEY = "LocalAuthenticationType";
    /**
     * Renaming these string values changes every lookup that uses them.
     */
    String LOCAL_AUTH_FAILURE_TYPE_KEY = "LocalAuthFailureType";

    interface AuthChecker {
        /**
         * Determine whether local authentication is available.
         * @return boolean if true or false is set
         */
        boolean isAvailable();

        /**
         * Determine whether device is enrolled
         * @return boolean if true or false is set
         */
        boolean isEnrolled();

        /**
         * Request local authentication.
         * @param message Message to display to the user
         */
        void requestAuth(String message);
    }

    /**
     * Unlike AuthResult, this callback has a separate lockout case.
     */
    interface AuthCallback {
        void onSuccess();
        void onError(String message);
        void onCancel();
        void onLockout();
        void onNotConfigured();
    }

}
