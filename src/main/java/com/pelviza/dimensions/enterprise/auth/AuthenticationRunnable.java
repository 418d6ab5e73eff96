/*
 * Runs one authentication attempt away from the caller's thread. The constructor captures the
 * tenant, person number, completion handler and three behaviour flags, and run() passes all of
 * them unchanged to the authentication manager taken from the network factory. The manager, not
 * this class, decides the outcome and reports it through the completion handler.
 */
package com.pelviza.dimensions.enterprise.auth;

import com.pelviza.dimensions.enterprise.network.NetworkFactory;

public class AuthenticationRunnable implements Runnable {

    private final String tenant;
    private final String personNum;
    private final AuthCompletionHandler completionHandler;
    private final boolean logOutAfterwards;
    private final boolean actionRequiresCSRF;
    private final boolean requireSsoPortal;
    private final NetworkFactory sessionFactory;

    public AuthenticationRunnable(String tenant, String personNum,
                                  AuthCompletionHandler completionHandler, boolean logOutAfterwards,
                                  boolean actionRequiresCSRF, boolean requireSsoPortal, NetworkFactory sessionFactory) {
        this.tenant = tenant;
        this.personNum = personNum;
        this.completionHandler = completionHandler;
        this.logOutAfterwards = logOutAfterwards;
        this.actionRequiresCSRF = actionRequiresCSRF;
        this.requireSsoPortal = requireSsoPortal;
        this.sessionFactory = sessionFactory;
    }

    public void run() {
        // Background priority keeps the login network work from competing with the UI thread.
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        sessionFactory.getAuthenticationMgr().authenticate(tenant, personNum,
                completionHandler, logOutAfterwards, actionRequiresCSRF, requireSsoPortal);
    }
}
