/*
 * Checked exception for OAuth failures, built from a message alone or a message with its cause;
 * the two constants are standard messages for missing credentials or missing OIDC data.
 */
package com.pelviza.dimensions.enterprise.auth;

/**
 * Indicates an OAuth error of some kind
 */

public class OAuthException extends Exception {

    public static final String MISSING_CREDENTIALS_MESSAGE = "Some or all OAuth credentials are missing.";
    public static final String MISSING_OIDC_MESSAGE = "Some or all information for OIDC authentication are missing.";

    public OAuthException(String message) {
        super(message);
    }


    public OAuthException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
