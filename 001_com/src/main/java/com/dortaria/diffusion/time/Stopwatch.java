package com.dortaria.diffusion.time;

import net.jcip.annotations.Immutable;

@Immutable
public class Stopwatch {
    private final long startMillis;

    /**
     * Creates a Stopwatch, with the start time set to the current time.
     */
    public Stopwatch() {
        super();
        // Read once, here. elapsed() subtracts it from a later reading of the same SystemTime
        // clock.
        startMillis = SystemTime.currentTimeMillis();
    }

    /**
     * @return the elapsed time in milliseconds since this Stopwatch was created
     */
    public final long elapsed() {
        // This goes negative if that clock reports an earlier time than it did at construction.
        return SystemTime.currentTimeMillis() - startMillis;
    }

    /**
     * @return the creation time of {@code this} watch in milliseconds from the epoch
     */
    public final long startTimeMillis() {
        return startMillis;
    }
}
