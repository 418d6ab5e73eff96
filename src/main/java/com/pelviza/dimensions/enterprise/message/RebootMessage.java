package com.pelviza.dimensions.enterprise.message;

/**
 * Class to hold a single piece of message data that indicates in Milliseconds the length
 * the application should wait before a user is rebooted
 */
public class RebootMessage implements Message {

    /**
     * The wait time (in ms) before a reboot should occur
     */
    private long rebootTimeMs;

    /**
     * Constructor to take a specified time (in ms) that the app should wait before a reboot occurs
     *
     * @param rebootTimeMS the time (in ms) that the app should wait before a reboot occurs
     */
    public RebootMessage(long rebootTimeMS) {
        // The value is stored as given with no range check, so a zero or negative wait is passed
        // on unchanged to whoever reads it.
        this.rebootTimeMs = rebootTimeMS;
    }

    /**
     * Gets the time (in ms) that the app should wait before a reboot occurs
     *
     * @return Returns the reboot time (in ms) that the user should wait before a reboot occurs
     */
    public long getRebootTimeMS() {
        return this.rebootTimeMs;
    }
}
