package com.dortaria.diffusion.utils.math;

/**
 * Integer arithmetic helpers.
 */
public final class DiffusionMath {

    private DiffusionMath() {
        // Prevent instances
    }

    /**
     * @param value a positive value
     * @return the smallest power of two that is at least {@code value}
     */
    public static int findNextPowerOfTwo(int value) {
        // Subtracting one lets an exact power map to itself: 8 gives highestOneBit(7) = 4, shifted
        // to 8, and 5 gives 4, shifted to 8. Above 2^30 no int power of two is large enough, and
        // the shift gives Integer.MIN_VALUE.
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * @param value a positive value
     * @return the smallest power of two that is at least {@code value}
     */
    public static long findNextPowerOfTwo(long value) {
        return value <= 1 ? 1 : Long.highestOneBit(value - 1) << 1;
    }

    /**
     * @param value a value
     * @return the 1-based position of the highest set bit, 0 if {@code value} is 0; for
     * example 1 for 1 and 11 for 1024
     */
    public static int highestBit(long value) {
        // A negative value has bit 63 set, so it gives 64.
        return Long.SIZE - Long.numberOfLeadingZeros(value);
    }

    /**
     * @param value a non-negative value
     * @return a fast approximation of the square root of {@code value}, between the root and
     * twice the root
     */
    public static int approximateSquareRoot(int value) {
        // Example: 100 has highest bit 7, (7 + 1) / 2 = 4, giving 16, which lies between the root
        // 10 and 20. For 1 it gives 2, and for 4 it gives 4.
        return value <= 0 ? 0 : 1 << ((highestBit(value) + 1) / 2);
    }
}
