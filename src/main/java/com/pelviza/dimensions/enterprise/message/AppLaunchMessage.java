/*
 * Carries two clocks read at application start, so that listeners can derive when the device
 * booted.
 */
package com.pelviza.dimensions.enterprise.message;

/**
 * Posted when the application starts: the wall clock and the time since boot at launch.
 */
public class AppLaunchMessage implements Message {

    private final long wallClockMs;
    private final long elapsedRealtimeMs;

    public AppLaunchMessage(long wallClockMs, long elapsedRealtimeMs) {
        this.wallClockMs = wallClockMs;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
    }

    /** The device's boot time on the wall clock. */
    public long getBootTimeMS() {
        // Subtracting the time since boot from the wall clock gives the boot time: a wall clock of
        // 1,000,000 ms and an elapsed time of 250,000 ms give 750,000 ms.
        return wallClockMs - elapsedRealtimeMs;
    }
}
