package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytesOutputStream} that writes to an internal buffer that auto-expands
 * as more capacity is required.
 *
 *
 */
@NotThreadSafe
public final class IBytesOutputStreamImpl extends IBytesOutputStream {

    /**
     * @return a thread local instance
     */
    public static IBytesOutputStreamImpl forThread() {
        // The shared instance is cleared on every call, so a caller must finish with it before
        // this thread calls forThread again.
        final IBytesOutputStreamImpl result = THREAD_LOCAL.get();
        result.reset();
        return result;
    }

    private static final FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL =
        FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    /**
     * The buffer where data is stored.
     */
    private byte[] buffer;

    /**
     * The number of valid bytes in the buffer.
     */
    private int count;

    /**
     * The maximum size of an array to allocate. Some VMs reserve some
     * header words in an array. Attempts to allocate larger arrays may
     * result in OutOfMemoryError: Requested array size exceeds VM limit
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * Constructor.
     * <p>
     * Creates a new {@link IBytesOutputStreamImpl}.  The buffer capacity is
     * initially 32 bytes, though its size increases if necessary.
     */
    public IBytesOutputStreamImpl() {
        this(32);
    }

    /**
     * Constructor.
     * <p>
     * Creates a new {@link IBytesOutputStreamImpl}, with a buffer
     * capacity of the specified size, in bytes.
     *
     * @param size The initial size
     */
    public IBytesOutputStreamImpl(int size) {
        // A size of zero works; the first write grows the buffer to the length needed.
        buffer = new byte[size];
    }

    @Override
    public void write(int b) {
        ensureCapacityFor(1);
        buffer[count] = (byte) b;
        count += 1;
    }

    @Override
    public void write(byte[] b) {
        // b.length cannot exceed b, so bounds checking is skipped.
        writeUnchecked(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ArrayUtilities.checkBounds(b, off, len);
        writeUnchecked(b, off, len);
    }

    /**
     * Copies from {@code b[off:off+len]} to {@code this.buffer[this.count:this.count+len]}.
     *
     * @param b the data
     * @param off the start offset in the data
     * @param len the number of bytes to write
     */
    @SuppressWarnings("PMD.ArrayIsStoredDirectly")
    private void writeUnchecked(final byte b[], final int off, final int len) {
        ensureCapacityFor(len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /**
     * Increases the capacity if necessary to ensure that it can hold
     * at least the number of additional elements specified by the argument.
     *
     * @param additionalCapacity the desired additional capacity
     */
    private void ensureCapacityFor(int additionalCapacity) {
        // Written as a subtraction so a large request cannot overflow when added to count.
        if (additionalCapacity > buffer.length - count) {
            grow(additionalCapacity);
        }
    }

    /**
     * Increases the capacity to ensure that it can hold at
     * least the number of additional elements specified by the argument.
     *
     * @param additionalCapacity the desired additional capacity
     */
    private void grow(int additionalCapacity) {
        buffer = Arrays.copyOf(buffer, bufferSizeFor(buffer.length, count + additionalCapacity));
    }

    /**
     * The buffer size to accommodate a capacity given:
     * <ul>
     * <li>a current capacity</li>
     * <li>a desired minimum capacity</li>
     * </ul>
     * The maximum capacity is {@value #MAX_ARRAY_SIZE}
     *
     * @param oldCapacity the current capacity
     * @param minimumCapacity the desired minimum capacity
     * @return the new capacity
     */
    static int bufferSizeFor(int oldCapacity, int minimumCapacity) {
        // Subtraction keeps the test correct when count plus additional wrapped negative.
        if (minimumCapacity - MAX_ARRAY_SIZE > 0) {
            throw new IBytesOutputStreamOverflowException();
        }
        // overflow-conscious code
        int doubleCapacity = oldCapacity << 1;
        if (doubleCapacity - minimumCapacity < 0) {
            return minimumCapacity;
        }
        // Doubling near the limit is clamped, so growth beyond MAX_ARRAY_SIZE never happens.
        if (doubleCapacity - MAX_ARRAY_SIZE > 0) {
            return MAX_ARRAY_SIZE;
        }
        return doubleCapacity;
    }

    @Override
    public void close() {
    }

    /**
     * Set the count of valid bytes in this {@link IBytesOutputStreamImpl}
     * to zero.
     */
    @Override
    public void reset() {
        // Only the count is cleared; the buffer keeps its grown size for reuse.
        count = 0;
    }

    @Override
    public void copyTo(ByteBuffer bb) {
        bb.put(buffer, 0, length());
    }

    @Override
    public void copyTo(OutputStream stream) throws IOException {
        stream.write(buffer, 0, length());
    }

    /**
     * Get the number of valid bytes in this {@link IBytesOutputStreamImpl}.
     *
     * @return The current number of valid bytes in this {@link IBytesOutputStreamImpl}
     */
    @Override
    public int length() {
        return count;
    }

    /**
     * @return an {@link IBytes} backed by a copy of the byte array underlying this {@link IBytesOutputStreamImpl}.
     */
    @Override
    public IBytes toIBytes() {
        if (count == 0) {
            return IBytes.EMPTY_BYTES;
        }

        // Copied so later writes or a reset cannot change the returned value.
        return IBytes.toIBytes(Arrays.copyOf(buffer, count));
    }

    @Override
    public String fromUTF8() {
        // Decodes only the valid prefix, ignoring stale bytes left after a reset.
        return CharsetUtils.bytesUTF8ToString(buffer, 0, length());
    }

    @Override
    public String toString() {
        return "[" + length() + " bytes]";
    }

}
