package com.dortaria.diffusion.java7;

/**
 * Helpers for values.
 */
public final class Java7 {

    private Java7() {
        // Prevent instances
    }

    /**
     * @param value a long value
     * @return the hash code of the value, as {@link Long#hashCode()} computes it
     */
    public static int longHashCode(long value) {
        // Folds the high word into the low word, so 1L << 32 hashes to 1.
        return (int) (value ^ (value >>> 32));
    }
}
