package com.dortaria.diffusion.utils;

/**
 * Standard (RFC 4648) Base64 with padding.
 */
public final class Base64 {

    private Base64() {
        // Prevent instances
    }

    /**
     * Encode bytes.
     *
     * @param bytes the bytes
     * @return the Base64 text
     */
    public static String encode(byte[] bytes) {
        // Standard alphabet, with padding and no line breaks. A null array throws
        // NullPointerException.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decode Base64 text.
     *
     * @param text the Base64 text
     * @return the bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        // The basic decoder rejects line breaks and URL-safe characters.
        return java.util.Base64.getDecoder().decode(text);
    }
}
