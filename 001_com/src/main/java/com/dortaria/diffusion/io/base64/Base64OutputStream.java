package com.dortaria.diffusion.io.base64;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes the standard Base64 encoding of the bytes written to it. Each complete group of three
 * bytes is encoded at once; {@link #close()} encodes the remaining bytes with padding. Closing
 * does not close the underlying stream.
 */
@NotThreadSafe
public final class Base64OutputStream extends OutputStream {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(
            java.nio.charset.StandardCharsets.US_ASCII);

    private final OutputStream out;
    private final int[] pending = new int[3];
    private int pendingCount;
    private boolean closed;

    /**
     * Constructor.
     *
     * @param out receives the Base64 text
     */
    public Base64OutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        // Writes after close would follow the padding, so they are refused.
        if (closed) {
            throw new IOException("Stream closed");
        }
        // Only the low 8 bits count, as OutputStream.write(int) specifies.
        pending[pendingCount++] = b & 0xFF;
        if (pendingCount == 3) {
            // Three bytes form a 24-bit group cut into four 6-bit indexes. For example, "Man"
            // (0x4D616E) gives "TWFu".
            final int group = (pending[0] << 16) | (pending[1] << 8) | pending[2];
            out.write(ALPHABET[(group >> 18) & 0x3F]);
            out.write(ALPHABET[(group >> 12) & 0x3F]);
            out.write(ALPHABET[(group >> 6) & 0x3F]);
            out.write(ALPHABET[group & 0x3F]);
            pendingCount = 0;
        }
    }

    /**
     * The number of encoded bytes still to be written, including padding, if {@code additional}
     * more bytes were written and the stream then closed.
     *
     * @param additional the number of further bytes
     * @return the encoded size of the pending and additional bytes
     */
    public int encodedSizeWithPendingData(int additional) {
        // This rounds up to whole 4-character blocks: 1 pending byte plus 4 more is 5 bytes, which
        // gives 8 characters.
        return (pendingCount + additional + 2) / 3 * 4;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // A second close writes nothing, so padding is added only once.
        if (closed) {
            return;
        }
        closed = true;
        if (pendingCount > 0) {
            // Missing bytes count as zero. One pending byte gives two characters and "==", two
            // give three characters and "=".
            final int group = (pending[0] << 16) | (pendingCount == 2 ? pending[1] << 8 : 0);
            out.write(ALPHABET[(group >> 18) & 0x3F]);
            out.write(ALPHABET[(group >> 12) & 0x3F]);
            out.write(pendingCount == 2 ? ALPHABET[(group >> 6) & 0x3F] : '=');
            out.write('=');
            pendingCount = 0;
        }
        // The underlying stream is flushed but left open.
        out.flush();
    }
}
