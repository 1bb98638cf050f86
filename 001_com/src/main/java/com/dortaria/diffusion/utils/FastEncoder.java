package com.dortaria.diffusion.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes strings directly to an output without intermediate byte arrays.
 */
public final class FastEncoder {

    private FastEncoder() {
        // Prevent instances
    }

    /**
     * The number of bytes the UTF-8 encoding of a string takes. An unpaired surrogate counts as
     * the three bytes of the replacement character.
     *
     * @param s the string
     * @return the encoded length
     */
    public static int utf8Length(String s) {
        // Must stay in step with utf8Encode, since callers rely on the two agreeing byte for byte.
        final int n = s.length();
        // Starts at one byte per char and adds the extra bytes below. Example: "é€" is 2 + 1 + 2 =
        // 5 bytes.
        int length = n;
        for (int i = 0; i < n; ++i) {
            final char c = s.charAt(i);
            if (c >= 0x80) {
                if (c < 0x800) {
                    length += 1;
                }
                else if (Character.isHighSurrogate(c)
                    && i + 1 < n
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                    // Four bytes for the two chars of the pair
                    length += 2;
                    // Skips the low surrogate, which was already counted once in n.
                    ++i;
                }
                else {
                    // Three bytes for other BMP chars and for unpaired surrogates, which
                    // utf8Encode writes as U+FFFD.
                    length += 2;
                }
            }
        }
        return length;
    }

    /**
     * Write the UTF-8 encoding of a string; {@link #utf8Length} bytes are written.
     *
     * @param s the string
     * @param out the output
     * @throws IOException if writing fails
     */
    public static void utf8Encode(String s, OutputStream out) throws IOException {
        final int n = s.length();
        for (int i = 0; i < n; ++i) {
            final char c = s.charAt(i);
            if (c < 0x80) {
                // write keeps only the low 8 bits of its argument.
                out.write(c);
            }
            else if (c < 0x800) {
                // Two bytes hold 11 bits. é (0xE9) gives 0xC3 0xA9.
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            }
            else if (Character.isHighSurrogate(c)
                && i + 1 < n
                && Character.isLowSurrogate(s.charAt(i + 1))) {
                // ++i consumes the low surrogate. A pair encodes a code point up to 0x10FFFF, so
                // cp >> 18 is at most 4.
                final int cp = Character.toCodePoint(c, s.charAt(++i));
                out.write(0xF0 | (cp >> 18));
                out.write(0x80 | ((cp >> 12) & 0x3F));
                out.write(0x80 | ((cp >> 6) & 0x3F));
                out.write(0x80 | (cp & 0x3F));
            }
            else {
                // A lone surrogate is written as U+FFFD (three bytes), matching the count in
                // utf8Length.
                final int cp = Character.isSurrogate(c) ? 0xFFFD : c;
                out.write(0xE0 | (cp >> 12));
                out.write(0x80 | ((cp >> 6) & 0x3F));
                out.write(0x80 | (cp & 0x3F));
            }
        }
    }

    /**
     * Write a string that is known to be ASCII, one byte a character. Higher characters are
     * truncated to their low byte.
     *
     * @param s the string
     * @param out the output
     * @throws IOException if writing fails
     */
    public static void asciiEncode(String s, OutputStream out) throws IOException {
        final int n = s.length();
        for (int i = 0; i < n; ++i) {
            out.write(s.charAt(i));
        }
    }

    /**
     * Put a string that is known to be ASCII, one byte a character.
     *
     * @param s the string
     * @param out the buffer
     * @throws java.nio.BufferOverflowException if the buffer is too small
     */
    public static void asciiEncode(String s, ByteBuffer out) {
        final int n = s.length();
        for (int i = 0; i < n; ++i) {
            // The cast keeps only the low byte, as the stream version does.
            out.put((byte) s.charAt(i));
        }
    }
}
