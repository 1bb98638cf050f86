package com.dortaria.diffusion.utils.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream helpers.
 */
public final class IOUtils {

    private static final Logger LOG = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
        // Prevent instances
    }

    /**
     * Read exactly {@code length} bytes into a new array.
     *
     * @param in the input
     * @param length the number of bytes
     * @return the bytes
     * @throws IOException if the input ends first
     */
    public static byte[] readByteArray(InputStream in, int length) throws IOException {
        // A negative length throws NegativeArraySizeException here; zero returns an empty array
        // without reading.
        final byte[] result = new byte[length];
        readByteArray(in, result, length);
        return result;
    }

    /**
     * Read exactly {@code length} bytes into the start of an array.
     *
     * @param in the input
     * @param bytes the array to fill
     * @param length the number of bytes
     * @throws IOException if the input ends first
     */
    public static void readByteArray(InputStream in, byte[] bytes, int length) throws IOException {
        // A single read may return fewer bytes than asked for, so this loops until all are in. A
        // return of 0 just loops again; only -1 ends the stream early. The bytes read before an
        // EOFException stay in the array.
        int read = 0;
        while (read < length) {
            // The array must hold at least length bytes, or the read throws
            // IndexOutOfBoundsException. A length of zero or less never reads.
            final int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("Stream exhausted after " + read + " of " + length + " bytes");
            }
            read += n;
        }
    }

    /**
     * Close, logging rather than throwing a failure. Does nothing if {@code closeable} is null.
     *
     * @param closeable the resource
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (IOException e) {
            // Logged at debug level only, so a failed close is normally silent.
            LOG.debug("Failed to close {}", closeable, e);
        }
    }
}
