package com.pelviza.dimensions.enterprise.offline;

/**
 * Container class for results of getting timestamp
 */
public class TimestampResult {
    /**
     * Both fields are set only in the constructor and have no setters, so a result never changes
     * after creation.
     */
    private long timestampMS;
    private boolean verified;

    public TimestampResult(long timestampMS, boolean verified) {
        this.timestampMS = timestampMS;
        this.verified = verified;
    }

    public long getTimestampMS() {
        return timestampMS;
    }

    public boolean isVerified() {
        return verified;
    }

    /** Lets Kotlin destructure a result as (timestampMS, verified). */
    public long component1() {
        return timestampMS;
    }

    public boolean component2() {
        return verified;
    }
}
