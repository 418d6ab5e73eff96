/*
 * Requests a fresh access and refresh token pair for the stored OAuth client on a background
 * thread. run() checks the credentials and builds a request to the access token endpoint for the
 * client id. It hands the response to SessionTokenResponseHandler, which parses the tokens and
 * saves them, or deletes the stored tokens if parsing fails. Failures while building or sending
 * the request are only logged, and nothing is reported back to the caller.
 */
package com.pelviza.dimensions.enterprise.auth.tasks;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.net.RetryPolicy;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.StringRequest;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.HashMap;

public class SessionAccessRefreshTask implements Runnable {

    private static final String LOG_TAG = "SessionAccessRefreshTokenTask::";

    @NonNull
    private final OAuthCredentialBean credentials;
    private final boolean oidcFlag;
    @NonNull
    private final NetworkFactory sessionFactory;

    public SessionAccessRefreshTask(@NonNull final OAuthCredentialBean credentials,
                                    final boolean oidcFlag,
                                    @NonNull final NetworkFactory sessionFactory) {
        this.credentials = credentials;
        this.oidcFlag = oidcFlag;
        this.sessionFactory = sessionFactory;
    }

    /**
     * The path is relative, and createWebResource declares RelativeUrlException, which run()
     * catches and logs. RetryPolicy.NONE is passed, so no retry policy is applied to this request.
     */
    protected StringRequest buildAccessTokenRequest() throws RelativeUrlException {
        return this.sessionFactory.createWebResource(
                WFDUtils.getInstance().getAppContext(),
                "/accessToken?clientId=" + this.credentials.getClientId(),
                null, RetryPolicy.NONE);
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // only continue if the credentials are valid
        if (credentials.isValid()) {
            try {
                LogFacade.verbose(LOG_TAG + "Requesting access and refresh tokens.");
                // The OIDC flag is passed through so that the saved token bean records whether
                // these are OIDC tokens.
                buildAccessTokenRequest().get(new SessionTokenResponseHandler(this.oidcFlag), new HashMap<String, String>());
            } catch (RelativeUrlException e) {
                // An error occurred creating the network request
                LogFacade.errorWithException(LOG_TAG + "Failed to request WFD server.", e);
            } catch (Exception e) {
                LogFacade.errorWithException(LOG_TAG + "Unexpected exception: ", e);
            }
        } else {
            // With invalid credentials no request is made and the stored tokens are left
            // unchanged.
            LogFacade.warn(LOG_TAG + "OAuth not allowed for current user.");
        }
    }
}
