package com.dortaria.diffusion.time;

/**
 * The source of the wall clock time.
 */
public final class SystemTime {

    private SystemTime() {
        // Prevent instances
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long currentTimeMillis() {
        // Wall clock time, which can step backwards if the system clock is reset.
        return System.currentTimeMillis();
    }
}
