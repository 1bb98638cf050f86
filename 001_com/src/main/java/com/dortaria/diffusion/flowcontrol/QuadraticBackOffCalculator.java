package com.dortaria.diffusion.flowcontrol;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Calculates waits that grow with the square of the attempt number, up to a maximum.
 */
@Immutable
public final class QuadraticBackOffCalculator {

    private static final long DEFAULT_BASE_NANOS = TimeUnit.MICROSECONDS.toNanos(
        Long.getLong("diffusion.flowcontrol.backoff_base_micros", 100L));

    private static final long DEFAULT_MAXIMUM_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("diffusion.flowcontrol.backoff_max_millis", 100L));

    private final long baseNanos;
    private final long maximumNanos;

    /**
     * Constructor with the defaults: 100 microseconds times the attempt squared, at most 100 ms.
     */
    public QuadraticBackOffCalculator() {
        this(DEFAULT_BASE_NANOS, DEFAULT_MAXIMUM_NANOS);
    }

    /**
     * Constructor.
     *
     * @param baseNanos the wait for the first attempt
     * @param maximumNanos the largest wait
     */
    public QuadraticBackOffCalculator(long baseNanos, long maximumNanos) {
        this.baseNanos = baseNanos;
        this.maximumNanos = maximumNanos;
    }

    /**
     * @param attempt the attempt number, from 1
     * @return the wait in nanoseconds before the attempt
     */
    public long backOffNanos(int attempt) {
        // The attempt is clamped to 1..32768 (2^15), so n*n is at most 2^30. Attempts of zero or
        // less behave as 1.
        final long n = Math.max(1, Math.min(attempt, 1 << 15));
        final long wait = baseNanos * n * n;
        // A negative product means the multiplication overflowed, and the maximum is used. With
        // the defaults, attempt 10 waits 100 µs × 100 = 10 ms; attempt 32 would be 102.4 ms and is
        // capped at 100 ms.
        return wait < 0 ? maximumNanos : Math.min(wait, maximumNanos);
    }
}
