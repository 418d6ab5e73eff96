package com.pelviza.dimensions.enterprise.installation;

/**
 * An exception thrown by {@linkplain com.pelviza.dimensions.enterprise.installation.InstallationId} when
 * unable to retrieve the installation unique ID.
 */
public class InstallationException extends RuntimeException {
    /**
     * Wraps any storage or I/O failure, so callers of getInstallationId need not handle checked
     * exceptions.
     */
    public InstallationException(Exception e) {
        super(e);
    }
}
