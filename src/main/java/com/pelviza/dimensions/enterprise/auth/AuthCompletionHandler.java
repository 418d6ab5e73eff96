package com.pelviza.dimensions.enterprise.auth;

import androidx.annotation.NonNull;

/**
 * This handler is notified when the login sequence has been performed. The task will call the appropriate method on this handler.
 */

public interface AuthCompletionHandler {

    /**
     * Called when the OAuth authentication (with or without an OIDC token) was successful.
     * @param postOAuthActionHandler a handler to ensure the right postOAuth action has been taken.
     *                               Responsibility is with the caller to execute the handler.
     */
    void onSuccess(@NonNull PostOAuthActionHandler postOAuthActionHandler);

    /**
     * Called when the OAuth authentication (with or without an OIDC token) failed
     */
    void onFailure();

}
