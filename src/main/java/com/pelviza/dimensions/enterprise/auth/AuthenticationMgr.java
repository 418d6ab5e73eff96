/*
 * Runs the app's server session work as blocking sequences of HTTP requests: login with stored
 * OAuth tokens (refreshing them when they fail), login through an OIDC auth code, and logout. Each
 * public entry point holds stateLock and resets state to UNKNOWN. It then starts one asynchronous
 * request whose AuthHttpResponseHandler is bound to this manager, and parks in awaitState until
 * setResult, or a request that could not start, moves state off UNKNOWN. It then branches on that
 * outcome before the next step. The shared fields state, response and requestUri carry each step's
 * result to the next one. Callers learn the final outcome only through
 * AuthCompletionHandler.onSuccess or onFailure.
 */
package com.pelviza.dimensions.enterprise.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.callbacks.ServiceLocator;
import com.pelviza.dimensions.enterprise.auth.tasks.AuthHttpResponseHandler;
import com.pelviza.dimensions.enterprise.data.AutomationHelper;
import com.pelviza.dimensions.enterprise.data.SessionDataManager;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.data.oauth.SessionInfo;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;
import com.pelviza.dimensions.enterprise.net.RetryPolicy;
import com.pelviza.dimensions.enterprise.net.HttpUtils;
import com.pelviza.dimensions.enterprise.net.RelativeUrlException;
import com.pelviza.dimensions.enterprise.net.StringRequest;
import com.pelviza.dimensions.enterprise.restrictions.ConfigConstants;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;
import com.pelviza.dimensions.enterprise.security.WFDUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one conversation at a time. The synchronized entry points serialize callers on this
 * object's monitor, while stateLock and stateChanged hand each result from the thread that
 * delivers it back to the thread that is waiting.
 */
public class AuthenticationMgr {

    /**
     * The entry methods build their log prefix from this plus the current thread name, e.g.
     * AuthenticationMgr::worker-1::, so that interleaved calls from different threads can be told
     * apart in the log.
     */
    private static final String LOG_PREFIX = "AuthenticationMgr::";
    private static final String UNEXPECTED_EXCEPTION_MESSAGE = "Unexpected exception: ";
    private static final String CURRENT_THREAD_MESSAGE = "Current thread is ";
    private static final String MAIN_THREAD_MESSAGE = "Currently executing on main (UI) thread";
    private static final String SUBMITTING_ACTION_MESSAGE = "Attempting to submit action...";
    private static final String AUTH_FAILED_MESSAGE = "Auth failed";

    /**
     * Keys put into the request parameter maps. PARAM_ACCESS_TOKEN, PARAM_REFRESH_TOKEN and
     * PARAM_EXPIRES_IN are also the field names that parseAndSaveOAuthTokens reads from the
     * refresh response.
     */
    public static final String PARAM_AUTHCODE = "authcode";
    public static final String PARAM_APP_KEY = "appKey";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_OAUTH_PROVIDER = "X-OAuth-Provider";
    public static final String OAUTH_PROVIDER_DIMENSIONS = "Dimensions";
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_REFRESH_TOKEN = "refresh_token";
    public static final String PARAM_EXPIRES_IN = "expires_in";
    public static final String PARAM_CLIENT_ID = "client_id";
    public static final String PARAM_CLIENT_SECRET = "client_secret";
    public static final String PARAM_GRANT_TYPE = "grant_type";


    /**
     * Builds every StringRequest and secure-header generator used here, and owns the cookie store
     * that clearSessionCookies empties.
     */
    @NonNull
    private final NetworkFactory sessionFactory;
    /**
     * Guards state, response and requestUri. It is reentrant, so performLogout can lock again
     * inside an entry method that already holds it, and stateChanged.await still releases every
     * hold while parked.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final Condition stateChanged = stateLock.newCondition();

    /**
     * UNKNOWN means a step is still pending, and it is the only value awaitState keeps waiting on.
     * NO_OAUTH marks a request that could not be started, or one whose prerequisites (token,
     * refresh token, valid credentials) were missing.
     */
    public enum AuthState {
        UNKNOWN,
        SUCCESS,
        FAILURE,
        NO_OAUTH
    }

    /**
     * Reset to UNKNOWN before each request, so that awaitState waits for that request's own result
     * instead of returning on the previous one.
     */
    private AuthState state = AuthState.UNKNOWN;
    /**
     * Body of the latest result as passed to setResult. hasCsrfInCapabilities, saveCsrfToken and
     * parseAndSaveOAuthTokens parse it, so they must run right after the request whose body they
     * expect. Cookie clearing overwrites it with null.
     */
    private String response = "";
    /**
     * URI reported with the latest result. getOpenAmLogoutRequest builds its URL from this, so the
     * OpenAM step relies on the value left by the sso/loggedout step that runs just before it.
     */
    private String requestUri = "";

    public AuthenticationMgr(@NonNull final NetworkFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /* Used in flushSessionCookies() */
    private Unit finishClearingCookies(HandlerThread thread, Boolean removed) {
        // Runs as the removal callback, on whichever thread the cookie store uses. A result other
        // than TRUE (false or null) skips the flush but still signals SUCCESS, so a session with
        // no cookies never leaves the waiter parked. The handler thread is quit here because
        // nothing else stops it. The method returns Unit because the callback is a Kotlin
        // function.
        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
        if (Boolean.TRUE.equals(removed)) {
            LogFacade.verbose(logPrefix + "Session cookies were cleared, flushing");
            sessionFactory.getCookieStore().flush();
        }
        LogFacade.verbose(logPrefix + "Signaling end of clearing cookies");
        setResult(AuthState.SUCCESS, null, null);

        LogFacade.verbose(logPrefix + "Quitting handler thread");
        thread.quitSafely();
        return Unit.INSTANCE;
    }

    private void flushSessionCookies(HandlerThread thread) {
        // Only starts the asynchronous removal. finishClearingCookies does the signalling, so the
        // waiting thread stays parked until the store reports back.
        sessionFactory.getCookieStore().removeSessionCookies(removed -> finishClearingCookies(thread, removed));
    }

    /**
     * Runs the logout chain: /user/logout; then /sso/loggedout only if that succeeded; then the
     * OpenAM session logout only if that succeeded; then always clears session cookies. The caller
     * must already hold stateLock, and this method adds a second hold. The final state is the
     * outcome of the last HTTP step reached. For example, FAILURE from /user/logout skips both
     * later calls and survives the cookie step.
     */
    private synchronized void performLogout(String realm) throws InterruptedException {
        this.stateLock.lock();
        try {
            String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";

            // Reads 2 when called from authenticate or logout: the entry method's hold plus this
            // one.
            LogFacade.verbose(logPrefix + "Current thread lock hold count during logout: " + stateLock.getHoldCount());

            LogFacade.warn(logPrefix + "Attempting to logout...");
            this.state = AuthState.UNKNOWN;
            requestLogout(realm);
            this.awaitingResult = true;
            awaitState();
            this.awaitingResult = false;

            // Gated on the previous step. FAILURE or NO_OAUTH stops the chain here, and that value
            // becomes the logout result.
            if (this.state == AuthState.SUCCESS) {
                LogFacade.warn(logPrefix + "Attempting to call sso/loggedout...");
                this.state = AuthState.UNKNOWN;
                requestSsoLogout(realm);
                this.awaitingResult = true;
                awaitState();
                this.awaitingResult = false;
            }

            if (this.state == AuthState.SUCCESS) {
                LogFacade.warn(logPrefix + "Attempting to call openAM directly...");
                this.state = AuthState.UNKNOWN;
                requestOpenAmLogout(realm);
                this.awaitingResult = true;
                awaitState();
            }

            // Saved because clearSessionCookies ends with its own setResult (SUCCESS, or FAILURE
            // if the task could not be posted), which would replace the logout outcome. Restoring
            // it after the wait means cookie clearing never changes the reported result.
            AuthState originalState = this.state;
            this.state = AuthState.UNKNOWN;
            clearSessionCookies();
            this.awaitingResult = true;
            awaitState();
            this.state = originalState;
        } finally {
            // Also released when a wait is interrupted, so the caller's own unlock frees stateLock.
            this.stateLock.unlock();
        }
    }

    /**
     * Rejects the OIDC attempt before any network work when any of the three values is null or
     * empty. For example, an empty appKey throws even when the URL and token are present.
     */
    private void validateOidcParams(String serverURL, String authToken, String appKey) throws OAuthException {
        boolean hasUrl = serverURL != null && ! serverURL.isEmpty();
        boolean hasToken = authToken != null && ! authToken.isEmpty();
        boolean hasAppKey = appKey != null && ! appKey.isEmpty();

        if (!hasUrl || !hasToken || !hasAppKey) {
            throw new OAuthException("Some or all information for OIDC authentication are missing.");
        }
    }

    private String stripQueryString(String serverUrl) {
        serverUrl = serverUrl == null ? "" : serverUrl;
        int index = serverUrl.indexOf('?');
        serverUrl = index > 0 ? serverUrl.substring(0, index) : serverUrl;
        return serverUrl;
    }

    /**
     * True while a thread is parked in awaitState. Each entry method also sets it back to true in
     * its finally block.
     */
    protected boolean awaitingResult = false;

    /**
     * Private accessor for the HttpUtils singleton. authenticate uses it to encode the goto value.
     */
    private HttpUtils getUrlUtils() {
        return HttpUtils.getInstance();
    }

    protected StringRequest getConnectRequest(String serverURL) throws RelativeUrlException {
        String relativePath = (serverURL.endsWith("/") ? serverURL.substring(0, serverURL.length() - 1) : serverURL) + "/api/v1/auth/connect";
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), relativePath, null, RetryPolicy.NONE);
    }

    protected StringRequest getOpenAmLogoutRequest(String realm) throws RelativeUrlException {
        this.requestUri = (this.requestUri != null && this.requestUri.endsWith("/")) ? this.requestUri.substring(0, this.requestUri.length()-1) : this.requestUri;
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), this.requestUri + "/authn/json/sessions?_action=logout", realm, RetryPolicy.NONE);
    }

    protected StringRequest getSsoLoggedOutRequest(@Nullable String realm) throws RelativeUrlException {
        // A relative path handed to the factory together with the realm. RetryPolicy.NONE means
        // one failed attempt ends the logout chain at this step.
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/sso/loggedout", realm, RetryPolicy.NONE);
    }

    protected SecureHeaderGenerator getSecureHeaderBuilder() {
        // Returns a new generator from the factory on each call. authenticate keeps its own
        // instance to call clear(), while updateSecureHeader asks for another one to generate
        // with.
        return this.sessionFactory.createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
    }

    protected StringRequest getSsoPortalRequest(@Nullable String realm) throws RelativeUrlException {
        // Relative path handed to the factory with the realm. It is requested only when
        // authenticate is asked for the SSO portal.
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/sso/portal", realm, RetryPolicy.NONE);
    }

    /* Logs out of the current session, if there is one */
    public synchronized void logout(AuthCompletionHandler completionHandler) {
        // The lock is taken before the try. It is held across the capabilities wait and
        // performLogout, except while awaitState is parked, and the finally releases it.
        this.stateLock.lock();

        this.awaitingResult = false;
        this.state = AuthState.UNKNOWN;
        this.response = "";
        this.requestUri = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
        LogFacade.warn(logPrefix + CURRENT_THREAD_MESSAGE + Thread.currentThread().getName());
        // Only logged: the method still runs, and the main thread blocks in awaitState until each
        // result arrives.
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(logPrefix + MAIN_THREAD_MESSAGE);
        }

        LogFacade.verbose(logPrefix + "Current thread lock hold count from pre-logout: " + stateLock.getHoldCount());

        try {
            // First, check to see if we even need to logout
            if (getLocalData().getSession().getUrl() != null) {
                LogFacade.warn(logPrefix + "Attempting to ping capabilities to check if there's already a session...");
                this.state = AuthState.UNKNOWN;
                // Capabilities are fetched without a realm. A csrf field in a successful response
                // is taken as proof of a live session. A successful ping without that field, or a
                // failed ping, reports success without logging out.
                fetchCsrfToken(null);
                this.awaitingResult = true;
                awaitState();
                this.awaitingResult = false;

                if (this.state == AuthState.SUCCESS && hasCsrfInCapabilities()) {
                    // performLogout leaves the outcome of its last HTTP step in state, and that
                    // state picks the callback below.
                    performLogout(null);

                    if (this.state == AuthState.SUCCESS) {
                        LogFacade.warn(logPrefix + SUBMITTING_ACTION_MESSAGE);
                        completionHandler.onSuccess(new NoOpPostOAuthActionHandler());
                    } else {
                        LogFacade.warn(logPrefix + "Logout failed");
                        completionHandler.onFailure();
                    }
                } else {
                    LogFacade.warn(logPrefix + "No valid session, no logout needed.");
                    completionHandler.onSuccess(new NoOpPostOAuthActionHandler());
                }
            } else {
                LogFacade.warn(logPrefix + "No valid session, no logout needed.");
                completionHandler.onSuccess(new NoOpPostOAuthActionHandler());
            }
        } catch (Exception e) {
            LogFacade.errorWithException(logPrefix + UNEXPECTED_EXCEPTION_MESSAGE, e);
            LogFacade.warn(logPrefix + "Logout failed");
            completionHandler.onFailure();
        } finally {
            this.awaitingResult = true;
            this.stateLock.unlock();
            LogFacade.verbose(logPrefix + "Current thread lock hold count from post-logout: " + stateLock.getHoldCount());
        }
    }

    /**
     * Reads the refresh response held in response. access_token and expires_in are required;
     * refresh_token is optional and falls back to the old token. Expiry is the current epoch
     * second plus expires_in, e.g. 1000 + 3600 = 4600. Any failure deletes the stored tokens for
     * this realm and person, and returns an empty bean.
     */
    protected OAuthTokenBean parseAndSaveOAuthTokens(@Nullable final String realm, @Nullable final String personNum, @NonNull final OAuthTokenBean oAuthTokens) {
        try {
            JSONObject jsonResponse = new JSONObject(this.response);
            String accessToken = jsonResponse.getString(AuthenticationMgr.PARAM_ACCESS_TOKEN);
            String refreshToken = jsonResponse.has(AuthenticationMgr.PARAM_REFRESH_TOKEN) ?
                    jsonResponse.getString(AuthenticationMgr.PARAM_REFRESH_TOKEN) :
                    oAuthTokens.getRefreshToken();

            // The raw lifetime is stored next to the absolute expiry that is computed below from
            // the same field.
            int storedExpiresInVal = jsonResponse.getInt(AuthenticationMgr.PARAM_EXPIRES_IN);
            long currentTimeInSeconds = System.currentTimeMillis() / 1000;
            long expirationTimeInSeconds = currentTimeInSeconds + jsonResponse.getLong(AuthenticationMgr.PARAM_EXPIRES_IN);

            OAuthTokenBean newTokens = new OAuthTokenBean(accessToken, storedExpiresInVal, refreshToken, oAuthTokens.getOidcFlag(), expirationTimeInSeconds);

            getLocalData().saveOAuthTokens(newTokens, realm, personNum);

            return newTokens;
        } catch (JSONException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Error parsing OAuth token response", e);
            getLocalData().deleteOAuthTokens(realm, personNum);
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + "Error parsing and saving OAuth tokens", e);
            getLocalData().deleteOAuthTokens(realm, personNum);
        }

        return new OAuthTokenBean();
    }

    /**
     * Stores the csrf field of the latest capabilities response under CSRF_TOKEN. An empty value
     * is not stored. A missing field or an unparsable body is only logged, and nothing is deleted,
     * so an earlier saved token stays in place.
     */
    protected void saveCsrfToken() {
        try {
            String token;
            JSONObject jsonResponse = new JSONObject(this.response);
            token = jsonResponse.getString("csrf");

            if (!token.isEmpty()) {
                LogFacade.warn(LOG_PREFIX + "Saving CSRF token");
                getLocalData().putToken("CSRF_TOKEN", token);
            }

        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + "Error parsing CSRF token response", e);
        }
    }

    /**
     * Called from other threads, e.g. finishClearingCookies on the cookie thread. Locking waits
     * until the waiter is inside await, so a result cannot slip in between a state reset and its
     * wait. The method is not synchronized: the entry methods keep the object's monitor while
     * parked, because Condition.await releases only stateLock. It overwrites response and
     * requestUri with whatever is passed, including null.
     */
    public void setResult(AuthState state, String response, String requestURI) {
        this.stateLock.lock();
        this.state = state;
        this.response = response;
        this.requestUri = requestURI;
        this.stateChanged.signalAll();
        this.stateLock.unlock();
    }

    /**
     * True only if the latest response parses as a JSON object with a csrf key. An empty or null
     * body, or any parse error, gives false.
     */
    protected boolean hasCsrfInCapabilities() {
        try {
            JSONObject jsonResponse = new JSONObject(this.response);
            return jsonResponse.has("csrf");
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + "Issue parsing capabilities response", e);
            return false;
        }
    }

    /**
     * Throws before any request when the token bean is not complete or the credentials are not
     * valid. Those beans decide what complete and valid mean.
     */
    protected void validateOAuthCredentials(OAuthBean oAuthBean) throws OAuthException {
        OAuthTokenBean tokens = oAuthBean.getTokens();
        OAuthCredentialBean creds = oAuthBean.getCredentials();

        if (! tokens.isComplete() || ! creds.isValid()) {
            throw new OAuthException("Some or all OAuth credentials are missing.");
        }
    }

    /* Authenticates with the saved OAuth tokens, refreshing them if needed */
    public synchronized void authenticate(@Nullable final String realm, @Nullable final String personNum, @NonNull final AuthCompletionHandler completionHandler, boolean logOutAfterwards, boolean actionRequiresCSRF, boolean requireSsoPortal) {
        // From here until the finally, the calling thread holds stateLock except while parked in
        // awaitState. This is what lets each asynchronous result be picked up reliably.
        this.stateLock.lock();

        this.awaitingResult = false;
        this.state = AuthState.UNKNOWN;
        this.response = "";
        this.requestUri = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
        LogFacade.warn(logPrefix + CURRENT_THREAD_MESSAGE + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(logPrefix + MAIN_THREAD_MESSAGE);
        }

        // Tokens are keyed by realm and person; credentials and server by realm alone. They are
        // read once here, so later steps use these values unless the refresh step replaces the
        // tokens.
        OAuthTokenBean tokens = getLocalData().getOAuthTokens(realm, personNum);
        OAuthCredentialBean creds = getLocalData().getRealmCredentials(realm);
        OAuthBean oAuthBean = new OAuthBean(creds, tokens);

        SessionInfo sessionInfo = getLocalData().getServerForRealm(realm);
        String rawServerUrl = stripQueryString(sessionInfo.getFullSessionUrl());

        LogFacade.verbose(logPrefix + "Server url to encode for a goto query parameter: " + rawServerUrl);
        // The session URL without its query, encoded, becomes the goto value of the OAuth login
        // request.
        String serverUrl = getUrlUtils().encodeUrl(rawServerUrl);
        LogFacade.verbose(logPrefix + "Encoded server url for a goto query parameter: " + serverUrl);

        SecureHeaderGenerator headerGenerator = getSecureHeaderBuilder();
        try {
            // An OAuthException here skips every request and goes to the OAuthException catch,
            // which reports failure.
            validateOAuthCredentials(oAuthBean);

            LogFacade.warn(logPrefix + "Attempting to ping capabilities to check if there's already a session...");
            this.state = AuthState.UNKNOWN;
            // A successful ping whose body has csrf means a session already exists. The login
            // block below is skipped, and state stays SUCCESS for the onSuccess call. A failed
            // ping also skips the block and ends in onFailure.
            fetchCsrfToken(realm);
            this.awaitingResult = true;
            awaitState();
            this.awaitingResult = false;

            if (this.state == AuthState.SUCCESS && !hasCsrfInCapabilities()) {
                this.state = AuthState.UNKNOWN;
                LogFacade.verbose(logPrefix + "Clearing saved secure app header");
                // The old header and session cookies are dropped before logging in, so the login
                // request goes out without the previous session's cookies. The cookie step's own
                // result is replaced by the next reset.
                headerGenerator.clear();

                clearSessionCookies();
                this.awaitingResult = true;
                awaitState();
                this.awaitingResult = false;

                DateFormatter dateFormatter = new DateFormatter();
                LogFacade.verbose(logPrefix + "Access token expiration date: " + dateFormatter.formatLocalTime(tokens.getExpirationDateInSeconds() * 1000L, false) + ", Current date: " + dateFormatter.formatLocalTime(System.currentTimeMillis(), false));

                // An expired token goes straight to the refresh path by setting FAILURE without
                // making a request. NO_OAUTH from authenticateWithOAuth does not go there, because
                // only FAILURE triggers the refresh.
                if (!tokens.isExpired()) {
                    LogFacade.warn(logPrefix + "Access token still valid, attempting to authenticate...");
                    this.state = AuthState.UNKNOWN;
                    authenticateWithOAuth(realm, oAuthBean, serverUrl);
                    this.awaitingResult = true;
                    awaitState();
                    this.awaitingResult = false;
                } else {
                    this.state = AuthState.FAILURE;
                    LogFacade.warn(logPrefix + "Access token expired, did not try to authenticate");
                }

                if (this.state == AuthState.FAILURE) {
                    LogFacade.warn(logPrefix + "Auth failed, attempting to refresh...");
                    this.state = AuthState.UNKNOWN;
                    // A refresh that cannot start (no refresh token, or invalid credentials) sets
                    // NO_OAUTH. That skips the second login, and the method ends in onFailure.
                    refreshOAuthTokens(realm, creds, tokens);
                    this.awaitingResult = true;
                    awaitState();
                    this.awaitingResult = false;

                    if (this.state == AuthState.SUCCESS) {
                        LogFacade.warn(logPrefix + "Saving new auth tokens");
                        // Parses the refresh body from response. If parsing fails, the stored
                        // tokens are deleted, and the empty bean returned goes through
                        // validateOAuthCredentials below, which throws if it is not complete.
                        tokens = parseAndSaveOAuthTokens(realm, personNum, tokens);

                        // In auth code, use new tokens in order to authenticate
                        oAuthBean = new OAuthBean(creds, tokens);
                        validateOAuthCredentials(oAuthBean);

                        LogFacade.warn(logPrefix + "Attempting to authenticate again...");
                        this.state = AuthState.UNKNOWN;
                        authenticateWithOAuth(realm, oAuthBean, serverUrl);
                        this.awaitingResult = true;
                        awaitState();
                        this.awaitingResult = false;
                    }
                }

                LogFacade.verbose(logPrefix + "Current state: " + this.state + ", is header allowed = " + sessionInfo.isSecureAppHeaderAllowed());

                // The secure app header is regenerated only after a successful login, only when
                // the server allows it, and only when one of the follow-up requests below will
                // run.
                if (this.state == AuthState.SUCCESS && sessionInfo.isSecureAppHeaderAllowed() && (requireSsoPortal || actionRequiresCSRF)) {
                    updateSecureHeader(sessionInfo);
                }

                if (this.state == AuthState.SUCCESS && requireSsoPortal) {
                    LogFacade.warn(logPrefix + "Attempting to login to sso/portal...");
                    this.state = AuthState.UNKNOWN;
                    // Runs before the CSRF fetch, so the CSRF token is read from the session after
                    // the portal request.
                    requestSsoPortal(realm);
                    this.awaitingResult = true;
                    awaitState();
                    this.awaitingResult = false;
                }

                if (this.state == AuthState.SUCCESS && actionRequiresCSRF) {
                    LogFacade.warn(logPrefix + "Attempting to refresh CSRF token...");
                    this.state = AuthState.UNKNOWN;
                    fetchCsrfToken(realm);
                    this.awaitingResult = true;
                    awaitState();
                    this.awaitingResult = false;
                    if (this.state == AuthState.SUCCESS) {
                        // Only the token from this second capabilities fetch is saved. The first
                        // ping's body is used only to detect an existing session.
                        saveCsrfToken();
                    }
                }
            }

            if (this.state == AuthState.SUCCESS) {
                LogFacade.warn(logPrefix + SUBMITTING_ACTION_MESSAGE);
                // Reset before onSuccess. With logOutAfterwards, the awaitState below waits until
                // setResult is called for the action that the handler was given. Without it, state
                // stays UNKNOWN, so the failure check further down cannot also fire.
                this.state = AuthState.UNKNOWN;
                completionHandler.onSuccess(logOutAfterwards ? new PostOAuthActionHandlerImpl(this) : new NoOpPostOAuthActionHandler());
                this.awaitingResult = true;
            }

            // After a failure, state is already set, so awaitState returns at once and the logout
            // still runs. The restored state then sends FAILURE or NO_OAUTH to onFailure.
            if (logOutAfterwards) {
                awaitState();
                this.awaitingResult = false;
                // Save the post-authentication status into a temporary variable, since we might be overriding it
                // below when calling performLogout():
                AuthState postAuthState = this.state;

                LogFacade.verbose(logPrefix + "Clearing saved secure app header");
                headerGenerator.clear();
                // Removes the stored SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER token along with the
                // generator's saved header before the logout requests go out.
                getLocalData().deleteToken("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");

                LogFacade.verbose(logPrefix + "Current thread lock hold count from pre-logout: " + stateLock.getHoldCount());
                performLogout(realm);
                LogFacade.verbose(logPrefix + "Current thread lock hold count from post-logout: " + stateLock.getHoldCount());

                // Restore the post-authentication status
                this.state = postAuthState;
            }

            // NO_OAUTH (a request that could not be started) is a failure too.
            if (this.state == AuthState.FAILURE || this.state == AuthState.NO_OAUTH) {
                LogFacade.warn(logPrefix + AUTH_FAILED_MESSAGE);
                completionHandler.onFailure();
            }
        } catch (OAuthException e) {
            LogFacade.errorWithException(logPrefix + "Auth aborted: ", e);
            completionHandler.onFailure();
        } catch (Exception e) {
            // Also catches InterruptedException from any wait, reported as an ordinary failure.
            LogFacade.errorWithException(logPrefix + UNEXPECTED_EXCEPTION_MESSAGE, e);
            LogFacade.warn(logPrefix + AUTH_FAILED_MESSAGE);
            completionHandler.onFailure();
        } finally {
            this.awaitingResult = true;
            this.stateLock.unlock();

            LogFacade.verbose(logPrefix + "Current thread lock hold count from post-authentication: " + stateLock.getHoldCount());
        }
    }

    public synchronized void authenticateOidc(String oidcParams, AuthCompletionHandler completionHandler) {
        // Same locking pattern as authenticate, but it reads no stored tokens or realm data.
        // Everything comes from the oidcParams JSON.
        this.stateLock.lock();

        this.awaitingResult = false;
        this.state = AuthState.UNKNOWN;
        this.response = "";
        this.requestUri = "";

        String logPrefix = LOG_PREFIX + Thread.currentThread().getName() + "::";
        LogFacade.warn(logPrefix + CURRENT_THREAD_MESSAGE + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            LogFacade.error(logPrefix + MAIN_THREAD_MESSAGE);
        }

        String oidcServerUrl;
        String oidcToken;
        String oidcAppKey;

        try {
            JSONObject paramsJson = new JSONObject(oidcParams);

            // getString throws JSONException for a missing key, which is reported by its own
            // catch. An empty value is caught by validateOidcParams instead.
            oidcServerUrl = paramsJson.getString("oidcServerUrl");
            oidcToken = paramsJson.getString("oidcToken");
            oidcAppKey = paramsJson.getString("oidcAppKey");

            validateOidcParams(oidcServerUrl, oidcToken, oidcAppKey);

            this.state = AuthState.UNKNOWN;
            // Cookies are cleared before the connect call. The outcome of this step is not
            // checked, and a FAILURE from it is replaced by the reset before the OIDC request.
            clearSessionCookies();
            this.awaitingResult = true;
            awaitState();
            this.awaitingResult = false;

            LogFacade.warn(logPrefix + "Attempting to ping deeplink OIDC API...");
            this.state = AuthState.UNKNOWN;
            requestOidcAuth(oidcServerUrl, oidcToken, oidcAppKey);
            this.awaitingResult = true;
            awaitState();
            this.awaitingResult = false;

            // NO_OAUTH from a connect request that could not start is not SUCCESS, so it also
            // reaches onFailure.
            if (this.state == AuthState.SUCCESS) {
                LogFacade.warn(logPrefix + SUBMITTING_ACTION_MESSAGE);
                completionHandler.onSuccess(new NoOpPostOAuthActionHandler());
            } else {
                LogFacade.warn(logPrefix + "OIDC authentication failed");
                completionHandler.onFailure();
            }
        } catch (JSONException e) {
            LogFacade.errorWithException(logPrefix + "Issue reading OIDC parameters, cannot attempt OIDC auth", e);
            completionHandler.onFailure();
        } catch (OAuthException e) {
            LogFacade.errorWithException(logPrefix + "Missing needed information for OIDC auth, auth aborted: ", e);
            completionHandler.onFailure();
        } catch (Exception e) {
            LogFacade.errorWithException(logPrefix + UNEXPECTED_EXCEPTION_MESSAGE, e);
            LogFacade.warn(logPrefix + AUTH_FAILED_MESSAGE);
            completionHandler.onFailure();
        } finally {
            this.awaitingResult = true;
            this.stateLock.unlock();

            LogFacade.verbose(logPrefix + "Current thread lock hold count from post-OIDC: " + stateLock.getHoldCount());
        }
    }

    /* Blocks until a result has been set through setResult() or a request failure */
    protected void awaitState() throws InterruptedException {
        // Must be called with stateLock held. The loop, rather than a single await, covers
        // spurious wakeups. If state is already set, e.g. NO_OAUTH from a request that failed to
        // start on this thread, it returns without waiting. It has no timeout, and an interrupt
        // ends it with InterruptedException.
        while (this.state == AuthState.UNKNOWN) {
            this.stateChanged.await();
        }
    }

    protected void clearSessionCookies() {
        // Each call starts a new HandlerThread. Cookie removal runs on its looper, and the result
        // arrives later through finishClearingCookies, so callers follow this with awaitState. The
        // thread is quit by that callback, or here when posting fails.
        LogFacade.warn(LOG_PREFIX + "Clearing session cookies");
        LogFacade.verbose(LOG_PREFIX + "Creating handler thread: ClearSessionCookiesThread");
        final HandlerThread sessionThread = createHandlerThread("ClearSessionCookiesThread");
        sessionThread.start();

        Handler handler = createHandler(sessionThread.getLooper());
        Runnable runnable = () -> flushSessionCookies(sessionThread);

        // post returns false when the looper is exiting. In that case the result is set on this
        // thread before awaitState, so the wait returns at once with FAILURE.
        boolean signalResult = handler.post(runnable);
        if (!signalResult) {
            LogFacade.error(LOG_PREFIX + "Session cookie runnable was not able to be placed in the looper's message queue. No cookies were cleared");
            setResult(AuthState.FAILURE, null, null);

            LogFacade.verbose(LOG_PREFIX + "Quitting handler thread");
            sessionThread.quitSafely();
        }
    }

    protected void authenticateWithOAuth(@Nullable final String realm, @NonNull final OAuthBean oAuth, @Nullable final String serverUrl) {
        OAuthCredentialBean creds = oAuth.getCredentials();
        OAuthTokenBean tokens = oAuth.getTokens();

        // Needs a non-empty access token and valid credentials. Otherwise it sets NO_OAUTH without
        // making a request, and the caller's awaitState returns at once.
        if (tokens.getAccessToken() != null && tokens.getAccessToken().length() > 0 && creds.isValid()) {
            try {
                LogFacade.verbose(LOG_PREFIX + "Authenticating...");
                StringRequest request = getOAuthLoginRequest(realm, serverUrl);
                Map<String, String> postParams = new HashMap<>();
                postParams.put(PARAM_APP_KEY, creds.getAppKey());
                postParams.put(HEADER_AUTHORIZATION, tokens.getAccessToken());
                postParams.put(HEADER_OAUTH_PROVIDER, OAUTH_PROVIDER_DIMENSIONS);
                // The app key, access token and provider name go in postJson's map argument with
                // an empty body. The handler is given this manager, and the caller learns the
                // outcome only through awaitState.
                request.postJson(new AuthHttpResponseHandler(this), postParams, "");
            } catch (RelativeUrlException e) {
                LogFacade.errorWithException(LOG_PREFIX + "Failed to authenticate", e);
                // Setting state directly is what ends the caller's awaitState, since no response
                // will ever arrive. This runs on the caller's thread, which already holds
                // stateLock.
                this.state = AuthState.NO_OAUTH;
            } catch (Exception e) {
                LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
                this.state = AuthState.NO_OAUTH;
            }
        } else {
            LogFacade.warn(LOG_PREFIX + "OAuth not allowed, either no OAuth tokens are saved, or no server credentials were retrieved.");
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void fetchCsrfToken(String realm) {
        try {
            LogFacade.verbose(LOG_PREFIX + "Requesting new CSRF token");
            StringRequest request = getCapabilitiesRequest(realm);
            final Map<String, String> params = new HashMap<>();
            // A GET with no parameters. Its body is what hasCsrfInCapabilities and saveCsrfToken
            // read. A null realm, as logout passes, is handed to the factory as is.
            request.get(new AuthHttpResponseHandler(this), params);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to retrieve new CSRF token", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void requestLogout(String realm) {
        try {
            // GET to the relative logout path. As with every request starter here, a failure to
            // start becomes NO_OAUTH, which ends the chain in performLogout.
            LogFacade.verbose(LOG_PREFIX + "Requesting logout.");
            StringRequest request = getLogoutRequest(realm);
            final Map<String, String> params = new HashMap<>();
            request.get(new AuthHttpResponseHandler(this), params);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to request logout.", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void requestOidcAuth(String serverURL, String authToken, String appKey) {
        try {
            LogFacade.verbose(LOG_PREFIX + "Authenticating...");
            // Sends the auth code and app key as GET parameters to the connect URL, which is built
            // from the server URL in the OIDC parameters.
            StringRequest request = getConnectRequest(serverURL);
            Map<String, String> params = new HashMap<>();
            params.put(AuthenticationMgr.PARAM_AUTHCODE, authToken);
            params.put(AuthenticationMgr.PARAM_APP_KEY, appKey);

            request.get(new AuthHttpResponseHandler(this), params);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to authenticate", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void requestOpenAmLogout(String realm) {
        try {
            LogFacade.verbose(LOG_PREFIX + "Requesting openAM logout.");
            // POST with an empty parameter map and an empty body. The URL depends on the
            // requestUri left by the preceding sso/loggedout step.
            StringRequest request = getOpenAmLogoutRequest(realm);
            final Map<String, String> params = new HashMap<>();
            request.postJson(new AuthHttpResponseHandler(this), params, "");
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to request openAM logout.", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void refreshOAuthTokens(@Nullable final String realm, @NonNull final OAuthCredentialBean oAuthCreds, @NonNull final OAuthTokenBean oAuthTokens) {
        // Needs a non-empty refresh token and valid credentials. The app key and provider go in
        // the first map. client_id, client_secret, grant_type=refresh_token and the refresh token
        // go in the second map.
        if (oAuthTokens.getRefreshToken() != null && oAuthTokens.getRefreshToken().length() > 0 && oAuthCreds.isValid()) {
            try {
                LogFacade.verbose(LOG_PREFIX + "Refreshing the OAuth tokens.");
                StringRequest request = getAccessTokenRequest(realm);
                Map<String, String> postHeaderParams = new HashMap<>();
                postHeaderParams.put(PARAM_APP_KEY, oAuthCreds.getAppKey());
                postHeaderParams.put(HEADER_OAUTH_PROVIDER, OAUTH_PROVIDER_DIMENSIONS);

                Map<String, String> postParams = new HashMap<>();
                postParams.put(PARAM_CLIENT_ID, oAuthCreds.getClientId());
                postParams.put(PARAM_CLIENT_SECRET, oAuthCreds.getClientSecret());
                postParams.put(PARAM_GRANT_TYPE, "refresh_token");
                postParams.put(PARAM_REFRESH_TOKEN, oAuthTokens.getRefreshToken());
                // This is the only request whose AuthHttpResponseHandler is built with a second
                // argument.
                request.post(new AuthHttpResponseHandler(this, true), postHeaderParams, postParams);
            } catch (RelativeUrlException e) {
                LogFacade.errorWithException(LOG_PREFIX + "Failed to refresh the OAuth tokens.", e);
                this.state = AuthState.NO_OAUTH;
            } catch (Exception e) {
                LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
                this.state = AuthState.NO_OAUTH;
            }
        } else {
            LogFacade.warn(LOG_PREFIX + "OAuth not allowed for current user.");
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void requestSsoLogout(String realm) {
        try {
            LogFacade.verbose(LOG_PREFIX + "Requesting sso logout.");
            // GET to /sso/loggedout. It runs only after /user/logout succeeded.
            StringRequest request = getSsoLoggedOutRequest(realm);
            final Map<String, String> params = new HashMap<>();
            request.get(new AuthHttpResponseHandler(this), params);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to request sso logout.", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void requestSsoPortal(String realm) {
        try {
            LogFacade.verbose(LOG_PREFIX + "Requesting SSO Portal.");
            // GET to /sso/portal. It is reached only after a successful login when
            // requireSsoPortal is set.
            StringRequest request = getSsoPortalRequest(realm);
            final Map<String, String> params = new HashMap<>();
            request.get(new AuthHttpResponseHandler(this), params);
        } catch (RelativeUrlException e) {
            LogFacade.errorWithException(LOG_PREFIX + "Failed to request SSO Portal.", e);
            this.state = AuthState.NO_OAUTH;
        } catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + UNEXPECTED_EXCEPTION_MESSAGE, e);
            this.state = AuthState.NO_OAUTH;
        }
    }

    protected void updateSecureHeader(SessionInfo server) {
        // Builds the header from three things: the session URL without its query, the installation
        // UUID, and an organisational-device flag. The generated value is only logged here.
        String baseUrl = stripQueryString(server.getFullSessionUrl());

        boolean isOrganisationalDevice = false;
        String emmConfig = getLocalData().getCredential(ConfigConstants.Keys.getConfigStorageKey());
        // In non-release builds, automation settings may replace the stored EMM configuration.
        emmConfig = resolveEmmConfig(emmConfig);

        if (!emmConfig.isEmpty()) {
            LogFacade.verbose(LOG_PREFIX + "Saved EMM configuration data found, checking for isOrganizationDevice flag");
            try {
                JSONObject jsonEmmConfig = new JSONObject(emmConfig);
                // The flag is false unless the JSON has the key with a boolean value. A parse
                // error also gives false. For example, a config without the key leaves it false.
                if (jsonEmmConfig.has(ConfigConstants.Keys.getOrganizationalDeviceKey())) {
                    isOrganisationalDevice = jsonEmmConfig.getBoolean(ConfigConstants.Keys.getOrganizationalDeviceKey());
                    LogFacade.verbose(LOG_PREFIX + "isOrganizationalDevice flag found, value: " + isOrganisationalDevice);
                }
            } catch (Exception e) {
                LogFacade.errorWithException(LOG_PREFIX + "Error getting isOrganizationalDevice value from EMMConfig, setting false", e);
                isOrganisationalDevice = false;
            }
        } else {
            LogFacade.warn(LOG_PREFIX + "No saved EMM configuration data, setting isOrganizationalDevice to false");
        }

        // Empty when the installation ID cannot be read; the header is still generated with that
        // empty value.
        String deviceUuid = getDeviceUuid();
        String secureAppHeader = getSecureHeaderBuilder().generateSecureHeader(baseUrl, deviceUuid, isOrganisationalDevice);

        LogFacade.warn(LOG_PREFIX + "Header value result: " + secureAppHeader);
    }

    protected String getDeviceUuid() {
        String uuid = "";
        try{
            // Any InstallationException is logged, and the method returns the empty string.
            uuid = InstallationId.getInstallationId(WFDUtils.getInstance().getAppContext());
        } catch (InstallationException e) {
            LogFacade.errorWithException(LOG_PREFIX + "There was an error reading the UUID", e);
        }

        return uuid;
    }

    @NonNull
    protected StringRequest getAccessTokenRequest(@Nullable final String realm) throws RelativeUrlException {
        // Token refresh and OAuth login are the only two requests built with RetryPolicy.BACKOFF;
        // every other request here uses NONE.
        return this.sessionFactory.createWebResource(
                WFDUtils.getInstance().getAppContext(),
                "/api/authentication/access_token",
                realm,
                RetryPolicy.BACKOFF);
    }

    protected StringRequest getOAuthLoginRequest(@Nullable final String realm, @Nullable final String serverUrl) throws RelativeUrlException {
        // goto is appended to the fixed query. serverUrl arrives already encoded from
        // authenticate, and null leaves out the goto parameter entirely.
        String url = serverUrl != null ? ("/api/authentication/oauth/login?authIndexType=service&authIndexValue=oAuthService&goto=" + serverUrl) : "/api/authentication/oauth/login?authIndexType=service&authIndexValue=oAuthService";
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), url, realm, RetryPolicy.BACKOFF);
    }

    protected String resolveEmmConfig(String originalValue) {
        String resolvedValue = "";
        try {
            // The automation value is used only when the build is not a release build and the
            // SET_EMM_DICT command is set. Any exception falls back to the stored value.
            if (!getAutomationSettings().isReleaseBuild() && getAutomationSettings().isCommandSet("SET_EMM_DICT")) {
                resolvedValue = getAutomationSettings().getEmmDict();
                LogFacade.warn(LOG_PREFIX + "Automation value for EMM config data set to: " + resolvedValue);
            } else {
                resolvedValue = originalValue;
            }
        } catch (Exception e) {
            resolvedValue = originalValue;
            LogFacade.errorWithException(LOG_PREFIX + "There was an exception trying to use automation EMM config data", e);
        }

        return resolvedValue;
    }

    protected AutomationHelper getAutomationSettings() {
        return AutomationHelper.getInstance();
    }

    protected StringRequest getCapabilitiesRequest(String realm) throws RelativeUrlException {
        // The capabilities endpoint serves as both the session probe and the CSRF source, so its
        // body must stay in response until it is checked.
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/mobileapp/capabilities", realm, RetryPolicy.NONE);
    }

    /**
     * Protected accessors and factories like this one give subclasses a place to substitute the
     * singleton, handlers and threads.
     */
    protected SessionDataManager getLocalData() {
        return SessionDataManager.getInstance();
    }

    protected Handler createHandler(@NonNull Looper looper) {
        return new Handler(looper);
    }

    protected HandlerThread createHandlerThread(String name) {
        // Each cookie-clearing run gets a new thread from here; it is quit once the run ends.
        return new HandlerThread(name);
    }

    protected StringRequest getLogoutRequest(String realm) throws RelativeUrlException {
        return this.sessionFactory.createWebResource(WFDUtils.getInstance().getAppContext(), "/user/logout", realm, RetryPolicy.NONE);
    }

    protected Thread getMainThread() {
        // Used only to log an error when an entry method runs on the main thread.
        return Looper.getMainLooper().getThread();
    }
}
