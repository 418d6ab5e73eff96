/*
 * Starts each authentication job (login, OIDC login, logout, token deregistration and session
 * token refresh) on its own new Thread, and hands the one network factory to every task. Each
 * public start method calls a protected create method, which only wraps the matching task in a
 * Thread, and then starts that thread. Because the create methods are protected, a subclass can
 * override them to return a different Thread without changing the start methods. No reference to a
 * started thread is kept, so callers learn results only through completion handlers or through the
 * tasks' own side effects.
 */
package com.pelviza.dimensions.enterprise.auth.threads;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.auth.AuthCompletionHandler;
import com.pelviza.dimensions.enterprise.auth.AuthenticationRunnable;
import com.pelviza.dimensions.enterprise.auth.LogoutTask;
import com.pelviza.dimensions.enterprise.auth.OidcLoginTask;
import com.pelviza.dimensions.enterprise.auth.tasks.DeregisterAccessRefreshTokenTask;
import com.pelviza.dimensions.enterprise.auth.tasks.SessionAccessRefreshTask;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.data.oauth.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.network.NetworkFactory;

public class AuthThreadStarter {

    /**
     * The single factory passed to every task this class creates.
     */
    @NonNull
    final NetworkFactory sessionFactory;

    public AuthThreadStarter(@NonNull final NetworkFactory sessionFactory){
        this.sessionFactory = sessionFactory;
    }

    /**
     * This class keeps no guard, so repeated calls start authentication attempts that run at the
     * same time.
     */
    public void startAuthentication(String tenant, String personNum,
                                    AuthCompletionHandler completionHandler, boolean logOutAfterwards,
                                    boolean actionRequiresCSRF, boolean requireSsoPortal) {
        createAuthenticationThread(tenant, personNum, completionHandler,
                logOutAfterwards, actionRequiresCSRF, requireSsoPortal).start();
    }

    public void startOidcAuthentication(String oidcParams, AuthCompletionHandler completionHandler) {
        createOidcAuthenticationThread(oidcParams, completionHandler).start();
    }

    /**
     * The deregister task receives no completion handler, so the caller gets no result from it.
     */
    public void startDeregisterAccessRefresh(String realm,
                                             String personNum, OAuthCredentialBean oAuthCredentialBean,
                                             OAuthTokenBean oAuthTokenBean) {
        createDeregisterThread(realm, personNum,
                oAuthCredentialBean, oAuthTokenBean).start();
    }

    protected Thread createSessionAccessRefreshThread(@NonNull final OAuthCredentialBean credentials, final boolean oidcFlag){
        return new Thread(new SessionAccessRefreshTask(credentials, oidcFlag, this.sessionFactory));
    }

    protected Thread createAuthenticationThread(String tenant, String personNum,
                                                AuthCompletionHandler completionHandler,
                                                boolean logOutAfterwards,
                                                boolean actionRequiresCSRF,
                                                boolean requireSsoPortal) {
        return new Thread(new AuthenticationRunnable(tenant, personNum, completionHandler,
                logOutAfterwards, actionRequiresCSRF, requireSsoPortal, this.sessionFactory));
    }

    protected Thread createDeregisterThread(String realm,
                                            String personNum, OAuthCredentialBean oAuthCredentialBean,
                                            OAuthTokenBean oAuthTokenBean) {
        return new Thread(new DeregisterAccessRefreshTokenTask(realm, personNum,
                oAuthCredentialBean, oAuthTokenBean, this.sessionFactory));
    }

    protected Thread createLogoutThread(AuthCompletionHandler completionHandler) {
        return new Thread(new LogoutTask(this.sessionFactory, completionHandler));
    }

    /**
     * The OIDC parameter string is passed through unparsed, and the login task interprets it.
     */
    protected Thread createOidcAuthenticationThread(String oidcParams, AuthCompletionHandler completionHandler) {
        return new Thread(new OidcLoginTask(oidcParams, this.sessionFactory, completionHandler));
    }

    public void startLogout(AuthCompletionHandler completionHandler) {
        this.createLogoutThread(completionHandler).start();
    }

    /**
     * No completion handler is involved, so the outcome shows only in the tokens that the response
     * handler saves or deletes.
     */
    public void startSessionAccessRefresh(@NonNull final OAuthCredentialBean credentials, final boolean oidcFlag){
        this.createSessionAccessRefreshThread(credentials, oidcFlag).start();
    }
}
