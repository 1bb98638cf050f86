package com.dortaria.diffusion.io.bytes;

/**
 * Helpers for byte array regions.
 */
public final class ArrayUtilities {

    private ArrayUtilities() {
        // Prevent instances
    }

    /**
     * Check that a region lies within an array.
     *
     * @param bytes the array
     * @param offset the index of the first byte of the region
     * @param length the number of bytes in the region
     * @throws IndexOutOfBoundsException if the region is not within the array
     * @throws NullPointerException if {@code bytes} is {@code null}
     */
    public static void checkBounds(byte[] bytes, int offset, int length) {
        // Compares against bytes.length - offset rather than offset + length, so the sum cannot
        // overflow. Offset 1 with length Integer.MAX_VALUE would wrap negative and pass.
        if (offset < 0 || length < 0 || length > bytes.length - offset) {
            throw new IndexOutOfBoundsException(
                "offset " + offset + ", length " + length + ", array length " + bytes.length);
        }
    }

    /**
     * Whether a region of an array starts with the bytes of another region.
     *
     * @param a the array searched
     * @param aOffset the start of the searched region
     * @param aLength the length of the searched region
     * @param b the array of the prefix
     * @param bOffset the start of the prefix
     * @param bLength the length of the prefix
     * @return true if the first {@code bLength} bytes of the searched region equal the prefix
     */
    public static boolean arrayStartsWith(
        byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {

        // Regions are not bounds-checked here, so callers must pass valid ones. An empty prefix
        // matches any region.
        if (bLength > aLength) {
            return false;
        }
        for (int i = 0; i < bLength; ++i) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }
}
