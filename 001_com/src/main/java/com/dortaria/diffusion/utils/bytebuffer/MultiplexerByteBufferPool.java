package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link DirectByteBufferPool} used by one multiplexer thread. Buffers are allocated in powers
 * of two and kept, up to a limit per size, for reuse; {@link #destroy()} frees them.
 */
@NotThreadSafe
@MultiplexerOnly
public final class MultiplexerByteBufferPool implements DirectByteBufferPool {

    /** Buffers of 2^i bytes are kept in {@code free[i]}. */
    private static final int SIZE_CLASSES = 31;

    /**
     * Once a size holds this many free buffers, further released buffers of that size are freed at
     * once.
     */
    private static final int MAXIMUM_FREE_PER_SIZE = 16;

    private final Deque<ByteBuffer>[] free;

    private boolean destroyed;

    /**
     * Constructor.
     */
    @SuppressWarnings("unchecked")
    public MultiplexerByteBufferPool() {
        free = new Deque[SIZE_CLASSES];
        for (int i = 0; i < SIZE_CLASSES; ++i) {
            free[i] = new ArrayDeque<>();
        }
    }

    @Override
    public ByteBuffer provide(int minimumCapacity) {
        final int sizeClass = sizeClass(minimumCapacity);
        // Last released, first reused.
        final ByteBuffer buffer = free[sizeClass].pollFirst();
        if (buffer != null) {
            // clear resets position and limit. Old contents stay.
            buffer.clear();
            return buffer;
        }
        // Rounded up to a power of two so release can find the size class from the capacity alone;
        // 1000 gives 1024.
        return ByteBuffer.allocateDirect(1 << sizeClass);
    }

    @Override
    public void release(ByteBuffer buffer) {
        final int capacity = buffer.capacity();
        // Acceptance depends only on direct allocation and a power-of-two capacity. Capacity 0
        // fails the bit count.
        if (destroyed || !buffer.isDirect() || Integer.bitCount(capacity) != 1) {
            // Not one of ours, or the pool is gone
            return;
        }
        final Deque<ByteBuffer> sizeFree = free[Integer.numberOfTrailingZeros(capacity)];
        if (sizeFree.size() < MAXIMUM_FREE_PER_SIZE) {
            sizeFree.addFirst(buffer);
        }
        else {
            FreeDirectByteBuffer.freeDirectBuffer(buffer);
        }
    }

    /**
     * Free the pooled buffers. Buffers released afterwards are not kept.
     */
    public void destroy() {
        // Set first, so buffers released later are not kept.
        destroyed = true;
        for (Deque<ByteBuffer> sizeFree : free) {
            for (ByteBuffer buffer; (buffer = sizeFree.pollFirst()) != null;) {
                FreeDirectByteBuffer.freeDirectBuffer(buffer);
            }
        }
    }

    private static int sizeClass(int minimumCapacity) {
        // Zero and negative requests get a one-byte buffer.
        if (minimumCapacity <= 1) {
            return 0;
        }
        // Ceiling log2; subtracting 1 keeps exact powers in their own class. 1000 and 1024 give 10
        // (1024 bytes); 1025 gives 11.
        final int sizeClass = 32 - Integer.numberOfLeadingZeros(minimumCapacity - 1);
        // Class 31 would need 1 << 31, which overflows int, so 2^30 is the largest capacity.
        if (sizeClass >= SIZE_CLASSES) {
            throw new IllegalArgumentException("Capacity too large: " + minimumCapacity);
        }
        return sizeClass;
    }
}
