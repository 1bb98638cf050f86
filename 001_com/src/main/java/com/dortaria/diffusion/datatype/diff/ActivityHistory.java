/*
 * Records how many milliseconds pass between start and stop calls. The time is spread over a ring
 * of power-of-two-wide time buckets, each capped at width minus one. A running total of all the
 * buckets is kept, so utilisation needs no loop. start clears the buckets that time has moved
 * past. stop then credits the elapsed time to the bucket or buckets it crossed.
 */
package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable state to track activity levels for periods of time.
 *
 */
@NotThreadSafe
final class ActivityHistory {

    private final long[] buckets;
    private final long bucketWidth;
    private final long bucketOffsetMask;
    /**
     * bucket(t) is t shifted right by this amount and bucketOffset(t) is t masked by width minus
     * one. For example, with width 128 and shift 7, t=1000 gives bucket 7 and offset 104.
     */
    private final int bucketShift;
    private final int mask;
    private long lastBucket;
    private long lastStart;
    /**
     * This always equals the sum of the buckets, because every write adjusts it by the difference
     * between the new and old value.
     */
    private long cumulative;
    private final int normaliseShift;

    ActivityHistory(int bucketCount, long bucketMillis) {
        this.bucketWidth = DiffusionMath.findNextPowerOfTwo(bucketMillis);
        this.bucketOffsetMask = this.bucketWidth - 1;
        this.bucketShift = DiffusionMath.highestBit(this.bucketWidth) - 1;
        int bc = DiffusionMath.findNextPowerOfTwo(bucketCount);
        this.normaliseShift = this.bucketShift + DiffusionMath.highestBit(bc) - 9;
        this.buckets = new long[bc];
        this.mask = this.buckets.length - 1;
    }

    private long bucket(long t) {
        return t >> this.bucketShift;
    }

    private long bucketOffset(long t) {
        return t & this.bucketOffsetMask;
    }

    private int mask(long bucket) {
        return (int) (bucket & this.mask);
    }

    /*
     * Return an integer that reflects the load of activity in the last period
     * for the history.
     */
    int utilisation() {
        // The current bucket's value is taken out of the total and the previous bucket's value is
        // added back. The result is cast to int before the shift.
        long cumulativeWithoutLastBucket = cumulative - buckets[mask(lastBucket)] + buckets[mask(lastBucket - 1)];
        return ((int) cumulativeWithoutLastBucket) >> normaliseShift;
    }

    void start() {
        long now = SystemTime.currentTimeMillis();
        long bucket = bucket(now);
        // Clamping the loop to one ring length means a long idle gap clears each slot at most
        // once.
        long oldestBucket = bucket - this.buckets.length + 1;

        for (long b = Math.max(lastBucket + 1, oldestBucket); b <= bucket; b++) {
            setBucket(b, 0L);
        }

        this.lastBucket = bucket;
        this.lastStart = now;
    }

    void stop() {
        long now = SystemTime.currentTimeMillis();
        // An interval where the clock has not advanced adds nothing.
        if (now > this.lastStart) {
            long bucket = bucket(now);

            if (bucket == this.lastBucket) {
                accumulateBucket(this.lastBucket, now - this.lastStart);
            } else {
                accumlateBuckets(bucket, now);
                this.lastBucket = bucket;
            }
        }
    }

    private void accumlateBuckets(long endBucket, long now) {
        long oldestBucket = endBucket - this.buckets.length + 1;
        // At this point the modification needs to make sure to avoid double counting and count in a previous bucket if
        // it was not cleared during bucket shifts.
        long start = Math.max(this.lastBucket, oldestBucket);

        // The first bucket gets the rest of its width after lastStart. For example, width 128 with
        // offset 100 gives 28.
        accumulateBucket(start, this.bucketWidth - bucketOffset(this.lastStart));

        for (long b = start + 1; b < endBucket; b++) {
            // Each bucket fully crossed is set to the cap, width minus one.
            setBucket(b, this.bucketWidth - 1);
        }

        // The end bucket is overwritten, not added to, with the time since it began.
        setBucket(endBucket, bucketOffset(now));

    }

    private void accumulateBucket(long bucket, long delta) {
        int i = mask(bucket);
        long oldValue = this.buckets[i];
        // The cap holds each bucket at width minus one. For example, 120 plus 20 with width 128
        // stores 127.
        long newValue = Math.min(oldValue + delta, this.bucketWidth - 1);
        this.cumulative += newValue - oldValue;
        this.buckets[i] = newValue;
    }

    private void setBucket(long bucket, long delta) {
        int i = mask(bucket);
        this.cumulative += delta - this.buckets[i];
        this.buckets[i] = delta;
    }
}
