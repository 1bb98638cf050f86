package com.dortaria.diffusion.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URI components (RFC 3986): the unreserved characters
 * {@code A-Z a-z 0-9 - . _ ~} are written as they are, every other byte of the UTF-8 encoding as
 * {@code %XX} with upper case hex digits. Paths also keep {@code /}. {@link #percentDecode}
 * reverses either form.
 */
public final class URIEncoder {

    private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    private URIEncoder() {
    }

    /**
     * @param value a component
     * @param out where to write the encoded component
     * @throws IOException if the stream fails
     */
    public static void percentEncode(String value, OutputStream out) throws IOException {
        out.write(encode(value, false));
    }

    /**
     * @param value a component
     * @param out where to write the encoded component
     */
    public static void percentEncode(String value, ByteBuffer out) {
        out.put(encode(value, false));
    }

    /**
     * @param path a path
     * @param out where to write the encoded path
     * @throws IOException if the stream fails
     */
    public static void percentEncodePath(String path, OutputStream out) throws IOException {
        out.write(encode(path, true));
    }

    /**
     * @param path a path
     * @param out where to write the encoded path
     */
    public static void percentEncodePath(String path, ByteBuffer out) {
        out.put(encode(path, true));
    }

    /**
     * Decode percent-encoded text. {@code +} is not treated specially.
     *
     * @param encoded the encoded text
     * @return the decoded text
     * @throws IllegalArgumentException if a {@code %} is not followed by two hex digits
     */
    public static String percentDecode(String encoded) {
        // Fast path: the input itself is returned when it holds no escape.
        if (encoded.indexOf('%') < 0) {
            return encoded;
        }
        // Decoding works on UTF-8 bytes so that escapes forming one multi-byte character, such as
        // %C3%A9, combine before the final decode.
        final byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            final byte b = bytes[i];
            if (b == '%') {
                // Both digit positions must exist: a trailing "%4" throws.
                if (i + 2 >= bytes.length) {
                    throw new IllegalArgumentException("Truncated escape in " + encoded);
                }
                // Either hex case is accepted. A non-ASCII byte is negative and gives -1, so it is
                // rejected.
                final int high = Character.digit(bytes[i + 1], 16);
                final int low = Character.digit(bytes[i + 2], 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException("Bad escape in " + encoded);
                }
                out.write((high << 4) | low);
                i += 2;
            }
            else {
                out.write(b);
            }
        }
        // Byte sequences that are not valid UTF-8 become replacement characters rather than
        // failing.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] encode(String value, boolean path) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The 16 extra bytes leave room for a few escapes before the stream grows.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 16);
        for (byte b : bytes) {
            // Non-ASCII bytes are negative as Java bytes, so they never match the ranges and are
            // always escaped.
            if (isUnreserved(b) || (path && b == '/')) {
                out.write(b);
            }
            else {
                out.write('%');
                // b >> 4 sign-extends negative bytes, so the mask is needed: byte 0xC3 gives
                // "%C3", and a space gives "%20".
                out.write(HEX[(b >> 4) & 0x0F]);
                out.write(HEX[b & 0x0F]);
            }
        }
        return out.toByteArray();
    }

    private static boolean isUnreserved(byte b) {
        return (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') ||
            b == '-' || b == '.' || b == '_' || b == '~';
    }
}
