package com.pelviza.dimensions.enterprise.auth;

/**
 * A "no-op" post-OAuth action handler
 */
public class NoOpPostOAuthActionHandler implements PostOAuthActionHandler {

    /**
     * Satisfies the non-null handler argument of onSuccess when no follow-up action is wanted.
     */
    @Override
    public void execute() {
        // do nothing
    }
}
