package com.dortaria.diffusion.flowcontrol;

/**
 * A measurement of load for {@link FlowControl}. Callers are slowed while the load is at or above
 * the threshold.
 */
public interface FlowMeasurement {

    /**
     * @return the current load
     */
    int getLoad();

    /**
     * @return the load at which callers are slowed; zero or less means no limit
     */
    int getThreshold();

    /**
     * @return false if the measurement does not apply to the current thread
     */
    default boolean isEnabledForThread() {
        return true;
    }

    /**
     * @return true if this measurement applies to the current thread and its load is at or above
     *     its threshold
     */
    default boolean isOverloaded() {
        final int threshold = getThreshold();
        // The threshold is tested first, so a measurement with no limit never reads the thread
        // flag or the load. Equality already counts as overloaded: a load of 10 with threshold 10
        // slows callers.
        return threshold > 0 && isEnabledForThread() && getLoad() >= threshold;
    }
}
