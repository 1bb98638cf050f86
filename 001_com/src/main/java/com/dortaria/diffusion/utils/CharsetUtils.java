package com.dortaria.diffusion.utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and bytes in ASCII and UTF-8.
 */
public final class CharsetUtils {

    private CharsetUtils() {
        // Prevent instances
    }

    /**
     * Encode a string as ASCII; characters outside ASCII are replaced.
     *
     * @param s the string
     * @return the ASCII bytes
     */
    public static byte[] stringToASCII(String s) {
        // Each character that ASCII cannot map becomes a '?' byte.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Decode ASCII bytes.
     *
     * @param bytes the bytes
     * @return the string
     */
    public static String asciiToString(byte[] bytes) {
        // Bytes above 0x7F decode to U+FFFD rather than throwing.
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Decode UTF-8 bytes.
     *
     * @param bytes the bytes
     * @return the string
     */
    public static String bytesUTF8ToString(byte[] bytes) {
        // Malformed sequences decode to U+FFFD rather than throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decode a region of UTF-8 bytes.
     *
     * @param bytes the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     * @return the string
     */
    public static String bytesUTF8ToString(byte[] bytes, int offset, int length) {
        // An offset or length outside the array throws IndexOutOfBoundsException.
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }
}
