package com.pelviza.dimensions.enterprise.data;

/**
 * Exception thrown for the lack of session
 */
public class NoSessionException extends Exception {
    /**
     * Default message for callers that report a missing stored session.
     */
    public static final String NO_SESSION_MESSAGE = "No session stored in the database.";

    /**
     * NoSessionException constructor.
     * @param message the error message.
     */
    public NoSessionException(String message) {
        super(message);
    }

    public NoSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
