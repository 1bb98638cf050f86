package com.dortaria.diffusion.content.encoding;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Zlib decompression with a reusable {@link Inflater}. Each thread uses its own instance, from
 * {@link #forThread()}.
 */
@NotThreadSafe
public final class ZlibCompression {

    /**
     * There is one instance per thread because the Inflater and the chunk buffer are reused
     * between calls.
     */
    private static final ThreadLocal<ZlibCompression> INSTANCES = ThreadLocal.withInitial(ZlibCompression::new);

    private final Inflater inflater = new Inflater();
    private final byte[] chunk = new byte[8192];

    private ZlibCompression() {
    }

    /**
     * @return the instance for the current thread
     */
    public static ZlibCompression forThread() {
        return INSTANCES.get();
    }

    /**
     * Decompress bytes.
     *
     * @param bytes the array
     * @param offset the start of the compressed data
     * @param length the length of the compressed data
     * @return a new stream holding the decompressed bytes
     * @throws DataFormatException if the data is not zlib compressed
     */
    public IBytesOutputStream decompress(byte[] bytes, int offset, int length) throws DataFormatException {
        // The first capacity is twice the compressed length, at least 16: 100 bytes in gives 200,
        // and 5 bytes in gives 16.
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl(Math.max(16, length * 2));
        // Clears the state left by the previous call on this thread, including a call that threw.
        inflater.reset();
        inflater.setInput(bytes, offset, length);
        while (!inflater.finished()) {
            final int n = inflater.inflate(chunk);
            // No output while more input or a preset dictionary is needed means the data ends
            // early; without this check the loop would never end.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Truncated zlib data");
            }
            out.write(chunk, 0, n);
        }
        return out;
    }
}
