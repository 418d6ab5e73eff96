package com.pelviza.dimensions.enterprise.auth;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

/**
 * This handler implementation is for tasks that should be performed after certain OAuth actions have
 * been successfully completed. It pings the authentication manager and lets it know that the
 * action succeeded.
 */
public class PostOAuthActionHandlerImpl implements PostOAuthActionHandler {

    private static final String LOG_TAG = "PostOAuthActionHandler::";

    private final AuthenticationMgr authenticationMgr;

    /**
     * Package-private, so only classes in the auth package can create this handler.
     */
    PostOAuthActionHandlerImpl(@NonNull final AuthenticationMgr authenticationMgr) {
        this.authenticationMgr = authenticationMgr;
    }

    @Override
    public void execute() {
        // The thread name is part of the log prefix because execute runs on whichever thread calls
        // it.
        final String methodLog = LOG_TAG + Thread.currentThread().getName() + "::";

        LogFacade.warn(methodLog + "Pinging the auth mgr");
        // Reports success with null for both the response body and the uri.
        this.getAuthenticationMgr().setResult(AuthenticationMgr.AuthState.SUCCESS, null, null);
    }

    protected AuthenticationMgr getAuthenticationMgr() {
        return this.authenticationMgr;
    }
}
