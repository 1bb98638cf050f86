package com.dortaria.diffusion.client.session.retry;

import java.util.Objects;

/**
 * The strategy applied when retrying operations.
 */
public final class RetryStrategy {

    /**
     * The no-retry strategy.
     */
    public static final RetryStrategy NO_RETRY = new RetryStrategy();

    /**
     * Interval and attempts are both at least 1 for any instance built through a public
     * constructor; only NO_RETRY holds zeros.
     */
    private final long interval;
    private final int attempts;

    /**
     * Constructor.
     *
     * @param interval the retry interval in milliseconds
     * @param attempts the maximum retry attempts
     */
    public RetryStrategy(long interval, int attempts) {
        if (interval < 1) {
            throw new IllegalArgumentException("Invalid interval");
        }
        this.interval = interval;

        if (attempts < 1) {
            throw new IllegalArgumentException("Invalid attempts");
        }
        this.attempts = attempts;
    }

    /**
     * Construct an unlimited retry strategy, which will be attempted indefinitely.
     *
     * @param interval the retry interval in milliseconds
     */
    public RetryStrategy(long interval) {
        if (interval < 1) {
            throw new IllegalArgumentException("Invalid interval");
        }
        this.interval = interval;
        // Integer.MAX_VALUE is the marker for unlimited retries, and toString reports it as
        // unlimited, so RetryStrategy(1000, Integer.MAX_VALUE) equals RetryStrategy(1000).
        attempts = Integer.MAX_VALUE;
    }

    /**
     * Reserved for NO_RETRY; it bypasses the range checks so that zero attempts can mark "no
     * retry", which the public constructors reject.
     */
    private RetryStrategy() {
        interval = 0;
        attempts = 0;
    }

    /**
     * @return the retry interval in milliseconds
     */
    public long getInterval() {
        return interval;
    }

    /**
     * @return the maximum retry attempts
     */
    public int getAttempts() {
        return attempts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(interval, attempts);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetryStrategy)) {
            return false;
        }
        RetryStrategy other = (RetryStrategy) obj;
        return interval == other.interval && attempts == other.attempts;
    }

    @Override
    public String toString() {
        // Zero attempts can only come from NO_RETRY, so the interval is not shown.
        if (attempts == 0) {
            return "RetryStrategy [No retry]";
        }

        if (attempts == Integer.MAX_VALUE) {
            return "RetryStrategy [interval=" + interval + "ms, attempts=unlimited]";
        }

        return "RetryStrategy [interval=" + interval + "ms, attempts=" + attempts + "]";
    }
}
