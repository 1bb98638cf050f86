package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A pool of non-negative integer identities. Recycled identities are reused, lowest last-freed
 * first, before new ones are taken.
 */
@NotThreadSafe
@MultiplexerOnly
public final class IntegerPool {

    private final int maximum;

    /**
     * Holds recycled identities as a stack, so the most recently recycled one is handed out first.
     */
    private int[] free = new int[16];
    private int freeCount;

    /**
     * The next never-allocated identity; also one more than the peak allocated.
     */
    private int next;

    /**
     * Constructor.
     *
     * @param maximum the number of identities available
     */
    public IntegerPool(int maximum) {
        this.maximum = maximum;
    }

    /**
     * @return an unused identity
     * @throws IllegalStateException if every identity is in use
     */
    public int allocate() {
        if (freeCount > 0) {
            return free[--freeCount];
        }
        // Identities run from 0 to maximum - 1.
        if (next >= maximum) {
            throw new IllegalStateException("All " + maximum + " identities are in use");
        }
        return next++;
    }

    /**
     * Return an identity to the pool.
     *
     * @param identity the identity
     */
    public void recycle(int identity) {
        // Only checks the range of identities ever allocated.
        if (identity < 0 || identity >= next) {
            throw new IllegalArgumentException("Not allocated: " + identity);
        }
        if (freeCount == free.length) {
            // Doubles the capacity; the stack is never shrunk.
            free = Arrays.copyOf(free, freeCount * 2);
        }
        free[freeCount++] = identity;
    }

    /**
     * @return one more than the largest identity ever allocated
     */
    public int getPeak() {
        return next;
    }
}
