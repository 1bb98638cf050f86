package com.dortaria.diffusion.utils.string;

/**
 * String helpers.
 */
public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
        // Prevent instances
    }

    /**
     * Append bytes as two lower case hexadecimal digits each.
     *
     * @param sb the builder
     * @param bytes the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     */
    public static void appendHex(StringBuilder sb, byte[] bytes, int offset, int length) {
        // offset + length must not pass the end of the array. Otherwise the loop throws
        // ArrayIndexOutOfBoundsException after appending the earlier bytes.
        for (int i = offset; i < offset + length; ++i) {
            // The shift sign-extends a negative byte, so the mask is needed: -1 gives 15 for both
            // digits, and appends "ff".
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0xF]).append(HEX_DIGITS[bytes[i] & 0xF]);
        }
    }

    /**
     * @param s a string, or null
     * @return true if {@code s} is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
