package com.pelviza.dimensions.enterprise.auth.tasks;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.net.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the result of making a network call to get session access data. This
 * class checks for success or failure of the call and deserializes the
 * results.
 */
public class SessionTokenResponseHandler implements ResponseHandler<String> {
    private static final String LOG_TAG = "SessionAccessRefreshTokenHTTPResponseHandler::";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    /**
     * The response must carry all three keys. If any is missing, a JSONException is thrown and the
     * stored tokens are deleted.
     */
    private static final String EXPIRES_IN_KEY = "expiresInSeconds";

    private final boolean oidcFlag;

    /**
     * Constructor
     *  @param oidcFlag the OIDC flag which is set to true when this is an OIDC token response
     */
    public SessionTokenResponseHandler(final boolean oidcFlag) {
        this.oidcFlag = oidcFlag;
    }

    /**
     * Gets the current time in "seconds since 1970"
     *
     * @return the current time in seconds
     */
    protected long currentTimeSeconds() {
        // Integer division truncates. For example, 12345999 ms gives 12345 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Protected accessor for the singleton store, so a subclass can replace it.
     */
    protected SessionDataManager getUserData() {
        return SessionDataManager.getInstance();
    }

    @Override
    public void onError(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {
        // Failure only logs. Stored tokens are kept, unlike a malformed success response, which
        // deletes them.
        LogFacade.error(LOG_TAG + "Request failed: {id:" + requestID
                + ", code:" + httpResultCode + ", response:" + httpResponse
                + "}");
    }

    @Override
    public void onRetry(long requestID, String httpResponse, int httpResultCode,
                           Context context, String uri) {
        // noop
    }

    @Override
    public void onSuccess(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {

        // log success
        LogFacade.verbose(LOG_TAG + "Request was successful: {id:" + requestID
                + ", code:" + httpResultCode + ", response:"
                + LogFacade.maskSecret(httpResponse) + "}");

        // Get the access token and refresh tokens
        try {
            JSONObject tokens = new JSONObject(httpResponse);

            String accessToken = tokens.getString(ACCESS_TOKEN_KEY);
            int expiresInSeconds = tokens.getInt(EXPIRES_IN_KEY);
            String refreshToken = tokens.getString(REFRESH_TOKEN_KEY);
            // Absolute expiry is now plus the lifetime. For example, now 1000 s and
            // expiresInSeconds 3600 gives 4600.
            long expirationDateInSeconds = this.currentTimeSeconds() + tokens.getLong(EXPIRES_IN_KEY);

            // create the new OAuth token bean
            OAuthTokenBean oAuthTokenBean = new OAuthTokenBean(accessToken, expiresInSeconds, refreshToken, this.oidcFlag, expirationDateInSeconds);

            // save the new tokens
            this.getUserData().saveOAuthTokens(oAuthTokenBean, null, null);

        } catch (JSONException e) {
            // Any parse or save failure deletes the stored tokens, so old tokens are not kept
            // after a failed refresh.
            LogFacade.errorWithException(LOG_TAG + "Error parsing OAuth token response", e);

            // delete the tokens
            this.getUserData().deleteOAuthTokens(null, null);
        } catch (Exception ex) {
            LogFacade.errorWithException(LOG_TAG + "Error parsing and saving OAuth tokens", ex);

            // delete the tokens
            this.getUserData().deleteOAuthTokens(null, null);
        }
    }

    /**
     * A timeout neither saves nor deletes tokens.
     */
    @Override
    public void onCancel(long requestID, String httpResponse,
                          int httpResultCode, Context context, String uri) {
        // don't support timeouts at this moment
    }

}
