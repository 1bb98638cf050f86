package com.dortaria.diffusion.lockfree.utilities;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Strategy that backs off well when there is no work to do. This is
 * accomplished in three logical steps:</p>
 *
 * <ul>
 *   <li>If the counter is below the yield threshold (when not in dontSpin
 *       mode), no action is taken</li>
 *
 *   <li>If the counter is at or above the yield threshold but below the
 *       parking threshold, the thread will yield to other threads (in
 *       dontSpin mode it parks for the initial park time instead)</li>
 *
 *   <li>If the counter is at or above the parking threshold, the thread will
 *       park for an amount of time proportional to the counter divided by the
 *       parking threshold, up to the maximum thread park time</li>
 * </ul>
 *
 *
 */
@Immutable
public final class BackOffIdleStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(BackOffIdleStrategy.class);

    private final int yieldThreshold;
    private final int parkThreshold;
    private final long backoffParkNanos;
    private final long backoffMaxParkNanos;
    private final boolean dontSpin;
    private final int blockingPollThreshold;

    /**
     * Warn users of the legacy property names.
     */
    static {
        // Both names are only looked up to warn; their values never reach the thresholds or park
        // times below.
        for (String name: new String[]{
                "diffusion.backoff.parked.spins",
                "diffusion.backoff.unparked.spins"
        }) {
            if (System.getProperty(name) != null) {
                LOG.warn("Ignoring legacy property '{}'", name);
            }
        }
    }

    /**
     * Constructs a default back-off idle strategy, properties can be used to
     * set parameters.<br>
     * <ul>
     *   <li>Yield threshold = 0.</li>
     *   <li>Park threshold = 500.</li>
     *   <li>Initial park = 100 micro seconds</li>
     *   <li>Park max = 5 milli seconds</li>
     * </ul>
     */
    public BackOffIdleStrategy() {
        this(Integer.getInteger("diffusion.backoff.yield_threshold", 0),
             Integer.getInteger("diffusion.backoff.park_threshold", 500),
             Long.getLong("diffusion.backoff.park.nanos", 100_000), // 100 micro seconds
             Long.getLong("diffusion.backoff.max.park.nanos", 5_000_000), // 5 milli seconds
             Boolean.getBoolean("diffusion.backoff.dont_spin"),
             Integer.getInteger("diffusion.backoff.blocking_poll_threshold", 600));
    }

    BackOffIdleStrategy(int yieldThreshold,
                        int parkThreshold,
                        long backoffParkNanos,
                        long backoffMaxParkNanos,
                        boolean dontSpin,
                        int blockingPollThreshold) {
        // Zero is allowed and makes every non-parking call yield; the default constructor uses
        // zero.
        if (yieldThreshold < 0) {
            throw new IllegalArgumentException("yieldThreshold must be non-negative");
        }
        // A zero park threshold would divide by zero when the park time is scaled by counter /
        // parkThreshold.
        if (parkThreshold < 1) {
            throw new IllegalArgumentException("parkThreshold must be positive");
        }
        if (backoffParkNanos < 1) {
            throw new IllegalArgumentException("backoffParkNanos must be positive");
        }
        // Keeps the scaled park time between the initial and maximum values; the maximum is always
        // reached by the cap, never skipped.
        if (backoffMaxParkNanos < backoffParkNanos) {
            throw new IllegalArgumentException("backoffMaxParkNanos < backoffParkNanos");
        }
        this.yieldThreshold = yieldThreshold;
        this.parkThreshold = parkThreshold;
        this.backoffParkNanos = backoffParkNanos;
        this.backoffMaxParkNanos = backoffMaxParkNanos;
        this.dontSpin = dontSpin;
        // Not range checked; it is only returned by blockingPollThreshold, never used when idling.
        this.blockingPollThreshold = blockingPollThreshold;
    }

    /**
     * Signal that the calling thread was unable to perform useful work and
     * should back off according to the configured values.
     *
     * @param counter the number of times that idle has been called since the
     *        strategy was specified or since the last time useful work was
     *        performed
     *
     * @return the new counter value to specify next time idle is called
     */
    public int idle(int counter) {
        return idle(counter, Long.MAX_VALUE);
    }

    /**
     * Signal that the calling thread was unable to perform useful work and
     * should back off according to the configured values.
     *
     * @param counter the number of times that idle has been called since the
     *        strategy was specified or since the last time useful work was
     *        performed.
     *
     * @param maximumTime the maximum time for which to park the thread
     *        in nanoseconds.
     *
     * @return the new counter value to specify next time idle is called
     */
    public int idle(int counter,
                    long maximumTime) {
        // Park time grows in whole steps of the threshold. Defaults: counter 500 to 999 parks 100
        // microseconds, 1000 to 1499 parks 200, and from 25000 up it stays at the 5 millisecond
        // cap.
        if (counter >= parkThreshold) {
            // Checks and clears the interrupt flag before parking, because parkNanos returns at
            // once on an interrupted thread and the loop would spin without sleeping.
            if (Thread.interrupted()) {
                throw new DiffusionInterruptedException();
            }
            LockSupport.parkNanos(
                    Math.min(
                            Math.min(
                                    backoffMaxParkNanos,
                                    backoffParkNanos * (counter / parkThreshold)),
                            maximumTime));
        }
        else if (dontSpin) {
            // In dontSpin mode even low counters park, but never longer than maximumTime.
            LockSupport.parkNanos(Math.min(backoffParkNanos, maximumTime));
        }
        else if (counter >= yieldThreshold) {
            Thread.yield();
        }
        // Not guarded against overflow; at Integer.MAX_VALUE this wraps negative, and a negative
        // counter falls below every threshold.
        return counter + 1;
    }

    /**
     * Questions whether, given a specified counter value, the strategy
     * will park the thread. This is used to correlate behaviour with
     * the strategy modes (i.e. spinning vs. parking), e.g. to inform context
     * objects that the thread is really parked.
     *
     * @param counter the number of times that idle has been called since the
     *        strategy was specified or since the last time useful work was
     *        performed
     *
     * @return true - if any of the parking modes will be used for the counter
     *         value , false - otherwise.
     */
    public boolean willPark(int counter) {
        // Matches the branches of idle: a counter below the park threshold only parks in dontSpin
        // mode.
        return counter >= parkThreshold || dontSpin;
    }

    /**
     * @return the threshold times idle needs to be called to engage the poll-with-blocking
     *         strategy. In dontSpin mode this method will return 0.
     */
    public int blockingPollThreshold() {
        return dontSpin ? 0 : blockingPollThreshold;
    }
}
