package com.pelviza.dimensions.enterprise.auth;

/**
 * A simple class that encapsulates what to do after a certain OAuth action has been completed.
 */
public interface PostOAuthActionHandler {

    /**
     * Executes the mandated post-OAuth action. Implementers will be responsible for ensuring the correct action is being taken.
     */
    void execute();
}
