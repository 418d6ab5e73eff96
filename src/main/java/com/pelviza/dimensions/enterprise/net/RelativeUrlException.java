/*
 * Checked exception thrown when a URL cannot be built because no saved server URL starting with
 * http exists.
 */
package com.pelviza.dimensions.enterprise.net;

public class RelativeUrlException extends Exception {

    public static final String NO_SERVER_MESSAGE = "No server found to build a relative url with.";

    public RelativeUrlException(String message) {
        super (message);
    }

    public RelativeUrlException(String message, Throwable cause) {
        super (message, cause);
    }

}
