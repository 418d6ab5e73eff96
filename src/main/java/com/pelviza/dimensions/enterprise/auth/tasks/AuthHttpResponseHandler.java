package com.pelviza.dimensions.enterprise.auth.tasks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.auth.AuthenticationMgr;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

/**
 * Handles the result of making a network call for authentication. This class checks for success or failure of the
 * authentication call and reports the result to the authentication mgr.
 */

public class AuthHttpResponseHandler implements ResponseHandler<String> {

    private static final String LOG_TAG = "AuthenticationHTTPResponseHandler::";

    private final AuthenticationMgr authenticationMgr;
    /**
     * Only the success log line is affected. The failure log prints the response as received.
     */
    private boolean maskResponse;

    /**
     * Constructor
     *
     * @param authenticationMgr the authentication mgr
     */
    public AuthHttpResponseHandler(@NonNull final AuthenticationMgr authenticationMgr) {
        // This constructor logs success responses unmasked.
        this.authenticationMgr = authenticationMgr;
        this.maskResponse = false;
    }

    protected AuthenticationMgr getAuthenticationMgr() {
        return this.authenticationMgr;
    }

    @Override
    public void onError(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {
        // Logs first, then reports FAILURE to the auth manager with the raw response and uri.
        LogFacade.error(LOG_TAG + "Request failed: {id:" + requestID
                + ", code:" + httpResultCode + ", response:" + httpResponse
                + "}");

        // Let the auth mgr know that authentication has failed
        this.getAuthenticationMgr().setResult(AuthenticationMgr.AuthState.FAILURE, httpResponse, uri);
    }

    /**
     * Retries are ignored; only final outcomes reach the auth manager.
     */
    @Override
    public void onRetry(long requestID, String httpResponse, int httpResultCode,
                           Context context, String uri) {
        // noop
    }

    @Override
    public void onSuccess(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {

        // log success
        String m = maskResponse ? LogFacade.maskSecret(httpResponse) : httpResponse;
        // Masking changes only the log text. The auth manager still receives the unmasked
        // response.
        LogFacade.verbose(LOG_TAG
                + "Request was successful: {id:" + requestID + ", code:"
                + httpResultCode + ", response:" + m + "}");

        // Let the auth mgr know that authentication was successful
        this.getAuthenticationMgr().setResult(AuthenticationMgr.AuthState.SUCCESS, httpResponse, uri);
    }

    /**
     * A timeout reports nothing to the auth manager, so this handler leaves its state unchanged.
     */
    @Override
    public void onCancel(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {
        // don't support timeouts at this moment
    }

    /**
     * Constructor
     *
     * @param authenticationMgr the authentication mgr
     * @param maskResponse      flag to indicate whether or not the http response should be masked before
     *                          being logged
     */
    public AuthHttpResponseHandler(@NonNull final AuthenticationMgr authenticationMgr, boolean maskResponse) {
        // Pass true when the success body must not appear in the logs as received.
        this.authenticationMgr = authenticationMgr;
        this.maskResponse = maskResponse;
    }
}
