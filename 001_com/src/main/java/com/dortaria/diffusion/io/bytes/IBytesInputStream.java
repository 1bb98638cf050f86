package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link InputStream} that reads a sequence of bytes that is immutable
 * and can be shared by {@link IBytes} instances.
 *
 *
 */
public abstract class IBytesInputStream extends InputStream {

    /**
     * Reads the remaining bytes represented by this {@link IBytesInputStream}
     * into an {@link IBytes}.
     *
     * @return an {@link IBytes} containing the remaining bytes represented by
     * this {@link IBytesInputStream}
     */
    public IBytes toBytes() {
        // Integer.MAX_VALUE means no cap, so every remaining byte is returned.
        return toBytes(Integer.MAX_VALUE);
    }

    /**
     * Reads the remaining bytes represented by this {@link IBytesInputStream}
     * into an {@link IBytes} up to a maximum number of bytes.
     *
     * @param l the maximum number of bytes to read
     * @return an {@link IBytes} containing the remaining bytes represented by
     * this {@link IBytesInputStream}
     */
    public abstract IBytes toBytes(int l);

    /**
     * Reads a maximum of {@code l} bytes (up to {@link #available()})
     * of data into a {@link ByteBuffer}.
     *
     * @param buffer the buffer into which the data is read.
     * @param l the maximum number of bytes to read
     * @return the total number of bytes read into the buffer
     */
    public abstract int read(ByteBuffer buffer, int l);

    /**
     * Read as many bytes as available into a {@link ByteBuffer}.
     *
     * @param buffer the buffer into which the data is read.
     * @return the total number of bytes read into the buffer
     */
    public final int read(ByteBuffer buffer) {
        // Reads everything still available; the buffer must have room for it.
        return read(buffer, available());
    }

    /**
     * A method for recording the current mark in this
     * {@link IBytesInputStream}.
     *
     * @return an {@link Object} destined for a future
     * {@link #resetToMark(Object)}.
     */
    public abstract Object recordMark();

    /**
     * Reset this {@link IBytesInputStream} to a mark that was recorded
     * with a {@link #recordMark()}.
     *
     * @param m an {@link Object} returned by a previous {@link #recordMark()}
     */
    public abstract void resetToMark(Object m);

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an int in the range 0 to 255. If no byte is available
     * because the end of the stream has been reached, the value -1 is returned.
     *
     * @return the next byte of data, or -1 if the end of the stream is reached
     */
    @Override
    public abstract int read();

    /**
     * Reads only as many bytes as are {@link #available()}
     * into the byte array.
     *
     * @param b the buffer into which the data is read
     * @return the total number of bytes read into the buffer, or -1 if there is
     * no more data because the end of the stream has been reached.
     * @see #read(byte[], int, int)
     */
    @Override
    public final int read(byte[] b) {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        try {
            return super.read(b, off, len);
        }
        catch (IOException e) {
            // The streams read from memory, so an IOException can only be a programming error and
            // is rethrown unchecked.
            throw new AssertionError(e);
        }
    }

    @Override
    public long skip(long n) {
        try {
            return super.skip(n);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final void close() {
    }

    /**
     * The number of bytes remaining to be read from this
     * {@link IBytesInputStream}.
     *
     * @return the number of bytes remaining to be read from this
     * {@link IBytesInputStream}
     */
    @Override
    public abstract int available();

    @Override
    public final boolean markSupported() {
        return true;
    }

    @Override
    public abstract void mark(int readAheadLimit);

    @Override
    public abstract void reset();

    /**
     * Check whether this {@link IBytesInputStream} has a next
     * sequence of bytes equivalent to that of another.
     *
     * @param other the {@link IBytesInputStream} to check the bytes of
     * @param count the number of bytes to check
     * @return true if this {@link IBytesInputStream} has a next sequence of
     * bytes equivalent to that of the other
     */
    public final boolean nextBytesEqual(IBytesInputStream other, int count) {
        if (this == other) {
            return true;
        }

        if (!(this instanceof HasArray) || !(other instanceof HasArray)) {
            return nextBytesEqualNoBackingArray(other, count);
        }

        final HasArray a = (HasArray) this, b = (HasArray) other;

        // A count beyond the other side's remaining bytes can never match.
        if (count > other.available()) {
            return false;
        }

        return ArrayUtilities.arrayStartsWith(
            a.bytes(), a.offset(), available(),
            b.bytes(), b.offset(), count);
    }

    /**
     * Check whether this (backing) {@link IBytesInputStream} has a next
     * sequence of bytes equivalent to a given backing {@link IBytesInputStream}.
     *
     * @param other the {@link IBytesInputStream} to check the bytes of
     * @param count the number of bytes to check
     * @return true if this {@link IBytesInputStream} has a next sequence of
     * bytes equivalent to the given {@link IBytesInputStream}
     */
    private boolean nextBytesEqualNoBackingArray(IBytesInputStream other, int count) {
        // Both positions are restored afterwards, so the comparison consumes nothing.
        final Object mark = recordMark();
        final Object otherMark = other.recordMark();

        try {
            for (int i = 0; i < count; i++) {
                final int r1 = read();
                // End of this stream ends the match as a failure even if count is not reached.
                if (r1 == -1 || r1 != other.read()) {
                    return false;
                }
            }
            return true;
        }
        finally {
            resetToMark(mark);
            other.resetToMark(otherMark);
        }
    }

    /**
     * Check whether this {@link IBytesInputStream} has a next
     * sequence of bytes equivalent to a given byte array.
     *
     * @param other the byte array to check the bytes of
     * @return true if this {@link IBytesInputStream} has a next sequence of
     * bytes equivalent to the given byte array
     */
    public boolean nextBytesEqual(byte[] other) {
        // The position is restored in finally, so this check never consumes bytes.
        final Object mark = recordMark();

        try {
            for (byte b : other) {
                if (read() != (b & 0xFF)) {
                    return false;
                }
            }
            return true;
        }
        finally {
            resetToMark(mark);
        }
    }

}
